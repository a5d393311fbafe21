package com.calralia.tools.file;

/**
 * Fills the tags of a {@link TemplateParser} template; a subclass overrides replace. Unknown tags
 * give "".
 */
public class TagFillerAdapter {

    public String replace(String tag) {
        return "";
    }

    public String replace(String tag, Object data) {
        return replace(tag);
    }
}
