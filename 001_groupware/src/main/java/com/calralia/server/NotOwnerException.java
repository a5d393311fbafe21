package com.calralia.server;

/**
 * Thrown when a folder permission is changed by someone who is not its owner.
 */
public class NotOwnerException extends Exception {

    public NotOwnerException(String message) {
        super(message);
    }
}
