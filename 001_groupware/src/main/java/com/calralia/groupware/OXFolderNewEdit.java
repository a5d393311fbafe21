/*
 * Runs a multi-page form for creating or editing a folder and its permission list, keeping the
 * unsaved work in a "folderdata" map under nasObj.global between requests. onBeforeHtmlLoad checks
 * the request's action and the caller's rights, and builds that map once per edit, either from the
 * parent folder (insert) or from the stored folder and its permission rows (update). It then
 * applies the submitted fields to the Vector of OCLPermission entries and, on NAS_INSERT or
 * NAS_UPDATE, writes the folder and its permissions and drops the map. onAfterNASGetObject renders
 * the page placeholders from the same map, so it depends on onBeforeHtmlLoad having built the map
 * first. Both methods rely on a row's field suffix being that entry's position in the Vector.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.oxfolder.OXFolderAction;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import com.calralia.server.NotOwnerException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class OXFolderNewEdit extends Management
{
	
	/**
	 * Pairs a user id with its display name so the user selection list can be sorted by name;
	 * compareTo looks only at the name, so two users with equal names compare as 0 and keep their
	 * relative order under Arrays.sort on objects.
	 */
	private class FSNameAndUID implements Comparable
	{
		private String fsname;
		private String uid;
		
		String getFSName()
		{
			return fsname;
		}
		
		String getUID()
		{
			return uid;
		}
		
		/**
		 * Raw Comparable, so any argument that is not an FSNameAndUID fails the cast with
		 * ClassCastException.
		 */
		public int compareTo(Object o) throws java.lang.ClassCastException{
			FSNameAndUID other = (FSNameAndUID)o;
			return fsname.compareTo(other.getFSName());
		}
		
		FSNameAndUID(String uid, String fsname)
		{
			this.uid = uid;
			this.fsname = fsname;
		}
	}
	
	
	/**
	 * Every return path calls super.onBeforeHtmlLoad exactly once before leaving, and error cases
	 * end by setting nasObj.site through redirectToErrorPage. The steps run in a fixed order: set
	 * up the state, validate the first page, run the searches, apply edits to existing rows, add
	 * entities, delete one row, then save or send the user back.
	 */
	public void onBeforeHtmlLoad( nasObject nasObj ) {		
		
		// check if this Management is called with init field, so we should remove any
		// possibly existing folderdata from the global nasObject
		if( nasObj.user.containsKey("init") ) {
			// No return follows, so an init request carries on and rebuilds the state from
			// scratch, because the map is only created when the key is absent.
			dropFolderData(nasObj);
		}		
		
		// check if this Management is called with abort field, so we should remove any
		// possibly existing folderdata from the global nasObject
		if( nasObj.user.containsKey("abort") ) {
			dropFolderData(nasObj);
			// Abort always ends on the error redirect with the abort texts. The work is already
			// discarded by the line before, so nothing is saved.
			redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_abort_header"), nasObj.getCode("oxfolder_insuperr_abort_message"), "portal/portal", nasObj );
			super.onBeforeHtmlLoad(nasObj);
			return;
		}
		
		// check if we are called with the proper action field
		if( nasObj.user.containsKey("action") ) {
			// Only the exact strings "insert" and "update" pass. A missing action is handled by
			// the final else, which shows a different message.
			if( !((String)nasObj.user.get("action")).equals("insert") && !((String)nasObj.user.get("action")).equals("update") ) {
				redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_wrong_action_header"), nasObj.getCode("oxfolder_insuperr_wrong_action_message"), "portal/portal", nasObj );
				super.onBeforeHtmlLoad(nasObj);
				return;
			}
			if( ((String)nasObj.user.get("action")).equals("insert") ) {
				// here we are called for folder creation, we are validating proper user for insert action
				OCLPermission ocl = OXFolderTools.getMergedFolderOCL((String)nasObj.user.get("parent"), nasObj.getUser(), nasObj.getMemberInGroups(), nasObj.con);
				// Creating a folder needs a merged permission on the parent of at least 8, the
				// level the rights card labels as creating subfolders, or one of the two roles
				// counted as admin (32768, 65536). Example: folder permission 4 with role 256 is
				// refused; folder permission 4 with role 32768 passes.
				if( ocl.getFolderPermission() < 8 && ocl.getRole() != 32768 && ocl.getRole() != 65536 ) {
					// not enough rights in this OCL to create folder here
					redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_no_rights_insert_header"), nasObj.getCode("oxfolder_insuperr_no_rights_insert_message"), "portal/portal", nasObj );
					super.onBeforeHtmlLoad(nasObj);
					return;
				}
			} else if( ((String)nasObj.user.get("action")).equals("update") ) {
				// here we are called for folder update, we are validating proper folder for update action
				OCLPermission ocl = OXFolderTools.getMergedFolderOCL((String)nasObj.user.get("folderid"), nasObj.getUser(), nasObj.getMemberInGroups(), nasObj.con);
				// Editing needs folder permission 128, the level labelled admin in the rights
				// card, or one of the two admin roles. Example: permission 8 with role 512 is
				// refused.
				if( ocl.getFolderPermission() < 128 && ocl.getRole() != 32768 && ocl.getRole() != 65536 ) {
					// not enough rights in this OCL to modify folder
					redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_no_rights_edit_header"), nasObj.getCode("oxfolder_insuperr_no_rights_edit_message"), "portal/portal", nasObj );
					super.onBeforeHtmlLoad(nasObj);
					return;
				}
			}
			// check if this Management is called the first time, so we should add folderdata to the global nasObject
			if( !nasObj.global.containsKey("folderdata") ) {
				// Keys used later are deleteocl, parent, fname, module, type, owner, creator,
				// oclstore, fuid (update only), rights_useru, rights_groupu, share_useru and
				// share_groupu (private folders only). The map stays local until the end of this
				// block, so any early return leaves no half-built state in global.
				HashMap folderData = new HashMap();
				// Collects entries that were already stored and have since been removed in the
				// form. They are deleted from the database only after a successful update.
				folderData.put("deleteocl", new HashSet());
				if( ((String)nasObj.user.get("action")).equals("insert") ) {
					folderData.put("parent", ((String)nasObj.user.get("parent")));
					// For insert, fname and module start empty and are filled from the first
					// page's fields when it is submitted.
					folderData.put("fname", "");
					folderData.put("module", "");

					// select parent data from database for inheriting type
					Statement stmt = null;
					try {
						stmt = nasObj.con.createStatement();
						// checkFolderId throws SQLException for a parent id that is not a plain
						// integer, so a bad id lands in the catch below and shows the find-type
						// error page.
						ResultSet rs = stmt.executeQuery(new StringBuffer("select fname, module, type from oxfolder_tree where fuid = ").append(checkFolderId((String)nasObj.user.get("parent"))).toString());
						if( !rs.next() ) throw new SQLException("No results found");
						{
							rs.getString(1);
							if( rs.wasNull() ) throw new SQLException("fname was null");
						}
						{
							rs.getString(2);
							if( rs.wasNull() ) throw new SQLException("module was null");
						}
						{
							String type = rs.getString(3);
							if( rs.wasNull() ) throw new SQLException("type was null");
							// The new folder inherits the parent's type. A parent of type "system"
							// is only accepted when it is the user's own private or public system
							// folder, which gives "private" or "public"; any other system folder
							// or unknown type throws and leads to the error page.
							if( type.equals("system") ) {
								// get list of special folders
								HashMap specialFolders;
								try {
									// If the system folders cannot be read, the empty map makes
									// both checks below fail, so the request ends on the find-type
									// error page instead of failing here.
									specialFolders = OXFolderTools.getSystemFolders(true, true, true, true, true, true, false, nasObj.getUser(), nasObj.getMemberInGroups(), nasObj.con);
								} catch (SQLException se) {
									System.out.println("Error while getting the special folders from db.");
									se.printStackTrace();
									specialFolders = new HashMap();
								}
								if( specialFolders.containsKey("private") && ((String)specialFolders.get("private")).equals((String)nasObj.user.get("parent")) ) {
									// we are in private folder so type is private
									folderData.put("type", "private");
								} else if( specialFolders.containsKey("public") && ((String)specialFolders.get("public")).equals((String)nasObj.user.get("parent")) ) {
									// we are in public folder so type is public
									folderData.put("type", "public");
								} else {
									// neither the private nor the public system folder
									throw new SQLException("not enough rights to write in private or public folder");
								}
							} else if( type.equals("private") ) {
								folderData.put("type", "private");
							} else if( type.equals("public") ) {
								folderData.put("type", "public");
							} else {
								throw new SQLException("type \""+type+"\" is unknown");
							}
						}
					} catch (SQLException se) {
						System.out.println("Error while getting parent type while creating folder");
						se.printStackTrace();
						redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_find_type_header"), nasObj.getCode("oxfolder_insuperr_find_type_message"), "portal/portal", nasObj );
						super.onBeforeHtmlLoad(nasObj);
						return;
					} finally {
						// Runs on the normal path and on the error-return path alike; closing the
						// Statement also closes its ResultSet under JDBC rules.
						closeStatement(stmt);
					}
					folderData.put("owner", nasObj.getUser());
					folderData.put("creator", nasObj.getUser());
					// The first entry makes the creator an admin (role 32768) with all four
					// permissions at 128. Its puid of -1 marks it as not yet stored, so saving
					// assigns a sequence number and inserts it. This gives the store the one admin
					// that the role-change and delete checks below keep in place.
					Vector oclstore = new Vector();
					// init standard oclstore with admin right for user
					try {
						OCLPermission startup = new OCLPermission(nasObj.getUser(), -1);
						startup.setRole(nasObj.getUser(), nasObj.getUser(), 32768);
						startup.setPuid(-1);
						startup.setAllPermission(128, 128, 128, 128);
						oclstore.add(startup);
					} catch (Exception e) {
						System.out.println("Could init standard admin right for new folder");
						e.printStackTrace();
						redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_init_standard_right_header"), nasObj.getCode("oxfolder_insuperr_init_standard_right_message"), "portal/portal", nasObj );
						super.onBeforeHtmlLoad(nasObj);
						return;
					}
					folderData.put("oclstore", oclstore);
				} else if( ((String)nasObj.user.get("action")).equals("update") ) {
					// fuid records the folder being edited. The update save itself reads the id
					// from the request's folderid field.
					folderData.put("fuid", ((String)nasObj.user.get("folderid")));
					// select folder data from database
					Statement stmt = null;
					try {
						stmt = nasObj.con.createStatement();
						ResultSet rs = stmt.executeQuery(new StringBuffer("select parent, fname, module, type, creator from oxfolder_tree where fuid = ").append(checkFolderId((String)nasObj.user.get("folderid"))).toString());
						if( !rs.next() ) throw new SQLException("no result found");
						{
							// getInt returns 0 for SQL NULL, so the wasNull check right after
							// reading the column is what detects a missing parent; the same
							// read-then-check pattern guards the other columns.
							folderData.put("parent", String.valueOf(rs.getInt(1)));
							if( rs.wasNull() ) throw new SQLException("parent was null");
						}
						{
							folderData.put("fname", rs.getString(2));
							if( rs.wasNull() ) throw new SQLException("fname was null");
						}
						{
							folderData.put("module", rs.getString(3));
							if( rs.wasNull() ) throw new SQLException("module was null");
						}
						{
							folderData.put("type", rs.getString(4));
							if( rs.wasNull() ) throw new SQLException("type was null");
						}
						{
							folderData.put("creator", rs.getString(5));
							if( rs.wasNull() ) throw new SQLException("creator was null");
						}
					} catch(SQLException se) {
						System.out.println("Error while getting temp data for updating folder");
						se.printStackTrace();
						redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_get_folder_data_header"), nasObj.getCode("oxfolder_insuperr_get_folder_data_message"), "portal/portal", nasObj );
						super.onBeforeHtmlLoad(nasObj);
						return;
					} finally {
						closeStatement(stmt);
					}
					// owner is the current user on update too, while creator comes from the stored
					// row.
					folderData.put("owner", nasObj.getUser());
					// select permissions for this folder
					try {
						Vector oclstore = new Vector();
						stmt = nasObj.con.createStatement();
						// Each stored permission row becomes an entry that keeps its stored puid,
						// not -1, so saving updates it instead of inserting it, and deleting it
						// queues it in deleteocl.
						ResultSet rs = stmt.executeQuery(new StringBuffer("select puid, pid, entity from oxfolder_permissions where pid = ").append(checkFolderId((String)nasObj.user.get("folderid"))).toString());
						while( rs.next() ) {
							int actoclid = rs.getInt(1);
							if( rs.wasNull() ) throw new SQLException("puid was null");
							int pid = rs.getInt(2);
							if( rs.wasNull() ) throw new SQLException("pid was null");
							String entity = rs.getString(3);
							if( rs.wasNull() ) throw new SQLException("entity was null");
							
							try {
								OCLPermission actocl = new OCLPermission(entity, pid);
								actocl.setPuid(actoclid);
								// A failure on any single row ends the whole load on the error
								// page, so the form never opens with only part of the stored
								// rights.
								actocl.loadPermissions(nasObj.con);
								oclstore.add(actocl);
							} catch (SQLException oclse) {
								System.out.println(new StringBuffer("SQLException while initiating OCLPermission for ocl ").append(actoclid).toString());
								oclse.printStackTrace();
								redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_get_folder_rights_header"), nasObj.getCode("oxfolder_insuperr_get_folder_rights_message"), "portal/portal", nasObj );
								super.onBeforeHtmlLoad(nasObj);
								return;
							} catch (NotOwnerException oclnoe) {
								System.out.println(new StringBuffer("NotOwnerException while initiating OCLPermission for ocl ").append(actoclid).toString());
								oclnoe.printStackTrace();
								redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_get_folder_rights_header"), nasObj.getCode("oxfolder_insuperr_get_folder_rights_message"), "portal/portal", nasObj );
								super.onBeforeHtmlLoad(nasObj);
								return;
							}							
						}
						folderData.put("oclstore", oclstore);
					} catch (SQLException se) {
						System.out.println("Error while getting OCL's from database");
						se.printStackTrace();
						redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_get_folder_rights_header"), nasObj.getCode("oxfolder_insuperr_get_folder_rights_message"), "portal/portal", nasObj );
						super.onBeforeHtmlLoad(nasObj);
						return;
					} finally {
						closeStatement(stmt);
					}
				}
				// User search results start empty, while the group lists start with the current
				// user's groups, so the group selection shows those groups before any search has
				// run.
				UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP());
				HashMap rights_useru = new HashMap();
				HashSet rights_groupu = new HashSet();
				rights_groupu.addAll(ugh.getGroupsForUser(nasObj.getUser()));
				folderData.put("rights_useru", rights_useru);
				folderData.put("rights_groupu", rights_groupu);
				// Share lists exist only for private folders, matching SHARE_CARD, which renders
				// the share tab only for that type.
				if( ((String)folderData.get("type")).equals("private") ) {
					HashMap share_useru = new HashMap();
					HashSet share_groupu = new HashSet();
					share_groupu.addAll(ugh.getGroupsForUser(nasObj.getUser()));
					folderData.put("share_useru", share_useru);
					folderData.put("share_groupu", share_groupu);
				}
				ugh.close();
				// From here on the state is visible to later requests and to onAfterNASGetObject.
				nasObj.global.put("folderdata", folderData);
			}
			
			// The name and module are only checked when the submitting page was the first page. A
			// blank or whitespace-only value adds an error, which further down sends the user back
			// to that page without saving.
			if( nasObj.user.containsKey("lastSite") && ((String)nasObj.user.get("lastSite")).equals("oxfolder/oxfolder_new_edit") ) {
				// we are coming from the previous page, so here we shortly check the user input for foldername and foldertype
				if( nasObj.user.containsKey("module") && ((String)nasObj.user.get("module")) != null && ((String)nasObj.user.get("module")).trim().length() > 0 ) {
					// module was set, so we are renewing the folderdata object with the new module
					((HashMap)nasObj.global.get("folderdata")).put("module", (String)nasObj.user.get("module"));
				} else {
					addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_no_foldertype") );
				}
				if( nasObj.user.containsKey("fname") && ((String)nasObj.user.get("fname")) != null && ((String)nasObj.user.get("fname")).trim().length() > 0 ) {
					// name was set, so we are renewing the folderdata object with the new name
					((HashMap)nasObj.global.get("folderdata")).put("fname", (String)nasObj.user.get("fname"));
				} else {
					addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_no_foldername") );
				}
			}		
			
			// if NAS tries to perform user search in rights card or share card,
			// this means, that we have to perform a search on ldap
			if( nasObj.user.containsKey("usersearchsubmit") ) {
				// A user search replaces the list of the card named in nasObj.site rather than
				// adding to it. On any other page the result is thrown away.
				UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP());
				HashMap useru = new HashMap();
				useru.putAll(ugh.searchFSUidUsers((String)nasObj.user.get("usersearch")));
				if( ugh.isSizeLimit() )
					addErrorMessage( nasObj, nasObj.getCode("hugs001") );
					
				if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
					((HashMap)nasObj.global.get("folderdata")).put("rights_useru", useru);
				} else if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
					((HashMap)nasObj.global.get("folderdata")).put("share_useru", useru);
				}
				ugh.close();
			}
			
			// if NAS tries to perform group search in rights card or share card,
			// this means, that we have to perform a search on ldap
			if( nasObj.user.containsKey("groupsearchsubmit") ) {
				// A group search replaces the group list of the current card in the same way.
				UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP());
				HashSet groupu = new HashSet();
				groupu.addAll(ugh.searchGroups((String)nasObj.user.get("groupsearch")));
				if( ugh.isSizeLimit() )
					addErrorMessage( nasObj, nasObj.getCode("hugs001") );
					
				if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
					((HashMap)nasObj.global.get("folderdata")).put("rights_groupu", groupu);
				} else if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
					((HashMap)nasObj.global.get("folderdata")).put("share_groupu", groupu);
				}
				ugh.close();
			}
			
			// we are promoting now all assumed changes to the currently submitted data
			Vector oclstore = (Vector)((HashMap)nasObj.global.get("folderdata")).get("oclstore");
			Enumeration e = oclstore.elements();
			int i = 0;
			while(e.hasMoreElements()) {
				OCLPermission actocl = (OCLPermission)e.nextElement();
				try {
					if( nasObj.user.containsKey(new StringBuffer("ROLE_").append(i).toString()) ) {
						// here we have to check if the role was admin of folder, and if so if we are going to remove the last remaining admin,
						// as we don't want to leave a folder without any administrator
						boolean changerole=true;
						// A role change is refused when the entry holds an admin role, the new
						// role differs, and the store holds at most one admin. Example: admins at
						// positions 0 and 1 both set to 256 in one request, so the first passes
						// (count 2) and the second is refused (count 1).
						if( (actocl.getRole() == 32768 || actocl.getRole() == 65536)
								&& actocl.getRole() != (new Integer((String)nasObj.user.get(new StringBuffer("ROLE_").append(i).toString()))).intValue()
								&& getNumberOfAdminsInOCLStore(oclstore) <= 1 ) {
							changerole = false;
							addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_last_admin") );
						}
						if( changerole ) {
							// A non-numeric value throws NumberFormatException, caught by the
							// general handler below. That skips the remaining fields of this
							// entry, while the loop goes on with the next one.
							actocl.setRole(actocl.getOwner(), actocl.getEntity(), (new Integer((String)nasObj.user.get(new StringBuffer("ROLE_").append(i).toString()))).intValue());
						}
					}
					if( nasObj.user.containsKey(new StringBuffer("FP_").append(i).toString()) ) {
						// The four permission values are taken as submitted, with no check that
						// they are among the options the page offers.
						actocl.setFolderPermission((new Integer((String)nasObj.user.get(new StringBuffer("FP_").append(i).toString()))).intValue());
					}
					if( nasObj.user.containsKey(new StringBuffer("ORP_").append(i).toString()) ) {
						actocl.setReadObjectPermission((new Integer((String)nasObj.user.get(new StringBuffer("ORP_").append(i).toString()))).intValue());
					}
					if( nasObj.user.containsKey(new StringBuffer("OWP_").append(i).toString()) ) {
						actocl.setWriteObjectPermission((new Integer((String)nasObj.user.get(new StringBuffer("OWP_").append(i).toString()))).intValue());
					}
					if( nasObj.user.containsKey(new StringBuffer("ODP_").append(i).toString()) ) {
						actocl.setDeleteObjectPermission((new Integer((String)nasObj.user.get(new StringBuffer("ODP_").append(i).toString()))).intValue());
					}
				} catch (NotOwnerException noe) {
					System.out.println("Couldn't update ocl");
					noe.printStackTrace();
				} catch (Exception ce) {
					System.out.println("Couldn't update ocl");
					ce.printStackTrace();
				}
				// The counter advances for every entry, shown or not, keeping it equal to the
				// entry's position.
				i++;
			}
			// Adding users is refused on the rights card of a private folder. Otherwise "user"
			// plus user0, user1 and so on are added until the first missing number, so user0,
			// user1, user3 adds only the first two. Users get role 256 on the rights card and 1024
			// on the share card.
			if( nasObj.user.containsKey("adduser") ) {
				if ( ((String)nasObj.user.get("lastSite")).equals("oxfolder/oxfolder_new_edit_rights")
						&& ((String)((HashMap)nasObj.global.get("folderdata")).get("type")).equals("private") ) {
					addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_priv_folder_not_more_rights") );
				} else {
					if( nasObj.user.containsKey("user") ) {
						addOCLtoStore((String)nasObj.user.get("user"), oclstore, 256, 1024, nasObj);
					}
					for( int k = 0; nasObj.user.containsKey(new StringBuffer("user").append(k).toString()); k++ ) {
						addOCLtoStore((String)nasObj.user.get(new StringBuffer("user").append(k).toString()), oclstore, 256, 1024, nasObj);
					}
				}
			}
			// Groups follow the same rules, with role 512 on the rights card and 2048 on the share
			// card; on the share card addOCLtoStore expands a group into one share entry per
			// member.
			if( nasObj.user.containsKey("addgroup") ) {
				if ( ((String)nasObj.user.get("lastSite")).equals("oxfolder/oxfolder_new_edit_rights")
						&& ((String)((HashMap)nasObj.global.get("folderdata")).get("type")).equals("private") ) {
					addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_priv_folder_not_more_rights") );
				} else {
					if( nasObj.user.containsKey("groups") ) {
						addOCLtoStore((String)nasObj.user.get("groups"), oclstore, 512, 2048, nasObj);
					}
					for( int k = 0; nasObj.user.containsKey(new StringBuffer("groups").append(k).toString()); k++ ) {
						addOCLtoStore((String)nasObj.user.get(new StringBuffer("groups").append(k).toString()), oclstore, 512, 2048, nasObj);
					}
				}
			}
			if( nasObj.user.containsKey("delobject") ) {
				// An index outside the store throws ArrayIndexOutOfBoundsException from elementAt.
				// Deleting the last admin is refused. A removed entry that was stored (puid not
				// -1) is queued for deletion, an unsaved one is simply dropped, and later entries
				// move down one position for the next render.
				if( oclstore.elementAt((new Integer((String)nasObj.user.get("delobject"))).intValue()) != null ) {
					boolean delrole=true;
					OCLPermission actocl = (OCLPermission)oclstore.elementAt((new Integer((String)nasObj.user.get("delobject"))).intValue());
					if( (actocl.getRole() == 32768 || actocl.getRole() == 65536 )
							&& getNumberOfAdminsInOCLStore(oclstore) <= 1 ) {
						delrole=false;
						addErrorMessage( nasObj, nasObj.getCode("oxfolder_insuperr_del_last_admin") );
					}
					if( delrole ) {
						if( actocl.getPuid() != -1 ) {
							// the object contains a stored folder permission, so we are adding it to the deleteocl HashSet
							((HashSet)((HashMap)nasObj.global.get("folderdata")).get("deleteocl")).add(actocl);
						}
						oclstore.removeElementAt((new Integer((String)nasObj.user.get("delobject"))).intValue());
					}
				}
			}
			
			// Any error added during this request cancels the save and shows the submitting page
			// again, with the state kept for the next try.
			if( doErrorMessagesExist(nasObj) ) {
				// on errors go back to the last site
				if( nasObj.user.containsKey("lastSite") && nasObj.user.get("lastSite") != null ) {
					nasObj.site = (String)nasObj.user.get("lastSite");
				}
			} else {
				// if we have no errors, create/save the folder in the database
				if( nasObj.site.equals("oxfolder/oxfolder_new_edit") ) {
					// if we are on the first site, we have to take some care about the dynamic site and the
					// decision strategies, so set additional data to the user object
					nasObj.user.put("module", (String)((HashMap)nasObj.global.get("folderdata")).get("module"));
					// Copies the kept module and name back into the request so the first page
					// shows the values held in the state.
					nasObj.user.put("fname", (String)((HashMap)nasObj.global.get("folderdata")).get("fname"));
				}
				if( nasObj.user.containsKey("NAS_INSERT") ) {
					// create new folder
					try {
						// The parent id was stored as a string and is parsed here. The id of the
						// new folder becomes the pid of every entry, new entries get a puid from
						// the serial_id sequence, and each one is stored in insert mode.
						int fuid = new OXFolderAction().createFolder((new Integer((String)((HashMap)nasObj.global.get("folderdata")).get("parent"))).intValue(), (String)((HashMap)nasObj.global.get("folderdata")).get("fname"), (String)((HashMap)nasObj.global.get("folderdata")).get("module"), (String)((HashMap)nasObj.global.get("folderdata")).get("type"), nasObj.getUser(), nasObj.getFullName(), nasObj.getUser(), nasObj.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nasObj.con);
						// since the folder was created successfully, we have to update all postponed permissions
						boolean permissionsStored = true;
						Enumeration enu = oclstore.elements();
						while( enu.hasMoreElements() ) {
							OCLPermission actocl = (OCLPermission)enu.nextElement();
							actocl.setPid(fuid);
							try {
								if( actocl.getPuid() == -1 ) {
									// If no sequence number can be obtained, that entry is not
									// stored at all, and the request ends on the error page
									// instead of the success page.
									actocl.setPuid((new Integer((new NasResultSet(nasObj.con)).getNextSequenceNumber("serial_id"))).intValue());
								}
								try {
									// If storing one entry fails, the error is logged and the
									// remaining entries are still stored; the error page follows.
									actocl.storePermissions(nasObj.con, true);
								} catch (java.sql.SQLException sqlestore) {
									System.out.println(new StringBuffer("Error storing OCL for folder ").append(fuid).toString());
									sqlestore.printStackTrace();
									permissionsStored = false;
								}
							} catch(java.sql.SQLException sqlepuid) {
								System.out.println(new StringBuffer("Error while setting puid for OCL for folder ").append(fuid).toString());
								sqlepuid.printStackTrace();
								permissionsStored = false;
							}
						}
						
						// removing some stuff from nasObject
						dropFolderData(nasObj);
						// redirect to success page, or to the error page when a permission was not stored
						if( permissionsStored )
							redirectToSuccessPage( nasObj.getCode("oxfolder_insup_created_header"), nasObj.getCode("oxfolder_insup_created_message"), "portal/portal", nasObj );
						else
							redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_init_standard_right_header"), nasObj.getCode("oxfolder_insuperr_init_standard_right_message"), "portal/portal", nasObj );
					} catch (java.sql.SQLException sqle) {
						// When the folder itself cannot be created, the state is kept and only an
						// error message is added, so the user stays in the form.
						System.out.println("Couldn't insert folder.");
						sqle.printStackTrace();
						addErrorMessage( nasObj, nasObj.getCode("oxfolder_insup_creating_error") );
					}
				} else if( nasObj.user.containsKey("NAS_UPDATE") ) {
					// update folder data
					try {
						// Only the folder name is passed to updateFolder. A false result adds an
						// error and stores no permissions. On success, entries with puid -1 get a
						// new puid and are inserted (insup true), and all others are updated.
						if( (new OXFolderAction()).updateFolder((new Integer((String)nasObj.user.get("folderid"))).intValue(), (String)((HashMap)nasObj.global.get("folderdata")).get("fname"), nasObj.getUser(), nasObj.getFullName(), nasObj.getUser(), nasObj.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nasObj.con) ) {
							// since the folder was updated successfully, we have to update or insert all permissions
							boolean permissionsStored = true;
							Enumeration enu = oclstore.elements();
							while( enu.hasMoreElements() ) {
								OCLPermission actocl = (OCLPermission)enu.nextElement();
								actocl.setPid((new Integer((String)nasObj.user.get("folderid"))).intValue());
								try {
									boolean insup=false;
									if( actocl.getPuid() == -1 ) {
										actocl.setPuid((new Integer((new NasResultSet(nasObj.con)).getNextSequenceNumber("serial_id"))).intValue());
										insup=true;
									}
									try {
										actocl.storePermissions(nasObj.con, insup);
									} catch (java.sql.SQLException sqlestore) {
										System.out.println(new StringBuffer("Error storing OCL for folder ").append((String)nasObj.user.get("folderid")).toString());
										sqlestore.printStackTrace();
										permissionsStored = false;
									}
								} catch(java.sql.SQLException sqlepuid) {
									System.out.println(new StringBuffer("Error while setting puid for OCL for folder ").append((String)nasObj.user.get("folderid")).toString());
									sqlepuid.printStackTrace();
									permissionsStored = false;
								}
							}
							// now we have to delete postponed deleted folder permissions
							Iterator it = ((HashSet)((HashMap)nasObj.global.get("folderdata")).get("deleteocl")).iterator();
							while( it.hasNext() ) {
								OCLPermission actocl = (OCLPermission)it.next();
								actocl.deletePermission(nasObj.con);
							}
							
							// removing some stuff from nasObject
							dropFolderData(nasObj);
							// redirect to success page, or to the error page when a permission was not stored
							if( permissionsStored )
								redirectToSuccessPage( nasObj.getCode("oxfolder_insup_updated_header"), nasObj.getCode("oxfolder_insup_updated_message"), "portal/portal", nasObj );
							else
								redirectToErrorPage( nasObj.getCode("oxfolder_insup_updated_header"), nasObj.getCode("oxfolder_insup_updating_error"), "portal/portal", nasObj );
						} else {
							// couldn't update folder, so show an error
							addErrorMessage( nasObj, nasObj.getCode("oxfolder_insup_updating_error") );
						}
					} catch (java.sql.SQLException sqleu) {
						System.out.println(new StringBuffer("Error while updating folder ").append((String)nasObj.user.get("folderid")).toString());
						sqleu.printStackTrace();
						addErrorMessage( nasObj, nasObj.getCode("oxfolder_insup_updating_error") );
					}
				}
			}
		} else {
			redirectToErrorPage( nasObj.getCode("oxfolder_insuperr_missing_action_header"), nasObj.getCode("oxfolder_insuperr_missing_action_message"), "portal/portal", nasObj );
			super.onBeforeHtmlLoad(nasObj);
			return;
		}
		super.onBeforeHtmlLoad(nasObj);
	}
	
	/**
	 * Fills each named placeholder from the folderdata map and the request's action, so it needs
	 * the state built by onBeforeHtmlLoad in the same request. Names not listed keep whatever the
	 * superclass set.
	 */
	public void onAfterNASGetObject(nasObject nasObj) {
		super.onAfterNASGetObject(nasObj);
		// here we have to fill the select object with the labels
		if( nasObj.name.equals("R1") ) {
			if( ((String)nasObj.user.get("action")).equals("update") ) {
				// On update the module is shown as a translated label plus a hidden "module"
				// field. The module therefore cannot be changed, yet still arrives with the next
				// submit and passes the first-page check. On insert, R1 keeps the superclass
				// value.
				nasObj.value = new StringBuffer().append(nasObj.getCode(new StringBuffer("oxfolder_insup_module_").append((String)((HashMap)nasObj.global.get("folderdata")).get("module")).toString())).append("<INPUT TYPE=\"HIDDEN\" NAME=\"module\" VALUE=\"").append(escapeHtml((String)((HashMap)nasObj.global.get("folderdata")).get("module"))).append("\">").toString();
			}
		} else if( nasObj.name.equals("CONFIRM") ) {
			if( ((String)nasObj.user.get("action")).equals("insert") ) {
				// The button names NAS_INSERT and NAS_UPDATE are the keys onBeforeHtmlLoad checks
				// to decide whether to save.
				nasObj.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_INSERT\" VALUE=\"").append(nasObj.getCode("f013")).append("\">").toString();
			} else if( ((String)nasObj.user.get("action")).equals("update") ) {
				nasObj.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_UPDATE\" VALUE=\"").append(nasObj.getCode("f013")).append("\">").toString();
			}
			// Appends a second button named "abort", which onBeforeHtmlLoad treats as cancelling
			// the edit.
			nasObj.value += new StringBuffer().append("&nbsp;<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"abort\" VALUE=\"").append( nasObj.getCode("oxfolder_insup_abort") ).append("\">").toString();
		} else if( nasObj.name.equals("SHARE_CARD") ) {
			// The share tab appears only for private folders. Its cell and link classes end in "a"
			// when the share page is shown and in "d" otherwise, and the link sets SITE and
			// submits the form so pending edits go through onBeforeHtmlLoad.
			if( ((String)((HashMap)nasObj.global.get("folderdata")).get("type")).equals("private") ) {
				nasObj.value = "<td class=\"reiter_";
				if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
					nasObj.value += "a";
				} else {
					nasObj.value += "d";
				}
				nasObj.value += "\" valign=\"middle\">&nbsp;&nbsp;&nbsp;";
				nasObj.value += new StringBuffer().append("<a href=\"javascript:document.oxfolderform.SITE.value='oxfolder/oxfolder_new_edit_share';document.oxfolderform.submit();\" title=\"").append( nasObj.getCode("oxfolder_insup_share_card") ).append("\" class=\"reiter_").toString();
				if( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
					nasObj.value += "a";
				} else {
					nasObj.value += "d";
				}
				nasObj.value += new StringBuffer().append("\">").append(nasObj.getCode("oxfolder_insup_share_card")).append("</a>&nbsp;&nbsp;").toString();
				nasObj.value += "</td>\n<td width=\"7\" background=\""+nasObject.imgDir+"/shade.png\">&nbsp;</td>";
			}
		} else if( nasObj.name.equals("USER_OPTIONS") ) {
			// map which contains the FSUid users
			StringBuffer sb = new StringBuffer();
			HashMap useru;
			
			// Chooses the list for the card in nasObj.site. Other pages get an empty map and
			// therefore an empty selection list.
			if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
				// take searched user for rights (required!) card
				useru = (HashMap)(((HashMap)nasObj.global.get("folderdata")).get("rights_useru"));
			} else if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
				// take searched user for share (optional!) card
				useru = (HashMap)(((HashMap)nasObj.global.get("folderdata")).get("share_useru"));
			} else {
				// other sites show no users
				useru = new HashMap();
			}
			
			// now fill the selection box
			FSNameAndUID user[] = new FSNameAndUID[useru.size()];
			Iterator it = useru.keySet().iterator();
			int i = 0;
			while( it.hasNext() ) {
				Object key = it.next();
				user[i++] = new FSNameAndUID((String)key, (String)useru.get(key));
			}
			Arrays.sort(user);
			for( i = 0; i < user.length; i++ ) {
				sb.append("<option value=\"");
				sb.append(escapeHtml(user[i].getUID()));
				sb.append("\"");
				sb.append(">");
				sb.append(TagConvert.removeSpecialTags(user[i].getFSName()));
				sb.append("</option>\n");
			}
			nasObj.value = sb.toString();
		} else if( nasObj.name.equals("GROUP_OPTIONS") ) {
			// set containing the groups
			StringBuffer sb = new StringBuffer();
			Object groupu[];
			
			if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
				// take searched group for rights (required) card
				groupu = ((HashSet)(((HashMap)nasObj.global.get("folderdata")).get("rights_groupu"))).toArray();
			} else if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
				// take searched group for share (optional) card
				groupu = ((HashSet)(((HashMap)nasObj.global.get("folderdata")).get("share_groupu"))).toArray();
			} else {
				// other sites show no groups
				groupu = new HashSet().toArray();
			}
			
			// The all-groups-and-users entry always comes first, whatever the search found,
			// followed by the groups in natural order; Arrays.sort requires the set's elements to
			// be mutually Comparable.
			sb.append("<option value=\"");
			sb.append(OXFolderTools.getAllGroupsAndUsersString());
			sb.append("\"");
			sb.append(">");
			sb.append(nasObj.getCode( "oxfolder_insup_all_groups_and_users_string" ));
			sb.append("</option>\n");
			
			Arrays.sort(groupu);
			for( int i = 0; i < groupu.length; i++ ) {
				sb.append("<option value=\"");
				sb.append(escapeHtml(String.valueOf(groupu[i])));
				sb.append("\"");
				sb.append(">");
				sb.append(escapeHtml(String.valueOf(groupu[i])));
				sb.append("</option>\n");
			}
			nasObj.value = sb.toString();
		} else if( nasObj.name.equals("USER_RIGHTS") ) {
			StringBuffer sb = new StringBuffer();
			// now we are trying to get the uservisible permissions, for doing this we can pick all
			// permissions except that permissions that we don't want to be visible, depending on if we're in
			// rights or in share card
			Vector oclstore = (Vector)((HashMap)nasObj.global.get("folderdata")).get("oclstore");
			UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP());
			
			Enumeration e = oclstore.elements();
			int i = 0;
			while(e.hasMoreElements()) {
				OCLPermission actocl = (OCLPermission)e.nextElement();
				if( (nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 && actocl.getRole() != 1024 && actocl.getRole() != 2048)
						|| (nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 && (actocl.getRole() == 1024 || actocl.getRole() == 2048)) ) {
					boolean isUser = false;
					// Roles 256, 1024 and 32768 are shown as users with a person icon and a name
					// looked up in LDAP. All other roles are shown as groups, with the
					// all-groups-and-users entity shown by its translated label.
					if ( (actocl.getRole() == 256 || actocl.getRole() == 1024 || actocl.getRole() == 32768) ) {
						isUser = true;
					}
					// print icon: user or group
					sb.append("<tr><td align=\"left\" valign=\"top\">");
					if( isUser ) {
						sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/c.png\" border=\"0\" align=\"absmiddle\">").toString());
					} else {
						sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/f.png\" border=\"0\" align=\"absmiddle\">").toString());
					}
					sb.append("</td>");
					// print the entity: ForeSureName or group
					sb.append("<td align=\"left\" valign=\"top\">");
					if( isUser ) {
						String foresurename[] = ugh.getForeSureName(actocl.getEntity());
						// The name shows element 1, a comma, then element 0 of the array returned
						// for the entity.
						sb.append(TagConvert.removeSpecialTags(new StringBuffer().append(foresurename[1]).append(", ").append(foresurename[0]).toString()));
					} else {
						if( actocl.getEntity().equals(OXFolderTools.getAllGroupsAndUsersString()) ) {
							// special group/user entity found
							sb.append(nasObj.getCode("oxfolder_insup_all_groups_and_users_string"));
						} else {
							sb.append(TagConvert.removeSpecialTags(actocl.getEntity()));
						}
					}
					sb.append("</td>");
					// print the role, which must be selectable
					sb.append("<td align=\"left\" valign=\"top\">");
					// The rights card offers users 256 and 32768 and groups 512 and 65536, and the
					// share card offers users only 1024. The submitted value becomes ROLE_i and
					// goes through the last-admin check.
					sb.append(new StringBuffer().append("<select name=\"ROLE_").append(i).append("\" class=\"select-normal\" style=\"width: 100px\">").toString());
					if( isUser ) {
						// user roles
						if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
							// all user roles for rights card
							sb.append("<option value=\"256\"");
							if( actocl.getRole() == 256 ) {
								sb.append(" selected");
							}
							sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_role_owner" )).append("</option>").toString());
							sb.append("<option value=\"32768\"");
							if( actocl.getRole() == 32768 ) {
								sb.append(" selected");
							}
							sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_role_admin_user" )).append("</option>").toString());
						} else if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_share") != -1 ) {
							// only one role for share card
							sb.append("<option value=\"1024\"");
							if( actocl.getRole() == 1024 ) {
								sb.append(" selected");
							}
							sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_role_share_user" )).append("</option>").toString());
						}
					} else {
						// group roles
						if ( nasObj.site.indexOf("oxfolder/oxfolder_new_edit_rights") != -1 ) {
							// all group roles for rights card
							sb.append("<option value=\"512\"");
							if( actocl.getRole() == 512 ) {
								sb.append(" selected");
							}
							sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_role_group" )).append("</option>").toString());
							sb.append("<option value=\"65536\"");
							if( actocl.getRole() == 65536 ) {
								sb.append(" selected");
							}
							sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_role_admin_group" )).append("</option>").toString());
						}
					}
					sb.append("</select>");
					sb.append("</td>");
					// FolderPermission selection box
					sb.append("<td align=\"left\" valign=\"top\">");
					// Each select marks the current value as selected by exact match, so a value
					// not among the options (for example 64) leaves nothing marked and the browser
					// shows the first option.
					sb.append(new StringBuffer().append("<select name=\"FP_").append(i).append("\" class=\"select-normal\" style=\"width: 100px\">").toString());
					sb.append("<option value=\"0\"");
					if( actocl.getFolderPermission() == 0 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_fp_no_permissions" )).append("</option>").toString());
					sb.append("<option value=\"2\"");
					if( actocl.getFolderPermission() == 2 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_fp_read_folder" )).append("</option>").toString());
					sb.append("<option value=\"4\"");
					if( actocl.getFolderPermission() == 4 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_fp_create_objects" )).append("</option>").toString());
					sb.append("<option value=\"8\"");
					if( actocl.getFolderPermission() == 8 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_fp_create_subfolders" )).append("</option>").toString());
					sb.append("<option value=\"128\"");
					if( actocl.getFolderPermission() == 128 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_fp_admin" )).append("</option>").toString());
					sb.append("</select>");
					sb.append("</td>");
					// ReadPermission selection box
					sb.append("<td align=\"left\" valign=\"top\">");
					sb.append(new StringBuffer().append("<select name=\"ORP_").append(i).append("\" class=\"select-normal\" style=\"width: 100px\">").toString());
					sb.append("<option value=\"0\"");
					if( actocl.getReadPermission() == 0 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_orp_no_permissions" )).append("</option>").toString());
					sb.append("<option value=\"2\"");
					if( actocl.getReadPermission() == 2 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_orp_read_own" )).append("</option>").toString());
					sb.append("<option value=\"4\"");
					if( actocl.getReadPermission() == 4 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_orp_read_all" )).append("</option>").toString());
					sb.append("<option value=\"128\"");
					if( actocl.getReadPermission() == 128 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_orp_admin" )).append("</option>").toString());
					sb.append("</select>");
					sb.append("</td>");
					// WritePermission selection box
					sb.append("<td align=\"left\" valign=\"top\">");
					sb.append(new StringBuffer().append("<select name=\"OWP_").append(i).append("\" class=\"select-normal\" style=\"width: 100px\">").toString());
					sb.append("<option value=\"0\"");
					if( actocl.getWritePermission() == 0 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_owp_no_permissions" )).append("</option>").toString());
					sb.append("<option value=\"2\"");
					if( actocl.getWritePermission() == 2 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_owp_edit_own" )).append("</option>").toString());
					sb.append("<option value=\"4\"");
					if( actocl.getWritePermission() == 4 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_owp_edit_all" )).append("</option>").toString());
					sb.append("<option value=\"128\"");
					if( actocl.getWritePermission() == 128 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_owp_admin" )).append("</option>").toString());
					sb.append("</select>");
					sb.append("</td>");
					// DeletePermission selection box
					sb.append("<td align=\"left\" valign=\"top\">");
					sb.append(new StringBuffer().append("<select name=\"ODP_").append(i).append("\" class=\"select-normal\" style=\"width: 100px\">").toString());
					sb.append("<option value=\"0\"");
					if( actocl.getDeletePermission() == 0 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_odp_no_permissions" )).append("</option>").toString());
					sb.append("<option value=\"2\"");
					if( actocl.getDeletePermission() == 2 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_odp_del_own" )).append("</option>").toString());
					sb.append("<option value=\"4\"");
					if( actocl.getDeletePermission() == 4 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_odp_del_all" )).append("</option>").toString());
					sb.append("<option value=\"128\"");
					if( actocl.getDeletePermission() == 128 )
						sb.append(" selected");
					sb.append(new StringBuffer().append(">").append(nasObj.getCode( "oxfolder_insup_odp_admin" )).append("</option>").toString());
					sb.append("</select>");
					sb.append("</td>");
					// now delete button
					sb.append("<td align=\"left\" valign=\"top\">");
					// The delete link puts this row's store position into the delobject field and
					// submits, which onBeforeHtmlLoad then removes from the store.
					sb.append(new StringBuffer().append("<a href=\"javascript:document.oxfolderform.delobject.value='").append(i).append("';document.oxfolderform.submit();\" title=\"").append(nasObj.getCode("oxfolder_insup_del_right")).append("\">").toString());
					sb.append(new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("icons/item_delete.png\" border=\"0\" align=\"absmiddle\">").toString());
					sb.append("</a>");
					sb.append("</td></tr>\n");
				}
				i++;
			}			
			ugh.close();
			nasObj.value = sb.toString();
		}
	}
	
	/****************************************** PRIVATE METHODS **************************************************/
	
	private void addOCLtoStore(String entity, Vector oclstore, int rightRole, int shareRole, nasObject nasObj) {
		// An entity that already has any entry, whatever its role, is not added again. Any
		// exception while building the entry is logged and turned into an error message that names
		// the entity, which keeps the form from saving in that request.
		if( !containsOCL(entity, oclstore) ) {
			// we must create a new OCL for the provided entity, but we mustn't
			// create a new oclpermission if any permission for this entity already exists
			try {
				// The card the request came from decides the role: the rights card uses
				// rightRole (256 for users, 512 for groups), and the share card uses
				// shareRole (1024 or 2048). New entries always start with all permissions 0
				// and puid -1.
				if ( ((String)nasObj.user.get("lastSite")).equals("oxfolder/oxfolder_new_edit_rights") ) {
					// we are creating the standard rights role for the user/group with no permissions
					OCLPermission newocl = new OCLPermission(nasObj.getUser(), -1);
					newocl.setPuid(-1);
					newocl.setRole(nasObj.getUser(), entity, rightRole);
					newocl.setAllPermission(0, 0, 0, 0);
					oclstore.add(newocl);
				} else if ( ((String)nasObj.user.get("lastSite")).equals("oxfolder/oxfolder_new_edit_share") ) {
					// we are creating the standard share role for the user resp. the users of the group with no permissions
					if( shareRole == 2048 ) {
						// we are adding a OCL for every user found in the group
						UserGroupHandle ugh = Factory.newUserGroupHandle(nasObj.getLDAP());
						Map fsUsers;
						// The all-groups-and-users entity expands to every user a "*" search
						// returns; any other group expands to its members. Each member becomes a
						// role-1024 share entry unless it already has one.
						if( entity.equals(OXFolderTools.getAllGroupsAndUsersString()) ) fsUsers = ugh.searchFSUidUsers("*");
						else fsUsers = ugh.getFSUsersInGroup(entity);
						for( Iterator it = fsUsers.keySet().iterator(); it.hasNext(); ) {
							String nextEntity = (String)it.next();
							if( !containsOCL(nextEntity, oclstore) ) {
								// ocl not already exists
								OCLPermission newocl = new OCLPermission(nasObj.getUser(), -1);
								newocl.setPuid(-1);
								newocl.setRole(nasObj.getUser(), nextEntity, 1024);
								newocl.setAllPermission(0, 0, 0, 0);
								oclstore.add(newocl);
							}
						}
						ugh.close();
					} else {
						OCLPermission newocl = new OCLPermission(nasObj.getUser(), -1);
						newocl.setPuid(-1);
						newocl.setRole(nasObj.getUser(), entity, shareRole);
						newocl.setAllPermission(0, 0, 0, 0);
						oclstore.add(newocl);
					}
				}
			} catch (Exception ex) {
				System.out.println(new StringBuffer().append("Could not add OCL for entity ").append(entity).toString());
				ex.printStackTrace();
				addErrorMessage(nasObj, new StringBuffer().append(nasObj.getCode("oxfolder_insuperr_add_rights_entity")).append(" ").append(entity).toString());
			}			
		}
	}
	
	/**
	 * Counts entries with role 32768 or 65536, the two roles the form treats as admin; an empty
	 * store gives 0, which the callers treat like a single admin and refuse the change.
	 */
	private int getNumberOfAdminsInOCLStore(Vector oclstore) {
		// returns the number of administrators of the oclstore
		int retval=0;		
		Enumeration e = oclstore.elements();
		int i = 0;
		while(e.hasMoreElements()) {
			OCLPermission actocl = (OCLPermission)e.nextElement();
			if( (actocl.getRole() == 32768 || actocl.getRole() == 65536) ) retval++;
			i++;
		}
		return retval;
	}	
	
	/**
	 * Linear scan comparing entities by String.equals, so the match is exact and case-sensitive;
	 * an empty store gives false.
	 */
	private boolean containsOCL(String entity, Vector oclstore) {
		Enumeration e = oclstore.elements();
		int i = 0;
		while(e.hasMoreElements()) {
			OCLPermission actocl = (OCLPermission)e.nextElement();
			if( actocl.getEntity().equals(entity) ) return true;
			i++;
		}
		return false;
	}
	
	/**
	 * Same fields as the error redirect, but points nasObj.site at "redirect_folder" instead of
	 * "redirect".
	 */
	private void redirectToSuccessPage(String header, String message, String site, nasObject nasObj) {
		nasObj.user.put("redirect-header",header);
		nasObj.user.put("redirect-message",message);
		nasObj.user.put("redirect",site);
		nasObj.site = "redirect_folder";
	}
	
	/**
	 * No step after this call overwrites nasObj.site: callers return right after it (after calling
	 * super.onBeforeHtmlLoad), or it is the last step of the insert or update.
	 */
	private void redirectToErrorPage(String header, String message, String site, nasObject nasObj) {
		nasObj.user.put("redirect-header",header);
		nasObj.user.put("redirect-message",message);
		nasObj.user.put("redirect",site);
		nasObj.site = "redirect";
	}
	
	/**
	 * Removes the whole edit state. The next request with an action builds it again from the
	 * database.
	 */
	private void dropFolderData(nasObject nasObj) {
		// removing some stuff from nasObject
		if( nasObj.global.containsKey("folderdata") ) {
			nasObj.global.remove("folderdata");
		}
	}
	
	/**
	 * Null becomes the text "null" through String.valueOf. For example, a"b&<c> becomes
	 * a&quot;b&amp;&lt;c&gt;. The single quote is escaped as well, so the result also fits
	 * single-quoted attributes.
	 */
	private static String escapeHtml(String s) {
		String str = String.valueOf(s);
		StringBuffer out = new StringBuffer(str.length());
		for( int k = 0; k < str.length(); k++ ) {
			char c = str.charAt(k);
			switch( c ) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * After trimming, accepts an optional minus sign followed by digits and returns the trimmed
	 * text. Example: " 42 " becomes "42" and "-1" passes, while "4a", "" or null throw
	 * SQLException, which the callers' SQLException handlers turn into an error page.
	 */
	private static String checkFolderId(String id) throws SQLException {
		// folder ids are put into SQL, so only plain numbers are accepted
		if( id == null || !id.trim().matches("-?\\d+") ) throw new SQLException("invalid folder id");
		return id.trim();
	}
	
	/**
	 * Tolerates a null statement, for when createStatement failed, and only logs a close failure,
	 * so it never throws out of a finally block.
	 */
	private static void closeStatement(Statement stmt) {
		if( stmt == null ) return;
		try {
			stmt.close();
		} catch (SQLException se) {
			se.printStackTrace();
		}
	}
}
