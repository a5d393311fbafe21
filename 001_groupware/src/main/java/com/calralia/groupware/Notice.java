package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One note of an object (table prg_notes; an object's notes page lists them through
 * HTMLNoticeList, whose links lead here). notice/notice_new (sid = the object) and
 * notice/notice_edit (vkn = the note, sid) show the form rs1.prg_notes.field01 (title, needed),
 * field02 (text) and group_right ("s" private, else seen by everyone who sees the object).
 * NAS_INSERT adds a note of the user to the object; NAS_UPDATE and NAS_DELETE change or delete
 * a note, which only its owner may (else nopriv). Then the page leads to the object's notes page.
 */
public class Notice extends Management {

	private static final String[] FIELDS = { "rs1.prg_notes.field01", "rs1.prg_notes.field02", "rs1.prg_notes.group_right" };

	/** The notes page of each kind of object that has one: its table and its site. */
	private static final String[][] NOTES_PAGES = { { "prg_dates", "calendar/calendar_detail_notice" }, { "prg_tasks", "tasks/tasks_show_notice" },
			{ "prg_documents", "documents/document_show_notice" }, { "prg_projects", "projects/projects_show_notice" } };

	private nasObject no;

	public Notice(nasObject no) {
		this.no = no;
	}

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String sid = (String) no.user.get("sid");
		long vkn = 0;
		try {
			Long.parseLong(sid);
			if (no.user.containsKey("vkn"))
				vkn = Long.parseLong((String) no.user.get("vkn"));
		} catch (Exception e) {
			no.site = "nopriv";
			return;
		}
		try {
			if (vkn != 0 && !load(no, vkn, sid)) {
				no.site = "nopriv";
				return;
			}
			if (no.user.containsKey("NAS_DELETE") && vkn != 0) {
				PreparedStatement ps = no.con.prepareStatement("DELETE FROM prg_notes WHERE intfield01 = ? AND user_right = ?");
				try {
					ps.setLong(1, vkn);
					ps.setString(2, no.getUser());
					ps.executeUpdate();
				} finally {
					ps.close();
				}
				back(no, sid, "noticedeleted");
			} else if (no.user.containsKey("NAS_INSERT") || no.user.containsKey("NAS_UPDATE")) {
				String title = (String) no.user.get("rs1.prg_notes.field01");
				String text = (String) no.user.get("rs1.prg_notes.field02");
				String group = "s".equals(no.user.get("rs1.prg_notes.group_right")) ? "s" : "a";
				if (title == null || title.trim().length() == 0) {
					addErrorMessage(no, no.getCode("noticeerr_title"));
					return;
				}
				PreparedStatement ps = null;
				try {
					if (vkn == 0) {
						ps = no.con.prepareStatement("INSERT INTO prg_notes (field01, field02, group_right, intfield01, sid, user_right, created_from, creating_date)"
								+ " VALUES (?, ?, ?, ?, ?, ?, ?, " + GlobalConfig.getParameter("SYSDATE") + ")");
						ps.setLong(4, Long.parseLong(new NasResultSet(no.con).getNextSequenceNumber("serial_id")));
						ps.setString(5, sid);
						ps.setString(6, no.getUser());
						ps.setString(7, no.getFullName());
					} else {
						ps = no.con.prepareStatement("UPDATE prg_notes SET field01 = ?, field02 = ?, group_right = ? WHERE intfield01 = ? AND user_right = ?");
						ps.setLong(4, vkn);
						ps.setString(5, no.getUser());
					}
					ps.setString(1, title.trim());
					ps.setString(2, text == null ? "" : text);
					ps.setString(3, group);
					ps.executeUpdate();
				} finally {
					if (ps != null)
						ps.close();
				}
				back(no, sid, "noticesaved");
			}
		} catch (SQLException e) {
			ComfireLogger.log("ERROR: Unable to save the note " + vkn + " of " + sid + ": " + e, 1);
			addErrorMessage(no, no.getCode("hnl001"));
		}
	}

	/** The form's values, escaped. */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (no.name.startsWith("rs1.prg_notes."))
			no.value = TagConvert.removeSpecialTags(no.value);
	}

	/** Puts the user's note of the object into the form's fields not posted; false if there is none. */
	private static boolean load(nasObject no, long vkn, String sid) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("SELECT field01, field02, group_right FROM prg_notes WHERE intfield01 = ? AND sid = ? AND user_right = ?");
		try {
			ps.setLong(1, vkn);
			ps.setString(2, sid);
			ps.setString(3, no.getUser());
			ResultSet rs = ps.executeQuery();
			boolean found = rs.next();
			if (found)
				for (int i = 0; i < FIELDS.length; i++)
					if (!no.user.containsKey(FIELDS[i]) && rs.getString(i + 1) != null)
						no.user.put(FIELDS[i], rs.getString(i + 1));
			rs.close();
			return found;
		} finally {
			ps.close();
		}
	}

	/** Leads to the notes page of the object, found by the table that holds it. */
	private static void back(nasObject no, String sid, String message) throws SQLException {
		String site = "portal/portal";
		for (int i = 0; i < NOTES_PAGES.length && site.equals("portal/portal"); i++) {
			PreparedStatement ps = no.con.prepareStatement("SELECT 1 FROM " + NOTES_PAGES[i][0] + " WHERE intfield01 = ?");
			try {
				ps.setLong(1, Long.parseLong(sid));
				ResultSet rs = ps.executeQuery();
				if (rs.next())
					site = NOTES_PAGES[i][1];
				rs.close();
			} finally {
				ps.close();
			}
		}
		no.site = "redirect";
		no.user.put("redirect-header", no.getCode("noticeheader"));
		no.user.put("redirect-message", no.getCode(message));
		no.user.put("redirect", site);
		no.user.put("nameValuePair", "&vkn=" + sid);
	}
}
