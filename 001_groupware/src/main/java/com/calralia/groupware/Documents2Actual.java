/*
 * Finds documents that the user may read and that were created, or have files created, within a
 * given number of days before the configured SYSDATE. Document-level rights are filtered in SQL,
 * and each row's folder path is then checked in Java. newObjects only answers whether at least one
 * such document exists. init, next, getId, getText and close form a cursor: init runs first, next
 * moves to the next readable row, getId and getText read that row, and close releases the
 * statement and result set kept in the fields.
 */
package com.calralia.groupware;

import com.calralia.tools.DirectoryFunctions;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class Documents2Actual implements Area2Actual{
		
	private Connection con;
	private String user;
	private String groups;
	private Statement stmt;
	private ResultSet rs;
	
	Documents2Actual(Connection con, String user, String groups){
		this.con = con;
		this.user = user;
		this.groups = groups;
	}
	
	/**
	 * Stops at the first row whose folder path is readable. It returns false if none of the at
	 * most 200 rows passes. For example, days 7 makes date(SYSDATE) - 7 the cut-off for both
	 * creation dates.
	 */
	public boolean newObjects(long days) throws Exception{		
		boolean retval = false;
		String sql = "SELECT d.sid, d.intfield01, d.field01 FROM "+
						"prg_documents d, prg_documents_files f WHERE "+
						"d.intfield02 = f.intfield01 AND (d.creating_date "+
						">= date("+GlobalConfig.getParameter("SYSDATE")+") - "+
						String.valueOf(days)+							
						" OR f.creating_date >= date("+
						GlobalConfig.getParameter("SYSDATE")+") - "+String.valueOf(days)+
						" ) AND (d.group_right LIKE 'a' OR "+
						"d.user_right LIKE ? OR (d.group_right "+
						"LIKE 'g' AND "+RightsHandle.getObjectSQLRights(
							"d.intfield06", user, "prg_documents_read", groups)+
						")) ORDER BY field01 ASC LIMIT 200";
		
		PreparedStatement stmt = con.prepareStatement(sql);
		// The nested try/finally blocks close the result set and statement even when the path
		// check throws.
		try{
		stmt.setString(1, user);
		ResultSet rs = stmt.executeQuery();
		try{
		
		while(rs.next() && !retval){
			long parentFolder = rs.getLong(1);
			
			retval = DirectoryFunctions.hasPathAccess(con, parentFolder, "prg_docufolders", "prg_docufolders_read", user, groups);
		}
		
		}finally{
		rs.close();
		}
		}finally{
		stmt.close();
		}
		
		return retval;
	}
	
	/**
	 * Runs the same query as newObjects but leaves the statement and result set open in the fields
	 * until close is called.
	 */
	public void init(long days) throws Exception{
		
		String sql = "SELECT d.sid, d.intfield01, d.field01 FROM "+
						"prg_documents d, prg_documents_files f WHERE "+
						"d.intfield02 = f.intfield01 AND (d.creating_date "+
						">= date("+GlobalConfig.getParameter("SYSDATE")+") - "+
						String.valueOf(days)+							
						" OR f.creating_date >= date("+
						GlobalConfig.getParameter("SYSDATE")+") - "+String.valueOf(days)+
						" ) AND (d.group_right LIKE 'a' OR "+
						"d.user_right LIKE ? OR (d.group_right "+
						"LIKE 'g' AND "+RightsHandle.getObjectSQLRights(
							"d.intfield06", user, "prg_documents_read", groups)+
						")) ORDER BY field01 ASC LIMIT 200";
		
		PreparedStatement ps = con.prepareStatement(sql);
		ps.setString(1, user);
		this.stmt = ps;
		this.rs = ps.executeQuery();
	}
	
	/**
	 * True only while the cursor sits on a row that passed the path check. After next returns
	 * false it stays false, so getId and getText throw.
	 */
	private boolean show = false;
	
	public boolean next() throws Exception{
		show = false; 
		// Rows whose folder path is not readable are skipped. Column 1 is the folder id checked,
		// column 2 is returned as id, and column 3 is returned as text.
		while(!show && rs.next()){
			long parentFolder = rs.getLong(1);
			show = DirectoryFunctions.hasPathAccess(con, parentFolder, "prg_docufolders", "prg_docufolders_read", user, groups);
		}
		
		return show;
	}
	
	public long getId() throws Exception{
		if(!show) throw new Exception("Not on a valid row.");
		return rs.getLong(2);
	}
	
	public String getText() throws Exception{
		if(!show) throw new Exception("Not on a valid row.");
		return rs.getString(3);
	}
	
	/**
	 * An SQLException while closing is printed, not thrown.
	 */
	public void close(){
		try{
			rs.close();
			stmt.close();
		}catch(SQLException se){
			System.out.println("Error while closing resultsets: "+se.getMessage());
		}
	}
}
