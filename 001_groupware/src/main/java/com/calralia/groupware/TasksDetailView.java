/*
 * Renders the detail pages of one task and handles the actions posted to them: showing the task,
 * reminding participants, deleting with a mail to members, attachments and links. onBeforeHtmlLoad
 * runs first. It resolves a folder, loads the merged folder permissions into oclp, checks the read
 * right and then branches on the suffix of no.site. onAfterNASGetObject then rewrites no.value for
 * each placeholder name, first by mapped task field and then by site. getObject switches
 * oxfolderobject and oclp to the folder that holds the task and sets id and name, which the
 * Linkable methods read.
 */
package com.calralia.groupware;

import com.calralia.groupware.attachments.AttachedTo;
import com.calralia.groupware.attachments.AttachmentsSite;
import com.calralia.groupware.links.Linkable;
import com.calralia.groupware.links.Module;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLConfirmation;
import com.calralia.tools.MailHandle;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Participants;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance is handed to AttachmentsSite and LinksSite as the object they work on, and the
 * interface methods below answer from the same request state.
 */
public class TasksDetailView extends Management implements AttachedTo, Linkable, Module {
	
	private nasObject no;
	
	/**
	 * Stays -1 until getObject runs, so getLinkParameters called earlier sends vkn "-1".
	 */
	private long id = -1;
	
	/**
	 * Task title from field01, set by getObject; it stays null when no row matches or getObject
	 * has not run.
	 */
	private String name = null;
	
	/**
	 * First set by createFolderDeps from the requested or standard folder, then replaced by
	 * getObject with the folder that holds the task. canChangeObject, canDeleteObject,
	 * canCreateObject and OX_FOLDER_NAME read whichever is current, and a createFolderDeps failure
	 * leaves it null.
	 */
	private Map oxfolderobject;
	
	/**
	 * Read only by canReadObject; the other permission helpers compute their own local copy. It is
	 * set to null when vkn is not a number, which makes every read check fail.
	 */
	private OCLPermission oclp;
	
	/**
	 * Leaves the no field null; getObject is the only other place that sets it, and getId, the
	 * permission helpers and getValueFromRS read that field.
	 */
	public TasksDetailView() {}
	
	public TasksDetailView(nasObject no) {
		this.no = no;
	}
	
	/**
	 * The order matters. The standard folder is resolved first so createFolderDeps has a folder to
	 * load. The read check uses the oclp of the task's folder that getObject sets. Setting the
	 * site to "nopriv" also skips every action branch below, because "nopriv" ends with none of
	 * the tested paths.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		
		//Get the task standard folder if no folder is given
		if (!no.global.containsKey("oxfolder_id")) {
			// Only runs when the request names no folder; createFolderDeps then falls back to the
			// key stored here.
			try {
				String oxsf = OXFolderTools.getTaskStandardFolder(no.getUser(), no.con);
				// An empty result means the user has no task standard folder, so the page is
				// denied instead of loading a folder with no id.
				if (oxsf.length() > 0) no.global.put("oxtaskstandardfolder", oxsf);
				else no.site = "nopriv";
			} catch (SQLException sqle) {
				ComfireLogger.log("ERROR: TASKS: uid="+no.getUser()+": Unable to fetch task standard folder: "+sqle, 1);
				sqle.printStackTrace();
				no.site = "nopriv";
			}
		}

		// Runs even when the site is already nopriv. When neither folder key exists,
		// oxfolderobject keeps its previous value, which is null on a fresh instance.
		createFolderDeps(no);		
		// The rights are those of the folder the task is in (as getObject finds it), not of the
		// folder the user came from.
		if (no.user.containsKey("vkn")) {
			// getObject also stores the parameter in the no field, which canReadObject on the next
			// line reads.
			try { getObject(Long.parseLong((String)no.user.get("vkn")), no); }
			catch (NumberFormatException nfe) { oclp = null; }
		}
		
		// With a vkn the owner comes from prg_tasks; a missing row gives null, so only the
		// read-all right passes. Example: a user with only read-own rights on a task created by
		// another uid gets false and the site becomes nopriv.
		if (!no.user.containsKey("vkn") || !canReadObject(getObjectOwner((String)no.user.get("vkn")))) {
			ComfireLogger.log("WARN: TasksDetailView: uid="+no.getUser()+": No 'vkn' given!", 3);
			no.site = "nopriv";
		}
		
		if (no.site.endsWith("tasks/tasks_show")) {
			// The HTMLConfirmSave key alone triggers storing; storeConfirmation decides which of
			// its steps apply.
			if (no.user.containsKey("HTMLConfirmSave")) storeConfirmation(no);
		} else if (no.site.endsWith("tasks/tasks_show_participant")) {
			// The default sort is set only when no order is present yet, so an existing order is
			// left untouched.
			if (!no.global.containsKey("TASKS_SHOW_ORDER")) no.global.put("TASKS_SHOW_ORDER", "UPPER(member_name) DESC");
			
			//Confirm
			if (no.user.containsKey("inform-open-members")) {
				// Redirects only when rememberForConfirmation returns more than zero; otherwise
				// the participant page renders as usual.
				if (HTMLConfirmation.rememberForConfirmation(no, new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/mail/task_remember.htm"), "prg_tasks", "prg_tasks_members", (String)no.user.get("vkn"))>0) {
					no.user.put("redirect-message", no.getCode("gl023"));
					no.user.put("redirect-header", no.getCode("ta006"));
					no.user.put("redirect", "tasks/tasks_show_participant");
					// For vkn 42 this yields "&vkn=42", so the redirect returns to the same task.
					no.user.put("nameValuePair", new StringBuffer("&vkn=").append(no.user.get("vkn").toString()).toString());
					no.site = "redirect";
				}
			}
		} else if (no.site.endsWith("tasks/tasks_delete")) {
			// The delete link carries no DELETE key, so following it only shows the page; deletion
			// needs the DELETE parameter as well.
			if (no.user.containsKey("DELETE") && no.user.containsKey("vkn")) {
				if (!canDeleteObject(getObjectOwner((String)no.user.get("vkn")))) no.site = "nopriv";
				else try {
					// The mail to members is sent before delTask. If sending throws, control jumps
					// to the catch and the task is not deleted.
					MailHandle mh = new MailHandle();
					// A non-numeric smtpport throws here and also ends in the catch without
					// deleting.
					mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String)no.global.get("smtpport")));
					mh.setLanguage(no.getLanguage());
					mh.setFrom(no.getUserEmail());
					mh.setTemplate(new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/mail/task_delete.htm"));
					// The handle is closed in the finally below even when sending fails.
					com.calralia.groupware.ldap.UserGroupHandle ugh = com.calralia.groupware.ldap.Factory.newUserGroupHandle(no.getLDAP());
					Participants pc = new Participants();
					pc.setUserGroupHandle(ugh);
					try { mh.sendPrefilledMessage(pc, no.con, "prg_tasks", "prg_tasks_members", (String)no.user.get("vkn")); }
					finally { ugh.close(); }
					
					 // After deletion the redirect goes to the list with an empty nameValuePair,
					 // since the task can no longer be shown.
					 new DeleteObjects(no).delTask(no.user.get("vkn").toString());
					 no.site = "redirect";
					 no.user.put("redirect-header", no.getCode("ta006"));
					 no.user.put("redirect-message", no.getCode("tadeleteok"));
					 no.user.put("redirect", "tasks/tasks_list");
					 no.user.put("nameValuePair", "");					
				} catch (Exception e) {
					com.calralia.server.ComfireLogger.log("ERROR: Unable to delete task: "+((String)no.user.get("vkn")), 1);
					e.printStackTrace();
					addErrorMessage(no,no.getCode("tacdelete"));
				}
			}
				
		} else if (no.site.endsWith("tasks/tasks_show_attachments")) {
			// The write right for attachment changes is judged against the owner read from
			// prg_tasks.
			AttachmentsSite as = new AttachmentsSite(this, no.con, canChangeObject(getObjectOwner((String)no.user.get("vkn"))), no.getUrl(), no.getId());
			as.setLanguage(no.getLanguage());
			
			//Check User Input
			if (!as.updateDatabase(no.user)) addErrorMessage(no,as.getErrorMessage());
			
			as.close();
		} else if (no.site.endsWith("tasks/tasks_show_linkage")) {
			// getObject runs before LinksSite is built, so id, name and folder describe the task
			// named by vkn.
			getObject(Long.parseLong((String)no.user.get("vkn")), no);
			com.calralia.groupware.links.LinksSite ls = new com.calralia.groupware.links.LinksSite(this, no.con, new com.calralia.groupware.links.NASSession(no), no.getLanguage());
			
			//Modify
			if (!ls.updateDatabase(no.user)) addErrorMessage(no,ls.getErrorMessage());
			
			ls.close();
		}
		// Called last, after the branches above may have changed no.site to nopriv or redirect.
		super.onBeforeHtmlLoad(no);
	}
	
	public void onAfterNASGetObject(nasObject no) {
		//Check if we have to adjust values
		String fn = TasksUtilities.getMappedName(no.name);
		if (fn != null)
		{
			if (fn.equals("start_date") || fn.equals("end_date")) {
				// An empty or blank date shows the tasks_not_specified text instead of a formatted
				// date.
				if (no.value != null && no.value.trim().length()!=0) no.value = TasksUtilities.formatDate(no.getLanguage(), no.value, false, true);
				else no.value = no.getCode("tasks_not_specified");
			} else if (fn.equals("creation_time") || fn.equals("last_modified")) {
				if (no.value != null && no.value.trim().length()!=0) no.value = TasksUtilities.formatDate(no.getLanguage(), no.value, false, false);
				else no.value = no.getCode("tasks_not_specified");
			} else if (fn.equals("priority")) no.value = new StringBuffer().append("<img src=\"").append(nasObject.imgDir).append("/icons/").append(TasksUtilities.formatPriority(no.getLanguage(), no.value, false)).append(".png\" border=\"0\">").toString();
			else if (fn.equals("percent_complete")) no.value = TasksUtilities.formatPercentComplete(no.value);
			else if (fn.equals("should_cost") || fn.equals("is_cost") || fn.equals("should_duration") || fn.equals("is_duration")) {
				try {
					// Language "de" gives the locale parts "de" and "DE". Text that does not parse
					// as a number is left as it was.
					no.value = (new com.calralia.tools.number.FormatNumber(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())).formatNumber(Double.parseDouble(no.value));
				} catch (NumberFormatException nfe) { }
			}
			else if (fn.equals("duration_type") || fn.equals("cost_type")) no.value = no.getCode(TasksUtilities.unitLabelKey(no.value));
			else if (fn.equals("create_by") || fn.equals("owner")) no.value = TasksUtilities.getFullName(no.getLDAP(), no.value);
			else if (fn.equals("description")) {
				// Tags are stripped first, so the <br> added next is not passed through
				// removeSpecialTags.
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
				no.value = com.calralia.tools.tag.TagConvert.replaceTag(no.value, "\n", "<br>");
			}
			else if (fn.equals("project_id")) {
				// The stored project id is replaced by the project name, which is then stripped of
				// special tags.
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(TasksUtilities.getProjectName(no.con, no.getLanguage(), no.value));
			} else {
				// Empty values become &nbsp; so the table cell still renders.
				if (no.value == null || no.value.trim().length()==0) no.value = "&nbsp;";
				else no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
			}
		
		} else {
			//Check if we have to set icon images
			if (no.name.equals("IMG_NEW")) no.value = getNewButton();
			else if (no.name.equals("IMG_EDIT")) no.value = getChangeButton();
			else if (no.name.equals("IMG_DELETE")) no.value = getDeleteButton();
			else if (no.name.equals("OX_FOLDER_NAME")) {
				// Stays "unknown" when the folder map yields no name.
				no.value = "unknown";
				if (OXFolderTools.getName(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject))!=null) no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(OXFolderTools.getName(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject)));
			}
		}
		
		if (no.site.endsWith("tasks/tasks_show")) {
			// Planned and actual values come from rs1, and the difference is shown in parentheses
			// only when both exist.
			if (no.name.equals("DIFF_WORK")) {
				String num1 = getValueFromRS("should_duration");
				String num2 = getValueFromRS("is_duration");
				if (num1 != null && num2 != null) no.value = "("+TasksUtilities.calculateValues(no.getLanguage(), num1, num2)+")";
			} else if (no.name.equals("DIFF_COST")) {
				String num1 = getValueFromRS("should_cost");
				String num2 = getValueFromRS("is_cost");
				if (num1 != null && num2 != null) no.value = "("+TasksUtilities.calculateValues(no.getLanguage(), num1, num2)+")";
			} else if (no.name.equals("TASKS_CONFIRMATION")) {
				// Renders the confirmation block for the current user from the confirmation.htm
				// template.
				no.value = HTMLConfirmation.getConfirmation(no.con, new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/confirmation/confirmation.htm"), no.getPUID(), "prg_tasks_members", (String)no.user.get("vkn"));
			} else if (no.name.equals("TASKS_CONFIRMATION_BUTTON")) {
				no.value = HTMLConfirmation.getConfirmationButton(no, "prg_tasks_members", (String)no.user.get("vkn"));
			} else if (no.name.equals("NOTIFICATION")) {
				// Only participants of the task see the notification row; anyone else gets a
				// single space, so the placeholder renders blank.
				if (this.isParticipant((String)no.user.get("vkn"),no.getPUID())) {
					no.value = "<tr><td><table cellpadding=\"5\" cellspacing=\"0\" width=\"100%\"><tr><td class=\"td-feld-bes\">"+no.getCode("tasks_notification")+":</td><td class=\"td-feld-inhalt\">"+no.value+"</td></tr></table></td></tr>\n"; 
				} else no.value = " ";
			}
		} else if (no.site.endsWith("tasks/tasks_show_participant")) {
			if (no.name.endsWith("prg_tasks_members.confirm")) {
				// "t" shows the yes text, "f" shows the no text, and any other value shows gl015.
				if (no.value.equals("t")) no.value = new StringBuffer().append("<font class=\"task-status-yes\">").append(no.getCode("gl013")).append("</font>").toString();
				else if (no.value.equals("f")) no.value = new StringBuffer().append("<font class=\"task-status-no\">").append(no.getCode("gl014")).append("</font>").toString();
				else no.value = no.getCode("gl015");
			} else if (no.name.equals("rs2.prg_tasks_members.member_name")) {
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
			} else if (no.name.equals("rs2.prg_tasks_members.reason")) {
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
			} else if (no.name.equals("rs2.prg_tasks_comments.title")) {
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
			} else if (no.name.equals("rs2.prg_tasks_comments.member_name")) {
				no.value = com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value);
			} else if (no.name.equals("rs2.prg_tasks_comments.comment")) {
				// Special tags are stripped before newlines become <br>, as in the description
				// field.
				no.value = com.calralia.tools.tag.TagConvert.replaceTag(com.calralia.tools.tag.TagConvert.removeSpecialTags(no.value), "\n", "<br>");
			}			
		} else if (no.site.endsWith("tasks/tasks_show_notice")) {
			if (no.name.equals("NOTICE")) {
				// Adding the buttons may fail; that is only logged and the notice list still
				// renders.
				com.calralia.tools.HTMLNoticeList hnl = new com.calralia.tools.HTMLNoticeList(no.getUser(), (String)no.user.get("vkn"));
				
				try { hnl.addAdditionalButtons(new StringBuffer().append(getNewButton()).append(getChangeButton()).append(getDeleteButton()).toString()); }
				catch (Exception e) { ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Unable to render notice:", 1); }
				File f = new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/notice/list.htm");
				
				hnl.showErrors(this.getErrorMessagesForPage(no));
				if (!hnl.getData(no)) addErrorMessage(no,hnl.getError());
				hnl.putNoticePage(no, f);
				
				// Emptied so that the placeholder text itself adds nothing to the page.
				no.value = "";
			}
		} else if (no.site.endsWith("tasks/tasks_show_linkage")) {
			if (no.name.equals("LINKAGE")) {
				// getObject runs again here so that LinksSite, built during rendering, sees this
				// task's id, name and folder.
				getObject(Long.parseLong((String)no.user.get("vkn")), no);
				com.calralia.groupware.links.LinksSite ls = new com.calralia.groupware.links.LinksSite(this, no.con, new com.calralia.groupware.links.NASSession(no), no.getLanguage());
				try { ls.renderLinks(no.out, new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/" + "links/links.htm"), no);
				} catch (IOException e) {
					com.calralia.server.ComfireLogger.log("Error while rendering site for links.", 1);
				}
				ls.close();
			}
		} else if (no.site.endsWith("tasks/tasks_show_attachments")) {
			if (no.name.equals("ATTACHMENTS")) {
				try {
					// During rendering, the write right is judged against create_by from rs1
					// rather than a fresh query.
					AttachmentsSite as = new AttachmentsSite(this, no.con, canChangeObject(getValueFromRS("create_by")), no.getUrl(), no.getId());
					as.setLanguage(no.getLanguage());
					as.setFormName("tasks");
					// The finally closes the site even when rendering throws.
					try { as.renderAttachments(no.out, new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/" + "attachments/attachments.htm")); }
					finally { as.close(); }
				} catch (IOException ioe) {
					ComfireLogger.log("ERR: TasksDetailView: uid="+no.getUser()+": Unable to render attachments:", 1);
					ioe.printStackTrace();
				}
			}
		}
		
		super.onAfterNASGetObject(no);
	}
	
	public void modified(int numOfAttachments) throws Exception {
		// Sets the change time from the SYSDATE parameter, the changer's full name and intfield07
		// to the attachment count for the row of getId. For three attachments, intfield07 becomes
		// 3. SQL errors propagate to the caller, and the statement is closed in the finally.
		PreparedStatement pst = no.con.prepareStatement(new StringBuffer().append("UPDATE prg_tasks SET changing_date = ").append(GlobalConfig.getParameter("SYSDATE")).append(", changed_from = ?, intfield07 = ? WHERE intfield01 = ").append(getId()).toString());
		try {
			pst.setString(1, no.getFullName());
			pst.setInt(2, numOfAttachments);
			pst.execute();
		} finally {
			pst.close();
		}
	}
	
	public String getModuleName() {
		return "tasks";
	}
	
	public long getId() {
		// Parses vkn on every call; it throws NumberFormatException when vkn is missing or not a
		// number.
		return Long.parseLong((String)no.user.get("vkn"));
	}
	
	public boolean isReadable() {
		// Passes the user's own uid as the owner, so a read-own right is enough here.
		return canReadObject(no.getUser());
	}
	
	public Map getLinkParameters() {
		HashMap mp = new HashMap();
		mp.put("SITE", "tasks/tasks_show");
		// Uses the id from getObject, not vkn, so getObject must run first.
		mp.put("vkn", String.valueOf(id));
		
		return mp;
	}
	
	public String getObjectTitle() {
		return name;
	}
	
	public com.calralia.groupware.links.Linkable getObject(long id, nasObject no) {
		// Replaces the no field and id, then the title, folder and permissions. A failure part way
		// keeps the earlier values for the rest, and this instance is returned in every case.
		this.no = no;
		this.id = id;
		
		Statement st = null;
		try {
			st = no.con.createStatement();
			// id is a long, so only digits reach the query text.
			ResultSet rs = st.executeQuery(new StringBuffer("SELECT field01 FROM \"prg_tasks\" WHERE intfield01 = ").append(String.valueOf(id)).toString());
			// Without a matching row, name keeps its previous value.
			if (rs.next()) name = rs.getString(1);
			rs.close();
			
			// The folder is looked up from the task id, so the permissions are those of the folder
			// holding the task.
			oxfolderobject = com.calralia.groupware.InitWorker.oxfolderpool.requestOXFolderObject(no.global, String.valueOf(OXFolderTools.getFolderFromTaskID(String.valueOf(id), no.getUser(), no.con)), no.con);
			oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
			
			return this;
		} catch (Exception e) {
			ComfireLogger.log("ERROR: TasksDetailView: getObject: Unable to fetch object '"+id+"' for linkage: ", 1);
			e.printStackTrace();
			return this;
		}
		finally {
			// Errors on closing are ignored so that they cannot replace the returned value.
			try { if (st != null) st.close(); }
			catch (SQLException sqle) { }
		}
		
	}
	
	private void createFolderDeps(nasObject no) {
		try {			
			// A requested folder id wins over the standard folder.
			if (no.global.containsKey("oxfolder_id")) oxfolderobject = com.calralia.groupware.InitWorker.oxfolderpool.requestOXFolderObject(no.global, (String)no.global.get("oxfolder_id"), no.con);
			else if (no.global.containsKey("oxtaskstandardfolder")) oxfolderobject = com.calralia.groupware.InitWorker.oxfolderpool.requestOXFolderObject(no.global, (String)no.global.get("oxtaskstandardfolder"), no.con);
			oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
			
			// If no permissions come back, this call throws NullPointerException and the catch
			// below denies the page.
			if (!oclp.isFolderVisible()) no.site = "nopriv";
		} catch (Exception e) {
			ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Unable to fetch OCLP: "+e, 1);
			e.printStackTrace();
			// Cleared so that later permission checks do not use a folder from before the failure.
			oxfolderobject = null;
			no.site = "nopriv";
		}
		
	}
	
	/**
	 * Gets the object owner (create_by) for a given objectID from the database.
	 * @param objectID	The object identification number as identified in prg_tasks.
	 * @return created_from	The uid of the object owner.
	 */
	private String getObjectOwner(String objectID) {
		String oo = null;
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			pst = no.con.prepareStatement("SELECT created_from FROM prg_tasks WHERE intfield01 = ?");
			pst.setLong(1, Long.parseLong(objectID));
			rs = pst.executeQuery();
			// When several rows match, the last one wins. A missing row, a non-numeric id or an
			// SQL error returns null.
			while (rs.next()) {
				oo = rs.getString(1);
			}
		} catch (SQLException | NumberFormatException sqle) {
			ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Can't get Object Owner for objectID: "+objectID, 1);
		}
		finally {
			try { if (rs != null) rs.close(); }
			catch (SQLException sqle) { }
			try { if (pst != null) pst.close(); }
			catch (SQLException sqle) { }
		}
		return oo;
	}
	
	/**
	 * Checks if the current user (no.getUser) can view the given task information.
	 * @param created_from	The uid of the object owner.
	 * @return true = user can view object, false = user can't view object.
	 */
	private boolean canReadObject(String created_from) {
		// Uses the field, so the result reflects the last createFolderDeps or getObject. A null
		// owner never equals the user, so only read-all passes.
		if (oclp != null) {
			if (oclp.canReadAllObjects()) return true;
			else if (oclp.canReadOwnObjects() && no.getUser().equals(created_from)) return true;
		}
		return false;
	}
	
	/**
	 * Checks if the current user (no.getUser) can change the given task information.
	 * @param created_from	The uid of the object owner.
	 * @return true = user can change object, false = user can't change object.
	 */
	private boolean canChangeObject(String created_from) {
		// The local copy shadows the field and is recomputed from the current oxfolderobject on
		// every call.
		OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
		if (oclp != null) {
			if (oclp.canWriteAllObjects()) return true;
			else if (oclp.canWriteOwnObjects() && no.getUser().equals(created_from)) return true;
		}
		return false;
	}
	
	/**
	 * Checks if the current user (no.getUser) can delete the given task information.
	 * @param created_from	The uid of the object owner.
	 * @return true = user can delete object, false = user can't delete object.
	 */
	private boolean canDeleteObject(String created_from) {
		OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
		if (oclp != null) {
			if (oclp.canDeleteAllObjects()) return true;
			else if (oclp.canDeleteOwnObjects() && no.getUser().equals(created_from)) return true;
		}
		return false;
	}
	
	/**
	 * Checks if the current user (no.getUser) can create task objects in the folder.
	 * @param created_from	The uid of the object owner.
	 * @return true = user can create object, false = user can't create object.
	 */
	private boolean canCreateObject(String created_from) {
		OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
		// Only the folder's create right decides the result.
		if (oclp != null) if (oclp.canCreateObjects()) return true;
		return false;
	}
	
	/**
	 * Returns the valid HTML code that renders the create button
	 * @return String 		The HTML code for the create button
	 */
	private String getNewButton() {
		String but = "";
		// Passes the user's own uid, as isReadable does.
		if (canCreateObject(no.getUser())) {
			but =
				new StringBuffer().append("<a href=\"").append(no.getUrlWithId()).append("&SITE=tasks/tasks_new\">").
					append("<img src=\"").append(nasObject.imgDir).append("/icons/item_new.png\" border=\"0\" alt=\"").
					append(no.getCode("tasks_new")).
					append("\" title=\"").
					append(no.getCode("tasks_new")).append("\">").
					append("</a>&nbsp;&nbsp;&nbsp;").toString();
		}
		return but;
	}
	
	/**
	 * Returns the valid HTML code that renders the change button
	 * @return String 		The HTML code for the change button
	 */
	private String getChangeButton() {
		String but = "";
		// The owner comes from create_by in rs1, so rs1 must be present when the button renders.
		if (canChangeObject(getValueFromRS("create_by"))) {
			but =
				new StringBuffer().append("<a href=\"").append(no.getUrlWithId()).append("&SITE=tasks/tasks_new&vkn=").append((String)no.user.get("vkn")).append("&chparam=true\">").
					append("<img src=\"").append(nasObject.imgDir).append("/icons/item_edit.png\" border=\"0\" alt=\"").
					append(no.getCode("tasks_edit")).
					append("\" title=\"").
					append(no.getCode("tasks_edit")).append("\">").
					append("</a>&nbsp;&nbsp;&nbsp;").toString();
		}
		return but;
	}
	
	/**
	 * Returns the valid HTML code that renders the delete button
	 * @return String 		The HTML code for the delete button
	 */
	private String getDeleteButton() {
		String but = "";
		if (canDeleteObject(getValueFromRS("create_by"))) {
			but =
				new StringBuffer().append("<a href=\"").append(no.getUrlWithId()).append("&SITE=tasks/tasks_delete&vkn=").append((String)no.user.get("vkn")).append("&chparam=true\">").
					append("<img src=\"").append(nasObject.imgDir).append("/icons/item_delete.png\" border=\"0\" alt=\"").
					append(no.getCode("tasks_delete")).
					append("\" title=\"").
					append(no.getCode("tasks_delete")).append("\">").
					append("</a>&nbsp;&nbsp;").toString();
		}
		return but;
	}
	
	private boolean isParticipant(String objectID, String uid) {
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			// The uid is matched with LIKE, and one matching row is enough for true. Any error
			// gives false.
			pst = no.con.prepareStatement("SELECT member_name FROM prg_tasks_members WHERE object_id = ? AND member_uid LIKE ?");
			pst.setLong(1, Long.parseLong(objectID));
			pst.setString(2, uid);
			rs = pst.executeQuery();
			if (rs.next()) return true;
		} catch (Exception e) {
			ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Unable to check if uid: '"+uid+"' is participant for objectID: "+objectID, 1);
			e.printStackTrace();
		}
		finally {
			try { if (rs != null) rs.close(); }
			catch (SQLException sqle) { }
			try { if (pst != null) pst.close(); }
			catch (SQLException sqle) { }
		}
		return false;
	}
	
	private String getValueFromRS(String name) {
		// Builds the key "rs1.prg_tasks." plus the mapped column and returns null when that key is
		// absent from the rs1 map.
		return (String)((Map)no.user.get("rs1")).get(new StringBuffer("rs1.prg_tasks.").append(TasksUtilities.getMappedField(name)).toString());
	}
	
	/**
	 * Runs two independent steps. A non-empty notification time is stored first. Then a
	 * confirmation reason, if given, is stored with its comment, which defaults to "". Each step
	 * sets the redirect when it succeeds; an error is logged and shown on the task page.
	 */
	private void storeConfirmation(nasObject no) {
		// Saved so the page can be restored when an error occurs after a redirect was set.
		String site = no.site;
		String time = (String)no.user.get("rs2.prg_tasks_notification.notification");
		// A null or blank time skips the notification step.
		if (time != null && time.trim().length()!=0) {
			try {
				com.calralia.tools.RightsHandle.updateNotification(no.con, "prg_tasks_notification", (String)no.user.get("vkn"), no.getPUID(), time);
				no.user.put("redirect-message", no.getCode("gl024"));
				no.user.put("redirect-header", no.getCode("ta006"));
				no.user.put("redirect", "tasks/tasks_show");
				no.user.put("nameValuePair", new StringBuffer("&vkn=").append((String)no.user.get("vkn")).toString());
				no.site = "redirect";
			} catch (SQLException sqle) {
				ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Unable to store notification for objectID: "+(String)no.user.get("vkn"), 1);
				addErrorMessage(no,no.getCode("tacsettings"));
			}
		}
		if (no.user.containsKey("HTMLConfirmReason")) {
			try {
				String status = (String)no.user.get("HTMLConfirmReason");
				String comment = "";
				if (no.user.containsKey("HTMLConfirmComment")) comment = (String)no.user.get("HTMLConfirmComment");
				// The comment defaults to an empty string when HTMLConfirmComment is absent.
				HTMLConfirmation.storeConfirmation(no.con, "prg_tasks_members", (String)no.user.get("vkn"), no.getPUID(), status, comment);
				no.user.put("redirect", "tasks/tasks_show");
				no.user.put("nameValuePair", new StringBuffer("&vkn=").append((String)no.user.get("vkn")).toString());
				no.user.put("redirect-message", no.getCode("gl024"));
				no.user.put("redirect-header", no.getCode("ta006"));
				no.site = "redirect";
			} catch (Exception e) {
				ComfireLogger.log("ERROR: TasksDetailView: uid="+no.getUser()+": Unable to store confirmation for objectID: "+(String)no.user.get("vkn"), 1);
				e.printStackTrace();
				addErrorMessage(no,no.getCode("tacsettings"));
			}
		}
		// If any error message exists, the saved site replaces the redirect so that the errors are
		// shown on the task page.
		if (doErrorMessagesExist(no)) no.site = site;
	}
}
