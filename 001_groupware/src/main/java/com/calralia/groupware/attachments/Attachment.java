package com.calralia.groupware.attachments;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * One attached file (a row of prg_attachments): its id, name, MIME type, size in bytes, time of
 * the last change and name in the file spool. The FIELD_ constants name the fields a list can be
 * sorted by; each is the column of the same name.
 */
public class Attachment {

    public static final Field FIELD_FILENAME = field("filename");
    public static final Field FIELD_MIMETYPE = field("mimetype");
    public static final Field FIELD_SIZE = field("size");
    public static final Field FIELD_LASTMODIFIED = field("lastmodified");

    public long id;
    public String filename;
    public String mimetype;
    public long size;
    public Date lastmodified;
    /** The file's name in the file spool. */
    public String file;
    /** The object the file is attached to. */
    public final AttachedTo owner;

    public Attachment(AttachedTo owner) {
        this.owner = owner;
    }

    private static Field field(String name) {
        try {
            return Attachment.class.getField(name);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
