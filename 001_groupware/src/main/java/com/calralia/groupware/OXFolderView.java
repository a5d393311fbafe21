/*
 * Renders the user's folder tree as HTML for the right-hand area of a request.
 * writeFolderStructure first applies any requested move or rename and updates the session set of
 * expanded folder ids. It then queries the top-level system folders the user may see and hangs
 * private, public, shared and system branches under a root Folder. Private and public folders come
 * from getFolderDependenciesAndData grouped by parent id and are expanded recursively by
 * addSubfolders. Shared folders are grouped by creator and drawn two levels deep by
 * addSharedFolders. The standard-folder fields are loaded before any branch is built, and any
 * action message is written as a script variable ahead of the tree markup.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.oxfolder.OXFolderAction;
import com.calralia.tools.oxfolder.OXFolderLogicException;
import com.calralia.tools.oxfolder.OXFolderPermissionException;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The only instance state is the three standard folder ids, which each call of
 * writeFolderStructure overwrites and which the node-building methods below read.
 */
public class OXFolderView {

	/**
	 * Ids of the user's default calendar, task and contact folders, held as strings. They stay
	 * empty until writeFolderStructure loads them, and a failed load keeps the previous value.
	 */
	private String standardCalendarFolder = "";
	private String standardTaskFolder = "";
	private String standardContactFolder = "";

	/**
	 * Reads request parameters from nas.user, keeps per-session state in nas.global
	 * (openedoxfolders, oxfolder_id) and writes HTML to nas.out. The move and rename run before
	 * the tree query, so the same response already shows the folder in its new place or under its
	 * new name.
	 */
	protected void writeFolderStructure(nasObject nas) {
		StringBuffer msg = new StringBuffer();
		HashMap specialFolders = null;
		try {
			// Maps keys such as private, public, shared, system, system_global and system_ldap to
			// folder ids as strings. If the query fails, an empty map is used, so none of the
			// branch comparisons below match and only the bare root is drawn.
			specialFolders = OXFolderTools.getSystemFolders(true, true, true, true, true, true, false, nas.getUser(), nas.getMemberInGroups(), nas.con);
		} catch (SQLException se) {
			System.out.println("Error while getting the special folders from db.");
			se.printStackTrace();
			specialFolders = new HashMap();
		}
		/*
		 * Looks if an action has taken place
		 */
		if (nas.user.containsKey("removeFolderId")) {
			// A removeFolderId parameter forgets the remembered selected folder, so no entry is
			// drawn bold afterwards.
			if (nas.global.containsKey("oxfolder_id")) {
				nas.global.remove("oxfolder_id");
			}
		}
		// A move runs only when action is move and both folderid and sourcefolder are non-empty.
		// The outcome text goes into msg: a generic code for SQL errors, or the exception's own
		// message for permission and logic errors.
		if (nas.user.containsKey("action") && ((String) nas.user.get("action")).equals("move")) {
			if (nas.user.containsKey("folderid") && ((String) nas.user.get("folderid")).length() > 0) {
				if (nas.user.containsKey("sourcefolder") && ((String) nas.user.get("sourcefolder")).length() > 0) {
					try {
						OXFolderAction oxa = new OXFolderAction();
						// The source folder is passed first and the target folder second.
						oxa.moveFolder((String) nas.user.get("sourcefolder"), (String) nas.user.get("folderid"), nas);
						msg.append(nas.getCode("oxfolder_move_ok"));
					} catch (SQLException e) {
						System.out.println("Error while moving folder.");
						e.printStackTrace();
						msg.append(nas.getCode("oxfolder_move_error"));
					} catch (OXFolderPermissionException e) {
						msg.append(e.getMessage());
					} catch (OXFolderLogicException e) {
						msg.append(e.getMessage());
					}
				}
			}
		}
		// A rename needs folderid and a name that is non-blank after trimming, and the trimmed
		// name is what gets stored. A false return from renameOXFolder selects the failure text.
		if (nas.user.containsKey("renamefolder")) {
			if (nas.user.containsKey("folderid") && nas.user.containsKey("fname")) {
				if (((String) nas.user.get("fname")).trim().length() != 0) {
					OXFolderAction oxa = new OXFolderAction();
					boolean ret = oxa.renameOXFolder((String) nas.user.get("folderid"), ((String) nas.user.get("fname")).trim(), nas.getUser(), nas.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nas.getFullName(), nas.con);
					if (ret == true) {
						msg.append(nas.getCode("oxfolder_rename_ok"));
					} else {
						msg.append(nas.getCode("oxfolder_rename_failed"));
					}
				}
			}
		}
		// Each standard folder is loaded in its own try block, so one failing lookup leaves only
		// that field unchanged while the others still update.
		try {
			this.standardCalendarFolder = OXFolderTools.getCalendarStandardFolder(nas.getUser(), nas.con);
		} catch (SQLException se) {
			System.out.println("Error while getting standard calendar folder");
			se.printStackTrace();
		}
		try {
			this.standardTaskFolder = OXFolderTools.getTaskStandardFolder(nas.getUser(), nas.con);
		} catch (SQLException se) {
			System.out.println("Error while getting standard task folder");
			se.printStackTrace();
		}
		try {
			this.standardContactFolder = OXFolderTools.getContactStandardFolder(nas.getUser(), nas.con);
		} catch (SQLException se) {
			System.out.println("Error while getting standard contact folder");
			se.printStackTrace();
		}
		// openedoxfolders is the set of expanded node ids kept in the session. Creator nodes of
		// the shared branch are stored with a share_ prefix. For example, openoxfolder=17 adds
		// "17", and a later closeoxfolder=17 removes it again.
		HashSet openedoxfolders = null;
		if (nas.global.containsKey("openedoxfolders")) {
			openedoxfolders = (HashSet) nas.global.get("openedoxfolders");
		} else {
			openedoxfolders = new HashSet();
		}
		if (nas.user.containsKey("openoxfolder")) {
			openedoxfolders.add((String) nas.user.get("openoxfolder"));
		}
		if (nas.user.containsKey("closeoxfolder")) {
			if (openedoxfolders.contains((String) nas.user.get("closeoxfolder"))) {
				openedoxfolders.remove((String) nas.user.get("closeoxfolder"));
			}
		}
		// Storing the set back is needed when it was created fresh in this call, so that the
		// expanded state persists to the next request.
		nas.global.put("openedoxfolders", openedoxfolders);
		// The root holds line, root and empty images plus table cell attributes. The node named
		// first acts as the template whose images every branch copies through cloneWithImages.
		Folder root = new Folder();
		root.setLineImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_line.png").toString());
		root.setRootImage(new StringBuffer().append(nasObject.imgDir).append("directory/folder_opened.png").toString());
		root.setRootText("&nbsp;Root");
		root.setEmptyImage(new StringBuffer().append(nasObject.imgDir).append("directory/empty.png").toString());
		root.setTDAttributes("nowrap valign=\"top\" class=\"td-area-bookmarks-liste\"");
		root.setTRAttributes("height=\"1\"");
		FolderNode first = new FolderNode();
		first.setFolder();
		first.setMiddleFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus.png").toString());
		first.setEndFolderImageClosed(new StringBuffer().append(nasObject.imgDir).append("directory/menu_plus_end.png").toString());
		first.setMiddleFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus.png").toString());
		first.setEndFolderImageOpen(new StringBuffer().append(nasObject.imgDir).append("directory/menu_minus_end.png").toString());
		first.setMiddleEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_tline.png").toString());
		first.setEndEntryImage(new StringBuffer().append(nasObject.imgDir).append("directory/menu_lline.png").toString());
		root.setRoot(first);
		/*
		 * Getting all subfolders of the root folder
		 */
		try {
			// Selects folders with parent 0 and module system for which a permission row has fp of
			// at least 2. For role 256 that row must name the user. For role 512 it must name one
			// of the user's groups or the all-groups-and-users entity. For role 32768 it may name
			// any of those three. Rows come back in ascending fuid order, so the branches appear
			// in id order rather than in the order of the if chain below.
			NasResultSet nrs = new NasResultSet(nas.con);
			ResultSet rs = null;
			rs = nrs.getResultSet(new StringBuffer().append("SELECT fuid from oxfolder_tree WHERE (")
												   .append("(parent = ").append("0").append(") AND (")
												   .append("module like 'system'").append(") AND (")
												   .append("fuid IN (").append("SELECT ")
														   			   .append("pid from oxfolder_permissions ")
														   			   .append("WHERE (")
														   			   .append("((fp >= 2) AND (((role = 256) AND (entity like '")
														   			   .append(nas.getUser())
														   			   .append("')) OR ((role = 512) AND ((entity IN (")
														   			   .append(nas.getMemberInGroups())
														   			   .append(")) OR (entity like '")
														   			   .append(OXFolderTools.getAllGroupsAndUsersString())
														   			   .append("'))))) OR ")
														   			   .append("((role = 32768) AND ((entity like '")
														   			   .append(nas.getUser())
														   			   .append("') OR (entity IN (")
														   			   .append(nas.getMemberInGroups())
														   			   .append(")) OR (entity like '")
														   			   .append(OXFolderTools.getAllGroupsAndUsersString())
														   			   .append("'))))))) ")
												   .append("order by fuid asc").toString());
			String fuid = "";
			while (rs.next()) {
				// getInt reads NULL as 0, so wasNull is checked to skip such rows instead of
				// treating them as folder 0.
				fuid = String.valueOf(rs.getInt(1));
				if (rs.wasNull()) {
					continue;
				}
				/*
				 * first we add the private folder
				 */
				if (fuid.equals(specialFolders.get("private"))) {
					String folderImg = "directory/folder_closed.png";
					if (openedoxfolders.contains(fuid)) {
						folderImg = "directory/folder_opened.png";
					}
					FolderNode priv = first.cloneWithImages();
					// The anchor name equals the folder id, which lets the open and close links
					// ending in a fragment with that id scroll back to this entry after reload.
					priv.setEntryText(new StringBuffer().append("<a name=\"")
														.append(fuid).append("\">")
														.append("<img src=\"")
														.append(nasObject.imgDir).append(folderImg).append("\" border=\"0\" align=\"absmiddle\">")
														.append("</a>&nbsp;")
														.append("<span id=\"oxf|23|0|").append(fuid).append("|cmf\" ")
														.append("style=\"font-style:italic;cursor:default;\">")
														.append(nas.getCode("oxfolder_private_tag")).append("</span>").toString());
					first.addSubFolder(priv);
					try {
						// Private folders are queried only when the private branch exists. Their
						// structure is keyed by parent, so expansion starts from the private
						// root's fuid.
						HashMap allVissiblePrivatFolder = this.getAllVissiblePrivatFolder(nas.getUser(), nas.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nas.con);
						this.addSubfolders(fuid, priv, allVissiblePrivatFolder, openedoxfolders, nas);
					} catch (SQLException sqle) {
						System.out.println("Error while getting private folder data and structure in OXFolderView.");
						sqle.printStackTrace();
					}
				}
				/*
				 * second we add the public folder
				 */
				else if (fuid.equals(specialFolders.get("public"))) {
					String folderImg = "directory/folder_closed.png";
					if (openedoxfolders.contains(fuid)) {
						folderImg = "directory/folder_opened.png";
					}
					FolderNode pub = first.cloneWithImages();
					pub.setEntryText(new StringBuffer().append("<a name=\"")
					 									.append(fuid).append("\">")
					 									.append("<img src=\"")
					 									.append(nasObject.imgDir).append(folderImg).append("\" border=\"0\" align=\"absmiddle\">")
					 									.append("</a>&nbsp;")
					 									.append("<span id=\"oxf|23|0|").append(fuid).append("|cmf\" ")
					 									.append("style=\"font-style:italic;cursor:default;\">")
					 									.append(nas.getCode("oxfolder_public_tag")).append("</span>").toString());
					first.addSubFolder(pub);
					try {
						// Public folders are likewise keyed by parent and expanded from the public
						// root's fuid.
						HashMap allVissiblePublicFolder = this.getAllVissiblePublicFolder(nas.getUser(), nas.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nas.con);
						this.addSubfolders(fuid, pub, allVissiblePublicFolder, openedoxfolders, nas);
					} catch (SQLException sqle) {
						System.out.println("Error while getting public folder data and structure in OXFolderView.");
						sqle.printStackTrace();
					}
				}
				/*
				 * third we add shared folder
				 */
				else if (fuid.equals(specialFolders.get("shared"))) {
					String folderImg = "directory/folder_closed.png";
					if (openedoxfolders.contains(fuid)) {
						folderImg = "directory/folder_opened.png";
					}
					FolderNode shared = first.cloneWithImages();
					shared.setEntryText(new StringBuffer().append("<a name=\"")
															.append(fuid).append("\">")
															.append("<img src=\"")
															.append(nasObject.imgDir).append(folderImg).append("\" border=\"0\" align=\"absmiddle\">")
															.append("</a>&nbsp;")
															.append("<span id=\"oxf|23|0|").append(fuid).append("|cmf\" ")
					 										.append("style=\"font-style:italic;cursor:default;\">")
															.append(nas.getCode("oxfolder_shared_tag")).append("</span>").toString());
					first.addSubFolder(shared);
					try {
						// Shared folders are keyed by creator rather than by parent, so they are
						// handled by addSharedFolders and not by addSubfolders.
						HashMap allVissibleSharedFolder = this.getAllVissibleSharedFolder(nas.getUser(), nas.getMemberInGroups(), OXFolderTools.getAllGroupsAndUsersString(), nas.con);
						this.addSharedFolders(fuid, shared, allVissibleSharedFolder, openedoxfolders, nas);
					} catch (SQLException sqle) {
						System.out.println("Error while getting shared folder data and structure in OXFolderView.");
						sqle.printStackTrace();
					}
				}
				/*
				 * fourth we add system folder
				 */
				else if (fuid.equals(specialFolders.get("system"))) {
					String folderImg = "directory/folder_closed.png";
					if (openedoxfolders.contains(fuid)) {
						folderImg = "directory/folder_opened.png";
					}
					// Unlike the other branches, the system entry gets a plain span without an id
					// attribute.
					FolderNode system = first.cloneWithImages();
					system.setEntryText(new StringBuffer().append("<a name=\"")
														  .append(fuid).append("\">")
														  .append("<img src=\"")
														  .append(nasObject.imgDir).append(folderImg).append("\" border=\"0\" align=\"absmiddle\">")
														  .append("</a>&nbsp;")
														  .append("<span style=\"font-style:italic;cursor:default;\">")
														  .append(nas.getCode("oxfolder_system_tag")).append("</span>").toString());
					first.addSubFolder(system);
					try {
						// Queries the direct children of the system folder that have type system,
						// using the same permission filter as the top-level query.
						ResultSet rsSystem = nrs.getResultSet(new StringBuffer().append("SELECT fuid from oxfolder_tree WHERE (")
			   			   													    .append("(parent = ").append(fuid).append(") AND (")
			   			   													    .append("type like 'system'").append(") AND (")
			   			   													    .append("fuid IN (").append("SELECT ")
			   			   																				    .append("pid from oxfolder_permissions ")
			   			   																				    .append("WHERE (")
			   			   																				    .append("((fp >= 2) AND (((role = 256) AND (entity like '")
			   			   																				    .append(nas.getUser())
			   			   																				    .append("')) OR ((role = 512) AND ((entity IN (")
			   			   																				    .append(nas.getMemberInGroups())
			   			   																				    .append(")) OR (entity like '")
			   			   																				    .append(OXFolderTools.getAllGroupsAndUsersString())
			   			   																				    .append("'))))) OR ")
			   			   																				    .append("((role = 32768) AND ((entity like '")
			   			   																				    .append(nas.getUser())
			   			   																				    .append("') OR (entity IN (")
			   			   																				    .append(nas.getMemberInGroups())
			   			   																				    .append(")) OR (entity like '")
			   			   																				    .append(OXFolderTools.getAllGroupsAndUsersString())
			   			   																				    .append("'))))))) ")
			   														    .append("order by fuid asc").toString());
						String tempId = "";
						while (rsSystem.next()) {
							// setFolder runs once per returned row, so the system node becomes
							// expandable only if at least one child row exists. With no rows it
							// also gets no HREF.
							system.setFolder();
							tempId = String.valueOf(rsSystem.getInt(1));
							if (rsSystem.wasNull()) {
								continue;
							}
							// The same HREF is set again for every row. Children are added only
							// while the system node is expanded, and only the system_global and
							// system_ldap folders become entries. Any other system child adds
							// nothing.
							if (openedoxfolders.contains(fuid)) {
								system.setHREF(new StringBuffer().append(nas.getUrl())
																 .append("?sessionID=").append(nas.getId())
																 .append("&NAS_ID=").append(nas.getId())
																 .append("&SITE=rightArea").append("&closeoxfolder=")
																 .append(fuid).append("#").append(fuid).toString());
								
								if (specialFolders.get("system_global").equals(tempId) || specialFolders.get("system_ldap").equals(tempId)) {
									FolderNode node = system.cloneWithImages();
									String link = "<a ";
									// The entry is bolded when its id is the selected folder
									// remembered in oxfolder_id.
									if (nas.global.containsKey("oxfolder_id") && nas.global.get("oxfolder_id").equals(tempId)) {
										link = new StringBuffer().append(link).append("style=\"font-weight:bold\"").toString();
									}
									// Builds a loadArea call with the area addresses, the folder
									// id, the page contacts/contact_list and a label. The label
									// sits inside a single-quoted script string, so its quotes are
									// escaped, while the visible link text after the tag is used
									// as is.
									link = new StringBuffer().append(link).append(" name=\"").append(tempId)
																		  .append("\" href=\"javascript:loadArea('addresses','").append(tempId)
					 													  .append("','").append("contacts/contact_list").append("','").toString();
									if (specialFolders.get("system_global").equals(tempId)) {
										link = new StringBuffer().append(link)											                    
								  								 .append(TagConvert.replaceTag(nas.getCode("oxfolder_system_global_tag"), "'", "\\'"))
								  								 .toString();
									} else if (specialFolders.get("system_ldap").equals(tempId)) {
										link = new StringBuffer().append(link)										   
								   								 .append(TagConvert.replaceTag(nas.getCode("oxfolder_system_ldap_tag"), "'", "\\'"))
								   								 .toString();
									}
									// Closes the script call and the start tag. The following
									// branch then appends the visible text.
									link = new StringBuffer().append(link).append("');\">").toString();
									if (specialFolders.get("system_global").equals(tempId)) {
										link = new StringBuffer().append(link)
																 .append(nas.getCode("oxfolder_system_global_tag"))
																 .toString();
									} else if (specialFolders.get("system_ldap").equals(tempId)) {
										link = new StringBuffer().append(link)
															     .append(nas.getCode("oxfolder_system_ldap_tag"))
																 .toString();
									}
									link = new StringBuffer().append(link).append("</a>").toString();
									node.setEntryText(new StringBuffer().append("<a name=\"")
							    										.append(tempId).append("\">")
							    										.append("<img src=\"")
							    										.append(nasObject.imgDir).append("folder/item_contacts.png").append("\" border=\"0\" align=\"absmiddle\">")
							    										.append("</a>").append("&nbsp;").append(link).toString());
									system.addSubFolder(node);
								}
							} else {
								system.setHREF(new StringBuffer().append(nas.getUrl())
																 .append("?sessionID=").append(nas.getId())
																 .append("&NAS_ID=").append(nas.getId())
																 .append("&SITE=rightArea").append("&openoxfolder=")
																 .append(fuid).append("#").append(fuid).toString());
							}														 
						}
					} catch (SQLException se) {
						System.out.println("Error while getting folders in system folder.");
						se.printStackTrace();
					}
				}
			}
		} catch (SQLException se) {
			// A failure of the top-level query returns before anything is written, including msg.
			System.out.println("Error while getting folders from database.");
			se.printStackTrace();
			return;
		}
		try {
			// The collected action text becomes the value of a script variable named error, placed
			// ahead of the tree markup.
			if (msg.length() > 0) {
				nas.out.write(new StringBuffer().append("<script>var error='")
												.append(msg.toString())
												.append("';</script>").toString().getBytes());
			}
		} catch (IOException ie) {
			System.out.println("Error while putting folder msg on page.");
			ie.printStackTrace();
		}
		try {
			// putFolders2 renders the whole tree built above into the output stream.
			root.putFolders2(nas.out);
		} catch (IOException ie) {
			System.out.println("Error while putting Folders on page.");
			ie.printStackTrace();
		}
	}
	
	//Holds all private folders which user is allowed to read
	private HashMap getAllVissiblePrivatFolder(String user, String memberingroups, String allgroupsandusers, Connection con) throws SQLException {
		// Keeps folders of type private created by this user that also pass the permission filter
		// used for the top-level query. Sorting by fname makes siblings appear alphabetically in
		// addSubfolders, apart from standard folders, which it moves to the front. getShared false
		// groups rows by parent.
		return this.getFolderDependenciesAndData(new StringBuffer().append("SELECT fuid, ")
											   		            	   .append("parent, fname, ")
											   		            	   .append("module, creator, ")
											   		            	   .append("type from oxfolder_tree ")
											   		            	   .append("WHERE (((type like 'private') AND ")
											   		            	   .append("(creator like '").append(user).append("')) AND ")
											   		            	   .append("(fuid IN ")
											   							   .append("(SELECT pid from oxfolder_permissions ")
											   							   .append("WHERE (")
											   							   .append("((fp >= 2) AND (((role = 256) AND (entity like '")
											   							   .append(user)
											   							   .append("')) OR ((role = 512) AND ((entity IN (")
											   							   .append(memberingroups)
											   							   .append(")) OR (entity like '")
											   							   .append(allgroupsandusers)
											   							   .append("'))))) OR ")
											   							   .append("((role = 32768) AND ((entity like '")
											   							   .append(user)
											   							   .append("') OR (entity IN (")
											   							   .append(memberingroups)
											   							   .append(")) OR (entity like '")
											   							   .append(allgroupsandusers)
											   							   .append("'))))))) ")
											   		   	   .append("ORDER BY fname ASC").toString(), con, false);
	}
	
	//Holds all public folders which user is allowed to read
	private HashMap getAllVissiblePublicFolder(String user, String memberingroups, String allgroupsandusers, Connection con) throws SQLException {
		// Keeps folders of type public from any creator that pass the same permission filter,
		// sorted by fname and grouped by parent.
		return this.getFolderDependenciesAndData(new StringBuffer().append("SELECT fuid, ")
	   		            	   											.append("parent, fname, ")
	   		            	   											.append("module, creator, ")
	   		            	   											.append("type from oxfolder_tree ")
	   		            	   											.append("WHERE ((type like 'public') AND ")
	   																		.append("(fuid IN ")
										   									.append("(SELECT pid from oxfolder_permissions ")
										   									.append("WHERE (")
										   									.append("((fp >= 2) AND (((role = 256) AND (entity like '")
										   									.append(user)
										   									.append("')) OR ((role = 512) AND ((entity IN (")
										   									.append(memberingroups)
										   									.append(")) OR (entity like '")
										   									.append(allgroupsandusers)
										   									.append("'))))) OR ")
										   							    	.append("((role = 32768) AND ((entity like '")
										   									.append(user)
										   									.append("') OR (entity IN (")
										   									.append(memberingroups)
										   									.append(")) OR (entity like '")
										   									.append(allgroupsandusers)
										   									.append("'))))))) ")
										   	   .append("ORDER BY fname ASC").toString(), con, false);
	}
	
	//Holds all shared folders which user is allowed to read
	private HashMap getAllVissibleSharedFolder(String user, String memberingroups, String allgroupsandusers, Connection con) throws SQLException {
		// Keeps private folders created by someone else that have a permission row with role 1024
		// and fp of at least 2 naming the user, one of the user's groups or the
		// all-groups-and-users entity. getShared true groups rows by creator. For example, two
		// such folders by creator a give a structure entry a mapped to both ids, in fname order.
		return this.getFolderDependenciesAndData(new StringBuffer().append("SELECT fuid, ")
	   		            	   											.append("parent, fname, ")
	   		            	   											.append("module, creator, ")
	   		            	   											.append("type from oxfolder_tree ")
	   		            	   											.append("WHERE (((type like 'private') AND ")
	   		            	   											.append("(creator not like '")
	   		            	   											.append(user)
	   		            	   											.append("')) AND ")
	   																	.append("(fuid IN ")
																		.append("(SELECT pid from oxfolder_permissions ")
																		.append("WHERE (")
																		.append("(fp >= 2) AND ((role = 1024) AND ((entity like '")
																		.append(user)
																		.append("') OR (entity IN (")
																		.append(memberingroups)
																		.append(")) OR (entity like '")
																		.append(allgroupsandusers)
																		.append("'))))))) ")										
										   		   .append("ORDER BY fname ASC").toString(), con, true);
	}
	
	/**
	 * Returns a map with two entries. Under structure, the parent id, or the creator when
	 * getShared is set, maps to a Vector of fuid strings in query order. Under data, each fuid
	 * maps to a HashMap of the six columns as strings. NULL columns become the empty string. If an
	 * fuid appears twice, its later row replaces the data entry while the id is listed twice.
	 */
	private HashMap getFolderDependenciesAndData(String sql, Connection con, boolean getShared) throws SQLException {
		HashMap folders = new HashMap();
		HashMap structure = new HashMap();
		HashMap data = new HashMap();
		// The statement is closed in the finally block, so it is released even when executeQuery
		// or a read throws.
		Statement stmt = con.createStatement();
		try {
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			HashMap fdata = new HashMap();
			// getInt returns 0 for NULL, so the wasNull check below replaces that "0" with an
			// empty string, and the same holds for parent.
			fdata.put("fuid", String.valueOf(rs.getInt(1)));
			if (rs.wasNull()) {
				fdata.put("fuid", "");
			}
			fdata.put("parent", String.valueOf(rs.getInt(2)));
			if (rs.wasNull()) {
				fdata.put("parent", "");
			}
			fdata.put("fname", rs.getString(3));
			if (rs.wasNull()) {
				fdata.put("fname", "");
			}
			fdata.put("module", rs.getString(4));
			if (rs.wasNull()) {
				fdata.put("module", "");
			}
			fdata.put("creator", rs.getString(5));
			if (rs.wasNull()) {
				fdata.put("creator", "");
			}
			fdata.put("type", rs.getString(6));
			if (rs.wasNull()) {
				fdata.put("type", "");
			}
			// Folders are grouped by parent for tree expansion, or by creator for the shared view.
			if (!getShared) {
				Vector temp = null;
				if (structure.containsKey((String) fdata.get("parent"))) {
					temp = (Vector) structure.get((String) fdata.get("parent"));
				} else {
					temp = new Vector();
				}
				temp.add((String) fdata.get("fuid"));
				// Putting the vector back matters only when it was newly created, since an
				// existing vector was changed in place.
				structure.put((String) fdata.get("parent"), temp);
			} else {
				Vector temp = null;
				if (structure.containsKey((String) fdata.get("creator"))) {
					temp = (Vector) structure.get((String) fdata.get("creator"));
				} else {
					temp = new Vector();
				}
				temp.add((String) fdata.get("fuid"));
				structure.put((String) fdata.get("creator"), temp);
			}
			data.put((String) fdata.get("fuid"), fdata);
		}
		rs.close();
		} finally {
			stmt.close();
		}
		folders.put("structure", structure);
		folders.put("data", data);
		return folders;
	}
	
	/**
	 * Draws the children of rootId under rootNode and recurses into each child. rootNode becomes
	 * expandable, with an open or close link, only if structure lists children for it. Children
	 * are built only when rootId is in openedoxfolders, so collapsed subtrees create no nodes.
	 * Recursion stops at ids that have no entry in structure.
	 */
	private void addSubfolders(String rootId, FolderNode rootNode, HashMap folders, HashSet openedoxfolders, nasObject nas) {
		if (((HashMap) folders.get("structure")).containsKey(rootId)) {
			Vector foldersInRootTree = (Vector) ((HashMap) folders.get("structure")).get(rootId);
			if (foldersInRootTree.size() > 0) {
				rootNode.setFolder();
				// An expanded node links to closeoxfolder and a collapsed one to openoxfolder.
				// Both links carry the fragment with the id so the page returns to this entry.
				if (openedoxfolders.contains(rootId)) {
					rootNode.setHREF(new StringBuffer().append(nas.getUrl())
					 								   .append("?sessionID=").append(nas.getId())
					 								   .append("&NAS_ID=").append(nas.getId())
					 								   .append("&SITE=rightArea").append("&closeoxfolder=")
					 								   .append(rootId).append("#").append(rootId).toString());					
				} else {
					rootNode.setHREF(new StringBuffer().append(nas.getUrl())
													   .append("?sessionID=").append(nas.getId())
													   .append("&NAS_ID=").append(nas.getId())
													   .append("&SITE=rightArea").append("&openoxfolder=")
													   .append(rootId).append("#").append(rootId).toString());
				}
			}
			if (openedoxfolders.contains(rootId)) {
				// The standard calendar, contact and task folders are placed first, in that order,
				// whenever they are direct children here. Their names and modules are read from
				// the data map by id.
				if (foldersInRootTree.contains(this.standardCalendarFolder)) {
					// Each child is created from a clone of rootNode so it inherits the tree
					// images, and it is then filled in by createSubfolderNode.
					FolderNode node = this.createSubfolderNode(this.standardCalendarFolder, 
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardCalendarFolder)).get("fname"), 
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardCalendarFolder)).get("module"), 
																openedoxfolders, 
																nas, 
																rootNode.cloneWithImages());
					rootNode.addSubFolder(node);
					this.addSubfolders(this.standardCalendarFolder, node, folders, openedoxfolders, nas);
				}
				if (foldersInRootTree.contains(this.standardContactFolder)) {
					FolderNode node = this.createSubfolderNode(this.standardContactFolder, 
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardContactFolder)).get("fname"),
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardContactFolder)).get("module"), 
																openedoxfolders, 
																nas, 
																rootNode.cloneWithImages());
					rootNode.addSubFolder(node);
					this.addSubfolders(this.standardContactFolder, node, folders, openedoxfolders, nas);
				}
				if (foldersInRootTree.contains(this.standardTaskFolder)) {
					FolderNode node = this.createSubfolderNode(this.standardTaskFolder, 
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardTaskFolder)).get("fname"),
																(String) ((HashMap) ((HashMap) folders.get("data")).get(this.standardTaskFolder)).get("module"), 
																openedoxfolders, 
																nas, 
																rootNode.cloneWithImages());
					rootNode.addSubFolder(node);
					this.addSubfolders(this.standardTaskFolder, node, folders, openedoxfolders, nas);
				}
				Enumeration e = foldersInRootTree.elements();
				while (e.hasMoreElements()) {
					String id = (String) e.nextElement();
					// Standard folders were already added above, so they are skipped here to avoid
					// drawing them twice. The rest follow in the fname order of the query.
					if (!id.equals(this.standardCalendarFolder) && !id.equals(this.standardContactFolder) && !id.equals(this.standardTaskFolder)) {
						HashMap data = (HashMap) ((HashMap) folders.get("data")).get(id);
						FolderNode node = this.createSubfolderNode(id, 
																   (String) data.get("fname"),
																   (String) data.get("module"),
																   openedoxfolders, 
																   nas, 
																   rootNode.cloneWithImages());
						rootNode.addSubFolder(node);
						this.addSubfolders(id, node, folders, openedoxfolders, nas);
					}
				}
			}
		}
	}
	
	/**
	 * Builds a two-level branch with one node per creator and that creator's folders as leaves,
	 * without recursion. Creators are visited in HashMap key order, so their order on the page is
	 * not defined. A creator's expanded state is kept in openedoxfolders as share_ followed by the
	 * creator.
	 */
	private void addSharedFolders(String rootFolderId, FolderNode rootNode, HashMap folders, HashSet openedoxfolders , nasObject nas) {
		HashMap data;
		FolderNode node;
		String img = "";
		String area = "";
		String site = "";

		// With no shared folders at all, the shared root stays a plain entry without a link.
		if (!((HashMap) folders.get("structure")).isEmpty()) {
			rootNode.setFolder();
			if (openedoxfolders.contains(rootFolderId)) {
				rootNode.setHREF(new StringBuffer().append(nas.getUrl())
				   .append("?sessionID=").append(nas.getId())
				   .append("&NAS_ID=").append(nas.getId())
				   .append("&SITE=rightArea").append("&closeoxfolder=")
				   .append(rootFolderId).append("#").append(rootFolderId).toString());

				// Creators are listed only while the shared root is expanded, so the directory
				// lookups below happen only then.
				Iterator it = ((HashMap) folders.get("structure")).keySet().iterator();
				while (it.hasNext()) {
					String actSharedFolderUser = String.valueOf(it.next());
					Vector usersSharedFolders = (Vector) ((HashMap) folders.get("structure")).get(actSharedFolderUser);
					if (!usersSharedFolders.isEmpty()) {
						String folderImg = "directory/folder_closed.png";
						if (openedoxfolders.contains(new StringBuffer("share_").append(actSharedFolderUser).toString())) {
							folderImg = "directory/folder_opened.png";
						}

						// The creator's display name comes from the directory handle, which is
						// closed right after. The first two array elements are joined with a space
						// and stripped of special tags.
						UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
						String[] temp = ugh.getForeSureName(actSharedFolderUser);
						ugh.close();

						FolderNode userNode = rootNode.cloneWithImages();
						userNode.setEntryText(new StringBuffer().append("<a name=\"share_")
							  									.append(actSharedFolderUser).append("\">")
							  									.append("<img src=\"")
							  									.append(nasObject.imgDir).append(folderImg).append("\" border=\"0\" align=\"absmiddle\">")
							  									.append("</a>&nbsp;")
							  									.append(TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(new StringBuffer().append(temp[0]).append(" ").append(temp[1]).toString())))
							  									.toString());
						rootNode.addSubFolder(userNode);

						userNode.setFolder();
						if (openedoxfolders.contains(new StringBuffer("share_").append(actSharedFolderUser).toString())) {
							userNode.setHREF(new StringBuffer().append(nas.getUrl())
									   .append("?sessionID=").append(nas.getId())
									   .append("&NAS_ID=").append(nas.getId())
									   .append("&SITE=rightArea")
									   .append("&closeoxfolder=share_")//## wichtig, Präfix zu merken um von normalen Ordnern unterscheiden zu können
									   .append(actSharedFolderUser)
									   .append("#share_").append(actSharedFolderUser).toString());

							Enumeration e = usersSharedFolders.elements();
							while (e.hasMoreElements()) {
								String id = (String) e.nextElement();
								data = (HashMap) ((HashMap) folders.get("data")).get(id);

								// text is the visible name, while loadareatext is escaped for a
								// single-quoted script string before tags are stripped.
								String text = TagConvert.removeSpecialTags((String) data.get("fname"));
								String loadareatext = TagConvert.replaceTag((String) data.get("fname"), "'", "\\'");
								loadareatext = TagConvert.removeSpecialTags(loadareatext);
								String linkclass = "";
								if (nas.global.containsKey("oxfolder_id") && nas.global.get("oxfolder_id").equals((String) data.get("fuid"))) {
									linkclass = "style=\"font-weight:bold\"";
								}
								// Standard folders get the folder_ox_standard_folder class in
								// addition to any bold style, so both attributes can appear
								// together.
								if (this.standardCalendarFolder.equals((String) data.get("fuid"))
										|| this.standardTaskFolder.equals((String) data.get("fuid"))
										|| this.standardContactFolder.equals((String) data.get("fuid"))) {
									linkclass = new StringBuffer().append(linkclass).append(" class=\"folder_ox_standard_folder\" ").toString();
								}
								// The module picks the icon, target area and page. For example,
								// task gives item_tasks.png, the tasks area and tasks/tasks_list,
								// and calendar takes its page from the calendar_start_page
								// setting. Any other module leaves area and site empty, which
								// selects the non-clickable span below.
								if (((String) data.get("module")).equals("calendar")) {
									img = "folder/item_calendar.png";
									area = "calendar";
									site = new StringBuffer("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString();
								} else if (((String) data.get("module")).equals("contact")) {
									img = "folder/item_contacts.png";
									area = "addresses";
									site = "contacts/contact_list";
								} else if (((String) data.get("module")).equals("task")) {
									img = "folder/item_tasks.png";
									area = "tasks";
									site = "tasks/tasks_list";
								} else {
									img = "directory/folder_closed.png";
									area = "";
									site = "";
								}							
								// Leaf nodes are cloned from userNode for its images and are never
								// made folders, so they show no expand control.
								node = userNode.cloneWithImages();
								String link = "";
								if (area.length() != 0 && site.length() != 0) {
									link = new StringBuffer().append("<a ")
									 						 .append(linkclass)
									 						 .append(" name=\"").append((String) data.get("fuid"))
									 						 .append("\" href=\"javascript:loadArea('")
									 						 .append(area)
									 						 .append("','").append((String) data.get("fuid"))
									 						 .append("','").append(site)
									 						 .append("','").append(loadareatext)
									 						 .append("');\" id=\"oxf|23|0|").append((String) data.get("fuid")).append("|cmf\">")
									 						 .append(text).append("</a>").toString();
								} else {
									link = new StringBuffer().append("<span ")
															 .append(linkclass)
															 .append(" id=\"oxf|23|0|").append((String) data.get("fuid")).append("|cmf\" ")
															 .append("style=\"font-style:italic;cursor:default;\">")
															 .append(text).append("</span>").toString();
								}
								node.setEntryText(new StringBuffer().append("<img src=\"")
																	.append(nasObject.imgDir).append(img).append("\" border=\"0\" align=\"absmiddle\">")
																	.append("&nbsp;").append(link).toString());
								userNode.addSubFolder(node);
							}
						} else {
							// A collapsed creator node gets only an open link carrying the
							// prefixed id, so its folders are not built.
							userNode.setHREF(new StringBuffer().append(nas.getUrl())
									   .append("?sessionID=").append(nas.getId())
									   .append("&NAS_ID=").append(nas.getId())
									   .append("&SITE=rightArea")
									   .append("&openoxfolder=share_")
									   .append(actSharedFolderUser)
									   .append("#share_").append(actSharedFolderUser).toString());
						}
					}

				}
			} else {
				// When the shared root is collapsed, only its open link is set and the creators
				// are neither iterated nor looked up.
				rootNode.setHREF(new StringBuffer().append(nas.getUrl())
				   .append("?sessionID=").append(nas.getId())
				   .append("&NAS_ID=").append(nas.getId())
				   .append("&SITE=rightArea").append("&openoxfolder=")
				   .append(rootFolderId).append("#").append(rootFolderId).toString());
			}
		}
	}
	
	/**
	 * Fills in the given newNode and returns that same object. Adding it to the tree is left to
	 * the caller. The module decides between a clickable loadArea link and an italic span. Only
	 * folders without a known module show an opened or closed folder image based on
	 * openedoxfolders.
	 */
	private FolderNode createSubfolderNode(String folderId, 
			   							   String folderName, 
			   							   String module, 
			   							   HashSet openedoxfolders, 
			   							   nasObject nas, 
			   							   FolderNode newNode) {
		String area = "";
		String site = "";
		String img = "";

		if (module.equals("calendar")) {
			img = "folder/item_calendar.png";
			area = "calendar";
			site = new StringBuffer("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString();
		} else if (module.equals("contact")) {
			img = "folder/item_contacts.png";
			area = "addresses";
			site = "contacts/contact_list";
		} else if (module.equals("task")) {
			img = "folder/item_tasks.png";
			area = "tasks";
			site = "tasks/tasks_list";
		} else {
			area = "";
			site = "";
			if (openedoxfolders.contains(folderId)) {
				img = "directory/folder_opened.png";
			} else {
				img = "directory/folder_closed.png";
			}
		}

		// The visible text and the script-string label are prepared separately, because the label
		// needs its single quotes escaped.
		String text = TagConvert.removeSpecialTags(folderName);
		String loadareatext = TagConvert.replaceTag(folderName, "'", "\\'");
		loadareatext = TagConvert.removeSpecialTags(loadareatext);
		String linkclass = "";
		// Bold marks the folder currently remembered in oxfolder_id, and the standard-folder class
		// is appended after it.
		if (nas.global.containsKey("oxfolder_id") && nas.global.get("oxfolder_id").equals(folderId)) {
			linkclass = "style=\"font-weight:bold\"";
		}
		if (this.standardCalendarFolder.equals(folderId) 
									|| this.standardTaskFolder.equals(folderId) 
									|| this.standardContactFolder.equals(folderId)) {
			linkclass = new StringBuffer().append(linkclass).append(" class=\"folder_ox_standard_folder\" ").toString();
		}

		String link = "";
		if (area.length() != 0 && site.length() != 0) {
			link = new StringBuffer().append("<a ")
									 .append(linkclass)
									 .append(" name=\"").append(folderId)
									 .append("\" href=\"javascript:loadArea('")
									 .append(area)
									 .append("','").append(folderId)
									 .append("','").append(site)
									 .append("','").append(loadareatext)
									 .append("');\" id=\"oxf|23|0|").append(folderId).append("|cmf\">")
									 .append(text).append("</a>").toString();
			// For a linked entry, the name attribute sits on the link itself, so no separate
			// anchor is written.
			newNode.setEntryText(new StringBuffer().append("<img src=\"")
												   .append(nasObject.imgDir).append(img).append("\" border=\"0\" align=\"absmiddle\">")
												   .append("&nbsp;").append(link).toString());
		} else {
			link = new StringBuffer().append("<span ")
									 .append(linkclass)
									 .append(" id=\"oxf|23|0|").append(folderId).append("|cmf\" ")
									 .append("style=\"font-style:italic;cursor:default;\">")
									 .append(text).append("</span>").toString();
			// A span entry has no name of its own, so a separate anchor named by the folder id is
			// written before the icon, keeping fragment links able to reach it.
			newNode.setEntryText(new StringBuffer().append("<a name=\"")
												   .append(folderId).append("\">")
												   .append("<img src=\"")
												   .append(nasObject.imgDir).append(img).append("\" border=\"0\" align=\"absmiddle\">")
												   .append("</a>&nbsp;").append(link).toString());
		}
		return newNode;
	}
	
}
