package com.calralia.groupware.links;

import java.util.Map;

/**
 * An object that can be linked with others (sys_linkage): its id and module, the title shown in
 * link lists, the request parameters of its page, and whether the current user may read it.
 */
public interface Linkable {

    long getId();

    String getModuleName();

    String getObjectTitle();

    /** The parameters (SITE, vkn, ...) of the page that shows the object. */
    Map getLinkParameters();

    boolean isReadable();
}
