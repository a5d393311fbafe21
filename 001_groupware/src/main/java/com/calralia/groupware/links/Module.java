package com.calralia.groupware.links;

import com.calralia.thread.nasObject;

/**
 * A module whose objects can be linked: it loads one of its objects for a request.
 */
public interface Module {

    String getModuleName();

    Linkable getObject(long id, nasObject no);
}
