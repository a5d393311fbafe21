package com.calralia.groupware.attachments;

/**
 * The attachment asked for does not exist or does not belong to the object named with it.
 */
public class AttachmentNotFoundException extends Exception {

    public AttachmentNotFoundException(String message) {
        super(message);
    }
}
