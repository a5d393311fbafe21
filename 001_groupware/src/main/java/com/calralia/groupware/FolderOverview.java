/*
 * Renders the folder tree of the folder management page as HTML and keeps, in the session map
 * no.global, the set of folder ids the user has expanded. onBeforeHtmlLoad applies the open,
 * close, open-all and close-all requests from no.user to that set under the key
 * isloxfolderstructure, and onAfterNASGetObject reads the set when the object named output is
 * filled. It lists the top-level rows of sys_folder, and getSubfolders recurses into each readable
 * folder, descending only into those whose id is in the set. A row is shown only if its id is a
 * key of the map from getReadableFolders, and a read right then decides between a selectable entry
 * with a metadata popup and a greyed label.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.FolderTools;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class FolderOverview extends Management {

	/**
	 * Changes session state only; the set it leaves under isloxfolderstructure is what
	 * onAfterNASGetObject reads to decide which folders to expand.
	 */
	public void onBeforeHtmlLoad(nasObject no){
		// Drops the folder-move source, target and selection entries from the session, so move
		// state stored under these keys does not carry into this page.
		no.global.remove("isloxfolderdataobject");
		no.global.remove("isloxfolderstructuremovesource");
		no.global.remove("isloxfolderstructuremovetarget");
		no.global.remove("isloxfoldermovesourceselected");
		no.global.remove("targetfolder");
		// Adds the requested id to the expanded set, creating the set on first use; a HashSet
		// ignores a repeated open of the same id, and put stores the same instance back.
		if(no.user.containsKey("openfolder")){
			HashSet folderstructure = null;
			if(no.global.containsKey("isloxfolderstructure")){
				folderstructure = (HashSet)no.global.get("isloxfolderstructure");
				folderstructure.add((String)no.user.get("openfolder"));
			}else{
				folderstructure = new HashSet();
				folderstructure.add((String)no.user.get("openfolder"));
			}
			no.global.put("isloxfolderstructure", folderstructure);
		}
		// Closing needs an existing set; an id that is not in it, or a request with no set at all,
		// leaves the state unchanged.
		if(no.user.containsKey("closefolder") && no.global.containsKey("isloxfolderstructure")){
			HashSet folderstructure = (HashSet)no.global.get("isloxfolderstructure");
			if(folderstructure.contains((String)no.user.get("closefolder"))){
				folderstructure.remove((String)no.user.get("closefolder"));
				no.global.put("isloxfolderstructure", folderstructure);
			}
		}
		// Replaces the set with every id the user may read rather than adding to it, and because
		// it runs after the single open and close steps it overrides them. Example: readable keys
		// 3, 5 and 8 give the set {3, 5, 8} whatever was open before.
		if(no.user.containsKey("openallfolders")){
			HashSet folderstructure = new HashSet();
			FolderTools fot = new FolderTools();
			HashMap readablefolders = fot.getReadableFolders((String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"), no.con);
			Iterator it = readablefolders.keySet().iterator();
			while(it.hasNext()){
				folderstructure.add((String)it.next());
			}
			no.global.put("isloxfolderstructure", folderstructure);
		}
		// Checked last, so a request carrying both openallfolders and closeallfolders ends with no
		// set, which onAfterNASGetObject treats as nothing expanded.
		if(no.user.containsKey("closeallfolders")){
			no.global.remove("isloxfolderstructure");
		}
		super.onBeforeHtmlLoad(no);
	}
	
	/**
	 * Fills only the object named output by building the tree in a Folder and writing it straight
	 * to no.out; other objects get only the superclass handling.
	 */
	public void onAfterNASGetObject(nasObject no){
		super.onAfterNASGetObject(no);
		if(no.name.equals("output")){
			RightsHandle rh = new RightsHandle();
			Folder folder = new Folder();
			FolderTools fot = new FolderTools();
			HashMap readablefolders = fot.getReadableFolders((String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"), no.con);
			// When no set exists yet an empty one is stored, so the session holds the same
			// instance the rendering reads and nothing starts expanded.
			HashSet folderstructure = null;
			if(no.global.containsKey("isloxfolderstructure")){
				folderstructure = (HashSet)no.global.get("isloxfolderstructure");
			}else{
				folderstructure = new HashSet();
				no.global.put("isloxfolderstructure", folderstructure);
			}
			folder.setLineImage(nasObject.imgDir + "directory/menu_line.png");
			folder.setRootImage(nasObject.imgDir + "directory/folder_blue_opened.png");
			// The root row carries a radio button with value 0, matching the sid value 0 that
			// marks top-level folders in the query below.
			folder.setRootText("&nbsp;<input type=\"radio\" name=\"folder_vkn\" value=\"0\" align=\"middle\">&nbsp;Root");
			folder.setEmptyImage(nasObject.imgDir + "directory/empty.png");
			folder.setTDAttributes("nowrap valign=\"top\" class=\"td-bookmarks-liste\"");
			folder.setTRAttributes("height=\"1\"");
			// Template node carrying the connector images; it becomes the tree root and is cloned
			// for each top-level entry.
			FolderNode node = new FolderNode();
			node.setFolder();
			node.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
			node.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
			node.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
			node.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
			node.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
			node.setEndEntryImage(nasObject.imgDir + "directory/menu_lline.png");
			folder.setRoot(node);
			try{
				NasResultSet nrs = new NasResultSet(no.con);
				// Top-level folders are the rows whose sid is 0, and ordering by field01 sorts
				// siblings by title. The eight columns are read by position below, so the select
				// list and the getString indexes must change together.
				ResultSet rs = nrs.getResultSet("select intfield01, field01, field02, created_from, creating_date, changed_from, changing_date, user_right from sys_folder where (sid like '0') order by field01 asc");
				int int_i = 0;
				String str_i = "";
				while(rs.next()){
					int_i = rs.getInt(1);
					// A NULL id is logged and treated as 0, so such a row is shown only if 0 is a
					// key of the readable map.
					if(rs.wasNull()){
						int_i = 0;
						System.out.println("Empty folder id in database at folder overview.");
					}
					// Rows the user may not read are skipped entirely, children included, since
					// the recursion below is only reached from inside this check.
					if(readablefolders.containsKey(String.valueOf(int_i))){
						str_i = rs.getString(2);
						if(rs.wasNull()){
							str_i = "";
							System.out.println("Empty folder title in database at folder overview.");
						}else{
							str_i = TagConvert.removeSpecialTags(str_i);
						}
						String folderdesc = rs.getString(3);
						if(rs.wasNull()){
							folderdesc = "";
						}
						// The icon is chosen from field02: addr, task, cal and folder have fixed
						// icons, and any other value, including NULL turned into an empty string,
						// gets an opened or closed folder icon depending on whether the id is in
						// the expanded set. The named anchor lets the open and close links jump
						// back to this row.
						String img = "";
						if(folderdesc.equals("addr")){
							img = "<img src=\"" + nasObject.imgDir + "folder/item_contacts.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}else if(folderdesc.equals("task")){
							img = "<img src=\"" + nasObject.imgDir + "folder/item_tasks.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}else if(folderdesc.equals("cal")){
							img = "<img src=\"" + nasObject.imgDir + "folder/item_calendar.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}else if(folderdesc.equals("folder")){
							img = "<img src=\"" + nasObject.imgDir + "directory/folder_blue_opened.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}else{
							if(folderstructure.contains(String.valueOf(int_i))){
								img = "<img src=\"" + nasObject.imgDir + "directory/folder_opened.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
							}else{
								img = "<img src=\"" + nasObject.imgDir + "directory/folder_closed.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
							}
						}
						// With read right the entry gets a radio button for selection and a popup
						// of creator, dates and the name resolved from user_right; without it the
						// title is shown greyed, with no radio button and no popup.
						if(rh.hasAccessNonConsolidation(no.con, "sys_folder", "sys_folder_read", String.valueOf(int_i), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))){
							String created_from = rs.getString(4);
							if(rs.wasNull()){
								created_from = "";
							}else{
								// The popup text sits in a single-quoted script string inside a
								// double-quoted HTML attribute, so both quote kinds are
								// backslash-escaped before the text is inserted.
								created_from = TagConvert.replaceTag(created_from, "\"", "\\\"");
								created_from = TagConvert.replaceTag(created_from, "'", "\\'");
								created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
							}
							String creating_date = rs.getString(5);
							if(rs.wasNull()){
								creating_date = "";
							}else{
								try{
									// If the date cannot be parsed the exception is logged and the
									// raw database string is shown unchanged.
									FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
									creating_date = fd.formatDateFromPostgres(creating_date, true);
								}catch(ParseException pe){
									System.out.println("Error while getting creating_date format in FolderOverview.");
									pe.printStackTrace();
								}
							}
							String changed_from = rs.getString(6);
							if(rs.wasNull()){
								changed_from = "";
							}else{
								changed_from = TagConvert.replaceTag(changed_from, "\"", "\\\"");
								changed_from = TagConvert.replaceTag(changed_from, "'", "\\'");
								changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
							}
							String changing_date = rs.getString(7);
							if(rs.wasNull()){
								changing_date = "";
							}else{
								try{
									FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
									changing_date = fd.formatDateFromPostgres(changing_date, true);
								}catch(ParseException pe){
									System.out.println("Error while getting changing_date format in FolderOverview.");
									pe.printStackTrace();
								}
							}
							String fullname = rs.getString(8);
							if(rs.wasNull()){
								fullname = "";
							}else{
								// user_right is resolved through the directory to fore- and
								// surname, joined by a space; the handle is closed once the name
								// has been read.
								UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
								String[] temp =  ugh.getForeSureName(fullname);
								fullname = temp[0] + ' ' +temp[1];
								fullname = TagConvert.replaceTag(fullname, "'", "\\'");
								ugh.close();
								fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
							}
							// The plain title is kept aside because str_i is rebuilt into the full
							// entry and the title becomes the link text at the end.
							String old_str_i = str_i;
							str_i = img + "<input type=\"radio\" name=\"folder_vkn\" value=\""+int_i+"\" align=\"middle\"><a href=\"#\" onMouseOver=\"popup('";
							// Each popup line is added only when its value is non-empty, so a
							// folder without change data shows only the creator lines; each label
							// text comes from no.getCode.
							if(created_from.length() > 0){
								str_i = str_i + no.getCode("f059") + created_from + "<BR>";
							}
							if(creating_date.length() > 0){
								str_i = str_i + no.getCode("f060") + creating_date + "<BR><HR>";
							}
							if(changed_from.length() > 0){
								str_i = str_i + no.getCode("f061") + changed_from + "<BR>";
							}
							if(changing_date.length() > 0){
								str_i = str_i + no.getCode("f062") + changing_date + "<BR><HR>";
							}
							if(fullname.length() > 0){
								str_i = str_i + no.getCode("f063") + fullname + "<BR>";
							}
							str_i = str_i + "');\" onMouseOut=\"popout();\">" + old_str_i + "</a>";
						}else{
							str_i = img + "<b><i><font color=\"#8e8e8e\">"+str_i+"</font></i></b>";
						}
						// The entry is a clone of the template and is added before recursing, so
						// getSubfolders can mark it as a folder and attach children to it; the
						// connector images are set again after the recursion.
						FolderNode tempNode = node.cloneWithImages();
						tempNode.setEntryText(str_i);
						node.addSubFolder(tempNode);
						getSubfolders(no,folderstructure, tempNode, int_i, nrs, rh, readablefolders);
						tempNode.setMiddleFolderImageClosed(nasObject.imgDir + "directory/menu_plus.png");
						tempNode.setEndFolderImageClosed(nasObject.imgDir + "directory/menu_plus_end.png");
						tempNode.setMiddleFolderImageOpen(nasObject.imgDir + "directory/menu_minus.png");
						tempNode.setEndFolderImageOpen(nasObject.imgDir + "directory/menu_minus_end.png");
						tempNode.setMiddleEntryImage(nasObject.imgDir + "directory/menu_tline.png");
						tempNode.setEndEntryImage(nasObject.imgDir + "directory/menu_lline.png");
					}
				}
			}catch(SQLException se){
				// A database error stops the listing, but the tree built so far is still written
				// below, with an error message added to the page.
				System.out.println("Error while getting folders from database.");
				addErrorMessage(no, "Fehler");
			}
			// The object's own value is emptied; the tree reaches the page only through no.out.
			no.value = "";
			try{
				folder.putFolders2(no.out);
			}catch(IOException ie){
				System.out.println("Error while putting Folders on page.");
			}
		}
	}
	
	/**
	 * Adds the readable children of folder id under root and recurses into them depth first. Root
	 * is marked as a folder, with its link, only when at least one readable child exists, and the
	 * children themselves are added only when id is in the expanded set.
	 */
	private final void getSubfolders(nasObject no, HashSet folderstructure, FolderNode root, int id, NasResultSet nrs, RightsHandle rh, HashMap readablefolders) throws SQLException{
		// The parent id is put into the sid filter, so children of folder 12 match sid 12; the
		// same columns as the top-level query are read by position.
		ResultSet rs = nrs.getResultSet("select intfield01, field01, field02, created_from, creating_date, changed_from, changing_date, user_right from sys_folder where (sid like '"+(String.valueOf(id))+"') order by field01 asc");
		int int_i = 0;
		String str_i = "";
		while(rs.next()){
			int_i = rs.getInt(1);
			if(rs.wasNull()){
				int_i = 0;
				System.out.println("Empty folder id in database at folder overview.");
			}
			if(readablefolders.containsKey(String.valueOf(int_i))){
				// Reached on the first readable child, so a folder with no readable children stays
				// a plain entry without an expand link.
				root.setFolder();
				// The test is on the parent's id, not the child's: an expanded parent shows all
				// its readable children, while a collapsed one shows none.
				if(folderstructure.contains(String.valueOf(id))){
					str_i = rs.getString(2);
					if(rs.wasNull()){
						str_i = "";
						System.out.println("Empty folder title in database at folder overview.");
					}else{
						str_i = TagConvert.removeSpecialTags(str_i);
					}
					String folderdesc = rs.getString(3);
					if(rs.wasNull()){
						folderdesc = "";
					}
					String img = "";
					if(folderdesc.equals("addr")){
						img = "<img src=\"" + nasObject.imgDir + "folder/item_contacts.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
					}else if(folderdesc.equals("task")){
						img = "<img src=\"" + nasObject.imgDir + "folder/item_tasks.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
					}else if(folderdesc.equals("cal")){
						img = "<img src=\"" + nasObject.imgDir + "folder/item_calendar.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
					}else if(folderdesc.equals("folder")){
						img = "<img src=\"" + nasObject.imgDir + "directory/folder_blue_opened.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
					}else{
						if(folderstructure.contains(String.valueOf(int_i))){
							img = "<img src=\"" + nasObject.imgDir + "directory/folder_opened.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}else{
							img = "<img src=\"" + nasObject.imgDir + "directory/folder_closed.png\" border=\"0\" align=\"absmiddle\"><a name=\""+int_i+"\">&nbsp;</a>";
						}
					}
					if(rh.hasAccessNonConsolidation(no.con, "sys_folder", "sys_folder_read", String.valueOf(int_i), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))){
						String created_from = rs.getString(4);
						if(rs.wasNull()){
							created_from = "";
						}else{
							created_from = TagConvert.replaceTag(created_from, "\"", "\\\"");
							created_from = TagConvert.replaceTag(created_from, "'", "\\'");
							created_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(created_from));
						}
						String creating_date = rs.getString(5);
						if(rs.wasNull()){
							creating_date = "";
						}else{
							try{
								FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
								creating_date = fd.formatDateFromPostgres(creating_date, true);
							}catch(ParseException pe){
								System.out.println("Error while getting creating_date format in FolderOverview.");
								pe.printStackTrace();
							}
						}
						String changed_from = rs.getString(6);
						if(rs.wasNull()){
							changed_from = "";
						}else{
							changed_from = TagConvert.replaceTag(changed_from, "\"", "\\\"");
							changed_from = TagConvert.replaceTag(changed_from, "'", "\\'");
							changed_from = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(changed_from));
						}
						String changing_date = rs.getString(7);
						if(rs.wasNull()){
							changing_date = "";
						}else{
							try{
								FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
								changing_date = fd.formatDateFromPostgres(changing_date, true);
							}catch(ParseException pe){
								System.out.println("Error while getting changing_date format in FolderOverview.");
								pe.printStackTrace();
							}
						}
						String fullname = rs.getString(8);
						if(rs.wasNull()){
							fullname = "";
						}else{
							UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
							String[] temp =  ugh.getForeSureName(fullname);
							fullname = temp[0] + ' ' +temp[1];
							fullname = TagConvert.replaceTag(fullname, "'", "\\'");
							ugh.close();
							fullname = TagConvert.removeSpecialTags(TagConvert.removeSpecialTags(fullname));
						}
						String old_str_i = str_i;
						str_i = img + "<input type=\"radio\" name=\"folder_vkn\" value=\""+int_i+"\" align=\"middle\"><a href=\"#\" onMouseOver=\"popup('";
						if(created_from.length() > 0){
							str_i = str_i + no.getCode("f059") + created_from + "<BR>";
						}
						if(creating_date.length() > 0){
							str_i = str_i + no.getCode("f060") + creating_date + "<BR><HR>";
						}
						if(changed_from.length() > 0){
							str_i = str_i + no.getCode("f061") + changed_from + "<BR>";
						}
						if(changing_date.length() > 0){
							str_i = str_i + no.getCode("f062") + changing_date + "<BR><HR>";
						}
						if(fullname.length() > 0){
							str_i = str_i + no.getCode("f063") + fullname + "<BR>";
						}
						str_i = str_i + "');\" onMouseOut=\"popout();\">" + old_str_i + "</a>";
					}else{
						str_i = img + "<b><i><font color=\"#8e8e8e\">"+str_i+"</font></i></b>";
					}
					// An expanded parent links to closefolder with its own id, and the fragment
					// returns the page to the parent's anchor; setting it again for each child
					// writes the same value.
					root.setHREF(no.getUrl()+"?sessionID="+no.getId()+"&NAS_ID="+no.getId()+"&SITE=folder/folder_management&&closefolder="+String.valueOf(id)+'#'+String.valueOf(id));
					// Children are cloned from the parent node, and recursion with the child's id
					// builds the next level. Example: with the set {5}, folder 5 with readable
					// children 7 and 9, and 7 with readable child 12, both 7 and 9 appear under 5,
					// while 7 is only marked as a folder with an openfolder link and 12 is not
					// added.
					FolderNode temp = root.cloneWithImages();
					temp.setEntryText(str_i);
					root.addSubFolder(temp);
					getSubfolders(no,folderstructure, temp, int_i, nrs, rh, readablefolders);
				}else{
					// A collapsed parent gets an openfolder link instead; moving the cursor to the
					// last row makes the next rs.next() return false.
					root.setHREF(no.getUrl()+"?sessionID="+no.getId()+"&NAS_ID="+no.getId()+"&SITE=folder/folder_management&openfolder="+String.valueOf(id)+'#'+String.valueOf(id));
					// folder is collapsed: skip its remaining children
					rs.last();
				}
			}
		}
	}
	
}
