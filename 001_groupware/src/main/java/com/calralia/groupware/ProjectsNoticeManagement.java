package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLNoticeList;

import java.io.File;

/**
 * The notes of a project (projects/projects_show_notice, vkn), as the notes pages of tasks and
 * appointments: only with access to the project, else nopriv; NOTICE writes the notes list
 * (HTMLNoticeList, notice/list.htm) with the project's new, edit and delete buttons. The other
 * placeholders are those of the project pages.
 */
public class ProjectsNoticeManagement extends ProjectsManagement {

	public ProjectsNoticeManagement(nasObject no) {
		super(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		if (!no.name.equals("NOTICE")) {
			super.onAfterNASGetObject(no);
			return;
		}
		ProjectsUtilities pu = new ProjectsUtilities();
		HTMLNoticeList hnl = new HTMLNoticeList(no.getUser(), (String) no.user.get("vkn"));
		try {
			hnl.addAdditionalButtons(pu.getNewButton(no) + pu.getEditButton(no) + pu.getDeleteButton(no));
		} catch (Exception e) {
			ComfireLogger.log("ERROR: PROJECTS: uid=" + no.getUser() + ": Unable to render the notes buttons: " + e, 1);
		}
		if (!hnl.getData(no))
			addErrorMessage(no, hnl.getError());
		hnl.showErrors(getErrorMessagesForPage(no));
		hnl.putNoticePage(no, new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/notice/list.htm"));
		no.value = "";
	}
}
