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

/**
 * The page knowledge/knowledge_delete: deletes a knowledge entry or a knowledge folder (request
 * vkn) after the user confirmed it with NAS_DELETE, as BookmarksDelete does for bookmarks. A folder
 * goes with every folder and entry below it, so the user needs the modify right on each of them,
 * as KnowledgeMove asks for moving a folder. Until then the page asks and shows the object: an
 * entry as rs1 (prg_knowledge), a folder as rs2 (prg_knowledge_folder); "marktype"
 * (knowledge|folder, as KnowledgeNewEdit names them) tells which.
 */
public class KnowledgeDelete extends Management {

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String)no.user.get("vkn");
		String user = (String)no.global.get("NAS_USER");
		String groups = (String)no.global.get("memberingroups");
		HashSet entries = new HashSet();
		HashSet folders = new HashSet();
		try {
			if(vkn != null && vkn.matches("\\d+") && exists(no,"prg_knowledge",vkn)) {
				no.user.put("marktype","knowledge");
				if(!RightsHandle.hasAccess(no.con,"prg_knowledge","prg_knowledge_mod",vkn,user,groups)) {
					redirect(no,"knerr007","knerr008");
					return;
				}
				entries.add(vkn);
			} else if(vkn != null && vkn.matches("\\d+") && exists(no,"prg_knowledge_folder",vkn)) {
				no.user.put("marktype","folder");
				if(!RightsHandle.hasAccess(no.con,"prg_knowledge_folder","prg_knowledge_folder_mod",vkn,user,groups)) {
					redirect(no,"knerr007","knerr008");
					return;
				}
				folders.add(vkn);
				if(!KnowledgeMove.collectContents(no,vkn,entries,folders)) {
					redirect(no,"knerr009","knerr010");
					return;
				}
			} else {
				redirect(no,"knerr001","knerr002");
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting Mod Rights for Knowledge delete.");
			System.out.println(se.getMessage());
			redirect(no,"knerr007","knerr008");
			return;
		}
		
		if(no.user.containsKey("NAS_DELETE")) {
			try {
				DeleteObjects dobj = new DeleteObjects(no);
				for(Iterator it = entries.iterator(); it.hasNext();) {
					dobj.delKnowledge((String)it.next());
				}
				for(Iterator it = folders.iterator(); it.hasNext();) {
					deleteFolder(no,(String)it.next());
				}
				if(folders.isEmpty()) {
					redirect(no,"kn013","kn014");
				} else {
					redirect(no,"kn015","kn016");
				}
			} catch (SQLException se) {
				System.out.println("Error while deleting in Knowledge.");
				System.out.println(se.getMessage());
				addErrorMessage(no,no.getCode("knerr011"));
			}
		} else if(folders.isEmpty()) {
			addErrorMessage(no,no.getCode("kn027"));
		} else {
			addErrorMessage(no,no.getCode("kn028"));
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		String column;
		if(no.name.startsWith("rs1.prg_knowledge.")) {
			column = no.name.substring("rs1.prg_knowledge.".length());
		} else if(no.name.startsWith("rs2.prg_knowledge_folder.")) {
			column = no.name.substring("rs2.prg_knowledge_folder.".length());
		} else {
			return;
		}
		if(column.equals("field01") || column.equals("created_from") || column.equals("changed_from")) {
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
				no.value = BookmarksKnowledgeFunctions.getObjectFolderPath(no.value,"prg_knowledge_folder","",new NasResultSet(no.con));
			} catch (SQLException se) {
				System.out.println("Error while getting directory path in Knowledge delete.");
				no.value = "";
			}
		}
	}
	
	private void redirect(nasObject no, String header, String message) {
		no.user.put("redirect-header",no.getCode(header));
		no.user.put("redirect-message",no.getCode(message));
		no.user.put("redirect","knowledge/knowledge");
		no.site = "redirect";
	}
	
	private static boolean exists(nasObject no, String table, String id) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select intfield01 from "+table+" where intfield01 = ?");
		ps.setLong(1,Long.parseLong(id));
		boolean found = ps.executeQuery().next();
		ps.close();
		return found;
	}
	
	/** Deletes a folder row and, unless another folder shares them, its rights, as delKnowledge does for an entry. */
	private static void deleteFolder(nasObject no, String id) throws SQLException {
		Consolidation cons = new Consolidation(no.con);
		String intfield06 = cons.getRightID(id,"prg_knowledge_folder");
		PreparedStatement ps = no.con.prepareStatement("delete from prg_knowledge_folder where intfield01 = ?");
		ps.setLong(1,Long.parseLong(id));
		ps.executeUpdate();
		ps.close();
		if(cons.deleteRights(id,intfield06,"prg_knowledge_folder")) {
			RightsHandle.deleteRights(no.con,"prg_knowledge_folder_read",intfield06);
			RightsHandle.deleteRights(no.con,"prg_knowledge_folder_mod",intfield06);
		}
	}
}
