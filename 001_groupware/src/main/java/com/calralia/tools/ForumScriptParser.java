package com.calralia.tools;

import com.calralia.thread.nasObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the BB code of a forum message into HTML. The text comes HTML-escaped from the caller
 * (at least &lt; and &gt;). Tags, case-insensitive: [b], [i], [u] text [/b] etc.; [url]address[/url]
 * and [url=address]text[/url]; [email]address[/email]; [img]address[/img]; and the smilies
 * [smilie=01] to [smilie=20] (the images smilies/NN.gif). Addresses must start with http://,
 * https:// or ftp:// and hold no quote or space; other tags stay as they were written.
 */
public class ForumScriptParser {

    private static final String URL = "((?:https?|ftp)://[^\"\\s\\[]+)";
    private static final String[][] RULES = {
        { "\\[(b|i|u)\\](.*?)\\[/\\1\\]", "<$1>$2</$1>" },
        { "\\[url\\]" + URL + "\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$1</a>" },
        { "\\[url=" + URL + "\\](.*?)\\[/url\\]", "<a href=\"$1\" target=\"_blank\">$2</a>" },
        { "\\[email\\]([^\"\\s\\[@]+@[^\"\\s\\[]+)\\[/email\\]", "<a href=\"mailto:$1\">$1</a>" },
        { "\\[img\\]" + URL + "\\[/img\\]", "<img src=\"$1\" border=\"0\">" },
        { "\\[smilie=(0[1-9]|1[0-9]|20)\\]", "<img src=\"IMGDIR/smilies/$1.gif\" alt=\"\" border=\"0\">" },
    };

    private String text;

    public ForumScriptParser() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public void parseText() {
        if (text == null)
            return;
        for (int i = 0; i < RULES.length; i++) {
            Pattern p = Pattern.compile(RULES[i][0], Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            String replacement = RULES[i][1].replace("IMGDIR", Matcher.quoteReplacement(nasObject.imgDir));
            // repeated until nothing changes, so nested tags such as [b][i]..[/i][/b] are replaced too
            String before;
            do {
                before = text;
                text = p.matcher(text).replaceAll(replacement);
            } while (!text.equals(before));
        }
    }

    public String getParsedText() {
        return text;
    }

    /** Drops the text; callers call it when done. */
    public void finalize() {
        text = null;
    }
}
