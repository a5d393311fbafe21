/*
 * Each request first runs onBeforeHtmlLoad. It rebuilds the ticked set "kdom" when the previous
 * page was the source page, applies open and close requests to the two trees, keeps the chosen
 * target in the session, and on UPDATE checks the target and then moves each ticked item by
 * setting its parent column intfield02. Afterwards the "output" placeholder is filled by putTree
 * and fillFolder, which read those same session values to draw check boxes or radio buttons.
 * Rights come from RightsHandle queries; any message added through addErrorMessage stops both the
 * move and the redirect.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The pages knowledge/knowledge_move_source and knowledge_move_target: move knowledge entries and
 * folders into another folder, as BookmarksMove does for bookmarks. The source page ticks the
 * entries ("knowledge_id") and folders ("folder_id") the user may change, a folder with all it
 * holds; the ticked ones are kept in the session's "kdom". The target page picks the folder
 * (target_vkn, "root" for the top) among those the user may create in. UPDATE moves them, unless
 * a folder would go into itself or below itself. The open folders of the two trees are kept in
 * "kmove" and "kmove_target".
 */
public class KnowledgeMove extends Management {

	public void onBeforeHtmlLoad(nasObject nas) {
		// The set lives in the session, so ticks survive the switch from the source page to the
		// target page.
		HashSet kdom = (HashSet)nas.global.get("kdom");
		if(kdom == null) {
			kdom = new HashSet();
			nas.global.put("kdom",kdom);
		}
		// the ticks of the source page replace the kept ones
		if("knowledge/knowledge_move_source".equals(nas.user.get("last"))) {
			kdom.clear();
			// Only keys shaped "folder_<digits>" or "knowledge_<digits>" whose item the user may
			// move are kept. The substrings strip the prefixes, so "knowledge_42" is checked as id
			// "42".
			for(Enumeration e = nas.user.keys(); e.hasMoreElements();) {
				String key = e.nextElement().toString();
				try {
					if((key.matches("folder_\\d+") && isMovableFolder(nas,key.substring(7)))
							|| (key.matches("knowledge_\\d+") && isMovableEntry(nas,key.substring(10)))) {
						kdom.add(key);
					}
				} catch (SQLException se) {
					// A failed rights lookup leaves just that item out of the selection.
					System.out.println("Error while getting mod rights of "+key+" in knowledge move.");
				}
			}
		}
		
		KnowledgeDataObjectFolder source = openFolders(nas,"kmove");
		KnowledgeDataObjectFolder target = openFolders(nas,"kmove_target");
		// Each tree has its own parameters and its own session set, so opening a folder in one
		// tree does not open it in the other.
		if(filled(nas,"openfolder")) {
			source.openFolder((String)nas.user.get("openfolder"));
		}
		if(filled(nas,"closefolder")) {
			source.closeFolder((String)nas.user.get("closefolder"));
		}
		if(filled(nas,"openfolder_target")) {
			target.openFolder((String)nas.user.get("openfolder_target"));
		}
		if(filled(nas,"closefolder_target")) {
			target.closeFolder((String)nas.user.get("closefolder_target"));
		}
		// The target stays in the session until another one is chosen, so a later UPDATE without
		// target_vkn still uses it.
		if(filled(nas,"target_vkn")) {
			nas.global.put("target_vkn",(String)nas.user.get("target_vkn"));
		}
		
		if(nas.user.containsKey("UPDATE")) {
			String targetVkn = (String)nas.global.get("target_vkn");
			// An empty selection is reported, but the target checks still run, so several messages
			// can show at once.
			if(kdom.isEmpty()) {
				addErrorMessage(nas,nas.getCode("knerr017"));
			}
			try {
				// The checks run in this order: no target, root not allowed, unknown or forbidden
				// folder, the target is itself a moved folder, the target lies below a moved
				// folder.
				if(targetVkn == null) {
					addErrorMessage(nas,nas.getCode("knerr018"));
				} else if(targetVkn.equals("root")) {
					if(!isRootAllowed(nas)) {
						addErrorMessage(nas,nas.getCode("knerr023"));
					}
				} else if(!targetVkn.matches("\\d+") || !isTargetAllowed(nas,targetVkn)) {
					addErrorMessage(nas,nas.getCode("knerr022"));
				} else if(kdom.contains("folder_"+targetVkn)) {
					addErrorMessage(nas,nas.getCode("knerr019"));
				} else {
					for(Iterator it = kdom.iterator(); it.hasNext();) {
						String key = (String)it.next();
						// Each moved folder gets a fresh set. For example, moving folder 5, which
						// holds folder 7, into 7 finds 7 among 5's subfolders and fails.
						if(key.startsWith("folder_") && getSubfolders(nas,key.substring(7),new HashSet()).contains(targetVkn)) {
							addErrorMessage(nas,nas.getCode("knerr020"));
							break;
						}
					}
				}
			} catch (SQLException se) {
				System.out.println("Error while checking the target of knowledge move.");
				System.out.println(se.getMessage());
				// A database error while checking counts as a forbidden target.
				addErrorMessage(nas,nas.getCode("knerr022"));
			}
			if(!doErrorMessagesExist(nas)) {
				// Each item is updated on its own. A failure adds knerr025 and the loop goes on
				// with the rest, but the error then blocks the redirect.
				for(Iterator it = kdom.iterator(); it.hasNext();) {
					String key = (String)it.next();
					try {
						if(key.startsWith("folder_")) {
							moveObject(nas,"prg_knowledge_folder",key.substring(7),targetVkn);
						} else {
							moveObject(nas,"prg_knowledge",key.substring(10),targetVkn);
						}
					} catch (SQLException se) {
						System.out.println("Error while moving "+key+" in Knowledge.");
						System.out.println(se.getMessage());
						addErrorMessage(nas,nas.getCode("knerr025"));
					}
				}
			}
			if(!doErrorMessagesExist(nas)) {
				nas.user.put("redirect-header",nas.getCode("kn020"));
				nas.user.put("redirect-message",nas.getCode("kn021"));
				nas.user.put("redirect","knowledge/knowledge");
				nas.site = "redirect";
			}
		}
		// Management's own handling runs only after the selection, tree state and any move are
		// done.
		super.onBeforeHtmlLoad(nas);
	}
	
	public void onAfterNASGetObject(nasObject nas) {
		if(nas.name.equals("output")) {
			// endsWith lets the page match when the site name carries a prefix.
			if(nas.site.endsWith("knowledge/knowledge_move_target")) {
				putTree(nas,true);
			} else if(nas.site.endsWith("knowledge/knowledge_move_source")) {
				putTree(nas,false);
			}
		}
		super.onAfterNASGetObject(nas);
	}
	
	/** Writes the folder tree of the source page (check boxes) or the target page (radio buttons) to the page. */
	private void putTree(nasObject nas, boolean target) {
		Folder root = new Folder();
		root.setLineImage(nasObject.imgDir+"directory/menu_line.png");
		root.setRootImage(nasObject.imgDir+"directory/folder_opened.png");
		root.setRootText("&nbsp;Root");
		// Root gets a radio button only for users allowed at the top; it is checked when the
		// stored target is "root".
		if(target && isRootAllowed(nas)) {
			root.setRootText("&nbsp;"+input("radio","target_vkn","root","root".equals(nas.global.get("target_vkn")),false)+"&nbsp;Root");
		}
		root.setEmptyImage(nasObject.imgDir+"directory/empty.png");
		root.setTDAttributes("nowrap valign=\"top\" class=\"td-knowledge-liste\"");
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
		try {
			// A null folder fills the top level, which is always shown expanded.
			fillFolder(nas,first,null,target);
		} catch (SQLException se) {
			System.out.println("Error while getting knowledge entries from database.");
			System.out.println(se.getMessage());
		}
		// The value is emptied because putFolders2 writes the tree straight to nas.out.
		nas.value = "";
		try {
			root.putFolders2(nas.out);
		} catch (IOException ie) {
			System.out.println("Error while putting Folders on page.");
		}
	}
	
	/**
	 * Adds the readable folders and, on the source page, entries of a folder (null: the top) to
	 * its node. Below the top only an open folder shows them; one that holds any gets the link
	 * that opens or closes it.
	 */
	private void fillFolder(nasObject nas, FolderNode node, String folder, boolean target) throws SQLException {
		// The target page lists folders only, since entries can't be targets.
		Vector folders = readable(nas,"prg_knowledge_folder",folder);
		Vector entries = target ? new Vector() : readable(nas,"prg_knowledge",folder);
		HashSet open = new HashSet(openFolders(nas,target ? "kmove_target" : "kmove").getOpenFolders());
		// Below the top, an empty folder stays a plain line. A closed one gets only its open link
		// and no children; its link fills the form field read as "openfolder" or
		// "openfolder_target" and submits.
		if(folder != null) {
			if(folders.isEmpty() && entries.isEmpty()) {
				return;
			}
			node.setFolder();
			String param = target ? "folder_target" : "folder";
			if(!open.contains(folder)) {
				node.setHREF("javascript:document.forms[0].open"+param+".value='"+folder+"';document.forms[0].submit();");
				return;
			}
			node.setHREF("javascript:document.forms[0].close"+param+".value='"+folder+"';document.forms[0].submit();");
		}
		HashSet kdom = (HashSet)nas.global.get("kdom");
		for(Iterator it = folders.iterator(); it.hasNext();) {
			String[] row = (String[])it.next();
			String text = "<img src=\""+nasObject.imgDir+"directory/"+(open.contains(row[0]) ? "folder_opened.png" : "folder_closed.png")+"\" border=\"0\" align=\"absmiddle\">&nbsp;";
			if(!target) {
				// The box is checked when kept in "kdom" and disabled when the user may not move
				// the folder.
				text += input("checkbox","folder_"+row[0],row[0],kdom.contains("folder_"+row[0]),!isMovableFolder(nas,row[0]));
			} else if(isTargetAllowed(nas,row[0])) {
				// Folders that are not allowed targets show their title without a radio button.
				text += input("radio","target_vkn",row[0],row[0].equals(nas.global.get("target_vkn")),false);
			}
			FolderNode child = node.cloneWithImages();
			child.setEntryText(text+row[1]);
			node.addSubFolder(child);
			// Recursion goes only as deep as the open folders, since closed ones return early.
			fillFolder(nas,child,row[0],target);
		}
		for(Iterator it = entries.iterator(); it.hasNext();) {
			String[] row = (String[])it.next();
			FolderNode child = node.cloneWithImages();
			child.setEntryText("<img src=\""+nasObject.imgDir+"directory/doc.png\" border=\"0\" align=\"absmiddle\">&nbsp;"
					+input("checkbox","knowledge_"+row[0],row[0],kdom.contains("knowledge_"+row[0]),!isMovableEntry(nas,row[0]))+row[1]);
			node.addSubFolder(child);
		}
	}
	
	private static String input(String type, String name, String value, boolean checked, boolean disabled) {
		return "<input type=\""+type+"\" name=\""+name+"\" value=\""+value+"\" align=\"middle\""+(checked ? " checked" : "")+(disabled ? " disabled" : "")+">";
	}
	
	/** The ids and escaped titles of the rows of the table in the folder (null: the top) the user may read, by title. */
	private static Vector readable(nasObject nas, String table, String folder) throws SQLException {
		String user = (String)nas.global.get("NAS_USER");
		// The rows are the user's own, those open to all ("a"), or group-shared ones ("g") that
		// the read table of RightsHandle grants. At the top, the user is parameter 1; inside a
		// folder, the folder id is 1 and the user 2.
		PreparedStatement ps = nas.con.prepareStatement("select intfield01, field01 from "+table+" where "
				+(folder == null ? "intfield02 IS NULL" : "intfield02 = ?")
				+" AND (user_right = ? OR group_right = 'a' OR (group_right = 'g' AND "
				+RightsHandle.getObjectSQLRights("intfield06",user,table+"_read",(String)nas.global.get("memberingroups"))+"))"
				+" order by field01 asc");
		int i = 1;
		if(folder != null) {
			ps.setLong(i++,Long.parseLong(folder));
		}
		ps.setString(i,user);
		ResultSet rs = ps.executeQuery();
		Vector rows = new Vector();
		while(rs.next()) {
			// Titles pass through removeSpecialTags before they go into the HTML.
			rows.add(new String[] {rs.getString(1),TagConvert.removeSpecialTags(rs.getString(2))});
		}
		ps.close();
		return rows;
	}
	
	private static boolean isMovableEntry(nasObject nas, String id) throws SQLException {
		return RightsHandle.hasAccess(nas.con,"prg_knowledge","prg_knowledge_mod",id,(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"));
	}
	
	/** A folder moves with all it holds, so the user needs the modify right on each of them. */
	private static boolean isMovableFolder(nasObject nas, String id) throws SQLException {
		// Besides the folder's own modify right, BookmarksDelete.collectContents must return true
		// for the folder's prg_knowledge contents.
		return RightsHandle.hasAccess(nas.con,"prg_knowledge_folder","prg_knowledge_folder_mod",id,(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"))
				&& BookmarksDelete.collectContents(nas,"prg_knowledge",id,new HashSet(),new HashSet());
	}
	
	/** Only the knowledge_rootfolder_group may put items at the top, when that group is set. */
	private static boolean isRootAllowed(nasObject nas) {
		String group = GlobalConfig.getParameter("knowledge_rootfolder_group");
		// An unset or empty parameter lets everyone use the top level.
		if(group == null || group.length() == 0) {
			return true;
		}
		UserGroupHandle ugh = Factory.newUserGroupHandle(nas.getLDAP());
		// Membership is checked by group name among the user's groups from the LDAP handle.
		boolean member = ugh.getGroupsForUser((String)nas.global.get("NAS_USER")).contains(group);
		ugh.close();
		return member;
	}
	
	/** An existing folder; with knowledge_createlikewriteright "true" only one the user may change. */
	private static boolean isTargetAllowed(nasObject nas, String id) throws SQLException {
		// An unknown id is refused before any rights lookup.
		PreparedStatement ps = nas.con.prepareStatement("select intfield01 from prg_knowledge_folder where intfield01 = ?");
		ps.setLong(1,Long.parseLong(id));
		boolean exists = ps.executeQuery().next();
		ps.close();
		if(!exists) {
			return false;
		}
		if("true".equals(GlobalConfig.getParameter("knowledge_createlikewriteright"))) {
			return RightsHandle.hasAccess(nas.con,"prg_knowledge_folder","prg_knowledge_folder_mod",id,(String)nas.global.get("NAS_USER"),(String)nas.global.get("memberingroups"));
		}
		return true;
	}
	
	/** Adds the ids of all folders below the folder, at any depth. */
	private static HashSet getSubfolders(nasObject nas, String id, HashSet found) throws SQLException {
		for(Iterator it = children(nas,"prg_knowledge_folder",id).iterator(); it.hasNext();) {
			String sub = (String)it.next();
			if(found.add(sub)) {
				getSubfolders(nas,sub,found);
			}
		}
		return found;
	}
	
	private static Vector children(nasObject no, String table, String folder) throws SQLException {
		Vector ids = new Vector();
		PreparedStatement ps = no.con.prepareStatement("select intfield01 from "+table+" where intfield02 = ?");
		ps.setLong(1,Long.parseLong(folder));
		ResultSet rs = ps.executeQuery();
		while(rs.next()) {
			ids.add(rs.getString(1));
		}
		ps.close();
		return ids;
	}
	
	private static void moveObject(nasObject nas, String table, String id, String target) throws SQLException {
		PreparedStatement ps = nas.con.prepareStatement("update "+table+" set intfield02 = ? where intfield01 = ?");
		// "root" becomes a NULL parent, which readable lists at the top through "intfield02 IS
		// NULL".
		if(target.equals("root")) {
			ps.setNull(1,Types.BIGINT);
		} else {
			ps.setLong(1,Long.parseLong(target));
		}
		ps.setLong(2,Long.parseLong(id));
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
	
	private static KnowledgeDataObjectFolder openFolders(nasObject nas, String key) {
		// The folder set is created on first use and kept under its key for later requests.
		KnowledgeDataObjectFolder kdof = (KnowledgeDataObjectFolder)nas.global.get(key);
		if(kdof == null) {
			kdof = new KnowledgeDataObjectFolder();
			nas.global.put(key,kdof);
		}
		return kdof;
	}
	
	private static boolean filled(nasObject nas, String key) {
		// Non-String or empty values count as absent.
		return nas.user.get(key) instanceof String && ((String)nas.user.get(key)).length() > 0;
	}
}
