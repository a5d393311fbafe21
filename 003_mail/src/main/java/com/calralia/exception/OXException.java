package com.calralia.exception;

/**
 * The checked exception of the PGP mail operations: any failure, such as a wrong password or a
 * broken key, arrives as an OXException with its cause.
 */
public class OXException extends Exception {

    private static final long serialVersionUID = 1L;

    public OXException(String message, Throwable cause) {
        super(message, cause);
    }
}
