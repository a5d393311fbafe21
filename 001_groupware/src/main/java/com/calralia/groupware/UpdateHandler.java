/*
 * Builds and runs a parameterized SQL UPDATE for one row. The column list comes from a METADB file
 * and the values come from the nasObject's user table. parseMetaFile supplies column names and
 * types and enforces mandatory fields. update(boolean) turns them into a SET clause plus a WHERE
 * on the unique field, and setValues binds each parameter by its declared type. The unique ID,
 * unique field and meta file must be set, through init or the setters, before doUpdate; the built
 * statement is kept in gpst so getPreparedStatement can return it.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class UpdateHandler {
	private nasObject no;
	String uniqueField;
	String uniqueID;
	/**
	 * Optional filter: when set, only meta columns whose key maps to a non-null value here are
	 * updated.
	 */
	private Hashtable uh = null;
	String updateMetaFile;
    PreparedStatement gpst;
    String sequence;
	/**
	 * Bind type for the unique field in both SET and WHERE, so its value is parsed as a long
	 * integer.
	 */
	String uniqueType="int8";

    public void setSequence(String sequence) {
        this.sequence=sequence;
    }

	public void setUniqueField(String uniqueField) {
		this.uniqueField=uniqueField;
	}

	public void setUpdateMetaFile(String updateMetaFile) {
		this.updateMetaFile=updateMetaFile;
	}

	public void setUpdateValues(Hashtable uh) {
		this.uh=uh;
	}

	public void init(String uniqueID,String uniqueField,String updateMetaFile) {
		this.uniqueID=uniqueID;
		this.uniqueField=uniqueField;
		this.updateMetaFile=updateMetaFile;
	}

	/**
	 * Executes at once with auto-commit on and closes the statement; the return value is always
	 * null.
	 */
	public String doUpdate() throws Exception, ComfireMandatoryException {
		update();
		return(null);
	}

	/**
	 * With auto_exec false the statement is only batched with auto-commit off, so the caller must
	 * execute and commit it through getPreparedStatement; with true it is executed but left open.
	 */
	public void doUpdate(boolean auto_exec) throws Exception, ComfireMandatoryException {
		gpst=update(auto_exec);
		if (auto_exec)
			gpst.execute();
	}

	public Hashtable parseMetaFile() throws IOException,ComfireMandatoryException {
		Hashtable h = new Hashtable();
		FileInputStream fis = new FileInputStream(ComfireConfig.properties.getProperty("CONFIGPATH")+"/METADB/"+updateMetaFile);
		BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		String s;
		try {
        while ((s = in.readLine()) != null ) {
            // Each line splits on commas and spaces into name, ignored, type, ignored, mandatory
            // flag; for example "t.title, x, text, y, 0" maps t.title to text and requires t.title
            // in the user table.
            StringTokenizer st = new StringTokenizer (s, ", " ); 
			if (st.countTokens() > 2) { 
            	String name = st.nextToken(); 
            	st.nextToken(); // skip unused column
            	String type = st.nextToken(); 
            	st.nextToken(); // skip unused column
            	String needed = st.nextToken(); 
				// A flag of "0" makes the column mandatory, so a missing value throws before the
				// map is returned.
				if (needed.equals("0")) 
					checkMandField(name);
				h.put(name,type);
			} 
		}
		} finally {
			fis.close();
		}
		return(h);
	}

    /* Reads a value from the database using the statement built for the sequence name */
    protected String getSequenceID() throws SQLException {
        // Returns the first column of the first row, or null for an empty result.
        ResultSet res = new NasResultSet(no.con).getResultSet(GlobalConfig.getSequenceString(sequence));
        if (res.next()) {
            return(res.getString(1));
        }
        return(null);
    }

	private void update() throws SQLException, NullPointerException, IOException, ComfireMandatoryException {
		gpst=update(true);
        try {
            gpst.execute();
        } finally {
            gpst.close();
        }
	}

	protected PreparedStatement update(boolean auto_exec) throws SQLException, NullPointerException, IOException, ComfireMandatoryException {
		Hashtable h = parseMetaFile();

		if (uh != null) {
			Enumeration e=h.keys();
			while (e.hasMoreElements()) {
				String key=e.nextElement().toString();
				// toString on a missing or null entry throws, which drops that column from the
				// update.
				try {
					uh.get(key).toString();
				} catch (NullPointerException npe) {
					h.remove(key);
				}
			}
		}

		Vector v = new Vector();
		Vector v2 = new Vector();
		StringBuffer u = new StringBuffer();
		String NAS_REF_RS_NAME = (String) no.user.get("NAS_REF_RS_NAME");
		// Only the part after the last dot names the table, and embedded double quotes are doubled
		// to keep the quoted identifier intact; "db.tasks" becomes "tasks".
		String table = NAS_REF_RS_NAME.substring(NAS_REF_RS_NAME.lastIndexOf(".")+1,NAS_REF_RS_NAME.length()).replace("\"", "\"\"");
		u.append("UPDATE \""+table+"\" SET ");
		Enumeration e=h.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String type = (String) h.get(name); 
			try {
				// The unique field takes uniqueID instead of a user value; a missing user value is
				// bound as SQL NULL.
				if (name.equals(uniqueField)) 
					v.addElement(uniqueID);
				else
					v.addElement(no.user.get(name).toString());
			} catch (NullPointerException npe) {
				v.addElement(null);
			}
			if (!name.equals(uniqueField))
				name = name.substring(name.lastIndexOf(".")+1,name.length());

			// v already holds this column's value, so a size above one means an earlier column
			// exists and a comma is needed.
			if (v.size() > 1) {
				u.append(", "+name+" = ?");
			} else {
				u.append(name+" = ?");
			}
			if (name.equals(uniqueField))
				v2.add(uniqueType);
			else
				v2.add(type);
		}
		// The WHERE value is appended last to match its placeholder, and v and v2 grow in lockstep
		// so index a+1 pairs each value with its type; keys title and id with uniqueField id give
		// UPDATE "tasks" SET title = ?, id = ? WHERE id = ?.
		u.append(" WHERE "+uniqueField+" = ?");
		v.addElement(uniqueID);
		v2.add(uniqueType);

        PreparedStatement pst = no.con.prepareStatement(u.toString());

		if (auto_exec) 
			no.con.setAutoCommit(true);
		else
			no.con.setAutoCommit(false);

		setValues(pst, v, v2);
        if (!auto_exec)
            pst.addBatch();
        return(pst);
	}

	/* Binds each value by its METADB type: TEXT, *INT*, *BYTEA* (a file path), else a string. */
	void setValues(PreparedStatement pst, Vector v, Vector v2) throws SQLException {
		for (int a=0;a<v.size();a++) {
			String value = (String) v.elementAt(a);
			String type = (String) v2.elementAt(a);
			type=type.toUpperCase();
			if (type.equals("TEXT")) {
				if (value == null) {
					pst.setNull(a+1,java.sql.Types.VARCHAR);
				} else {
					pst.setString(a+1,value);
				}
			} else if (type.indexOf("INT") != -1) {
				if (value == null) {
					pst.setNull(a+1,java.sql.Types.INTEGER);
				} else {
					// A non-numeric value throws NumberFormatException here.
					pst.setLong(a+1,Long.parseLong(value));
				}
			} else if (type.indexOf("BYTEA") != -1) {
				if (value==null) {
					pst.setNull(a+1,java.sql.Types.BINARY);
				} else {
					// For BYTEA the value is a file path whose contents become the parameter.
					setBinaryStreamFromFile(pst,value,a+1);
				}
			} else {
				if (value == null)
					pst.setNull(a+1,java.sql.Types.VARCHAR);
				else
					pst.setString(a+1,value);
			}
        }
	}

	/**
	 * Throws ComfireMandatoryException carrying the name when the user table lacks the key or
	 * holds null for it.
	 */
	public void checkMandField(String name) throws ComfireMandatoryException {
		try {
			no.user.get(name).toString();
		} catch (NullPointerException npe) {
			throw new ComfireMandatoryException(name);
		}
	}

	public PreparedStatement getPreparedStatement() {
		return(gpst);
	}

    public void setBinaryStreamFromFile(PreparedStatement pst,String file,int position) throws SQLException {
        FileInputStream fis = null;
        try {
            File f = new File(file);
            // A missing or empty file has length 0 and is bound as NULL; read errors also fall
            // back to NULL after a console message.
            if (f.length() > 0) {
                fis = new FileInputStream(f);
                // The whole file is read into memory, with its length cast to int.
                byte[] data = new byte[(new Long(f.length())).intValue()];
                new DataInputStream(fis).readFully(data);
                pst.setBinaryStream(position,new ByteArrayInputStream(data),data.length);
                fis.close();
            } else {
                pst.setNull(position,java.sql.Types.BINARY);
            }
        } catch (IOException ioe) {
            System.out.println("Error: Unable to set binary stream in InsertHanlder: "+ioe);
            pst.setNull(position,java.sql.Types.BINARY);
        }
    }

	/**
	 * The nasObject supplies both the connection and the user value table read throughout.
	 */
	public UpdateHandler(nasObject no) {
		this.no=no;
	}
}
