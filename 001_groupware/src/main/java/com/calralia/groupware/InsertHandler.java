package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The insert twin of {@link UpdateHandler}: inserts into the table of NAS_REF_RS_NAME the fields
 * of a METADB file, with their values from the request, and the unique field with the unique id
 * (the next value of the sequence when none was set).
 */
public class InsertHandler extends UpdateHandler {

    private final nasObject no;

    public InsertHandler(nasObject no) {
        super(no);
        this.no = no;
    }

    public void init(String sequence, String uniqueField, String insertMetaFile) {
        this.sequence = sequence;
        this.uniqueField = uniqueField;
        this.updateMetaFile = insertMetaFile;
    }

    public void setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
    }

    /** Inserts the row and returns its unique id. */
    public String doInsert() throws Exception, ComfireMandatoryException {
        PreparedStatement pst = insert(true);
        try {
            pst.execute();
        } finally {
            pst.close();
        }
        return uniqueID;
    }

    /** With autoExec the row is inserted at once; else it is only added to the batch of getPreparedStatement(). */
    public void doInsert(boolean autoExec) throws Exception, ComfireMandatoryException {
        PreparedStatement pst = insert(autoExec);
        if (autoExec)
            pst.execute();
        else
            pst.addBatch();
        gpst = pst;
    }

    private PreparedStatement insert(boolean autoExec) throws SQLException, IOException, ComfireMandatoryException {
        Hashtable h = parseMetaFile();
        if (uniqueID == null)
            uniqueID = getSequenceID();
        Vector values = new Vector();
        Vector types = new Vector();
        StringBuffer columns = new StringBuffer(uniqueField);
        StringBuffer marks = new StringBuffer("?");
        values.add(uniqueID);
        types.add(uniqueType);
        Enumeration e = h.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            String column = name.substring(name.lastIndexOf(".") + 1);
            if (column.equals(uniqueField))
                continue;
            Object value = no.user.get(name);
            values.add(value == null ? null : value.toString());
            types.add(h.get(name));
            columns.append(", ").append(column);
            marks.append(", ?");
        }
        String ref = (String) no.user.get("NAS_REF_RS_NAME");
        String table = ref.substring(ref.lastIndexOf(".") + 1).replace("\"", "\"\"");
        PreparedStatement pst = no.con.prepareStatement("INSERT INTO \"" + table + "\" (" + columns + ") VALUES (" + marks + ")");
        no.con.setAutoCommit(autoExec);
        setValues(pst, values, types);
        return pst;
    }
}
