package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * New and edit project (projects/projects_new*; the buttons of ProjectsUtilities send vkn and
 * chparam=true to edit one, which needs access to it). Opening the form (no lastSite) starts the
 * session object "projectdataobject" with the form's values, rs1.prg_projects.field01 (name)
 * and timestampfield01 (date, in the user's format); posted forms update it, so it lasts while
 * the pages of the form change (MDT keeps it on projects_new* and projects_selection_drafts).
 * The members are the selection of projects/projects_selection_drafts (session "projectshms":
 * "u:uid" users go to prg_projects_members, "g:group" groups to prg_projects_rights); editing
 * starts it with the project's. NAS_INSERT or NAS_UPDATE saves the project, owned by the user
 * when new, and leads to the project list. projects_new_milestone (vkn, cvkn when edited) is the
 * form of a milestone of the project, rs1.prg_projects_milestones.field01 (name) and
 * timestampfield01 (date); NAS_INSERT or NAS_UPDATE saves it and leads to the project.
 */
public class ProjectsNewEdit extends Management {

	private static final String NAME = "rs1.prg_projects.field01", DATE = "rs1.prg_projects.timestampfield01";

	private static final String M_NAME = "rs1.prg_projects_milestones.field01", M_DATE = "rs1.prg_projects_milestones.timestampfield01";

	private nasObject no;

	private HashMap pdo;

	public ProjectsNewEdit(nasObject no) {
		this.no = no;
	}

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		long vkn = 0;
		if (no.user.containsKey("vkn")) {
			try {
				vkn = Long.parseLong((String) no.user.get("vkn"));
			} catch (NumberFormatException nfe) {
				vkn = -1;
			}
			if (!ProjectsUtilities.canUserAccessProject(no.con, (int) vkn, no.getUser())) {
				no.site = "nopriv";
				return;
			}
		}
		if (no.site.indexOf("projects/projects_new_milestone") != -1) {
			if (vkn <= 0)
				no.site = "nopriv";
			else
				milestone(no, vkn);
			return;
		}

		pdo = (HashMap) no.global.get("projectdataobject");
		if (!no.user.containsKey("lastSite") || pdo == null) {
			pdo = new HashMap();
			no.global.remove("projectshms");
			if (vkn > 0) {
				try {
					load(no, vkn);
				} catch (Exception e) {
					ComfireLogger.log("ERROR: PROJECTS: Unable to load project=" + vkn + ": " + e, 1);
					no.site = "nopriv";
					return;
				}
			}
			no.global.put("projectdataobject", pdo);
		}
		if ("projects/projects_new".equals(no.user.get("lastSite"))) {
			// the form's fields: one the user emptied is not posted and counts as empty
			pdo.put(NAME, no.user.containsKey(NAME) ? no.user.get(NAME) : "");
			pdo.put(DATE, no.user.containsKey(DATE) ? no.user.get(DATE) : "");
		}
		if (no.user.containsKey("NAS_INSERT") || no.user.containsKey("NAS_UPDATE"))
			save(no);
	}

	/** The form's values from the session object (the milestone's from the request), escaped. */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if ((no.name.equals(NAME) || no.name.equals(DATE)) && pdo != null)
			no.value = TagConvert.removeSpecialTags(pdo.containsKey(no.name) ? (String) pdo.get(no.name) : "");
		else if (no.name.startsWith("rs1.prg_projects"))
			no.value = TagConvert.removeSpecialTags(no.value);
	}

	/**
	 * The milestone form of the project vkn: opening it for the milestone cvkn fills it from the
	 * row (a milestone of another project is nopriv); NAS_INSERT or NAS_UPDATE checks the name and
	 * the date and inserts or updates the milestone, owned by the user when new.
	 */
	private void milestone(nasObject no, long vkn) {
		FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
		try {
			long cvkn = no.user.containsKey("cvkn") ? Long.parseLong((String) no.user.get("cvkn")) : 0;
			if (cvkn != 0 && !no.user.containsKey("lastSite")) {
				PreparedStatement ps = no.con.prepareStatement("SELECT field01, timestampfield01 FROM prg_projects_milestones WHERE intfield01 = ? AND sid = ?");
				ps.setLong(1, cvkn);
				ps.setLong(2, vkn);
				ResultSet rs = ps.executeQuery();
				try {
					if (!rs.next()) {
						no.site = "nopriv";
						return;
					}
					if (rs.getString(1) != null)
						no.user.put(M_NAME, rs.getString(1));
					if (rs.getString(2) != null)
						no.user.put(M_DATE, fd.formatDateFromPostgres(rs.getString(2), false));
				} finally {
					rs.close();
					ps.close();
				}
			}
			if (!no.user.containsKey("NAS_INSERT") && !no.user.containsKey("NAS_UPDATE"))
				return;
			String name = no.user.containsKey(M_NAME) ? ((String) no.user.get(M_NAME)).trim() : "";
			String date = no.user.containsKey(M_DATE) ? ((String) no.user.get(M_DATE)).trim() : "";
			if (name.length() == 0)
				addErrorMessage(no, no.getCode("prerr_title"));
			try {
				if (date.length() > 0)
					date = fd.formatDateForPostgres(date, false);
			} catch (ParseException pe) {
				addErrorMessage(no, no.getCode("prerr_date"));
			}
			if (doErrorMessagesExist(no))
				return;
			PreparedStatement ps;
			if (cvkn == 0) {
				ps = no.con.prepareStatement("INSERT INTO prg_projects_milestones (field01, timestampfield01, intfield01, sid, user_right) VALUES (?, ?, ?, ?, ?)");
				ps.setLong(3, Long.parseLong(new NasResultSet(no.con).getNextSequenceNumber("serial_id")));
				ps.setLong(4, vkn);
				ps.setString(5, no.getUser());
			} else {
				ps = no.con.prepareStatement("UPDATE prg_projects_milestones SET field01 = ?, timestampfield01 = ? WHERE intfield01 = ? AND sid = ?");
				ps.setLong(3, cvkn);
				ps.setLong(4, vkn);
			}
			try {
				ps.setString(1, name);
				if (date.length() > 0)
					ps.setString(2, date);
				else
					ps.setNull(2, java.sql.Types.TIMESTAMP);
				if (ps.executeUpdate() == 0) {
					no.site = "nopriv";
					return;
				}
			} finally {
				ps.close();
			}
			no.site = "redirect";
			no.user.put("redirect-header", no.getCode("po005"));
			no.user.put("redirect-message", no.getCode("prmsaved"));
			no.user.put("redirect", "projects/projects_show");
			no.user.put("nameValuePair", "&vkn=" + vkn);
		} catch (NumberFormatException | ParseException e) {
			no.site = "nopriv";
		} catch (SQLException e) {
			ComfireLogger.log("ERROR: PROJECTS: Unable to save a milestone of project=" + vkn + ": " + e, 1);
			addErrorMessage(no, no.getCode("prmcsave"));
		}
	}

	private void load(nasObject no, long vkn) throws SQLException, ParseException {
		pdo.put("vkn", String.valueOf(vkn));
		PreparedStatement ps = no.con.prepareStatement("SELECT field01, timestampfield01 FROM prg_projects WHERE intfield01 = ?");
		ps.setLong(1, vkn);
		ResultSet rs = ps.executeQuery();
		try {
			if (rs.next()) {
				pdo.put(NAME, rs.getString(1) == null ? "" : rs.getString(1));
				pdo.put(DATE, rs.getString(2) == null ? "" : new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(rs.getString(2), false));
			}
		} finally {
			rs.close();
			ps.close();
		}
		HashMap selection = new HashMap();
		ps = no.con.prepareStatement("SELECT member_uid, member_name FROM prg_projects_members WHERE object_id = ?");
		ps.setLong(1, vkn);
		rs = ps.executeQuery();
		while (rs.next())
			selection.put("u:" + rs.getString(1), rs.getString(2) == null ? rs.getString(1) : rs.getString(2));
		rs.close();
		ps.close();
		ps = no.con.prepareStatement("SELECT group_right FROM prg_projects_rights WHERE object_id = ? AND group_right IS NOT NULL");
		ps.setLong(1, vkn);
		rs = ps.executeQuery();
		while (rs.next())
			selection.put("g:" + rs.getString(1), rs.getString(1));
		rs.close();
		ps.close();
		no.global.put("projectshms", selection);
	}

	/** Checks the name and the date, then inserts or updates the project and its members. */
	private void save(nasObject no) {
		String name = pdo.containsKey(NAME) ? ((String) pdo.get(NAME)).trim() : "";
		String date = pdo.containsKey(DATE) ? ((String) pdo.get(DATE)).trim() : "";
		if (name.length() == 0)
			addErrorMessage(no, no.getCode("prerr_title"));
		try {
			if (date.length() > 0)
				date = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateForPostgres(date, false);
		} catch (ParseException pe) {
			addErrorMessage(no, no.getCode("prerr_date"));
		}
		if (doErrorMessagesExist(no))
			return;
		boolean insert = !pdo.containsKey("vkn");
		try {
			no.con.setAutoCommit(false);
			String sysdate = GlobalConfig.getParameter("SYSDATE");
			long vkn;
			PreparedStatement ps;
			if (insert) {
				vkn = Long.parseLong(new NasResultSet(no.con).getNextSequenceNumber("serial_id"));
				ps = no.con.prepareStatement("INSERT INTO prg_projects (field01, timestampfield01, intfield01, group_right, user_right, tid, created_from, changed_from, creating_date, changing_date)"
						+ " VALUES (?, ?, ?, 's', ?, ?, ?, ?, " + sysdate + ", " + sysdate + ")");
				ps.setString(4, no.getUser());
				ps.setString(5, no.getUser());
				ps.setString(6, no.getFullName());
				ps.setString(7, no.getFullName());
			} else {
				vkn = Long.parseLong((String) pdo.get("vkn"));
				ps = no.con.prepareStatement("UPDATE prg_projects SET field01 = ?, timestampfield01 = ?, changing_date = " + sysdate + ", changed_from = ? WHERE intfield01 = ?");
				ps.setString(3, no.getFullName());
			}
			ps.setString(1, name);
			if (date.length() > 0)
				ps.setString(2, date);
			else
				ps.setNull(2, java.sql.Types.TIMESTAMP);
			ps.setLong(insert ? 3 : 4, vkn);
			ps.executeUpdate();
			ps.close();
			if (no.global.containsKey("projectshms"))
				saveMembers(no, vkn, (HashMap) no.global.get("projectshms"));
			no.con.commit();
			no.global.remove("projectdataobject");
			no.global.remove("projectshms");
			no.site = "redirect";
			no.user.put("redirect-header", no.getCode("po005"));
			no.user.put("redirect-message", no.getCode(insert ? "prcreated" : "prupdated"));
			no.user.put("redirect", "projects/projects_list_all");
			no.user.put("nameValuePair", "");
		} catch (SQLException e) {
			ComfireLogger.log("ERROR: PROJECTS: Unable to save project: " + e, 1);
			try {
				no.con.rollback();
			} catch (SQLException ignored) {
			}
			addErrorMessage(no, no.getCode("prcsave"));
		} finally {
			try {
				no.con.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	private static void saveMembers(nasObject no, long vkn, HashMap selection) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("DELETE FROM prg_projects_members WHERE object_id = ?");
		ps.setLong(1, vkn);
		ps.executeUpdate();
		ps.close();
		ps = no.con.prepareStatement("DELETE FROM prg_projects_rights WHERE object_id = ?");
		ps.setLong(1, vkn);
		ps.executeUpdate();
		ps.close();
		PreparedStatement member = no.con.prepareStatement("INSERT INTO prg_projects_members (object_id, member_uid, member_name) VALUES (?, ?, ?)");
		PreparedStatement group = no.con.prepareStatement("INSERT INTO prg_projects_rights (object_id, group_right) VALUES (?, ?)");
		for (Iterator it = selection.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.startsWith("u:")) {
				member.setLong(1, vkn);
				member.setString(2, key.substring(2));
				member.setString(3, (String) selection.get(key));
				member.executeUpdate();
			} else if (key.startsWith("g:")) {
				group.setLong(1, vkn);
				group.setString(2, key.substring(2));
				group.executeUpdate();
			}
		}
		member.close();
		group.close();
	}
}
