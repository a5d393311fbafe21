/*
 * Keeps attachment records and files in step. The content goes into the file spool first, then a
 * prg_attachments row keyed by module and object id points to it by its spool name. Every read,
 * list and delete is scoped to one owner, so an id that belongs to another object counts as not
 * found. Storing one attachment or deleting one recounts the owner's rows through list and reports
 * the count through the owner's modified callback. An instance works on the connection it is
 * given; the static file helpers need only InitWorker's spool path.
 */
package com.calralia.groupware.attachments;

import com.calralia.groupware.InitWorker;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * The attachments of objects: rows of prg_attachments (owner = module + object_id) and their
 * files in the file spool (InitWorker.filespoolpath). After a file is stored or deleted, its
 * owner is told the new number of its attachments.
 */
public class AttachmentsDatabase {

    /**
     * The order matters: the INSERT binds these columns as parameters 3 to 8, and get reads them
     * back as columns 1 to 6.
     */
    private static final String COLUMNS = "id, filename, mimetype, size, lastmodified, file";

    private Connection con;

    public AttachmentsDatabase(Connection con) {
        this.con = con;
    }

    public void close() {
        // Only drops the reference and does not close the connection; later calls on this instance
        // throw NullPointerException.
        con = null;
    }

    /** Copies the file into the file spool: sets the attachment's file and size. */
    public static void saveAttachment(Attachment attachment, InputStream in) throws IOException {
        if (!InitWorker.checkSpool())
            throw new IOException("The file spool " + InitWorker.filespoolpath + " is not writable");
        // The whole stream is read into memory, so the size is its exact byte count; the stream is
        // not closed here.
        byte[] content = in.readAllBytes();
        attachment.file = new FileStorage(new File(InitWorker.filespoolpath)).saveNewFile(new ByteArrayInputStream(content));
        attachment.size = content.length;
    }

    /** Inserts a saved attachment as a new row (its id is set) and tells the owner. */
    public void store(Attachment attachment) throws SQLException {
        Statement st = con.createStatement();
        try {
            // The id is taken from the serial_id sequence before the insert, so the attachment
            // carries its id when the row is written.
            ResultSet rs = st.executeQuery(GlobalConfig.getSequenceString("serial_id"));
            rs.next();
            attachment.id = rs.getLong(1);
            rs.close();
        } finally {
            st.close();
        }
        PreparedStatement ps = con.prepareStatement("INSERT INTO prg_attachments (module, object_id, " + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setString(1, attachment.owner.getModuleName());
        ps.setLong(2, attachment.owner.getId());
        ps.setLong(3, attachment.id);
        ps.setString(4, attachment.filename);
        ps.setString(5, attachment.mimetype);
        ps.setLong(6, attachment.size);
        // lastmodified has to be set by the caller; a null date throws here before the insert
        // runs.
        ps.setTimestamp(7, new Timestamp(attachment.lastmodified.getTime()));
        ps.setString(8, attachment.file);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        // The owner is told only after the insert, so the count includes the new attachment.
        modified(attachment.owner);
    }

    public Attachment get(long id, AttachedTo owner) throws SQLException, AttachmentNotFoundException {
        PreparedStatement ps = con.prepareStatement("SELECT " + COLUMNS + " FROM prg_attachments WHERE id = ? AND module = ? AND object_id = ?");
        ps.setLong(1, id);
        ps.setString(2, owner.getModuleName());
        ps.setLong(3, owner.getId());
        ResultSet rs = ps.executeQuery();
        try {
            // No row means either no such id or an id that belongs to another module or object;
            // both cases throw AttachmentNotFoundException.
            if (!rs.next())
                throw new AttachmentNotFoundException("No attachment " + id + " of " + owner.getModuleName() + " " + owner.getId());
            Attachment attachment = new Attachment(owner);
            attachment.id = rs.getLong(1);
            attachment.filename = rs.getString(2);
            attachment.mimetype = rs.getString(3);
            attachment.size = rs.getLong(4);
            attachment.lastmodified = new Date(rs.getTimestamp(5).getTime());
            attachment.file = rs.getString(6);
            return attachment;
        } finally {
            rs.close();
            ps.close();
        }
    }

    /** The ids (Long) of the owner's attachments, sorted by the field (by id when null). */
    public List list(AttachedTo owner, Field sortField, boolean ascending) throws SQLException {
        // The sort field's name is used as the column name, which holds for the FIELD_ constants,
        // and id is appended as a tie-breaker. For example, FIELD_SIZE descending gives ORDER BY
        // size DESC, id, so two files of equal size come out by ascending id.
        String order = (sortField != null ? sortField.getName() : "id") + (ascending ? " ASC" : " DESC") + ", id";
        PreparedStatement ps = con.prepareStatement("SELECT id FROM prg_attachments WHERE module = ? AND object_id = ? ORDER BY " + order);
        ps.setString(1, owner.getModuleName());
        ps.setLong(2, owner.getId());
        List ids = new Vector();
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(Long.valueOf(rs.getLong(1)));
            rs.close();
        } finally {
            ps.close();
        }
        return ids;
    }

    /** Deletes one attachment of the owner, file and row, and tells the owner. */
    public void delete(long id, AttachedTo owner) throws SQLException, IOException, AttachmentNotFoundException {
        // Loading first checks that the attachment belongs to the owner, so a foreign id throws
        // before any file or row is touched.
        Attachment attachment = get(id, owner);
        // The file goes before the row; a file that cannot be deleted is only logged, and the row
        // is still removed.
        deleteFile(attachment.file);
        PreparedStatement ps = con.prepareStatement("DELETE FROM prg_attachments WHERE id = ?");
        ps.setLong(1, id);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
        modified(owner);
    }

    /** Deletes all attachments of the owner (an object being deleted); the number deleted. */
    public int delete(AttachedTo owner) throws SQLException, IOException {
        PreparedStatement ps = con.prepareStatement("SELECT file FROM prg_attachments WHERE module = ? AND object_id = ?");
        ps.setString(1, owner.getModuleName());
        ps.setLong(2, owner.getId());
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                deleteFile(rs.getString(1));
            rs.close();
        } finally {
            ps.close();
        }
        // Unlike the single delete, this does not tell the owner a new count.
        ps = con.prepareStatement("DELETE FROM prg_attachments WHERE module = ? AND object_id = ?");
        ps.setString(1, owner.getModuleName());
        ps.setLong(2, owner.getId());
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** A file that is already gone is only logged, so that its row can still go. */
    private static void deleteFile(String file) throws IOException {
        if (!new FileStorage(new File(InitWorker.filespoolpath)).deleteFile(file))
            Log.error("Can't delete attachment file " + file + " from the file spool");
    }

    private void modified(AttachedTo owner) throws SQLException {
        try {
            // The count is every row the owner still has; for example, after a third file is
            // stored it is 3.
            owner.modified(list(owner, null, true).size());
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            // An SQLException from listing passes through unchanged, and any other exception from
            // the callback is wrapped in an SQLException.
            throw new SQLException("The owner of the attachment was not updated", e);
        }
    }
}
