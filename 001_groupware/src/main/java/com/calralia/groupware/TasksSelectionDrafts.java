/*
 * Keeps a task-view selection in the session map under "taskshms" and ties it to saved drafts of
 * the "tasks_view" drafts site. Before the page is built, onBeforeHtmlLoad starts from the stored
 * selection or an empty map, prefills it, then either loads a draft or saves the selection into
 * one. It stores the result back, plus any loaded draft id. When named page objects are written,
 * onAfterNASGetObject renders the magic-select lists from that shared selection and the drafts
 * block with the current draft id.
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
 * Selection done
 * click save::drafts
 * if(draft exists) { load/update draft }
 * write current data to {!hdsvkn!} {!hdsdrafttitle!} .......
 */
public class TasksSelectionDrafts extends Management {
	
	private HTMLMagicSelect hms = new HTMLMagicSelect();
	
	public TasksSelectionDrafts(){
		super();
	}
	
	public void onBeforeHtmlLoad(nasObject no){
		super.onBeforeHtmlLoad(no);
		HTMLDraftsSite hds = new HTMLDraftsSite("tasks_view", no.getUser());
		HashMap selection;
		if(no.global.containsKey("taskshms")){
			selection = (HashMap) no.global.get("taskshms");
		}
		else{
			selection = new HashMap();
		}
		// The map returned by prefillObject, not the one passed in, is used from here on.
		selection = hms.prefillObject(no, selection, "TASKS");
		// load draft
		long id = -1;
		// Loading wins over saving, so a save request that arrives together with a draft load is
		// not processed.
		if((id = hds.hasToLoadDraft(no.user)) != -1){
			selection = hds.getMemberFromDraft(id);
			no.global.put("TASKS_SELECTION_DRAFT_ID", new StringBuffer("").append(id).toString());
		}
		else if(no.user.containsKey("hdssavenew") || no.user.containsKey("hdssave")){
			if(!hds.updateData(no.user, selection, new HashMap(), new HashMap())){
				// error message
				addErrorMessage(no, no.getCode("hdserr001"));
			}
		}
		// Stored so the magicselect2 and DRAFTS sections, and later requests, see this selection.
		no.global.put("taskshms", selection);
	}
	
	public void onAfterNASGetObject(nasObject no){
		super.onAfterNASGetObject(no);
		if(no.name.equals("magicselect1")){
			try{
				hms.writeMagicSelect(no);
			}catch(NullPointerException npe){
				System.out.println(new StringBuffer("!NP-EXC! TasksSelectionDrafts/onAfterGetNasObject -> ERR WRITE MAGICSELECT1 --> ")
					.append(npe).toString());
			}
		}
		else if(no.name.equals("magicselect2")){
			try{
				HashMap selection;
				if(no.global.containsKey("taskshms")){
					selection = (HashMap) no.global.get("taskshms");
				}
				else{
					selection = new HashMap();
				}
				hms.writeMagicSelected(no, selection);
			}catch(NullPointerException npe){
				System.out.println(new StringBuffer("!NP-EXC! TasksSelectionDrafts/onAfterGetNasObject -> ERR WRITE MAGICSELECT2 --> ")
					.append(npe).toString());
			}
		}
		else if(no.name.equals("DRAFTS")){
			try{
				// With no stored draft id, toString on the missing value throws, and the catch
				// clears the draft fields so no stale draft is shown.
				String hdsvkn = no.global.get("TASKS_SELECTION_DRAFT_ID").toString();
				no.user.put("hdsvkn", hdsvkn);
			}catch(NullPointerException npen){
				no.user.remove("hdsvkn");
				no.user.remove("hdsdrafttitle");
				no.user.remove("hdsdraftdesc");
				no.user.remove("hdsdraftdef");
			}
			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
			HTMLDraftsSite hds = new HTMLDraftsSite("tasks_view", no.getUser());
			hds.setFormatDate(fd);
			File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH"))
				.append("/")
				.append(no.getLanguage())
				.append("/drafts/site.htm")
				.toString());
			try{
				// Errors are printed and swallowed, so a broken drafts page does not stop the
				// response.
				hds.putSite(no.user, f, no.out);
			}catch(Throwable t){
				System.out.println(t.getMessage());
				t.printStackTrace(System.out);
			}
		}
	}
}
