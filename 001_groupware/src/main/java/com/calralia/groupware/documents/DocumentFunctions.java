package com.calralia.groupware.documents;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.logging.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Documents (prg_documents, current file in prg_documents_files) for one user and his groups:
 * loading, the list a user may see, and the lock. A document is locked while
 * timestampfield01 holds the lock time; the lock holder is then its user_right. Only a user with
 * the write right locks, only the lock holder unlocks.
 */
public class DocumentFunctions {

    /** The columns (alias t0 = prg_documents) getDocument loads, in OXDocument's order. */
    private static final String[] FIELDS = { "t0.intfield01", "t0.field01", "t0.timestampfield01", "t0.user_right" };

    private final Connection con;
    private final String user;
    private final Set groups;

    public DocumentFunctions(Connection con, String user, Set groups, Log log) {
        this.con = con;
        this.user = user;
        this.groups = groups;
    }

    /**
     * The document with the requested fields of FIELDS filled (id always); null when there is
     * none. Rights are not checked here.
     */
    public OXDocument getDocument(long id, Set fields, nasObject no) throws SQLException {
        Vector columns = new Vector();
        for (int i = 0; i < FIELDS.length; i++)
            if (fields.contains(FIELDS[i]))
                columns.add(FIELDS[i]);
        StringBuffer sql = new StringBuffer("SELECT t0.intfield01");
        for (int i = 0; i < columns.size(); i++)
            sql.append(", ").append(columns.get(i));
        PreparedStatement ps = con.prepareStatement(sql.append(" FROM prg_documents t0 WHERE t0.intfield01 = ?").toString());
        ps.setLong(1, id);
        ResultSet rs = ps.executeQuery();
        OXDocument document = null;
        if (rs.next()) {
            document = new OXDocument();
            document.id = rs.getLong(1);
            for (int i = 0; i < columns.size(); i++) {
                String column = (String) columns.get(i);
                if (column.equals("t0.field01"))
                    document.name = rs.getString(i + 2);
                else if (column.equals("t0.timestampfield01"))
                    document.lockedsince = rs.getTimestamp(i + 2);
                else if (column.equals("t0.user_right"))
                    document.userright = rs.getString(i + 2);
            }
        }
        rs.close();
        ps.close();
        return document;
    }

    /** Locks the document for the user; the lock time (ms). Fails if it is locked or the user may not write it. */
    public long lock(long id) throws SQLException {
        if (!RightsHandle.hasAccess(con, "prg_documents", "prg_documents_mod", String.valueOf(id), user, RightsHandle.convertGroups(groups)))
            throw new SQLException("No write right on document " + id + " for " + user);
        long now = System.currentTimeMillis();
        PreparedStatement ps = con.prepareStatement("UPDATE prg_documents SET timestampfield01 = ?, user_right = ? WHERE intfield01 = ? AND timestampfield01 IS NULL");
        ps.setTimestamp(1, new Timestamp(now));
        ps.setString(2, user);
        ps.setLong(3, id);
        int rows = ps.executeUpdate();
        ps.close();
        if (rows != 1)
            throw new SQLException("Document " + id + " is missing or locked already");
        return now;
    }

    /** Unlocks the document; fails unless the user holds its lock. */
    public void unlock(long id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("UPDATE prg_documents SET timestampfield01 = NULL WHERE intfield01 = ? AND user_right = ?");
        ps.setLong(1, id);
        ps.setString(2, user);
        int rows = ps.executeUpdate();
        ps.close();
        if (rows != 1)
            throw new SQLException("Document " + id + " is missing or not locked by " + user);
    }

    public boolean isLocked(long id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT timestampfield01 FROM prg_documents WHERE intfield01 = ?");
        ps.setLong(1, id);
        ResultSet rs = ps.executeQuery();
        boolean locked = rs.next() && rs.getTimestamp(1) != null;
        rs.close();
        ps.close();
        return locked;
    }

    /** The locked documents (Long ids) in the folders (Long ids). */
    public Set scanForLockedDocuments(Set folders) throws SQLException {
        Set locked = new HashSet();
        if (folders.isEmpty())
            return locked;
        PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM prg_documents WHERE timestampfield01 IS NOT NULL AND sid IN (" + marks(folders.size()) + ")");
        bind(ps, 1, folders);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
            locked.add(Long.valueOf(rs.getLong(1)));
        rs.close();
        ps.close();
        return locked;
    }

    /**
     * The documents in the folders (Long ids) whose title matches the LIKE pattern (ignoring
     * case) and that the user may read: all may read it (group_right 'a'), the user holds it
     * (user_right), or it is shared (group_right 'g') with him or one of his groups.
     */
    public static HashSet getViewableDocuments(Connection con, HashSet folders, String user, String memberingroups, String pattern) throws SQLException {
        HashSet documents = new HashSet();
        if (folders.isEmpty())
            return documents;
        PreparedStatement ps = con.prepareStatement("SELECT d.intfield01, d.field01, f.field02, COALESCE(f.field05, f.field01), f.intfield02,"
                + " d.created_from, d.creating_date, d.timestampfield01"
                + " FROM prg_documents d LEFT JOIN prg_documents_files f ON f.intfield01 = d.intfield02"
                + " WHERE d.sid IN (" + marks(folders.size()) + ") AND UPPER(d.field01) LIKE UPPER(?)"
                + " AND (d.group_right = 'a' OR d.user_right = ? OR (d.group_right = 'g' AND "
                + RightsHandle.getObjectSQLRights("d.intfield06", user, "prg_documents_read", memberingroups) + "))");
        int index = bind(ps, 1, folders);
        ps.setString(index++, pattern);
        ps.setString(index, user);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            OXDocument document = new OXDocument();
            document.id = rs.getLong(1);
            document.name = rs.getString(2);
            document.description = rs.getString(3) != null ? rs.getString(3) : "";
            document.filename = rs.getString(4) != null ? rs.getString(4) : "";
            document.length = rs.getLong(5);
            document.createdfrom = rs.getString(6);
            document.created = rs.getTimestamp(7) != null ? new Date(rs.getTimestamp(7).getTime()) : null;
            document.lockedsince = rs.getTimestamp(8);
            documents.add(document);
        }
        rs.close();
        ps.close();
        return documents;
    }

    /** The folder of the document; -1 when there is no such document. */
    public static long getParentFolder(Connection con, long id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT sid FROM prg_documents WHERE intfield01 = ?");
        ps.setLong(1, id);
        ResultSet rs = ps.executeQuery();
        long folder = rs.next() ? rs.getLong(1) : -1;
        rs.close();
        ps.close();
        return folder;
    }

    private static String marks(int count) {
        StringBuffer marks = new StringBuffer("?");
        for (int i = 1; i < count; i++)
            marks.append(", ?");
        return marks.toString();
    }

    /** Binds the ids as the text of sid from the index on; the next free index. */
    private static int bind(PreparedStatement ps, int index, Set ids) throws SQLException {
        for (Iterator it = ids.iterator(); it.hasNext();)
            ps.setString(index++, String.valueOf(it.next()));
        return index;
    }
}
