package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;

/**
 * The projects pages but new/edit, notes and selection drafts: the list (projects/
 * projects_list_all) and the pages of one project (vkn) with its members, milestones, comments
 * and tasks. The sort orders PROJECT-ORDER and PROJECTS_*_ORDER default through
 * ProjectsUtilities.checkOrderCmds. A project's pages need access to it (owner or member), else
 * nopriv; projects/projects_delete deletes it on NAS_DELETE, its tasks too when deletetasks is
 * sent (else they are detached), projects/projects_delete_milestone its milestone cvkn.
 * Placeholders: the buttons IMG_NEW, IMG_EDIT, IMG_DELETE, IMG_NEW_MILESTONE,
 * IMG_EDIT_MILESTONE, and the values of prg_projects*, prg_tasks and prg_notes (the project's
 * comments) rows.
 */
public class ProjectsManagement extends Management {

	private nasObject no;

	private ProjectsUtilities pu = new ProjectsUtilities();

	public ProjectsManagement(nasObject no) {
		this.no = no;
	}

	public void onBeforeHtmlLoad(nasObject no) {
		ProjectsUtilities.checkOrderCmds(no);
		if (no.user.containsKey("vkn")) {
			int vkn;
			try {
				vkn = Integer.parseInt((String) no.user.get("vkn"));
			} catch (NumberFormatException nfe) {
				vkn = 0;
			}
			if (!ProjectsUtilities.canUserAccessProject(no.con, vkn, no.getUser())) {
				no.site = "nopriv";
			} else if (no.site.endsWith("projects/projects_delete") && no.user.containsKey("NAS_DELETE")) {
				try {
					new DeleteObjects(no).delProject(String.valueOf(vkn), no.user.containsKey("deletetasks"));
					no.site = "redirect";
					no.user.put("redirect-header", no.getCode("po005"));
					no.user.put("redirect-message", no.getCode("prdeleteok"));
					no.user.put("redirect", "projects/projects_list_all");
					no.user.put("nameValuePair", "");
				} catch (Exception e) {
					ComfireLogger.log("ERROR: PROJECTS: Unable to delete project=" + vkn + ": " + e, 1);
					addErrorMessage(no, no.getCode("prcdelete"));
				}
			} else if (no.site.endsWith("projects/projects_delete_milestone") && no.user.containsKey("NAS_DELETE")) {
				try {
					long cvkn = Long.parseLong((String) no.user.get("cvkn"));
					PreparedStatement ps = no.con.prepareStatement("DELETE FROM prg_projects_milestones WHERE intfield01 = ? AND sid = ?");
					ps.setLong(1, cvkn);
					ps.setLong(2, vkn);
					ps.executeUpdate();
					ps.close();
					no.site = "redirect";
					no.user.put("redirect-header", no.getCode("po005"));
					no.user.put("redirect-message", no.getCode("prmdeleted"));
					no.user.put("redirect", "projects/projects_show");
					no.user.put("nameValuePair", "&vkn=" + vkn);
				} catch (Exception e) {
					ComfireLogger.log("ERROR: PROJECTS: Unable to delete milestone=" + no.user.get("cvkn") + ": " + e, 1);
					addErrorMessage(no, no.getCode("prmcdelete"));
				}
			}
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		try {
			if (no.name.equals("IMG_NEW"))
				no.value = pu.getNewButton(no);
			else if (no.name.equals("IMG_EDIT"))
				no.value = pu.getEditButton(no);
			else if (no.name.equals("IMG_DELETE"))
				no.value = pu.getDeleteButton(no);
			else if (no.name.equals("IMG_NEW_MILESTONE"))
				no.value = pu.getNewMilestoneButton(no);
			else if (no.name.equals("IMG_EDIT_MILESTONE"))
				no.value = pu.getEditDeleteMilestoneButton(no);
			else if (no.name.indexOf(".prg_projects") != -1 || no.name.indexOf(".prg_tasks.") != -1 || no.name.indexOf(".prg_notes.") != -1)
				no.value = format(no, no.name.substring(no.name.lastIndexOf('.') + 1), no.name.indexOf(".prg_tasks.") != -1);
		} catch (Exception e) {
			ComfireLogger.log("ERROR: PROJECTS: uid=" + no.getUser() + ": Unable to show " + no.name + ": " + e, 1);
		}
	}

	/**
	 * A column's value for the page: dates in the user's format (a past end date marked), owners
	 * and authors by name, of a task its status, priority and the kinds of duration and cost;
	 * any other text escaped.
	 */
	static String format(nasObject no, String column, boolean task) {
		String value = no.value;
		if (value == null || value.length() == 0)
			return "&nbsp;";
		if (column.startsWith("timestampfield"))
			return ProjectsUtilities.formatDate(no, value, false, true);
		if (column.equals("creating_date") || column.equals("changing_date"))
			return ProjectsUtilities.formatDate(no, value, true, false);
		if (column.equals("user_right") || column.equals("tid"))
			return TagConvert.removeSpecialTags(TasksUtilities.getFullName(no.getLDAP(), value));
		if (task && column.equals("field05"))
			return ProjectsUtilities.formatStatus(no, value, true);
		if (task && column.equals("field04"))
			return "<img src=\"" + nasObject.imgDir + "icons/" + ProjectsUtilities.formatPriority(value) + ".png\" border=\"0\" alt=\"" + ProjectsUtilities.formatPriority(value) + "\">";
		if (task && (column.equals("field06") || column.equals("field08")))
			return ProjectsUtilities.getSpecialIdentifiers(no, value);
		return TagConvert.replaceTag(TagConvert.removeSpecialTags(value), "\n", "<br>");
	}
}
