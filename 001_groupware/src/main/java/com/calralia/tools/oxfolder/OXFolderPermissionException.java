package com.calralia.tools.oxfolder;

/**
 * A folder action that the user's permissions do not allow; the message is for the user.
 */
public class OXFolderPermissionException extends Exception {

    public OXFolderPermissionException(String message) {
        super(message);
    }
}
