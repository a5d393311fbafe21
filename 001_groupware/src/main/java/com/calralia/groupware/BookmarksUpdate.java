/*
 * Prepares the bookmark edit form by loading a bookmark or folder row and its read and modify
 * rights into a BookmarksDataObject. putDataInBdo copies the row's columns under keys of the form
 * rs1.<table>.<column>; putRightsInBdo then builds the two user/group selection maps and marks the
 * owner. putDataInBdo has to run first, because the owner is taken from the tid key that only it
 * stores.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.sql.NasResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

public class BookmarksUpdate {
	
	/**
	 * Reads the row whose intfield01 equals the vkn id: from prg_bookmarks when marktype is
	 * bookmark, and from prg_bookmarks_folder for any other marktype or none. Without a vkn
	 * nothing is loaded.
	 */
	void putDataInBdo(nasObject no,BookmarksDataObject bdo,String allGroupsUserString) {
		
		if(no.user.containsKey("vkn")) {
			NasResultSet nrs=new NasResultSet(no.con);
			
			if("bookmark".equals(no.user.get("marktype"))) {
				try {
					// the id is parsed as a number so that it cannot alter the query
					ResultSet rs=nrs.getResultSet("select field01, field02, field03, group_right, tid from prg_bookmarks where intfield01 = "+Integer.parseInt((String)no.user.get("vkn")));
					
					// Only the first matching row is used; with no match the data object is left
					// unchanged.
					if(rs.next()) {
						bdo.updateData("rs1.prg_bookmarks.field01",rs.getString(1));
						bdo.updateData("rs1.prg_bookmarks.field02",rs.getString(2));
						bdo.updateData("rs1.prg_bookmarks.field03",rs.getString(3));
						bdo.updateData("rs1.prg_bookmarks.group_right",rs.getString(4));
						String owner=rs.getString(5);
						// A SQL NULL owner stores no tid key, so putRightsInBdo later sets no
						// owner.
						if(!rs.wasNull() && owner != null) {
							bdo.updateData("rs1.prg_bookmarks.tid",owner);
						}
					}
				} catch (NumberFormatException nfe) {
					// A non-numeric id such as 4a fails in parseInt before any query runs; each
					// failure is only logged, and the form keeps whatever was stored so far.
					System.out.println("ERROR ON INITIALIZING EDIT SQL BOOKMARKS.");
				} catch (SQLException sqle) {
					System.out.println("ERROR ON INITIALIZING EDIT SQL BOOKMARKS.");
				} catch (NullPointerException npe) {
					System.out.println("ERROR ON INITIALIZING EDIT NPE BOOKMARKS.");
				}
			} else {
				try {
					ResultSet rs=nrs.getResultSet("select field01, group_right, tid from prg_bookmarks_folder where intfield01 = "+Integer.parseInt((String)no.user.get("vkn")));
					
					if(rs.next()) {
						bdo.updateData("rs1.prg_bookmarks_folder.field01",rs.getString(1));
						bdo.updateData("rs1.prg_bookmarks_folder.group_right",rs.getString(2));
						String owner=rs.getString(3);
						if(!rs.wasNull() && owner != null) {
							bdo.updateData("rs1.prg_bookmarks_folder.tid",owner);
						}
					}
				} catch (NumberFormatException nfe) {
					System.out.println("ERROR ON INITIALIZING EDIT SQL BOOKMARKS.");
				} catch (SQLException sqle) {
					System.out.println("ERROR ON INITIALIZING EDIT SQL BOOKMARKS.");
				} catch (NullPointerException npe) {
					System.out.println("ERROR ON INITIALIZING EDIT NPE BOOKMARKS.");
				}
			}
		}
	
		
	}
	
	/**
	 * Fills the read and modify selections for the item named by marktype and vkn; a groupRight of
	 * a selects only the special all group in both lists, whatever the stored rights are.
	 */
	void putRightsInBdo(nasObject no,BookmarksDataObject bdo,String allGroupsUserString, String groupRight) {
		
		if(no.user.containsKey("marktype")) {
			String nameMainTable = "", nameReadTable = "", nameModTable = "";
			if("bookmark".equals(no.user.get("marktype"))) {
				nameMainTable = "prg_bookmarks";
				nameReadTable = "prg_bookmarks_read";
				nameModTable = "prg_bookmarks_mod";
			} else if("folder".equals(no.user.get("marktype"))) {
				nameMainTable = "prg_bookmarks_folder";
				nameReadTable = "prg_bookmarks_folder_read";
				nameModTable = "prg_bookmarks_folder_mod";
			}
			
			try {
				HashMap read = new HashMap();
				HashMap mod = new HashMap();
				// The handle is closed in the finally block even when a rights query fails.
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				try {
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
				
				hugs.initiateTempData(no,read);
				hugs.initiateTempData(no,mod);
				
				// The all entry is named by the localized code all, so it can be selected below
				// like any other group.
				HTMLUserGroupSelect.addSpecialGroup(read,no.getCode("all"));
				HTMLUserGroupSelect.addSpecialGroup(mod,no.getCode("all"));

				// getRightID maps the item id and main table to the id used in the rights tables.
				// When that id has its all flag set, the stored groups and users are not loaded,
				// and groupRight is compared only when the flag is off.
				if(RightsHandle.isAllSet(no.con,nameReadTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)) || groupRight.equals("a")) {
					HashSet group = new HashSet();
					group.add(no.getCode("all"));
					HTMLUserGroupSelect.setSelectedGroups(read,group);
				} else {
					HTMLUserGroupSelect.setSelectedGroups(read,RightsHandle.getGroups(no.con,nameReadTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)));
					hugs.setSelectedUsers(read,RightsHandle.getUsers(no.con,nameReadTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)));
				}
				if(RightsHandle.isAllSet(no.con,nameModTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)) || groupRight.equals("a")) {
					HashSet group = new HashSet();
					group.add(no.getCode("all"));
					HTMLUserGroupSelect.setSelectedGroups(mod,group);
				} else {
					HTMLUserGroupSelect.setSelectedGroups(mod,RightsHandle.getGroups(no.con,nameModTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)));
					hugs.setSelectedUsers(mod,RightsHandle.getUsers(no.con,nameModTable,new Consolidation(no.con).getRightID((String)no.user.get("vkn"),nameMainTable)));
				}
				
				} finally {
					ugh.close();
				}
				bdo.setLeserechte(read);
				bdo.setSchreibrechte(mod);
				// The owner is marked in the write-rights map, using the tid loaded by
				// putDataInBdo, or null when none was stored.
				if(bdo.containsData("rs1."+nameMainTable+".tid")) {
					HTMLUserGroupSelect.setOwner(bdo.getSchreibrechte(),bdo.dataToSite("rs1."+nameMainTable+".tid"));
				} else {
					HTMLUserGroupSelect.setOwner(bdo.getSchreibrechte(),null);
				}
			}catch (SQLException se) {
				// On a database error the message is logged; if the error came before the maps
				// were assigned, the data object gets no rights.
				System.out.println("Error while getting read/mod rights for update in bookmarks ("+(String)no.user.get("marktype")+").");
			}
		}
		
	}
	
}
