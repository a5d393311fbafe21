/*
 * Checks the posted folder id, turns away system or unknown folders and folders the user cannot
 * administer, then gathers the whole subtree breadth-first through oxfolder_tree.parent and checks
 * the admin right on each member. Without NAS_DELETE nothing is removed and the confirmation page
 * renders. With NAS_DELETE the subtree is deleted deepest-first through one shared DeleteObjects.
 * Each path ends in a redirect page or an error message before the base hook runs.
 */
package com.calralia.groupware;

import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * oxfolder/oxfolder_delete: deletes the folder folderid, its subfolders and the appointments,
 * tasks and contacts in them after the confirmation (NAS_DELETE). The user needs the admin right
 * (folder permission 128 or an admin role, as for editing in OXFolderNewEdit) on the folder and on
 * every subfolder; system folders are never deleted. The confirmation page shows
 * rs1.oxfolder_tree.*.
 */
public class OXFolderDelete extends Management {

	public OXFolderDelete() {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		String folderid = (String) no.user.get("folderid");
		// A missing or non-numeric id such as "12a" is refused before any query runs.
		if (folderid == null || !folderid.trim().matches("\\d+")) {
			redirect(no, "isloxfolderdelerr001", "isloxfolderdelerr002", "redirect");
			super.onBeforeHtmlLoad(no);
			return;
		}
		folderid = folderid.trim();
		// The trimmed id is written back so later placeholders and queries see the clean value.
		no.user.put("folderid", folderid);
		try {
			// isSystemFolder also answers true when no row exists, so an unknown id gets the
			// system-folder message.
			if (isSystemFolder(no, folderid)) {
				redirect(no, "isloxfolderdelerr001", "isloxfolderdelerr003", "redirect");
			} else if (!isAdmin(no, folderid)) {
				redirect(no, "isloxfolderdelerr001", "isloxfolderdelerr004", "redirect");
			} else {
				// children come after their parent, so deleting from the end removes the deepest first
				Vector folders = new Vector();
				folders.add(folderid);
				// The vector grows while it is scanned, so each new folder's children are appended
				// too; for root 5 with child 7 and grandchild 9 the order is 5, 7, 9.
				for (int i = 0; i < folders.size(); i++)
					addSubfolders(no, (String) folders.elementAt(i), folders);
				// Index 0 is the root, already checked above; a single subfolder without the admin
				// right stops the whole deletion before anything is removed.
				for (int i = 1; i < folders.size(); i++) {
					if (!isAdmin(no, (String) folders.elementAt(i))) {
						redirect(no, "isloxfolderdelerr001", "isloxfolderdelerr005", "redirect");
						super.onBeforeHtmlLoad(no);
						return;
					}
				}
				if (no.user.containsKey("NAS_DELETE")) {
					DeleteObjects dobj = new DeleteObjects(no);
					for (int i = folders.size() - 1; i >= 0; i--)
						deleteFolder(no, dobj, (String) folders.elementAt(i));
					// The session's remembered folder is dropped when it was one of the deleted
					// ids.
					if (folders.contains(no.global.get("oxfolder_id")))
						no.global.remove("oxfolder_id");
					redirect(no, "isloxfolderdel005", "isloxfolderdel006", "redirect_folder");
				}
			}
		} catch (Exception e) {
			// Any failure is logged and shown as a general error message instead of a redirect.
			System.out.println("Error while deleting folder " + folderid + ": " + e);
			e.printStackTrace();
			addErrorMessage(no, no.getCode("oxfolder_delete_error"));
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (!no.site.endsWith("oxfolder/oxfolder_delete"))
			return;
		// The module is shown by its localized label, e.g. "task" is looked up as
		// oxfolder_insup_module_task.
		if (no.name.equals("rs1.oxfolder_tree.module")) {
			no.value = no.getCode("oxfolder_insup_module_" + no.value);
		} else if (no.name.startsWith("rs1.oxfolder_tree.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		}
	}

	private static boolean isAdmin(nasObject no, String folderid) {
		OCLPermission ocl = OXFolderTools.getMergedFolderOCL(folderid, no.getUser(), no.getMemberInGroups(), no.con);
		// Roles 32768 and 65536 are the ones OXFolderProperties labels as admin user and admin
		// group.
		return ocl != null && (ocl.getFolderPermission() >= 128 || ocl.getRole() == 32768 || ocl.getRole() == 65536);
	}

	private static boolean isSystemFolder(nasObject no, String folderid) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select type from oxfolder_tree where fuid = ?");
		try {
			ps.setLong(1, Long.parseLong(folderid));
			ResultSet rs = ps.executeQuery();
			return !rs.next() || "system".equals(rs.getString(1));
		} finally {
			ps.close();
		}
	}

	private static void addSubfolders(nasObject no, String folderid, Vector folders) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select fuid from oxfolder_tree where parent = ?");
		try {
			ps.setLong(1, Long.parseLong(folderid));
			ResultSet rs = ps.executeQuery();
			while (rs.next())
				folders.add(rs.getString(1));
		} finally {
			ps.close();
		}
	}

	/**
	 * The objects of the folder's module, then the folder. Appointments go as the tasks do in
	 * DeleteObjects.delTasksFromFolder: those of the folder and those a participant keeps in it.
	 */
	private static void deleteFolder(nasObject no, DeleteObjects dobj, String folderid) throws Exception {
		PreparedStatement ps = no.con.prepareStatement("select module from oxfolder_tree where fuid = ?");
		String module;
		try {
			ps.setLong(1, Long.parseLong(folderid));
			ResultSet rs = ps.executeQuery();
			// A folder without a row gives an empty module, so no objects are deleted but
			// delOXFolder is still called.
			module = rs.next() ? rs.getString(1) : "";
		} finally {
			ps.close();
		}
		if ("contact".equals(module)) {
			dobj.delContactFromFolder(folderid);
		} else if ("task".equals(module)) {
			dobj.delTasksFromFolder(folderid);
		} else if ("calendar".equals(module)) {
			// The ids are all collected and the statement closed before the first appointment is
			// deleted.
			ps = no.con.prepareStatement("select intfield01 from prg_dates where fid = ? or intfield01 in (select object_id from prg_dates_members where pfid = ?)");
			Vector ids = new Vector();
			try {
				ps.setLong(1, Long.parseLong(folderid));
				ps.setLong(2, Long.parseLong(folderid));
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					ids.add(rs.getString(1));
			} finally {
				ps.close();
			}
			for (int i = 0; i < ids.size(); i++)
				dobj.delAppointment((String) ids.elementAt(i));
		}
		dobj.delOXFolder(folderid);
	}

	private static void redirect(nasObject no, String header, String message, String site) {
		no.user.put("redirect-header", no.getCode(header));
		no.user.put("redirect-message", no.getCode(message));
		// The return target is always the portal; the site argument only sets which page no.site
		// shows.
		no.user.put("redirect", "portal/portal");
		no.site = site;
	}
}
