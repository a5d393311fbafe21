/*
 * Handles a folder delete request in several gates, each of which ends in a redirect when it
 * fails: folder_vkn must be present and not "0", the user needs delete access to that folder, and
 * then to every folder that FolderTools lists for it. Only when NAS_DELETE is also present does it
 * remove data, inside one transaction on object.con. For each folder it removes the deletable
 * appointments, tasks or contacts for its type, queues an update that clears references to the
 * folder, and deletes the folder itself. onAfterNASGetObject separately rewrites two sys_folder
 * fields for display.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.folder.FolderAction;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;

public class FolderDelete extends Management{
		
	public void onBeforeHtmlLoad(nasObject object){
		
		boolean hasDeleteAccess = false;
		
		/**
		 * Test if we have all necessary data,
		 * like vkn 
		 */
		if (object.user.containsKey("folder_vkn") &&
			object.user.get("folder_vkn")!=null &&
			((String)object.user.get("folder_vkn")).length()>0){
			
			// A folder id of "0" is refused with its own message code before any rights lookup.
			if (((String)object.user.get("folder_vkn")).equals("0")){
				object.user.put("redirect-header",object.getCode("isloxfolderdelerr001"));
				object.user.put("redirect-message",object.getCode("isloxfolderdelerr003"));
				object.user.put("redirect","folder/folder_management");
				object.site="redirect";
				
				
			} else {
				/**
				 * Test if User has delete access to the folder
				 */
				try {
					// If the rights query throws, hasDeleteAccess stays false, so a database error
					// gives the same "no access" redirect as a real denial.
					hasDeleteAccess = new RightsHandle().hasDeleteAccessNonConsolidation(
													object.con
													,"sys_folder"
													,"sys_folder_mod"
													,(String)object.user.get("folder_vkn")
													,(String)object.global.get("NAS_USER")
													, (String) object.global
															.get("memberingroups"));
				} catch (SQLException se){
					System.out.println("Error while checking delete access for main folder in folder delete.");
					System.out.println(se.getMessage());
				}
				
				if (!hasDeleteAccess){
					
					object.user.put("redirect-header",object.getCode("isloxfolderdelerr001"));
					object.user.put("redirect-message",object.getCode("isloxfolderdelerr004"));
					object.user.put("redirect","folder/folder_management");
					object.site="redirect";
					
				} else {
					
					// The main folder was checked above; this repeats the check for each folder
					// returned by getCompleteFolderList and fails if any one of them is denied.
					hasDeleteAccess = this.canUserDeleteSubfolder(
										(String)object.user.get("folder_vkn")
										,object
									);
					
					if (!hasDeleteAccess){
						object.user.put("redirect-header",object.getCode("isloxfolderdelerr001"));
						object.user.put("redirect-message",object.getCode("isloxfolderdelerr005"));
						object.user.put("redirect","folder/folder_management");
						object.site="redirect";
					
					} else {
						/**
						 * Delete confirmed: remove the folder, its subfolders
						 * and the objects they contain
						 */
						if (object.user.containsKey("NAS_DELETE")){
							// The set keeps folder ids unique, so a folder reached twice is still
							// processed once in the loop below.
							HashSet delItems = new HashSet();
							boolean deleteOk = true;
							PreparedStatement calStmt = null;
							PreparedStatement taskStmt = null;
							PreparedStatement addrStmt = null;
							/**
							 * Get an hashset with all subfolder id´s
							 */
							try{
								delItems = new FolderTools().getCompleteFolderList(
																(String)object.user.get("folder_vkn")
																,delItems
																,new NasResultSet(
      																object.con
                            										)
																,object
																);
								// The main folder is added after the listing so that it is deleted
								// along with its subfolders.
								delItems.add((String)object.user.get("folder_vkn"));
							} catch (SQLException se) {
								System.out.println("Error while getting subfolders in delete folders.");
								System.out.println(se.getMessage());
								deleteOk = false;
							}
							try{
								// Auto-commit is switched off so that the reference updates and
								// folder deletes below commit together at the end, or are rolled
								// back together.
								object.con.setAutoCommit(false);
								calStmt = object.con.prepareStatement(
										"update prg_dates set order_crit = NULL where order_crit like ?");
								taskStmt = object.con.prepareStatement(
										"update prg_tasks set order_crit = NULL where order_crit like ?");
								addrStmt = object.con.prepareStatement(
										"update prg_contacts set field80 = NULL where field80 like ?");
								DeleteObjects delo = new DeleteObjects();
								String folderType = "";
								Iterator it = delItems.iterator();
								while (it.hasNext()){
									String item = (String) it.next();
									// Only "cal", "task" and "addr" folders have their contents
									// removed; any other type, such as "folder", goes straight to
									// delISloxfolder.
									folderType = new FolderAction().getFolderType(item,object.con);
									if (folderType.equals("cal")){
										HashSet entries = new FolderAction().getDeleteableCalendarObjects(
										 									 item
																			,(String)object.global.get("NAS_USER")
																			,object.con
																		);
										Iterator ent = entries.iterator();
										while (ent.hasNext()){
											// A failure on a single appointment is logged and the
											// loop goes on; it does not set deleteOk to false.
											try{
												delo.delAppointment((String)ent.next());
											} catch (SQLException sqloe){
												System.out.println("Error while deleting appointment in delete folder.");
												System.out.println(sqloe.getMessage());
											}
										}
										// One update is queued per calendar folder, and all of
										// them run together in executeBatch after the loop.
										calStmt.setString(1, item);
										calStmt.addBatch();
									} else if (folderType.equals("task")){
										HashSet entries = new FolderAction().getDeleteableTaskObjects(
 													item
												   ,(String)object.global.get("NAS_USER")
												   ,object.con
												);
										Iterator ent = entries.iterator();
										while (ent.hasNext()){
											try {
												delo.delTask((String)ent.next());
											} catch (SQLException sqloe){
												System.out.println("Error while deleting task in delete folder.");
												System.out.println(sqloe.getMessage());
											}
										}
										taskStmt.setString(1, item);
										taskStmt.addBatch();
									} else if (folderType.equals("addr")){
										HashSet entries = new FolderAction().getDeleteableContactObjects(
								 									item
								 								   ,(String)object.global.get("NAS_USER")
								 								   ,object.con
								 								);
										Iterator ent = entries.iterator();
										while (ent.hasNext()){
											try{
												delo.delContact((String)ent.next());
											} catch (SQLException sqloe){
												System.out.println("Error while deleting contact in delete folder.");
												System.out.println(sqloe.getMessage());
											}
										}
										addrStmt.setString(1, item);
										addrStmt.addBatch();
									}
									delo.delISloxfolder(item);
								}
								// The batches run after every folder has been processed and before
								// the commit. If any batch throws, control jumps to the rollback
								// in the catch below.
								calStmt.executeBatch();
								taskStmt.executeBatch();
								addrStmt.executeBatch();
								object.con.commit();
								object.con.setAutoCommit(true);
							} catch (SQLException se){
								System.out.println("Error while setting folder");
								deleteOk = false;
								// The rollback drops the uncommitted batch work, and auto-commit
								// is turned back on so the connection is not left in manual-commit
								// mode.
								rollbackAndRestore(object);
							} catch (Exception e){
								System.out.println("Error while init DeleteObjects in delete folder.");
								System.out.println(e.getMessage());
								deleteOk = false;
								rollbackAndRestore(object);
							} finally {
								// The statements are closed whether the transaction commits or
								// fails. closeStatement skips the ones that are still null because
								// prepareStatement was never reached.
								closeStatement(calStmt);
								closeStatement(taskStmt);
								closeStatement(addrStmt);
							}
				
							// This redirect is set after a confirmed delete that completed
							// without an exception.
							if (deleteOk){
								object.user.put("redirect-header",object.getCode("isloxfolderdel005"));
								object.user.put("redirect-message",object.getCode("isloxfolderdel006"));
								object.user.put("redirect","folder/folder_management");
								// A successful delete sets site to "redirect_folder", while the
								// error branches set "redirect".
								object.site="redirect_folder";
							} else {
								addErrorMessage(object,object.getCode("oxfolder_delete_error"));
							}
						} else {
							// Without NAS_DELETE the delete has not been confirmed, so nothing is
							// removed and only the message for isloxfolderdel001 is added.
							addErrorMessage(object,object.getCode("isloxfolderdel001"));
						}
						
					}
					
				}
				
			}
			
		} else {
			object.user.put("redirect-header",object.getCode("isloxfolderdelerr001"));
			object.user.put("redirect-message",object.getCode("isloxfolderdelerr002"));
			object.user.put("redirect","folder/folder_management");
			object.site="redirect";
		}
		
		// The parent handler runs in every branch, after site and the redirect keys have been set.
		super.onBeforeHtmlLoad(object);
		
	}
	
	public void onAfterNASGetObject(nasObject object){
		super.onAfterNASGetObject(object);
		// field01 has special tags stripped before it is shown.
		if (object.name.equals("rs1.sys_folder.field01")) {
			object.value = TagConvert.removeSpecialTags(object.value);
		} else if (object.name.equals("rs1.sys_folder.field02")) {
			if (object.value.equals("addr")){
				object.value = object.getCode("isloxfolderdel002");
			} else if (object.value.equals("cal")){
				object.value = object.getCode("isloxfolderdel003");
			} else if (object.value.equals("task")){
				object.value = object.getCode("isloxfolderdel004");
			} else if (object.value.equals("folder")){
				object.value = object.getCode("isloxfolderdel007");
			} else {
				object.value = "";
			}
		}
	}
	
	/**
	 * Each step has its own try block, so a failed rollback is logged and auto-commit is still
	 * restored.
	 */
	private void rollbackAndRestore(nasObject object){
		try {
			object.con.rollback();
		} catch (SQLException se){
			System.out.println(se.getMessage());
		}
		try {
			object.con.setAutoCommit(true);
		} catch (SQLException se){
			System.out.println(se.getMessage());
		}
	}
	
	private void closeStatement(PreparedStatement stmt){
		if (stmt != null){
			try {
				stmt.close();
			} catch (SQLException se){
				System.out.println(se.getMessage());
			}
		}
	}
	
	/**
	 * Returns false as soon as one listed folder is denied or any query throws, and returns true
	 * when every folder passes or the list is empty. For example, with the list {12, 15}, 12
	 * allowed and 15 denied, the result is false once 15 is reached. The result is used as the
	 * gate before the confirmed delete.
	 */
	private final boolean canUserDeleteSubfolder(
										String folderID
										,nasObject object
									)
	{
		HashSet data = new HashSet();
		Iterator it = null;
		
		try {
			// A failed listing returns false, so the caller shows the subfolder-access redirect
			// instead of going on with a partial list.
			data = new FolderTools().getCompleteFolderList(folderID,data,new NasResultSet(object.con),object);
		} catch (SQLException se){
			System.out.println(new StringBuffer("Error while getting folderlist for delete folder ").append(folderID).append('.').toString());
			System.out.println(se.getMessage());
			return false;
		}

		it = data.iterator();
		
		while (it.hasNext()){
			
			try {
				if (!new RightsHandle().hasDeleteAccessNonConsolidation(
										object.con
										,"sys_folder"
										,"sys_folder_mod"
										,(String)it.next()
										,(String)object.global.get("NAS_USER")
										, (String) object.global
												.get("memberingroups"))){
					return false;
				}
			} catch (SQLException se){
				System.out.println("Error while checking delete access for folder in folder delete.");
				System.out.println(se.getMessage());
				return false;
			}
		}
		
		return true;
			
	}
	
}
