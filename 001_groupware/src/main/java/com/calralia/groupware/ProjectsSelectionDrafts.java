/*
 * Lets a user pick the members and groups of a project with a magic select, and keep or reload
 * that pick as a draft of the projects_view drafts. Before the page loads, the selection is taken
 * from the session key projectshms and run through the shared select. It is then replaced by a
 * draft being loaded, or saved as a draft on request, and put back under projectshms; the posted
 * name and date fields are copied into projectdataobject. While the page's objects are written,
 * magicselect1, magicselect2 and DRAFTS render the choices, the stored selection and the drafts
 * box.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.HTMLMagicSelect;
import com.calralia.tools.date.FormatDate;

import java.io.File;
import java.util.HashMap;

/**
 * The selection of users and groups of a project (projects/projects_selection_drafts), as
 * TasksSelectionDrafts does it for tasks: a magic select kept in the session as "projectshms"
 * (ProjectsNewEdit saves it as the project's members and groups), with drafts of the module
 * projects_view. The project form's name and date posted here go into its "projectdataobject".
 */
public class ProjectsSelectionDrafts extends Management {
	
	/**
	 * One select per page instance, used by both hooks.
	 */
	private HTMLMagicSelect hms = new HTMLMagicSelect();
	
	public ProjectsSelectionDrafts(){
		super();
	}
	
	public void onBeforeHtmlLoad(nasObject no){
		super.onBeforeHtmlLoad(no);
		HTMLDraftsSite hds = new HTMLDraftsSite("projects_view", no.getUser());
		HashMap selection;
		if(no.global.containsKey("projectshms")){
			selection = (HashMap) no.global.get("projectshms");
		}
		else{
			selection = new HashMap();
		}
		selection = hms.prefillObject(no, selection, "PROJECTS");
		// load draft
		long id = -1;
		// A draft id other than -1 means a draft is to be loaded: it replaces the selection
		// outright, and its id is kept in global for the DRAFTS box to pick up.
		if((id = hds.hasToLoadDraft(no.user)) != -1){
			selection = hds.getMemberFromDraft(id);
			no.global.put("PROJECTS_SELECTION_DRAFT_ID", new StringBuffer("").append(id).toString());
		}
		else if(no.user.containsKey("hdssavenew") || no.user.containsKey("hdssave")){
			// Only the member selection is saved; the two further maps are passed empty.
			if(!hds.updateData(no.user, selection, new HashMap(), new HashMap())){
				// error message
				addErrorMessage(no, no.getCode("hdserr001"));
			}
		}
		no.global.put("projectshms", selection);
		HashMap pdo = (HashMap) no.global.get("projectdataobject");
		String[] fields = { "rs1.prg_projects.field01", "rs1.prg_projects.timestampfield01" };
		// The loop condition skips the copy when no project form object is in the session, and
		// only fields the user actually posted overwrite it.
		for (int i = 0; pdo != null && i < fields.length; i++)
			if (no.user.containsKey(fields[i]))
				pdo.put(fields[i], no.user.get(fields[i]));
	}
	
	public void onAfterNASGetObject(nasObject no){
		super.onAfterNASGetObject(no);
		if(no.name.equals("magicselect1")){
			try{
				hms.writeMagicSelect(no);
			}catch(NullPointerException npe){
				System.out.println(new StringBuffer("!NP-EXC! ProjectsSelectionDrafts/onAfterGetNasObject -> ERR WRITE MAGICSELECT1 --> ")
					.append(npe).toString());
			}
		}
		else if(no.name.equals("magicselect2")){
			try{
				HashMap selection;
				if(no.global.containsKey("projectshms")){
					selection = (HashMap) no.global.get("projectshms");
				}
				else{
					selection = new HashMap();
				}
				hms.writeMagicSelected(no, selection);
			}catch(NullPointerException npe){
				System.out.println(new StringBuffer("!NP-EXC! ProjectsSelectionDrafts/onAfterGetNasObject -> ERR WRITE MAGICSELECT2 --> ")
					.append(npe).toString());
			}
		}
		else if(no.name.equals("DRAFTS")){
			try{
				// With no draft id stored, toString on the missing value throws
				// NullPointerException, and the catch removes all four draft values from the
				// request before the box is written.
				String hdsvkn = no.global.get("PROJECTS_SELECTION_DRAFT_ID").toString();
				no.user.put("hdsvkn", hdsvkn);
			}catch(NullPointerException npen){
				no.user.remove("hdsvkn");
				no.user.remove("hdsdrafttitle");
				no.user.remove("hdsdraftdesc");
				no.user.remove("hdsdraftdef");
			}
			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
			HTMLDraftsSite hds = new HTMLDraftsSite("projects_view", no.getUser());
			hds.setFormatDate(fd);
			// The template path is HTMLPATH, then the language, then drafts/site.htm; for the
			// language en that gives HTMLPATH/en/drafts/site.htm.
			File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH"))
				.append("/")
				.append(no.getLanguage())
				.append("/drafts/site.htm")
				.toString());
			try{
				hds.putSite(no.user, f, no.out);
			}catch(Throwable t){
				System.out.println(t.getMessage());
				t.printStackTrace(System.out);
			}
		}
	}
}
