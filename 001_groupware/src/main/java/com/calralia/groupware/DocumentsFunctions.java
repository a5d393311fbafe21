/*
 * Prefills the read and write user/group selectors of the folder and document edit forms from the
 * rights stored on a folder in prg_docufolders. Both overloads take the same steps. They set up
 * each selector, then add the special all group and select it as the default. If the sid in the
 * data object is not "0", they read group_right and intfield06 of the folder with that id and
 * replace the default selection. getActualDocuments returns a Documents2Actual cursor behind the
 * Area2Actual interface.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

class DocumentsFunctions{
	//Static helpers shared by DocumentsNewEdit and DocuFolderNewEdit.
	private DocumentsFunctions(){}
	
	/**
	 * For group_right g, intfield06 is the rights id. For each of read and modify, a set all flag
	 * selects only the all group; otherwise the stored groups and users are selected. For s, both
	 * selectors are cleared. Any other value keeps all selected.
	 */
	static void loadParentFolderRights(nasObject no, FolderDataObject fdo, DocuFolderNewEdit dfne){
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
		
		hugs.initiateTempData(no, fdo.getRead());
		
		HTMLUserGroupSelect.addSpecialGroup(fdo.getRead(), no.getCode("all"));
		HashSet groups = new HashSet();
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), groups);
		
		hugs.initiateTempData(no, fdo.getWrite());
		
		HTMLUserGroupSelect.addSpecialGroup(fdo.getWrite(), no.getCode("all"));
		groups = new HashSet();
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), groups);
		
		String sid = fdo.getData("rs1.prg_docufolders.sid");
		
		// A sid of "0" skips the lookup, so both selectors keep the all default.
		if(!sid.equals("0")){			
			String sql = "select group_right, intfield06 from prg_docufolders "+
							"where intfield01 = ?";
			
			try{
				PreparedStatement stmt = no.con.prepareStatement(sql);
				try{
				stmt.setString(1, sid);
				ResultSet rs = stmt.executeQuery();
				
				// If no folder row matches, group_right keeps whatever value the data object
				// already held.
				if(rs.next()){
					fdo.setData("rs1.prg_docufolders.group_right", 
									rs.getString(1));
					fdo.setData("rs1.prg_docufolders.intfield06",
									rs.getString(2));
				}
				
				// The result set is closed before the RightsHandle queries run on the same
				// connection. The statement is closed in the finally block.
				rs.close();
				
				if(fdo.getData("rs1.prg_docufolders.group_right").equals("g")){
					String rightid = fdo.getData("rs1.prg_docufolders.intfield06");
												
					if(RightsHandle.isAllSet(no.con, "prg_docufolders_read", 
									rightid)){
						HashSet group = new HashSet();
						group.add(no.getCode("all"));
						HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), group);
					}else{
						HashSet group = RightsHandle.getGroups(no.con, 
										"prg_docufolders_read", rightid); 
						HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), 
										group);							
						
						HashSet user = RightsHandle.getUsers(no.con, 
										"prg_docufolders_read", rightid);

						hugs.setSelectedUsers(fdo.getRead(), user);
					}
					
					if(RightsHandle.isAllSet(no.con, "prg_docufolders_mod", 
									rightid)){
						HashSet group = new HashSet();
						group.add(no.getCode("all"));
						HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), group);
					}else{
						HashSet group = RightsHandle.getGroups(no.con, 
										"prg_docufolders_mod", rightid);
						HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), group);
						
						HashSet user = RightsHandle.getUsers(no.con, 
										"prg_docufolders_mod", rightid);
						
						hugs.setSelectedUsers(fdo.getWrite(), user);
					}					
				}else if(fdo.getData("rs1.prg_docufolders.group_right").equals("s")){
					HTMLUserGroupSelect.setSelectedGroups(fdo.getRead(), new HashSet());
					HTMLUserGroupSelect.setSelectedGroups(fdo.getWrite(), new HashSet());
				}
				}finally{
					stmt.close();
				}
			}catch(SQLException se){
				System.out.println("DocuFolderNewEdit: Error while getting parent folder rights.");
				dfne.addErrorMessage(no, no.getCode("doerr005"));
			}
		}		

		// The handle is closed only after both selectors are filled, since the selector objects
		// use it.
		ugh.close();
	}

	/**
	 * Follows the same steps for a document form. Values go under prg_documents keys, but the
	 * rights are still read from the folder tables, so a document starts with its folder's rights.
	 * Errors are reported through DocumentsNewEdit.
	 */
	static void loadParentFolderRights(nasObject no, DocuDataObject ddo, DocumentsNewEdit dne){
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		
		HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
		
		hugs.initiateTempData(no, ddo.getRead());
		
		HTMLUserGroupSelect.addSpecialGroup(ddo.getRead(), no.getCode("all"));
		
		HashSet groups = new HashSet();
		
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), groups);
		
		hugs.initiateTempData(no, ddo.getWrite());
		
		HTMLUserGroupSelect.addSpecialGroup(ddo.getWrite(), no.getCode("all"));
		
		groups = new HashSet();
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), groups);		
		
		String sid = ddo.getData("rs1.prg_documents.sid");
		
		if(!sid.equals("0")){			
			String sql = "select group_right,intfield06 from prg_docufolders "+
							"where intfield01 = ?";
			
			try{
				PreparedStatement stmt = no.con.prepareStatement(sql);
				try{
				stmt.setString(1, sid);
				ResultSet rs = stmt.executeQuery();
				
				if(rs.next()){
					ddo.setData("rs1.prg_documents.group_right", rs.getString(1));
					ddo.setData("rs1.prg_documents.intfield06", rs.getString(2));
				}
				
				rs.close();
				
				if(ddo.getData("rs1.prg_documents.group_right").equals("g")){
					String rightid = ddo.getData("rs1.prg_documents.intfield06");
					
					if(RightsHandle.isAllSet(no.con, "prg_docufolders_read", rightid)){
						HashSet group = new HashSet();
						group.add(no.getCode("all"));
						HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), group);
					}else{						
						HashSet group = RightsHandle.getGroups(no.con,				
										"prg_docufolders_read", rightid);
						
						HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), group);
						
						HashSet user = RightsHandle.getUsers(no.con, 
										"prg_docufolders_read", rightid);
						
						new HTMLUserGroupSelect(ugh).setSelectedUsers(ddo.getRead(), user);
					}
					
					if(RightsHandle.isAllSet(no.con, "prg_docufolders_mod", rightid)){
						HashSet group = new HashSet();
						group.add(no.getCode("all"));
						HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), group);
					}else{						
						HashSet group = RightsHandle.getGroups(no.con, 
										"prg_docufolders_mod", rightid);
						
						HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), group);
						
						HashSet user = RightsHandle.getUsers(no.con, 
										"prg_docufolders_mod", rightid);
						
						new HTMLUserGroupSelect(ugh).setSelectedUsers(ddo.getWrite(), user);
					}					
				}else if(ddo.getData("rs1.prg_documents.group_right").equals("s")){
					HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), new HashSet());
					HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), new HashSet());
				}
				}finally{
					stmt.close();
				}
			}catch(SQLException se){
				System.out.println("DocumentsNewEdit: Error while getting parent folder rights.");
				dne.addErrorMessage(no, no.getCode("doerr005"));
			}
		}

		// Closed after both selectors are filled, because the HTMLUserGroupSelect objects above
		// use this handle.
		ugh.close();
	}
	
	/**
	 * The returned cursor needs init before next is called, and close afterwards.
	 */
	static Area2Actual getActualDocuments(Connection con, String user, 
					String groups){
		
		return new Documents2Actual(con, user, groups);
	}
}
