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
 * rs2 (prg_bookmarks_folder); "marktype" (bookmark|folder) tells which. KnowledgeDelete does the
 * same for the knowledge base.
 */
public class BookmarksDelete extends Management {

	private final String module;
	private final String table;
	private final String marktype;
	private final String code;

	public BookmarksDelete() {
		this("bookmarks","prg_bookmarks","bookmark","bm");
	}

	/** The page of module: items in table, their folders in table_folder, texts code001... */
	BookmarksDelete(String module, String table, String marktype, String code) {
		this.module = module;
		this.table = table;
		this.marktype = marktype;
		this.code = code;
	}

	/** Deletes one item as DeleteObjects does. */
	void delete(DeleteObjects dobj, String id) throws SQLException {
		dobj.delBookmark(id);
	}

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String)no.user.get("vkn");
		String user = (String)no.global.get("NAS_USER");
		String groups = (String)no.global.get("memberingroups");
		HashSet bookmarks = new HashSet();
		HashSet folders = new HashSet();
		try {
			if(vkn != null && vkn.matches("\\d+") && exists(no,table,vkn)) {
				no.user.put("marktype",marktype);
				if(!RightsHandle.hasAccess(no.con,table,table+"_mod",vkn,user,groups)) {
					redirect(no,"err007","err008");
					return;
				}
				bookmarks.add(vkn);
			} else if(vkn != null && vkn.matches("\\d+") && exists(no,table+"_folder",vkn)) {
				no.user.put("marktype","folder");
				if(!RightsHandle.hasAccess(no.con,table+"_folder",table+"_folder_mod",vkn,user,groups)) {
					redirect(no,"err007","err008");
					return;
				}
				folders.add(vkn);
				if(!collectContents(no,table,vkn,bookmarks,folders)) {
					redirect(no,"err009","err010");
					return;
				}
			} else {
				redirect(no,"err001","err002");
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting Mod Rights for the delete in "+module+".");
			System.out.println(se.getMessage());
			redirect(no,"err007","err008");
			return;
		}
		
		if(no.user.containsKey("NAS_DELETE")) {
			try {
				DeleteObjects dobj = new DeleteObjects(no);
				for(Iterator it = bookmarks.iterator(); it.hasNext();) {
					delete(dobj,(String)it.next());
				}
				for(Iterator it = folders.iterator(); it.hasNext();) {
					deleteFolder(no,(String)it.next());
				}
				if(folders.isEmpty()) {
					redirect(no,"013","014");
				} else {
					redirect(no,"015","016");
				}
			} catch (SQLException se) {
				System.out.println("Error while deleting in "+module+".");
				System.out.println(se.getMessage());
				addErrorMessage(no,no.getCode(code+"err011"));
			}
		} else if(folders.isEmpty()) {
			addErrorMessage(no,no.getCode(code+"027"));
		} else {
			addErrorMessage(no,no.getCode(code+"028"));
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		String column;
		if(no.name.startsWith("rs1."+table+".")) {
			column = no.name.substring(("rs1."+table+".").length());
		} else if(no.name.startsWith("rs2."+table+"_folder.")) {
			column = no.name.substring(("rs2."+table+"_folder.").length());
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
				no.value = BookmarksKnowledgeFunctions.getObjectFolderPath(no.value,table+"_folder","",new NasResultSet(no.con));
			} catch (SQLException se) {
				System.out.println("Error while getting directory path in the delete of "+module+".");
				no.value = "";
			}
		}
	}
	
	/** Redirects to the module's tree with the texts code+header and code+message. */
	private void redirect(nasObject no, String header, String message) {
		no.user.put("redirect-header",no.getCode(code+header));
		no.user.put("redirect-message",no.getCode(code+message));
		no.user.put("redirect",module+"/"+module);
		no.site = "redirect";
	}
	
	/**
	 * Adds the ids of all items of table and folders of table_folder below the folder; false as
	 * soon as the user lacks the modify right on one of them. KnowledgeMove moves a folder on the
	 * same terms.
	 */
	static boolean collectContents(nasObject no, String table, String folder, HashSet bookmarks, HashSet folders) throws SQLException {
		String user = (String)no.global.get("NAS_USER");
		String groups = (String)no.global.get("memberingroups");
		for(Iterator it = children(no,table,folder).iterator(); it.hasNext();) {
			String id = (String)it.next();
			if(!RightsHandle.hasAccess(no.con,table,table+"_mod",id,user,groups)) {
				return false;
			}
			bookmarks.add(id);
		}
		for(Iterator it = children(no,table+"_folder",folder).iterator(); it.hasNext();) {
			String id = (String)it.next();
			if(!RightsHandle.hasAccess(no.con,table+"_folder",table+"_folder_mod",id,user,groups)
					|| !collectContents(no,table,id,bookmarks,folders)) {
				return false;
			}
			folders.add(id);
		}
		return true;
	}
	
	private static boolean exists(nasObject no, String table, String id) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select intfield01 from "+table+" where intfield01 = ?");
		try {
			ps.setLong(1,Long.parseLong(id));
			return ps.executeQuery().next();
		} finally {
			ps.close();
		}
	}
	
	private static Vector children(nasObject no, String table, String folder) throws SQLException {
		Vector ids = new Vector();
		PreparedStatement ps = no.con.prepareStatement("select intfield01 from "+table+" where intfield02 = ?");
		try {
			ps.setLong(1,Long.parseLong(folder));
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				ids.add(rs.getString(1));
			}
		} finally {
			ps.close();
		}
		return ids;
	}
	
	/** Deletes a folder row and, unless another folder shares them, its rights, as delete does for an item. */
	private void deleteFolder(nasObject no, String id) throws SQLException {
		Consolidation cons = new Consolidation(no.con);
		String intfield06 = cons.getRightID(id,table+"_folder");
		PreparedStatement ps = no.con.prepareStatement("delete from "+table+"_folder where intfield01 = ?");
		try {
			ps.setLong(1,Long.parseLong(id));
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		if(cons.deleteRights(id,intfield06,table+"_folder")) {
			RightsHandle.deleteRights(no.con,table+"_folder_read",intfield06);
			RightsHandle.deleteRights(no.con,table+"_folder_mod",intfield06);
		}
	}
}
