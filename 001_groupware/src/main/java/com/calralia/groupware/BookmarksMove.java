/*
 * Runs a two-tree page for moving bookmarks and bookmark folders. The source tree shows checkboxes
 * that select objects, and the target tree shows radio buttons that choose a new parent folder; an
 * UPDATE request checks the choice and rewrites each selected row's parent id. State that must
 * survive between requests is kept in nas.global: "bdom" holds the selected keys ("folder_<id>" or
 * "bookmark_<id>"), "bmove" and "bmove_target" hold the open folder ids of each tree, and
 * "target_vkn" holds the chosen target. onBeforeHtmlLoad applies the request to this state first;
 * onAfterNASGetObject then draws the matching tree, recursing through fillFolder or
 * fillFolderTarget, with getBookmarks adding the leaf entries.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Overrides two page hooks of Management and calls the superclass version at the end of each,
 * after its own work is done.
 */
public class BookmarksMove extends Management {
	/**
	 * Applies one request before the page is drawn. It syncs the checkbox selection, toggles open
	 * folders in both trees and stores the chosen target. On UPDATE it validates the move and then
	 * performs it. Every check reports through addErrorMessage, and doErrorMessagesExist decides
	 * whether the move and the redirect happen.
	 */
	public void onBeforeHtmlLoad(nasObject nas){

		BookmarksDataObjectMove bdom;
		// The selection object is created on first use and then reused from nas.global, so checked
		// boxes stay checked while the user moves between the source and target pages.
		if(!nas.global.containsKey("bdom")){
			bdom = new BookmarksDataObjectMove();
			nas.global.put("bdom",bdom);
		}else{
			bdom = (BookmarksDataObjectMove)nas.global.get("bdom");
		}
		// Selection is synced only when the submitted form came from the source page, as reported
		// by "last". The target page renders only radio buttons, so syncing on its submits would
		// find no checkbox names and would clear the whole selection.
		if(nas.user.containsKey("last") && nas.user.get("last").toString().equals("bookmarks/bookmarks_move_source")){
			String temp = "";
			// Keys to drop are gathered first and removed in a second pass, so bdom's set is not
			// changed while its own iterator is walking it.
			HashSet removal = new HashSet();
			Iterator it = bdom.getObjects().iterator();
			while(it.hasNext()){
				temp = (String)it.next();
				// A browser does not send an unchecked checkbox, so a selected key that is missing
				// from the request means the user unticked it.
				if(!nas.user.containsKey(temp)){
					removal.add(temp);
				}
			}
			Iterator removeit = removal.iterator();
			while(removeit.hasNext()){
				bdom.removeObject((String)removeit.next());
			}
			try{
				// New selections are found by testing every existing object key against the
				// request, not by scanning request names. Only names that match a real folder or
				// bookmark can be added. For example, a request with "folder_12" adds that key if
				// folder 12 exists and hasModRight allows it.
				HashSet allObjects = getAllObjects(nas.con);
				Iterator it2 = allObjects.iterator();
				while(it2.hasNext()){
					temp = (String)it2.next();
					if(nas.user.containsKey(temp) && hasModRight(temp,nas)){
						bdom.addObject(temp);
					}
				}
			}catch(SQLException se){
				System.out.println("Error while getting additional Objects on Bookmarks move.");
				System.out.println(se.getMessage());
			}
			nas.global.put("bdom",bdom);
		}

		// Each tree has its own set of open folders, so expanding a folder in the source tree does
		// not expand it in the target tree.
		BookmarksDataObjectFolder bdof;
		if(!nas.global.containsKey("bmove")){
			bdof = new BookmarksDataObjectFolder();
			nas.global.put("bmove",bdof);
		}else{
			bdof = (BookmarksDataObjectFolder)nas.global.get("bmove");
		}
		BookmarksDataObjectFolder bdof_target;
		if(!nas.global.containsKey("bmove_target")){
			bdof_target = new BookmarksDataObjectFolder();
			nas.global.put("bmove_target",bdof_target);
		}else{
			bdof_target = (BookmarksDataObjectFolder)nas.global.get("bmove_target");
		}
		// These values are written into hidden form fields by the javascript links that fillFolder
		// and fillFolderTarget put on folder nodes. An empty value means no toggle was requested.
		if(nas.user.containsKey("openfolder") && (String)nas.user.get("openfolder")!=null && ((String)nas.user.get("openfolder")).length() > 0){
			bdof.openFolder((String)nas.user.get("openfolder"));
			nas.global.put("bmove",bdof);
		}
		if(nas.user.containsKey("closefolder") && (String)nas.user.get("closefolder")!=null && ((String)nas.user.get("closefolder")).length() > 0){
			bdof.closeFolder((String)nas.user.get("closefolder"));
			nas.global.put("bmove",bdof);
		}
		if(nas.user.containsKey("openfolder_target") && (String)nas.user.get("openfolder_target")!=null  && ((String)nas.user.get("openfolder_target")).length() > 0){
			bdof_target.openFolder((String)nas.user.get("openfolder_target"));
			nas.global.put("bmove_target",bdof_target);
		}
		if(nas.user.containsKey("closefolder_target") && (String)nas.user.get("closefolder_target")!=null  && ((String)nas.user.get("closefolder_target")).length() > 0){
			bdof_target.closeFolder((String)nas.user.get("closefolder_target"));
			nas.global.put("bmove_target",bdof_target);
		}
		// The radio value, either "root" or a folder id, is kept in nas.global. A later submit
		// that only opens or closes folders then still knows the earlier choice.
		if(nas.user.containsKey("target_vkn") && ((String)nas.user.get("target_vkn")).length()>0){
			nas.global.put("target_vkn",(String)nas.user.get("target_vkn"));
		}
		// The validation steps below do not stop at the first failure, except the descendant loop.
		// Several error messages can therefore be shown together.
		if(nas.user.containsKey("UPDATE")){
			if(bdom.getObjects().size() <= 0){
				addErrorMessage(nas,nas.getCode("bmerr017"));
			}
			if(nas.global.containsKey("target_vkn")){
				String temp = "";
				HashSet tempSub = new HashSet();
				// Moving into the top level needs membership in the configured group. When that
				// parameter is missing or empty, no group check is made.
				if(((String)nas.global.get("target_vkn")).equals("root")){
					if(GlobalConfig.getParameter("bookmarks_rootfolder_group")!=null && GlobalConfig.getParameter("bookmarks_rootfolder_group").length() > 0){
						UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
						Set groupsForUsers = ugh.getGroupsForUser((String)nas.global.get("NAS_USER"));
						ugh.close();
						if(!groupsForUsers.contains(GlobalConfig.getParameter("bookmarks_rootfolder_group"))){
							addErrorMessage(nas,nas.getCode("bmerr023"));
						}
					}
				}else if(GlobalConfig.getParameter("bookmarks_createlikewriteright")!=null && GlobalConfig.getParameter("bookmarks_createlikewriteright").equals("true")){
					try{
						if(!RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",(String)nas.global.get("target_vkn"),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
							addErrorMessage(nas,nas.getCode("bmerr022"));
						}
					}catch(SQLException sqlr){
						System.out.println("Error while getting mod rights on target folder in bookmarks move.");
						System.out.println(sqlr.getMessage());
						addErrorMessage(nas,nas.getCode("bmerr022"));
					}
				}
				// Rejects a move of a selected folder directly into itself.
				if(bdom.getObjects().contains("folder_"+(String)nas.global.get("target_vkn"))){
					addErrorMessage(nas,nas.getCode("bmerr019"));
				}
				// Rejects a move of a folder into one of its own descendants. For example, with
				// folder_5 selected, child 8 and grandchild 9, getSubfolders("5") returns {8, 9};
				// target 9 then gives bmerr020. The loop breaks after the first hit so the message
				// appears once.
				NasResultSet nrs = new NasResultSet(nas.con);
				Iterator it = bdom.getObjects().iterator();
				while(it.hasNext()){
					temp = (String)it.next();
					if(temp.startsWith("folder_")){
						// Removes the 7-character "folder_" prefix, so "folder_5" becomes "5".
						temp = temp.substring(7,temp.length());
						tempSub = new HashSet();
						tempSub = getSubfolders(temp,nrs,tempSub);
						if(tempSub.contains((String)nas.global.get("target_vkn"))){
							addErrorMessage(nas,nas.getCode("bmerr020"));
							break;
						}
					}
				}
			}else{
				addErrorMessage(nas,nas.getCode("bmerr018"));
			}
			// The move runs only when none of the checks above, or earlier hooks, added an error.
			if(!doErrorMessagesExist(nas)){
				String temp = "";
				String inttemp = "";
				String target = "";
				// "root" becomes the marker "NULL", which moveObject turns into an SQL NULL
				// parent, meaning top level.
				if(((String)nas.global.get("target_vkn")).equals("root")){
					target = "NULL";
				}else{
					target = (String)nas.global.get("target_vkn");
				}
				Iterator it = bdom.getObjects().iterator();
				while(it.hasNext()){
					temp = (String)it.next();
					if(temp.startsWith("folder_")){
						inttemp = temp.substring(7,temp.length());
						try{
							moveObject(inttemp,target,"prg_bookmarks_folder",nas);
						}catch(SQLException se){
							System.out.println("Error while moving folder "+inttemp+" in Bookmarks.");
							System.out.println(se.getMessage());
							// A failed move is logged and reported, but the loop goes on with the
							// remaining objects. Moves that already ran are not undone.
							addErrorMessage(nas,nas.getCode("bmerr024"));
						}
					} else {
						// Any key not starting with "folder_" is taken as "bookmark_" plus an id.
						// Its 9-character prefix is cut off, so "bookmark_42" becomes "42".
						inttemp = temp.substring(9,temp.length());
						try{
							moveObject(inttemp,target,"prg_bookmarks",nas);
						}catch(SQLException se){
							System.out.println("Error while moving bookmark "+inttemp+" in Bookmarks.");
							System.out.println(se.getMessage());
							addErrorMessage(nas,nas.getCode("bmerr024"));
						}
					}
				}
				// Only a fully successful pass redirects back to the bookmark list. Any error
				// keeps the user on the move page with the messages shown.
				if(!doErrorMessagesExist(nas)){
					nas.user.put("redirect-header",nas.getCode("bm020"));
					nas.user.put("redirect-message",nas.getCode("bm021"));
					nas.user.put("redirect","bookmarks/bookmarks");
					nas.site = "redirect";
				}
			}
		}
		super.onBeforeHtmlLoad(nas);
	}

	/**
	 * Draws one of the two trees when the page object named "output" is reached. The page is
	 * matched by the end of nas.site. The tree HTML is written straight to nas.out and nas.value
	 * is emptied. Both trees start from the top-level folders and fill open branches recursively.
	 */
	public void onAfterNASGetObject(nasObject nas){
		if(nas.site.endsWith("bookmarks/bookmarks_move_target")){
			if(nas.name.equals("output")) {
				BookmarksDataObjectFolder bdof;
				if(!nas.global.containsKey("bmove_target")){
					bdof = new BookmarksDataObjectFolder();
					nas.global.put("bmove_target",bdof);
				}else{
					bdof = (BookmarksDataObjectFolder)nas.global.get("bmove_target");
				}
				// The Folder is the renderer for the whole tree. The image paths and cell
				// attributes set here apply to its drawing, and the node set by setRoot holds all
				// entries.
				Folder root = new Folder();
				root.setLineImage(nasObject.imgDir+"directory/menu_line.png");
				root.setRootImage(nasObject.imgDir+"directory/folder_opened.png");
				// The root radio button is offered under the same group rule that the UPDATE check
				// enforces. Users who would be refused there see "Root" as plain text.
				boolean writeToRootFolder = true;
				if(GlobalConfig.getParameter("bookmarks_rootfolder_group")!=null && GlobalConfig.getParameter("bookmarks_rootfolder_group").length() > 0){
					String bookmarks_rootfolder_group = GlobalConfig.getParameter("bookmarks_rootfolder_group");
					UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
					Set groupsForUsers = ugh.getGroupsForUser((String)nas.global.get("NAS_USER"));
					ugh.close();
					if(!groupsForUsers.contains(bookmarks_rootfolder_group)){
						writeToRootFolder = false;
					}
				}
				if(writeToRootFolder){
					// The root radio is pre-checked when the stored target is "root", so the
					// choice survives a reload.
					if(((String)nas.global.get("target_vkn"))!=null && ((String)nas.global.get("target_vkn")).length() > 0 && ((String)nas.global.get("target_vkn")).equals("root")){
						root.setRootText("&nbsp;<input type=\"radio\" name=\"target_vkn\" value=\"root\" align=\"middle\" checked>&nbsp;Root");
					}else{
						root.setRootText("&nbsp;<input type=\"radio\" name=\"target_vkn\" value=\"root\" align=\"middle\">&nbsp;Root");
					}
				}else{
					root.setRootText("&nbsp;Root");
				}
				root.setEmptyImage(nasObject.imgDir+"directory/empty.png");
				root.setTDAttributes("nowrap valign=\"top\" class=\"td-bookmarks-liste\"");
				root.setTRAttributes("height=\"1\"");
				// This node acts as a template. cloneWithImages copies its connector images into
				// every child node, and this node itself becomes the top of the tree.
				FolderNode first = new FolderNode();
				first.setFolder();
				first.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
				first.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
				first.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
				first.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
				first.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
				first.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
				root.setRoot(first);
				try{
					NasResultSet nrs = new NasResultSet(nas.con);
					// Selects top-level folders, those with a NULL intfield02 parent. A folder is
					// visible if user_right matches the user, if group_right is 'a', or if
					// group_right is 'g' and its read entries are either unrestricted or name the
					// user or one of their groups. memberingroups is placed inside IN(...) as is,
					// so it must already be a valid SQL list. Results are ordered by the field01
					// title.
					ResultSet rs = nrs.getResultSet("select intfield01, field01 from prg_bookmarks_folder where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
			                                        +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND"
								+" intfield06 IN (SELECT object_id"
							  	+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND"
							        +" (group_right IS NULL))))"
								+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"
							        +" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
								+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
								+" order by field01 asc");
					while(rs.next()){
						String title = rs.getString(2);
						// A NULL title becomes an empty string. A NULL id becomes 0, which getInt
						// would also return.
						if(rs.wasNull()){
							title = "";
							System.out.println("Empty bookmark title in database.");
						}else{
							title = TagConvert.removeSpecialTags(title);
						}
						int id = rs.getInt(1);
						if(rs.wasNull()){
							id = 0;
							System.out.println("Empty id for bookmark entry in database.");
						}
						// Without bookmarks_createlikewriteright every visible folder gets a radio
						// button. With it, only folders with mod right get one. A failed rights
						// lookup leaves the flag true.
						boolean hasUserWriteRightOnTargetFolder = true;
						if(GlobalConfig.getParameter("bookmarks_createlikewriteright")!=null && GlobalConfig.getParameter("bookmarks_createlikewriteright").equals("true")){
							try{
								if(!RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",String.valueOf(id),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
									hasUserWriteRightOnTargetFolder = false;
								}
							}catch(SQLException sqlr){
								System.out.println("Error while getting mod rights to check for bookmarks_createlikewriteright in bookmarks move.");
								sqlr.printStackTrace();
							}
						}
						if(hasUserWriteRightOnTargetFolder){
							// The icon shows whether this folder is open in the target tree. The
							// radio is checked when its id equals the stored target_vkn.
							if(bdof.getOpenFolders().contains(String.valueOf(id))){
								if(((String)nas.global.get("target_vkn"))!=null && ((String)nas.global.get("target_vkn")).length() > 0 && ((String)nas.global.get("target_vkn")).equals(String.valueOf(id))){
									title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
									      +" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"radio\" name=\"target_vkn\" value=\""+id+"\""
						                              +" align=\"middle\" checked>"
									      +title;
								}else{
									title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
									      +" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"radio\" name=\"target_vkn\" value=\""+id+"\""
						                              +" align=\"middle\">"
									      +title;
								}
							}else{
								if(((String)nas.global.get("target_vkn"))!=null && ((String)nas.global.get("target_vkn")).length() > 0 && ((String)nas.global.get("target_vkn")).equals(String.valueOf(id))){
									title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
									      +" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"radio\" name=\"target_vkn\" value=\""+id+"\""
						                              +" align=\"middle\" checked>"
									      +title;
								}else{
									title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
									      +" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"radio\" name=\"target_vkn\" value=\""+id+"\""
						                              +" align=\"middle\">"
									      +title;

								}
							}
						}else{
							// Folders that cannot be targets are still listed, with icon and title
							// only, so that writable subfolders inside them remain reachable.
							if(bdof.getOpenFolders().contains(String.valueOf(id))){
								title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
								      +" align=\"absmiddle\">&nbsp;"+title;
							}else{
								title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
								      +" align=\"absmiddle\">&nbsp;"+title;
							}
						}
						// Each top-level folder is cloned from the template, attached under it,
						// and then filled with its own subfolders by fillFolderTarget.
						FolderNode temp = first.cloneWithImages();
						temp.setEntryText(title);
						first.addSubFolder(temp);
						fillFolderTarget(nas,temp,id,nrs,bdof);
						temp.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
						temp.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
						temp.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
						temp.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
						temp.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
						temp.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
					}
				}catch(SQLException se){
					System.out.println("Error while getting bookmark entries from database.");
					// A query failure stops the listing. Folders already added are still rendered
					// below, and a generic error message is recorded.
					addErrorMessage(nas,"Fehler");
				}
				nas.value = "";
				try{
					root.putFolders2(nas.out);
				}catch(IOException ie){
					System.out.println("Error while putting Folders on page.");
				}
			}
		}else if(nas.site.endsWith("bookmarks/bookmarks_move_source")){
			if (nas.name.equals("output")){
				BookmarksDataObjectMove bdom;
				if(!nas.global.containsKey("bdom")){
					bdom = new BookmarksDataObjectMove();
					nas.global.put("bdom",bdom);
				}else{
					bdom = (BookmarksDataObjectMove)nas.global.get("bdom");
				}
				BookmarksDataObjectFolder bdof;
				if(!nas.global.containsKey("bmove")){
					bdof = new BookmarksDataObjectFolder();
					nas.global.put("bmove",bdof);
				}else{
					bdof = (BookmarksDataObjectFolder)nas.global.get("bmove");
				}
				Folder root = new Folder();
				root.setLineImage(nasObject.imgDir+"directory/menu_line.png");
				root.setRootImage(nasObject.imgDir+"directory/folder_opened.png");
				// The source root has no checkbox, so the top level itself can never be selected
				// for moving.
				root.setRootText("&nbsp;Root");
				root.setEmptyImage(nasObject.imgDir+"directory/empty.png");
				root.setTDAttributes("nowrap valign=\"top\" class=\"td-bookmarks-liste\"");
				root.setTRAttributes("height=\"1\"");
				FolderNode first = new FolderNode();
				first.setFolder();
				first.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
				first.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
				first.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
				first.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
				first.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
				first.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
				root.setRoot(first);
				try{
					NasResultSet nrs = new NasResultSet(nas.con);
					ResultSet rs = nrs.getResultSet("select intfield01, field01 from prg_bookmarks_folder where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
			                                        +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND"
								+" intfield06 IN (SELECT object_id"
							  	+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND"
							        +" (group_right IS NULL))))"
								+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"
							        +" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
								+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
								+" order by field01 asc");
					while(rs.next()){
						String title = rs.getString(2);
						if(rs.wasNull()){
							title = "";
							System.out.println("Empty bookmark title in database.");
						}else{
							title = TagConvert.removeSpecialTags(title);
						}
						int id = rs.getInt(1);
						if(rs.wasNull()){
							id = 0;
							System.out.println("Empty id for bookmark entry in database.");
						}
						// A folder's checkbox is enabled only if the user has mod right on the
						// folder and areSubobjectsWriteable found no denied bookmark or subfolder
						// anywhere beneath it. Enabled boxes are pre-checked when "folder_<id>" is
						// already in bdom.
						try{
							RightsHandle rh = new RightsHandle();
							// Sperrt alle auf die User keine Rechte haben
							HashMap data = new HashMap();
							data.put("bookmarks",new HashSet());
							data.put("folders",new HashSet());
							// The map returned gets a "notallowed" key as soon as one descendant
							// fails the mod check.
							data = areSubobjectsWriteable(String.valueOf(id),data,nas,nrs,rh);
							if(RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",String.valueOf(id),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
								if(!data.containsKey("notallowed")){
									if(bdof.getOpenFolders().contains(String.valueOf(id))){
										if(bdom.getObjects().contains("folder_"+String.valueOf(id))){
											title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
									        	      +" align=\"absmiddle\">&nbsp;"
									                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" checked>"
									                      +title;
										}else{
											title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
									        	      +" align=\"absmiddle\">&nbsp;"
									                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\">"
									                      +title;
										}
									}else{
										if(bdom.getObjects().contains("folder_"+String.valueOf(id))){
											title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
									        	      +" align=\"absmiddle\">&nbsp;"
									                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" checked>"
									                      +title;
										}else{
											title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
									        	      +" align=\"absmiddle\">&nbsp;"
									                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\">"
									                      +title;
										}
									}
								}else{
									// Writable folder with a locked descendant: the checkbox is
									// shown disabled, and the open or closed icon still follows
									// bmove.
									if(bdof.getOpenFolders().contains(String.valueOf(id))){
										title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
								        	      +" align=\"absmiddle\">&nbsp;"
								                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" disabled>"
								                      +title;
									}else{
										title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
								        	      +" align=\"absmiddle\">&nbsp;"
								                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" disabled>"
								                      +title;
									}
								}
							}else{
								if(bdof.getOpenFolders().contains(String.valueOf(id))){
									title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\""
							        	      +" align=\"absmiddle\">&nbsp;"
							                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" disabled>"
							                      +title;
								}else{
									title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\""
							        	      +" align=\"absmiddle\">&nbsp;"
							                      +"<input type=\"checkbox\" name=\"folder_"+id+"\" value=\""+id+"\""
						                                              +" align=\"middle\" disabled>"
							                      +title;
								}
							}
						}catch(SQLException se){
							System.out.println("Error while getting mod permission on folders (BMove) :");
							System.out.println(se.getMessage());
						}

						FolderNode temp = first.cloneWithImages();
						temp.setEntryText(title);
						first.addSubFolder(temp);
						fillFolder(nas,temp,id,nrs,bdof,bdom);
						temp.setMiddleFolderImageClosed(nasObject.imgDir+"directory/menu_plus.png");
						temp.setEndFolderImageClosed(nasObject.imgDir+"directory/menu_plus_end.png");
						temp.setMiddleFolderImageOpen(nasObject.imgDir+"directory/menu_minus.png");
						temp.setEndFolderImageOpen(nasObject.imgDir+"directory/menu_minus_end.png");
						temp.setMiddleEntryImage(nasObject.imgDir+"directory/menu_tline.png");
						temp.setEndEntryImage(nasObject.imgDir+"directory/menu_lline.png");
					}
				}catch(SQLException se){
					System.out.println("Error while getting bookmark entries from database.");
					addErrorMessage(nas,"Fehler");
				}
				// Top-level bookmarks are appended after all folders. first=true selects the query
				// for a NULL parent, so the id argument 0 is not used there.
				try{
					getBookmarks(nas,first,0,new NasResultSet(nas.con),true,bdom);
				}catch(SQLException se){
					System.out.println("Error while getting Bookmarks for Root.");
				}
				nas.value = "";
				try{
					root.putFolders2(nas.out);
				}catch(IOException ie){
					System.out.println("Error while putting Folders on page.");
				}
			}
		}
		super.onAfterNASGetObject(nas);
	}

	/**
	 * Recursively fills a source-tree node for folder id. rs lists the visible child folders and
	 * rs2 the visible child bookmarks. When id is open, each child folder is rendered with a
	 * checkbox and filled in turn, and the bookmarks are then listed by getBookmarks. When id is
	 * closed, only an expand link is set, so the node shows as expandable as long as it has a
	 * child folder or bookmark.
	 */
	private void fillFolder(nasObject nas,FolderNode root,int id,NasResultSet nrs,BookmarksDataObjectFolder bdof,BookmarksDataObjectMove bdom) throws SQLException{
		ResultSet rs = nrs.getResultSet("select intfield01, field01 from prg_bookmarks_folder where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
				                +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"
						       	+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))"
					        	+")"
						     	+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"
						        +" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
					        	+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
			                        +" order by field01 asc");
		ResultSet rs2 = nrs.getResultSet("select intfield01 from prg_bookmarks where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
                        +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND"
                        +" intfield06 IN (SELECT object_id FROM prg_bookmarks_read"
                        +" WHERE ((user_right IS NULL) AND (group_right IS NULL))))"
                        +" OR (group_right LIKE 'g'"
		        +" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
		        +" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))");
		while(rs.next()){
			// Having any child folder makes the node a folder, even when it is closed and no
			// children are drawn.
			root.setFolder();
			// The open test uses the parent id, which is the same for every row. So either all
			// child folders are rendered or none are.
			if(bdof.getOpenFolders().contains(String.valueOf(id))){
				String title = rs.getString(2);
				if(rs.wasNull()){
					title = "";
					System.out.println("Empty bookmark title in database.");
				}else{
					title = TagConvert.removeSpecialTags(title);
				}
				int actid = rs.getInt(1);
				if(rs.wasNull()){
					actid = 0;
					System.out.println("Empty id for bookmark entry in database.");
				}
				RightsHandle rh = new RightsHandle();
				//Sperrt alle auf die User keine Rechte haben
				HashMap data = new HashMap();
				data.put("bookmarks",new HashSet());
				data.put("folders",new HashSet());
				// The same subtree write check as for top-level folders. It decides between an
				// enabled and a disabled checkbox for this child.
				data = areSubobjectsWriteable(String.valueOf(actid),data,nas,nrs,rh);
				try{
					if(RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",String.valueOf(actid),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
						if(!data.containsKey("notallowed")){
							if(bdof.getOpenFolders().contains(String.valueOf(actid))){
								if(bdom.getObjects().contains("folder_"+String.valueOf(actid))){
									title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
										      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                              +" align=\"middle\" checked>"
									                      +title;
								}else{
									title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
										      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                              +" align=\"middle\">"
									                      +title;
								}
							}else{
								if(bdom.getObjects().contains("folder_"+String.valueOf(actid))){
									title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
										      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                              +" align=\"middle\" checked>"
									                      +title;
								}else{
									title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
										      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                              +" align=\"middle\">"
									                      +title;
								}
							}
						}else{
							if(bdof.getOpenFolders().contains(String.valueOf(actid))){
								title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                      +" align=\"middle\" disabled>"
								              +title;
							}else{
								title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
									      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                                      +" align=\"middle\" disabled>"
								              +title;
							}
						}
					}else{
						if(bdof.getOpenFolders().contains(String.valueOf(actid))){
							title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                              +" align=\"middle\" disabled>"
								              +title;
						}else{
							title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"checkbox\" name=\"folder_"+actid+"\" value=\""+actid+"\""
						                              +" align=\"middle\" disabled>"
								              +title;
						}
					}
				}catch(SQLException se){
					System.out.println("Error while getting mod permission on subfolders (BMove) :");
					System.out.println(se.getMessage());
				}
				// An open folder's link posts its id as closefolder. The next request removes it
				// from bmove and collapses it.
				root.setHREF("javascript:document.forms[0].closefolder.value='"+String.valueOf(id)+"';document.forms[0].submit();");
				FolderNode temp = root.cloneWithImages();
				temp.setEntryText(title);
				root.addSubFolder(temp);
				fillFolder(nas,temp,actid,nrs,bdof,bdom);
			}else{
				// A closed folder's link posts its id as openfolder, so the next request expands
				// it.
				root.setHREF("javascript:document.forms[0].openfolder.value='"+String.valueOf(id)+"';document.forms[0].submit();");
				rs.last();//damit er nicht in die sonst folgenden Links geht
			}
		}
		// Only the first bookmark row is read, since knowing that at least one exists is enough to
		// decide how the node is shown.
		if(rs2.next()){
			if(bdof.getOpenFolders().contains(String.valueOf(id))){
				root.setFolder();
				root.setHREF("javascript:document.forms[0].closefolder.value='"+String.valueOf(id)+"';document.forms[0].submit();");
				try{
					// Bookmarks are added after the subfolders, so inside an open folder the
					// subfolders are listed before the bookmarks.
					getBookmarks(nas,root,id,nrs,false,bdom);
				}catch(SQLException se){
					System.out.println("Error while getting Sub Bookmarks.");
				}
			}else{
				root.setFolder();
				root.setHREF("javascript:document.forms[0].openfolder.value='"+String.valueOf(id)+"';document.forms[0].submit();");
			}
		}
	}

	/**
	 * Fills a target-tree node the same way fillFolder does, but with radio buttons named
	 * target_vkn instead of checkboxes, and without bookmarks. The toggle links post
	 * closefolder_target and openfolder_target, so only bmove_target changes. A folder containing
	 * only bookmarks is therefore drawn as a leaf.
	 */
	private void fillFolderTarget(nasObject nas,FolderNode root,int id,NasResultSet nrs,BookmarksDataObjectFolder bdof) throws SQLException{
		ResultSet rs = nrs.getResultSet("select intfield01, field01 from prg_bookmarks_folder where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
				                +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id"
						       	+" FROM prg_bookmarks_folder_read WHERE ((user_right IS NULL) AND (group_right IS NULL)))"
					        	+")"
						     	+" OR (group_right LIKE 'g' AND intfield06 IN (SELECT object_id FROM"
						        +" prg_bookmarks_folder_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
					        	+" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
			                        +" order by field01 asc");
		while(rs.next()){
			root.setFolder();
			if(bdof.getOpenFolders().contains(String.valueOf(id))){
				String title = rs.getString(2);
				if(rs.wasNull()){
					title = "";
					System.out.println("Empty bookmark title in database.");
				}else{
					title = TagConvert.removeSpecialTags(title);
				}
				int actid = rs.getInt(1);
				if(rs.wasNull()){
					actid = 0;
					System.out.println("Empty id for bookmark entry in database.");
				}
				boolean hasUserWriteRightOnTargetFolder = true;
				if(GlobalConfig.getParameter("bookmarks_createlikewriteright")!=null && GlobalConfig.getParameter("bookmarks_createlikewriteright").equals("true")){
					try{
						if(!RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",String.valueOf(actid),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
							hasUserWriteRightOnTargetFolder = false;
						}
					}catch(SQLException sqlr){
						System.out.println("Error while getting mod rights to check for bookmarks_createlikewriteright in bookmarks move.");
						sqlr.printStackTrace();
					}
				}
				if(hasUserWriteRightOnTargetFolder){
					// The open or closed icon reflects the child's own state in bmove_target. The
					// radio is checked when the child's id equals the stored target.
					if(bdof.getOpenFolders().contains(String.valueOf(actid))){
						if(((String)nas.global.get("target_vkn"))!=null && ((String)nas.global.get("target_vkn")).length() > 0 && ((String)nas.global.get("target_vkn")).equals(String.valueOf(actid))){
							title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"radio\" name=\"target_vkn\" value=\""+actid+"\""
						                              +" align=\"middle\" checked>"
								              +title;
						}else{
							title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"radio\" name=\"target_vkn\" value=\""+actid+"\""
						                              +" align=\"middle\">"
								              +title;
						}
					}else{
						if(((String)nas.global.get("target_vkn"))!=null && ((String)nas.global.get("target_vkn")).length() > 0 && ((String)nas.global.get("target_vkn")).equals(String.valueOf(actid))){
							title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"radio\" name=\"target_vkn\" value=\""+actid+"\""
						                              +" align=\"middle\" checked>"
								              +title;
						}else{
							title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
								      +"<input type=\"radio\" name=\"target_vkn\" value=\""+actid+"\""
						                              +" align=\"middle\">"
								              +title;
						}
					}
				}else{
					if(bdof.getOpenFolders().contains(String.valueOf(actid))){
						title = "<img src=\""+nasObject.imgDir+"directory/folder_opened.png\" border=\"0\" align=\"absmiddle\">&nbsp;"+title;
					}else{
						title = "<img src=\""+nasObject.imgDir+"directory/folder_closed.png\" border=\"0\" align=\"absmiddle\">&nbsp;"+title;
					}
				}
				root.setHREF("javascript:document.forms[0].closefolder_target.value='"+String.valueOf(id)+"';document.forms[0].submit();");
				FolderNode temp = root.cloneWithImages();
				temp.setEntryText(title);
				root.addSubFolder(temp);
				// Recursion continues into each child. Its children are drawn only if that child's
				// id is also in the open set.
				fillFolderTarget(nas,temp,actid,nrs,bdof);
			}else{
				root.setHREF("javascript:document.forms[0].openfolder_target.value='"+String.valueOf(id)+"';document.forms[0].submit();");
				rs.last();//damit er nicht in die sonst folgenden Links geht
			}
		}
	}

	/**
	 * Adds the visible bookmarks under root as leaf entries. With first=true it reads top-level
	 * bookmarks (NULL parent); otherwise it reads the bookmarks whose parent is id. Each entry
	 * gets a checkbox named "bookmark_<id>". The checkbox is enabled only with mod right on that
	 * bookmark and is pre-checked when the key is already selected in bdom.
	 */
	private void getBookmarks(nasObject nas,FolderNode root,int id,NasResultSet nrs,boolean first,BookmarksDataObjectMove bdom) throws SQLException{
		ResultSet rs;
		if(first){
			rs = nrs.getResultSet("select intfield01, field01, field02 from prg_bookmarks where ((intfield02 IS NULL) AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
				                +"(group_right LIKE 'a') OR (group_right LIKE 'g' AND"
				                +" intfield06 IN (SELECT object_id FROM prg_bookmarks_read"
				                +" WHERE ((user_right IS NULL) AND (group_right IS NULL))))"
				                +" OR (group_right LIKE 'g'"
				                +" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
				                +" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
			                        +" order by field01 asc");
		}else{
			rs = nrs.getResultSet("select intfield01, field01, field02 from prg_bookmarks where ((intfield02 = "+String.valueOf(id)+") AND ((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"') OR "
		                        	+"(group_right LIKE 'a') OR (group_right LIKE 'g' AND"
		                                +" intfield06 IN (SELECT object_id FROM prg_bookmarks_read"
		                                +" WHERE ((user_right IS NULL) AND (group_right IS NULL))))"
		                                +" OR (group_right LIKE 'g'"
				                +" AND intfield06 IN (SELECT object_id FROM prg_bookmarks_read WHERE (((user_right LIKE '"+(String)nas.global.get("NAS_USER")+"')"
				                +" OR (group_right IN ("+(String)nas.global.get("memberingroups")+"))))))))"
			                        +" order by field01 asc");
		}
		while(rs.next()){
			String title = rs.getString(2);
			if(rs.wasNull()){
				title = "";
				System.out.println("Empty bookmark title in database.");
			}else{
				title = TagConvert.removeSpecialTags(title);
			}
			int actid = rs.getInt(1);
			if(rs.wasNull()){
				id = 0;
				System.out.println("Empty id for bookmark entry in database.");
			}
			String link = rs.getString(3);
			if(rs.wasNull()){
				link = "";
				System.out.println("Empty bookmark link in database.");
			}else{
				link = TagConvert.removeSpecialTags(link);
			}
			try{
				if(RightsHandle.hasAccess(nas.con,"prg_bookmarks","prg_bookmarks_mod",String.valueOf(actid),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
					// The checkbox name matches the key format that getAllObjects builds. A ticked
					// box therefore comes back as a request key that onBeforeHtmlLoad can match.
					if(bdom.getObjects().contains("bookmark_"+String.valueOf(actid))){
						title = "<img src=\""+nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
							      +"<input type=\"checkbox\" name=\"bookmark_"+actid+"\" value=\""+actid+"\""
						                      +" align=\"middle\" checked>"
							              +title;
					}else{
						title = "<img src=\""+nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
							      +"<input type=\"checkbox\" name=\"bookmark_"+actid+"\" value=\""+actid+"\""
						                      +" align=\"middle\">"
							              +title;
					}
				}else{
					title = "<img src=\""+nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
						      +"<input type=\"checkbox\" name=\"bookmark_"+actid+"\" value=\""+actid+"\""
						      +" align=\"middle\" disabled>"
						      +title;
				}
			}catch(SQLException se){
				System.out.println("Error while getting mod permission on Bookmarks (BMove) :");
				System.out.println(se.getMessage());
			}
			// Each bookmark node is cloned from its parent so it inherits the connector images.
			FolderNode temp = root.cloneWithImages();
			temp.setEntryText(title);
			root.addSubFolder(temp);
		}
	}

	/**
	 * Walks the whole subtree under folder vkn depth first, checking mod right on every bookmark
	 * and subfolder, regardless of read visibility. Allowed ids are collected in the "bookmarks"
	 * and "folders" sets, and the first denial adds the "notallowed" key. For example, folder 5
	 * holds bookmark 7 (allowed) and subfolder 8, which holds bookmark 9 (denied): the result has
	 * bookmarks {7} and folders {8}, and recursion into 8 adds "notallowed".
	 */
	private HashMap areSubobjectsWriteable(String vkn,HashMap data,nasObject nas,NasResultSet nrs,RightsHandle rh){
		try{
			ResultSet rs = nrs.getResultSet("select intfield01 from prg_bookmarks_folder where intfield02 = "+vkn);
			ResultSet rs2 = nrs.getResultSet("select intfield01 from prg_bookmarks where intfield02 = "+vkn);
			while(rs2.next()){
				String id = String.valueOf(rs2.getInt(1));
				if(!RightsHandle.hasAccess(nas.con,"prg_bookmarks","prg_bookmarks_mod",id,(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
					data.put("notallowed","notallowed");
					// Moving both result sets to their last row ends the bookmark loop and also
					// makes the folder loop below run no rows, so checking stops at the first
					// denial on this level.
					rs.last();
					rs2.last();
				}else{
					((HashSet)data.get("bookmarks")).add(id);
				}
			}
			while(rs.next()){
				String id = String.valueOf(rs.getInt(1));
				if(!RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",id,(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))){
					data.put("notallowed","notallowed");
					rs.last();
					rs2.last();
				}else{
					((HashSet)data.get("folders")).add(id);
					// The same map is passed down and returned, so results from deeper levels
					// accumulate in one place.
					data = areSubobjectsWriteable(id,data,nas,nrs,rh);
				}
			}
		}catch(SQLException se){
			System.out.println("Error while checking rights for subobjects in bookmarks delete folder.");
		}
		return data;
	}

	/**
	 * Returns the key of every folder and bookmark in the two tables, in the same "folder_<id>"
	 * and "bookmark_<id>" form that the checkboxes use. Rights are not filtered here; the caller
	 * checks them.
	 */
	private HashSet getAllObjects(Connection con) throws SQLException{
		HashSet retval = new HashSet();
		String temp = "";
		ResultSet rs = new NasResultSet(con).getResultSet("select intfield01 from prg_bookmarks_folder");
		while(rs.next()){
			temp = String.valueOf(rs.getInt(1));
			// getInt returns 0 for a NULL column, so wasNull is needed to skip rows that have no
			// id.
			if(!rs.wasNull()){
				retval.add("folder_"+temp);
			}
		}
		ResultSet rs2 = new NasResultSet(con).getResultSet("select intfield01 from prg_bookmarks");
		while(rs2.next()){
			temp = String.valueOf(rs2.getInt(1));
			if(!rs2.wasNull()){
				retval.add("bookmark_"+temp);
			}
		}
		return retval;
	}

	/**
	 * Adds the ids of all descendant folders of id to retval, depth first. The same set is filled
	 * at every level and returned. Recursion ends at folders that have no child folders. On a
	 * query error the ids found so far are returned.
	 */
	private HashSet getSubfolders(String id,NasResultSet nrs,HashSet retval){
		try{
			ResultSet rs = nrs.getResultSet("select intfield01 from prg_bookmarks_folder where (intfield02 = "+String.valueOf(id)+")");
			while(rs.next()){
				String temp = String.valueOf(rs.getInt(1));
				retval.add(temp);
				retval = getSubfolders(temp,nrs,retval);
			}
		}catch(SQLException se){
			System.out.println("Error while getting Subfolders of "+id+" in bookmarks move.");
			System.out.println(se.getMessage());
		}
		return retval;
	}

	/**
	 * Decides whether a selected key may be moved. A folder needs mod right on itself, and
	 * BookmarksDelete.collectContents must also return true; because of the && short-circuit,
	 * collectContents runs only after the rights check passes. A bookmark needs only mod right on
	 * the bookmark itself. The prefixes are cut by length: 7 characters for "folder_" and 9 for
	 * "bookmark_".
	 */
	private boolean hasModRight(String object,nasObject nas) throws SQLException{
		if(object.startsWith("folder_")){
			return RightsHandle.hasAccess(nas.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",object.substring(7),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))
					&& BookmarksDelete.collectContents(nas,"prg_bookmarks",object.substring(7),new HashSet(),new HashSet());
		}
		return RightsHandle.hasAccess(nas.con,"prg_bookmarks","prg_bookmarks_mod",object.substring(9),(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"));
	}

	/**
	 * Moves one row by setting its parent column intfield02, where intfield01 equals source, in
	 * the given table. The target "NULL" makes the row top level. A non-numeric id surfaces as an
	 * SQLException, which the caller turns into bmerr024. The statement is closed on every path.
	 */
	private void moveObject(String source,String target,String table,nasObject nas) throws SQLException{
		PreparedStatement delete = nas.con.prepareStatement("update "+table+" set intfield02 = ? where intfield01 = ?");
		// target comes from the request, so it is bound as a parameter instead of being concatenated
		try{
			if(target.equals("NULL")){
				delete.setNull(1,Types.INTEGER);
			}else{
				delete.setLong(1,Long.parseLong(target));
			}
			delete.setLong(2,Long.parseLong(source));
		}catch(NumberFormatException nfe){
			delete.close();
			throw new SQLException("Invalid id: "+nfe.getMessage());
		}
		try{
			delete.executeUpdate();
		}finally{
			delete.close();
		}
	}
}
