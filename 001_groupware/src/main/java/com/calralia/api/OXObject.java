package com.calralia.api;

/**
 * A groupware object as the API hands it out: it has the object id of its row.
 */
public interface OXObject {

    void setObjectID(int objectID);

    int getObjectID();
}
