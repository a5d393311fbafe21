package com.calralia.groupware.documents;

import java.util.Date;

/**
 * A document (prg_documents with its current file of prg_documents_files), as far as it was
 * loaded: id, title, description, file name and size, creator and creation time, and the lock
 * (locked since, NULL when not locked; userright holds the lock holder while it is locked).
 */
public class OXDocument {

    public long id;
    public String name;
    public String description;
    public String filename;
    public long length;
    public String createdfrom;
    public Date created;
    public Date lockedsince;
    public String userright;
}
