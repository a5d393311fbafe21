package com.calralia.tools.oxfolder;

/**
 * A folder action that the folder tree does not allow; the message is for the user.
 */
public class OXFolderLogicException extends Exception {

    public OXFolderLogicException(String message) {
        super(message);
    }
}
