package com.calralia.groupware;

/**
 * A mandatory field of a METADB file has no value; the message is the field's name. It is no
 * Exception, so a handler's catch (Exception) does not take it.
 */
public class ComfireMandatoryException extends Throwable {

    private static final long serialVersionUID = 1L;

    public ComfireMandatoryException(String fieldName) {
        super(fieldName);
    }
}
