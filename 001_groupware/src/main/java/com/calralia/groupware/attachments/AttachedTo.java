package com.calralia.groupware.attachments;

/**
 * An object that files can be attached to: its module and id own the attachments, and it is
 * told the new number of its attachments after each change.
 */
public interface AttachedTo {

    void modified(int numOfAttachments) throws Exception;

    String getModuleName();

    long getId();
}
