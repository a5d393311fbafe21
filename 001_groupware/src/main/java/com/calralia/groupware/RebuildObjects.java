/*
 * Restores deleted groupware objects (addresses, contacts, appointments and tasks) by copying
 * their rows from the del_ tables back into the prg_ tables and deleting them from the del_
 * tables. These statements are queued on one Statement and run together by
 * DeleteObjects.executeBatchAtOnce. Before the batch runs, computeAndMoveRights reads the object's
 * permission id from the del_ table and finds or creates a matching rights set for the prg_ table;
 * when the result is not null, a queued UPDATE writes it into intfield06. Contacts also get a
 * referenced deleted address restored first. They are then pushed to LDAP by copying the restored
 * row into the shared no.user map, inserting it, and removing those keys again.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.ContactSupport;
import com.calralia.groupware.ldap.Factory;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class RebuildObjects{
	/**
	 * Shared session object that supplies the connection, the user and global maps, LDAP access
	 * and codes to the methods.
	 */
	private nasObject no = null;
	/**
	 * Query helper over no.con, created in the constructor; its result sets feed the check and
	 * rights methods.
	 */
	private NasResultSet nrs = null;
	
	/**
	 * The rights lookup must run before the batch executes, because it reads the del_addresses row
	 * that the queued DELETE removes. The UPDATE is queued after the INSERT so that it hits the
	 * restored row.
	 */
	public void rebAddress(String serial_id) throws SQLException{		
		serial_id = checkId(serial_id);
		Statement stmt = no.con.createStatement();		
		stmt.addBatch(new StringBuffer("INSERT INTO prg_addresses SELECT * FROM del_addresses WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_addresses WHERE intfield01 =").append(serial_id).toString());
		
		// Neue Berechtigungen errechnen
		String coi = computeAndMoveRights(serial_id,"prg_addresses","del_addresses");		
		if(coi != null){
			stmt.addBatch(new StringBuffer().append("UPDATE prg_addresses set intfield06=").append(coi).append(" WHERE intfield01=").append(serial_id).toString());
		}
		DeleteObjects.executeBatchAtOnce(stmt);
	}
	
	/**
	 * Returns false only when the LDAP insert of the restored contact fails; SQL errors are thrown
	 * instead.
	 */
	public boolean rebContact(String serial_id) throws SQLException{
		serial_id = checkId(serial_id);
		boolean successful = true;
		Statement stmt = no.con.createStatement();
		// Address id referenced by the deleted contact's sid column, or 0 when there is none.
		int adr_id = checkRelatedAddress(serial_id);
		try{
			// für ldap
			String foreign_user = no.global.get("user").toString();
			no.user.put("foreign_user", foreign_user);
			try{
				// Wenn der User Admin für allgemeine Addressbücher ist, schreibe ins global hash
				ContactSupport cs = Factory.newContactSupport(no.getLDAP());	
				try{
					// The flag set here stays in no.global after this call returns.
					if(cs.checkGlobalAddressAdmin(no.getUser())){
						no.global.put("globalAddressbook","allowed");
					}
				}finally{
					cs.close();
				}
			}catch(NamingException nee){}
		}catch(NullPointerException n){};
	
		// A referenced address that is already live needs nothing. A deleted one is restored
		// first, and its own batch executes at once; otherwise the reference is cleared. The sid
		// UPDATE is queued before the INSERT, so the contact comes back without the dangling
		// reference.
		if(adr_id > 0){
			if(!checkExistAddress(adr_id)){
				if(checkExistDelAddress(adr_id)){
					rebAddress(new StringBuffer("").append(adr_id).toString());
				}else{					
					stmt.addBatch(new StringBuffer("UPDATE del_contacts set sid=null WHERE intfield01 = ").append(serial_id).toString());
				}	
			}
		}
		stmt.addBatch(new StringBuffer("INSERT INTO prg_contacts SELECT * FROM del_contacts WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_contacts WHERE intfield01 =").append(serial_id).toString());
		
		// Neue Berechtigungen errechnen
		String coi = computeAndMoveRights(serial_id,"prg_contacts","del_contacts");		
		if(coi != null){
			stmt.addBatch(new StringBuffer().append("UPDATE prg_contacts set intfield06=").append(coi).append(" WHERE intfield01=").append(serial_id).toString());
		}
		DeleteObjects.executeBatchAtOnce(stmt);
		// Order matters: the row must already be in prg_contacts when fillForLdap reads it, and
		// clearForLdap runs after the insert attempt.
		fillForLdap(serial_id);
		successful = performLdap();
		clearForLdap();
		return successful;
	}
	
	/**
	 * Same steps as rebAddress, but the participant rows in del_dates_members, keyed by object_id,
	 * are moved as well.
	 */
	public void rebAppointment(String serial_id) throws SQLException{		
		serial_id = checkId(serial_id);
		Statement stmt = no.con.createStatement();		
		stmt.addBatch(new StringBuffer("INSERT INTO prg_dates SELECT * FROM del_dates WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("INSERT INTO prg_dates_members SELECT * FROM del_dates_members WHERE object_id =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_dates WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_dates_members WHERE object_id =").append(serial_id).toString());
		
		// Neue Berechtigungen errechnen
		String coi = computeAndMoveRights(serial_id,"prg_date","del_dates");		
		if(coi != null){
			stmt.addBatch(new StringBuffer().append("UPDATE prg_dates set intfield06=").append(coi).append(" WHERE intfield01=").append(serial_id).toString());
		}
		DeleteObjects.executeBatchAtOnce(stmt);
	}
	
	/**
	 * Moves the task together with its members, its comments (keyed by sid) and its rights rows.
	 * Every INSERT is queued before any DELETE, so each copy precedes its removal within the one
	 * batch.
	 */
	public void rebTask(String serial_id) throws SQLException{		
		serial_id = checkId(serial_id);
		Statement stmt = no.con.createStatement();		
		stmt.addBatch(new StringBuffer("INSERT INTO prg_tasks SELECT * FROM del_tasks WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("INSERT INTO prg_tasks_members SELECT * FROM del_tasks_members WHERE object_id =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("INSERT INTO prg_tasks_comments SELECT * FROM del_tasks_comments WHERE sid = ").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("INSERT INTO prg_tasks_rights SELECT * FROM del_tasks_rights WHERE object_id = ").append(serial_id).toString());
		
		stmt.addBatch(new StringBuffer("DELETE FROM del_tasks WHERE intfield01 =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_tasks_members WHERE object_id =").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_tasks_comments WHERE sid = ").append(serial_id).toString());
		stmt.addBatch(new StringBuffer("DELETE FROM del_tasks_rights WHERE object_id =").append(serial_id).toString());
		
		// Neue Berechtigungen errechnen
		String coi = computeAndMoveRights(serial_id,"prg_tasks","del_tasks");		
		if(coi != null){
			stmt.addBatch(new StringBuffer().append("UPDATE prg_tasks set intfield06=").append(coi).append(" WHERE intfield01=").append(serial_id).toString());
		}
		DeleteObjects.executeBatchAtOnce(stmt);
	}
	
	/**
	 * Returns the rights id to store in intfield06 of the restored row, or null when no row of
	 * del_table has group_right "g" or "a". For each such row it reads the read and modify entries
	 * of the old id perm_id. It then asks Consolidation for an existing rights id in act_table
	 * with the same users and groups. Only when none exists does it take a new sequence number and
	 * insert the rights rows. If several rows match, the id from the last one is returned.
	 */
	public String computeAndMoveRights(String serial_id,String act_table, String del_table) throws SQLException{
		serial_id = checkId(serial_id);
		String coi = null;
		Consolidation cosd = new Consolidation(no.con);
		ResultSet rs = nrs.getResultSet(new StringBuffer().append("SELECT intfield06, group_right FROM ").append(del_table).append(" WHERE intfield01=").append(serial_id).toString());
		while(rs.next()){
			String perm_id = rs.getString(1);
			String group_right = rs.getString(2);
			// wasNull tests group_right, the last column read, so rows without a group_right are
			// skipped.
			if(!rs.wasNull()){			
				if(group_right.equals("g") || group_right.equals("a")){
				HashMap read = new HashMap();
				HashMap write = new HashMap();
				boolean exists = false;
				putInRights(perm_id,new StringBuffer().append(del_table).append("_read").toString(),read);
				putInRights(perm_id,new StringBuffer().append(del_table).append("_mod").toString(),write);
				coi = cosd.getRightsID(act_table,read,write);
				if(coi == null){
					// A fresh id from the serial_id sequence; exists stays false, so the rights
					// rows are written for it below.
					coi = nrs.getNextSequenceNumber("serial_id");
				}else{
					exists = true;
				}		
				if(!exists){
					// Users are passed as the key sets of the maps built by putInRights, together
					// with the code for all.
					RightsHandle.insertRWGroupsAndUser(no.con,new StringBuffer().append(act_table).append("_read").toString(),new StringBuffer().append(act_table).append("_mod").toString(),coi, 
					(HashSet)read.get("groups"),new HashSet(((HashMap)read.get("users")).keySet()),
					(HashSet)write.get("groups"),new HashSet(((HashMap)write.get("users")).keySet()),no.getCode("all"));
				}
				// The old del_ rights rows for perm_id are removed right away, outside the
				// caller's batch, and only when deleteRights returns true.
				if(cosd.deleteRights(serial_id,perm_id,del_table)){		
					Statement del = no.con.createStatement(); 			
					del.executeUpdate(new StringBuffer().append("delete from ").append(del_table).append("_mod where object_id = ").append(perm_id).toString());		
					del.executeUpdate(new StringBuffer().append("delete from ").append(del_table).append("_read where object_id = ").append(perm_id).toString());	
					del.close();
				}
				}
			}
		}
		return coi;		
	}
	
	/**
	 * Fills rights with "users", a HashMap mapping each user to itself, and "groups", a HashSet,
	 * taken from the rows of table for the object. A row with both columns null adds the all code
	 * as a group. A row with a user counts only as a user, even if it also names a group. Example:
	 * rows (u1,null), (null,g2) and (null,null) give users {u1} and groups {g2, all code}.
	 */
	public void putInRights(String serial_id, String table, HashMap rights) throws SQLException{
		serial_id = checkId(serial_id);
		HashMap users = new HashMap();
		HashSet groups = new HashSet();
		ResultSet rsW = nrs.getResultSet(new StringBuffer().append("SELECT user_right, group_right FROM ").append(table).append(" WHERE object_id = ").append(serial_id).toString());
		boolean foundW = false;
		while(rsW.next()){
			String user = rsW.getString(1);
			String group = rsW.getString(2);
			// nullrecht setzen für alle
			if(user == null && group == null){
				groups.add(no.getCode("all"));
				continue;
			}
			if(user != null){
				users.put(user,user);
				continue;
			}
			if(group != null){				
				groups.add(group);
			}
		}
		rights.put("users",users);
		rights.put("groups",groups);
	}
	
	/**
	 * Parses sid from the first row. It yields 0 when the contact row is missing, when sid is
	 * null, or when sid is not an integer; that last case falls through to the final return.
	 */
	public int checkRelatedAddress(String serial_id) throws SQLException{
		serial_id = checkId(serial_id);
		ResultSet rs = nrs.getResultSet(new StringBuffer("SELECT sid FROM del_contacts WHERE intfield01=").append(serial_id).toString());
		// Feststellen, ob eine Referenz gesetzt wurde
		if(rs.next()){
			String sid = rs.getString(1);
			if(!rs.wasNull()){
				try{
					int sidInt = Integer.parseInt(sid);
					return sidInt;
				}catch(NumberFormatException ne){}
			}else{
				return 0;
			}
		}else{
			return 0;
		}
		return 0;
	}
	
	/**
	 * True only when prg_addresses has a row with this id whose intfield01 is positive.
	 */
	public boolean checkExistAddress(int addr_id) throws SQLException{
		boolean found = false;
		ResultSet rs = nrs.getResultSet(new StringBuffer("SELECT intfield01 FROM prg_addresses WHERE intfield01=").append(addr_id).toString());
		if(rs.next()){
			int adrId = rs.getInt(1);
			if(!rs.wasNull()){
				if(adrId > 0){
					found = true;
				}				
			}
		}
		return found;
	}
	
	/**
	 * Same test against del_addresses; rebContact uses it to decide whether the referenced address
	 * can be restored.
	 */
	public boolean checkExistDelAddress(int addr_id) throws SQLException{
		boolean found = false;
		ResultSet rs = nrs.getResultSet(new StringBuffer("SELECT intfield01 FROM del_addresses WHERE intfield01=").append(addr_id).toString());
		if(rs.next()){
			int adrId = rs.getInt(1);
			if(!rs.wasNull()){
				if(adrId > 0){
					found = true;
				}				
			}
		}
		return found;
	}
	
	/**
	 * Copies each non-null column of the restored contact into no.user under the key
	 * rs1.prg_contacts.<column>, where performLdap reads intfield01. Nothing is copied when the
	 * row is absent.
	 */
	public void fillForLdap(String serial_id) throws SQLException{
		serial_id = checkId(serial_id);
		ResultSet rs = nrs.getResultSet(new StringBuffer("SELECT * FROM prg_contacts WHERE intfield01=").append(serial_id).toString());
		if(rs.next()){
			ResultSetMetaData rsmd = rs.getMetaData();
			int max = rsmd.getColumnCount();
			for(int i=1;i<=max;i++){
				String value = rs.getString(i);
				if(!rs.wasNull()){
					no.user.put(new StringBuffer("rs1.prg_contacts.").append(rsmd.getColumnName(i)).toString(),value);
				}
			}
		}
	}
	
	/**
	 * Inserts the contact into LDAP under the global user. A missing intfield01 key or a missing
	 * global user surfaces as NullPointerException. Each caught error is printed with the text for
	 * code co029 and makes the result false.
	 */
	public boolean performLdap(){ 
		boolean successful = true;
		try{		
			String idd = no.user.get("rs1.prg_contacts.intfield01").toString();
			String user = no.global.get("user").toString();
			ContactSupport cs = Factory.newContactSupport(no.getLDAP());
			try{
				Attributes att = ContactInsEdit.buildLDAPAttribute(no,cs,"22");
				cs.insertContact(user,idd,att);
			}finally{
				cs.close();
			}
		}catch(NullPointerException n){System.out.println(new StringBuffer().append(no.getCode("co029")).append("\nInsUpd-err in ContactLdap ").append(n).toString()); successful = false;}
		catch(SQLException sqle){System.out.println(new StringBuffer().append(no.getCode("co029")).append("\nSQL err in ContactLdap ").append(sqle).toString()); successful = false;}
		catch(NamingException nam){System.out.println(new StringBuffer().append(no.getCode("co029")).append("\nNaming err in ContactLdap ").append(nam).toString()); successful = false;}
		return successful; 
	}
	
	/**
	 * Removes only the keys that fillForLdap added, which would otherwise remain in the shared
	 * map; other keys such as foreign_user stay.
	 */
	public void clearForLdap(){
		Enumeration e = no.user.keys();
		while(e.hasMoreElements()){
			String key = e.nextElement().toString();
			if(key.startsWith("rs1.prg_contacts.")){
				no.user.remove(key);
			}
		}
	}
	
	/**
	 * Binds the query helper to no.con; statements elsewhere in the class use no.con directly.
	 */
	public RebuildObjects(nasObject no){
		this.no = no;
		nrs = new NasResultSet(no.con);
	}
	
	/**
	 * Normalizes an id before it is concatenated into SQL, so only a decimal long reaches the
	 * query text. For example, " 0042 " becomes "42", while "12a" raises SQLException; null is
	 * returned unchanged.
	 */
	private static String checkId(String id) throws SQLException{
		if(id == null){
			return id;
		}
		try{
			return Long.toString(Long.parseLong(id.trim()));
		}catch(NumberFormatException nfe){
			throw new SQLException("Invalid object id: " + id);
		}
	}
}
