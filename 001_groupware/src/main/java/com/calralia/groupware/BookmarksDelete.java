package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The page bookmarks/bookmarks_delete: deletes a bookmark or a bookmark folder (request vkn) after
 * the user confirmed it with NAS_DELETE. A folder goes with every folder and bookmark below it, so
 * the user needs the modify right on each of them, as BookmarksMove asks for moving a folder.
 * Until then the page asks and shows the object: a bookmark as rs1 (prg_bookmarks), a folder as
 * rs2 (prg_bookmarks_folder); "marktype" (bookmark|folder) tells which.
 */
public class BookmarksDelete extends Management {

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String)no.user.get("vkn");
		String user = (String)no.global.get("NAS_USER");
		String groups = (String)no.global.get("memberingroups");
		HashSet bookmarks = new HashSet();
		HashSet folders = new HashSet();
		try {
			if(vkn != null && vkn.matches("\\d+") && exists(no,"prg_bookmarks",vkn)) {
				no.user.put("marktype","bookmark");
				if(!RightsHandle.hasAccess(no.con,"prg_bookmarks","prg_bookmarks_mod",vkn,user,groups)) {
					redirect(no,"bmerr007","bmerr008");
					return;
				}
				bookmarks.add(vkn);
			} else if(vkn != null && vkn.matches("\\d+") && exists(no,"prg_bookmarks_folder",vkn)) {
				no.user.put("marktype","folder");
				if(!RightsHandle.hasAccess(no.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",vkn,user,groups)) {
					redirect(no,"bmerr007","bmerr008");
					return;
				}
				folders.add(vkn);
				if(!collectContents(no,vkn,bookmarks,folders)) {
					redirect(no,"bmerr009","bmerr010");
					return;
				}
			} else {
				redirect(no,"bmerr001","bmerr002");
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting Mod Rights for Bookmark delete.");
			System.out.println(se.getMessage());
			redirect(no,"bmerr007","bmerr008");
			return;
		}
		
		if(no.user.containsKey("NAS_DELETE")) {
			try {
				DeleteObjects dobj = new DeleteObjects(no);
				for(Iterator it = bookmarks.iterator(); it.hasNext();) {
					dobj.delBookmark((String)it.next());
				}
				for(Iterator it = folders.iterator(); it.hasNext();) {
					deleteFolder(no,(String)it.next());
				}
				if(folders.isEmpty()) {
					redirect(no,"bm013","bm014");
				} else {
					redirect(no,"bm015","bm016");
				}
			} catch (SQLException se) {
				System.out.println("Error while deleting in Bookmarks.");
				System.out.println(se.getMessage());
				addErrorMessage(no,no.getCode("bmerr011"));
			}
		} else if(folders.isEmpty()) {
			addErrorMessage(no,no.getCode("bm027"));
		} else {
			addErrorMessage(no,no.getCode("bm028"));
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		String column;
		if(no.name.startsWith("rs1.prg_bookmarks.")) {
			column = no.name.substring("rs1.prg_bookmarks.".length());
		} else if(no.name.startsWith("rs2.prg_bookmarks_folder.")) {
			column = no.name.substring("rs2.prg_bookmarks_folder.".length());
		} else {
			return;
		}
		if(column.equals("field01") || column.equals("field02") || column.equals("created_from") || column.equals("changed_from")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if(column.equals("field03")) {
			no.value = TagConvert.replaceTag(TagConvert.removeSpecialTags(no.value),"\n","<br>");
		} else if(column.equals("creating_date") || column.equals("changing_date")) {
			if(no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,true);
				} catch (ParseException pe) {}
			}
		} else if(column.equals("intfield02")) {
			try {
				no.value = BookmarksKnowledgeFunctions.getObjectFolderPath(no.value,"prg_bookmarks_folder","",new NasResultSet(no.con));
			} catch (SQLException se) {
				System.out.println("Error while getting directory path in Bookmarks delete.");
				no.value = "";
			}
		}
	}
	
	private void redirect(nasObject no, String header, String message) {
		no.user.put("redirect-header",no.getCode(header));
		no.user.put("redirect-message",no.getCode(message));
		no.user.put("redirect","bookmarks/bookmarks");
		no.site = "redirect";
	}
	
	/**
	 * Adds the ids of all bookmarks and folders below the folder; false as soon as the user lacks
	 * the modify right on one of them.
	 */
	private boolean collectContents(nasObject no, String folder, HashSet bookmarks, HashSet folders) throws SQLException {
		String user = (String)no.global.get("NAS_USER");
		String groups = (String)no.global.get("memberingroups");
		for(Iterator it = children(no,"prg_bookmarks",folder).iterator(); it.hasNext();) {
			String id = (String)it.next();
			if(!RightsHandle.hasAccess(no.con,"prg_bookmarks","prg_bookmarks_mod",id,user,groups)) {
				return false;
			}
			bookmarks.add(id);
		}
		for(Iterator it = children(no,"prg_bookmarks_folder",folder).iterator(); it.hasNext();) {
			String id = (String)it.next();
			if(!RightsHandle.hasAccess(no.con,"prg_bookmarks_folder","prg_bookmarks_folder_mod",id,user,groups)
					|| !collectContents(no,id,bookmarks,folders)) {
				return false;
			}
			folders.add(id);
		}
		return true;
	}
	
	private static boolean exists(nasObject no, String table, String id) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select intfield01 from "+table+" where intfield01 = ?");
		ps.setLong(1,Long.parseLong(id));
		boolean found = ps.executeQuery().next();
		ps.close();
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
	
	/** Deletes a folder row and, unless another folder shares them, its rights, as delBookmark does for a bookmark. */
	private static void deleteFolder(nasObject no, String id) throws SQLException {
		Consolidation cons = new Consolidation(no.con);
		String intfield06 = cons.getRightID(id,"prg_bookmarks_folder");
		PreparedStatement ps = no.con.prepareStatement("delete from prg_bookmarks_folder where intfield01 = ?");
		ps.setLong(1,Long.parseLong(id));
		ps.executeUpdate();
		ps.close();
		if(cons.deleteRights(id,intfield06,"prg_bookmarks_folder")) {
			RightsHandle.deleteRights(no.con,"prg_bookmarks_folder_read",intfield06);
			RightsHandle.deleteRights(no.con,"prg_bookmarks_folder_mod",intfield06);
		}
	}
}
