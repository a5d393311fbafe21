package com.calralia.groupware;

/**
 * An action conflicts with the rights or the data it touches; the message says why.
 */
public class ComfireConflictException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComfireConflictException(String message) {
        super(message);
    }
}
