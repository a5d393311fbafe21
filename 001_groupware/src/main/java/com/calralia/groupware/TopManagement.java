/*
 * Renders the header navigation of the groupware pages and clears per-module session state when
 * the top page is loaded. Before the HTML loads, a site ending in "top" drops a fixed set of keys
 * from no.global. After each template object is fetched, the handler branches on no.name.
 * "main-menue" writes two HTML table rows straight to no.out: an icon row and a text row with one
 * column per module the user holds a right for. The other handled names set no.value. accessAllow
 * checks the rights string, and the two build methods append the cells that both rows share.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.StringCollection;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Both hook overrides chain to Management: onBeforeHtmlLoad calls super before its own work, and
 * onAfterNASGetObject calls super after setting no.value.
 */
public class TopManagement extends Management{
	
	/**
	 * The cleanup runs only for sites whose name ends with "top", so going back to the top page
	 * discards leftover module state such as edit objects, search terms and magic results.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		
		if(no.site.endsWith("top")) {
			no.global.remove("contactdataobject");		
			no.global.remove("dlist_object");
			no.global.remove("dlist_search_name");
			no.global.remove("dlist_search_mail");
			no.global.remove("pinboarddataobject");
			no.global.remove("pinboarddataobjectedit");
			no.global.remove("taskdataobject");
			no.global.remove("TASKS_SEARCH_DATA");
			no.global.remove("expand-tasks-participants");
			no.global.remove("forumdataobject");
			no.global.remove("forumdataobjectfolder");
			no.global.remove("projectdataobject");
			no.global.remove("forumdataobjectseen");
			no.global.remove("documentsdataobject");
			no.global.remove("docufolderdataobject");
			no.global.remove("documovedataobject");
			no.global.remove("bookmarksdataobject");
			no.global.remove("knowledgedataobject");
			no.global.remove("magic_results");
			no.global.remove("targetfolder");
			no.global.remove("contact-remember-search");
			// oxfolder_id is kept only when the user map has changeFolderArea equal to "f"; an
			// absent key or any other value removes the current folder.
			if (no.user.containsKey("changeFolderArea")) {
				if (!no.user.get("changeFolderArea").equals("f")) {
					no.global.remove("oxfolder_id");
				}
			} else {
				no.global.remove("oxfolder_id");
			}				
		}
	}

	/**
	 * Dispatches on no.name; every branch, including the one that writes output directly, falls
	 * through to the superclass call at the end.
	 */
	public void onAfterNASGetObject(nasObject no) {
		if(no.name.equals("main-menue")) {
			try{
				// Defaults to "" so that, without a headerType, no module matches and every button
				// is drawn in its "_off" state.
				String type = "";
				if(no.global.containsKey("headerType"))
					type = no.global.get("headerType").toString();
				// The rows are filled in parallel: each module appends one cell to row1 (icon) and
				// one to row2 (label), so the columns stay aligned.
				StringBuffer row1 = new StringBuffer();
				StringBuffer row2 = new StringBuffer();
				row1.append("<tr>\n");
				row2.append("<tr>\n");
				// Both rows start with the same 15-pixel spacer cell, keeping the columns aligned.
				row1.append(new StringBuffer().append("<td align=\"center\" valign=\"bottom\" class=\"text-small-black\"><img src=\"").append(nasObject.imgDir).append("dummy.png\" border=\"0\" width=\"15\" height=\"1\">&nbsp;</td>\n").toString());
				row2.append(new StringBuffer().append("<td align=\"center\" valign=\"bottom\" class=\"text-small-black\"><img src=\"").append(nasObject.imgDir).append("dummy.png\" border=\"0\" width=\"15\" height=\"1\">&nbsp;</td>\n").toString());
				
				// - PORTAL
				if(type.equals("portal"))
					buildHeaderLayout(no, "portal/portal", "portal_on", "portal_on", "portal", no.getCode("po001"), row1);
				else
					buildHeaderLayout(no, "portal/portal", "portal_off", "portal_on", "portal", no.getCode("po001"), row1);
				// Portal is not gated by accessAllow, so it is always the first module column.
				buildHeaderText(no, "portal/portal", "portal", "hty001", row2);
				
				// - CALENDAR
				if(accessAllow(no, "data_r")){
					// For the active module the "_on" image is passed as both img and chImg, so it
					// stays highlighted on mouseout. For example, type "calendar" gives
					// changeImg(...,'calendar_on','calendar_on'), while other types give
					// 'calendar_off' on mouseout and 'calendar_on' on mouseover.
					if(type.equals("calendar"))
						buildHeaderLayout(no, new StringBuffer().append("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString(), "calendar_on", "calendar_on", "calendar", no.getCode("po002"), row1);
					else
						buildHeaderLayout(no, new StringBuffer().append("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString(), "calendar_off", "calendar_on", "calendar", no.getCode("po002"), row1);
					// The target site comes from configuration: a calendar_start_page of "week"
					// would give SITE=calendar/week.
					buildHeaderText(no, new StringBuffer().append("calendar/").append(GlobalConfig.getParameter("calendar_start_page")).toString(), "calendar", "hty002", row2);
				}
				
				// - ADDRESSES
				if(accessAllow(no, "cont_r")) {
					if(type.equals("addresses"))
						buildHeaderLayout(no, "contacts/contact_list", "addresses_on", "addresses_on", "addresses", no.getCode("po003"), row1);
					else
						buildHeaderLayout(no, "contacts/contact_list", "addresses_off", "addresses_on", "addresses", no.getCode("po003"), row1);
					buildHeaderText(no, "contacts/contact_list", "addresses", "hty003", row2);
				}
				
				// - TASKS
				if(accessAllow(no, "task_r")) {
					if(type.equals("tasks"))
						buildHeaderLayout(no, "tasks/tasks_list", "tasks_on", "tasks_on", "tasks", no.getCode("po004"), row1);
					else
						buildHeaderLayout(no, "tasks/tasks_list", "tasks_off", "tasks_on", "tasks", no.getCode("po004"), row1);
					buildHeaderText(no, "tasks/tasks_list", "tasks", "hty004", row2);
				}
				
				// - PROJECTS
				if(accessAllow(no, "proj_r")) {
					if(type.equals("projects"))
						buildHeaderLayout(no, "projects/projects_list_all", "projects_on", "projects_on", "projects", no.getCode("po005"), row1);
					else
						buildHeaderLayout(no, "projects/projects_list_all", "projects_off", "projects_on", "projects", no.getCode("po005"), row1);
					buildHeaderText(no, "projects/projects_list_all", "projects", "hty005", row2);
				}
				
				// - DOCUMENTS
				if(accessAllow(no, "doc_r")) {
					if(type.equals("documents"))
						buildHeaderLayout(no, new StringBuffer().append("documents/documents_").append(GlobalConfig.getParameter("documents_start_page")).toString(), "documents_on", "documents_on", "documents", no.getCode("po006"), row1);
					else
						buildHeaderLayout(no, new StringBuffer().append("documents/documents_").append(GlobalConfig.getParameter("documents_start_page")).toString(), "documents_off", "documents_on", "documents", no.getCode("po006"), row1);
					buildHeaderText(no, new StringBuffer().append("documents/documents_").append(GlobalConfig.getParameter("documents_start_page")).toString(), "documents", "hty006", row2);
				}
				
				// - KNOWLEDGE
				if(accessAllow(no, "knowl_r")) {
					if(type.equals("knowledge")) {
						// A start page of "all" links to the plain knowledge page. Any other value
						// v gives "knowledge/knowledge_v&SPO_KNOWLEDGE_CANCEL_SITE=v", whose "&"
						// adds an extra request parameter once buildHeaderLayout places it after
						// SITE=.
						if (GlobalConfig.getParameter("knowledge_start_page").equals("all"))
							buildHeaderLayout(no, "knowledge/knowledge&SPO_KNOWLEDGE_CANCEL_SITE=knowledge/knowledge", "knowledge_on", "knowledge_on", "knowledge", no.getCode("po007"), row1);
						else
							buildHeaderLayout(no, new StringBuffer().append("knowledge/knowledge_").append(GlobalConfig.getParameter("knowledge_start_page")).append("&SPO_KNOWLEDGE_CANCEL_SITE=").append(GlobalConfig.getParameter("knowledge_start_page")).toString(), "knowledge_on", "knowledge_on", "knowledge", no.getCode("po007"), row1);
					}
					else {
						if (GlobalConfig.getParameter("knowledge_start_page").equals("all"))
							buildHeaderLayout(no, "knowledge/knowledge&SPO_KNOWLEDGE_CANCEL_SITE=knowledge/knowledge", "knowledge_off", "knowledge_on", "knowledge", no.getCode("po007"), row1);
						else
							buildHeaderLayout(no, new StringBuffer().append("knowledge/knowledge_").append(GlobalConfig.getParameter("knowledge_start_page")).append("&SPO_KNOWLEDGE_CANCEL_SITE=").append(GlobalConfig.getParameter("knowledge_start_page")).toString(), "knowledge_off", "knowledge_on", "knowledge", no.getCode("po007"), row1);
					}
					// The text link always targets knowledge/knowledge, whatever
					// knowledge_start_page holds; only the icon link follows the configured start
					// page.
					buildHeaderText(no, "knowledge/knowledge", "knowledge", "hty007", row2);
				}
				
				// - BOOKMARKS
				if(accessAllow(no, "bookm_r")) {
					if(type.equals("bookmarks"))	{
						// Same scheme as knowledge: "all" selects the plain bookmarks page, and
						// any other value v yields "bookmarks/bookmarks_v" plus a cancel-site
						// parameter set to v.
						if (GlobalConfig.getParameter("bookmarks_start_page").equals("all"))
							buildHeaderLayout(no, "bookmarks/bookmarks&SPO_BOOKMARKS_CANCEL_SITE=bookmarks/bookmarks", "bookmarks_on", "bookmarks_on", "bookmarks", no.getCode("po008"), row1);
						else
							buildHeaderLayout(no, new StringBuffer().append("bookmarks/bookmarks_").append(GlobalConfig.getParameter("bookmarks_start_page")).append("&SPO_BOOKMARKS_CANCEL_SITE=").append(GlobalConfig.getParameter("bookmarks_start_page")).toString(), "bookmarks_on", "bookmarks_on", "bookmarks", no.getCode("po008"), row1);
					}
					else {
						if (GlobalConfig.getParameter("bookmarks_start_page").equals("all"))
							buildHeaderLayout(no, "bookmarks/bookmarks&SPO_BOOKMARKS_CANCEL_SITE=bookmarks/bookmarks", "bookmarks_off", "bookmarks_on", "bookmarks", no.getCode("po008"), row1);
						else
							buildHeaderLayout(no, new StringBuffer().append("bookmarks/bookmarks_").append(GlobalConfig.getParameter("bookmarks_start_page")).append("&SPO_BOOKMARKS_CANCEL_SITE=").append(GlobalConfig.getParameter("bookmarks_start_page")).toString(), "bookmarks_off", "bookmarks_on", "bookmarks", no.getCode("po008"), row1);
					}
					// As with knowledge, the text link ignores bookmarks_start_page and always
					// points to bookmarks/bookmarks.
					buildHeaderText(no, "bookmarks/bookmarks", "bookmarks", "hty008", row2);
				}
				
				// - FORUM
				if(accessAllow(no, "forum_n")) {
					if(type.equals("forum"))
						buildHeaderLayout(no, "forum/forum", "forum_on", "forum_on", "forum", no.getCode("po009"), row1);
					else
						buildHeaderLayout(no, "forum/forum", "forum_off", "forum_on", "forum", no.getCode("po009"), row1);
					buildHeaderText(no, "forum/forum", "forum", "hty009", row2);
				}
				
				// - PINBOARD
				if(accessAllow(no, "pin_r")) {
					if(type.equals("pinboard"))
						buildHeaderLayout(no, "pin_board/pin_board", "pinboard_on", "pinboard_on", "pinboard", no.getCode("po010"), row1);
					else
						buildHeaderLayout(no, "pin_board/pin_board", "pinboard_off", "pinboard_on", "pinboard", no.getCode("po010"), row1);
					buildHeaderText(no, "pin_board/pin_board", "pinboard", "hty010", row2);
				}
				
				// - WEBMAIL
				if(accessAllow(no, "webmail")){
					// With a configured webmailHostname, the link is absolute, built from the
					// user's request_scheme and that host. Otherwise a relative /servlet/webmail
					// path on the current host is used. Both open in the "WebMail" window and pass
					// the current id as sessionID.
					if(GlobalConfig.getParameter("webmailHostname") != null) {
						row1.append(new StringBuffer().append("<td align=\"center\" valign=\"bottom\" class=\"text-small-black\" height=\"36\" width=\"68\"><a onmouseout=\"changeImg('").append(no.getLanguage()).append("','email_off','email_off')\" onmouseover=\"changeImg('").append(no.getLanguage()).append("','email_off','email_on')\" onClick=\"parent.inTopName.mailstatus='false'\" href=\"").append(no.user.get("request_scheme").toString()).append("://").append(GlobalConfig.getParameter("webmailHostname")).append("/servlet/webmail?SITE=mauth&sessionID=").append(no.getId()).append("\" target=\"WebMail\"><img src=\"").append(nasObject.imgDir).append("top/").append(no.getLanguage()).append("/email_off.png\" border=\"0\" alt=\"eMail\" title=\"eMail\" name=\"email_off\"></a></td>\n</tr>\n").toString());
						row2.append(new StringBuffer().append("<td align=\"center\" valign=\"top\" class=\"text-small-black\" width=\"68\" nowrap><a onClick=\"parent.inTopName.mailstatus='false'\" href=\"").append(no.user.get("request_scheme").toString()).append("://").append(GlobalConfig.getParameter("webmailHostname")).append("/servlet/webmail?SITE=mauth&sessionID=").append(no.getId()).append("\" target=\"WebMail\">eMail</a></td>\n</tr>\n").toString());
					}
					else {
						row1.append(new StringBuffer().append("<td align=\"center\" valign=\"bottom\" class=\"text-small-black\" height=\"36\" width=\"68\"><a onmouseout=\"changeImg('").append(no.getLanguage()).append("','email_off','email_off')\" onmouseover=\"changeImg('").append(no.getLanguage()).append("','email_off','email_on')\" onClick=\"parent.inTopName.mailstatus='false'\" href=\"/servlet/webmail?SITE=mauth&sessionID=").append(no.getId()).append("\" target=\"WebMail\"><img src=\"").append(nasObject.imgDir).append("top/").append(no.getLanguage()).append("/email_off.png\" border=\"0\" alt=\"eMail\" title=\"eMail\" name=\"email_off\"></a></td>\n</tr>\n").toString());
						row2.append(new StringBuffer().append("<td align=\"center\" valign=\"top\" class=\"text-small-black\" width=\"68\" nowrap><a onClick=\"parent.inTopName.mailstatus='false'\" href=\"/servlet/webmail?SITE=mauth&sessionID=").append(no.getId()).append("\" target=\"WebMail\">eMail</a></td>\n</tr>\n").toString());
					}
				}
				else {
					row1.append("</tr>\n");
					row2.append("</tr>\n");
				}
				// The rows go directly to no.out rather than into no.value, and each write
				// flushes.
				write(no.out, row1.toString());
				write(no.out, row2.toString());
			}
			catch(Exception e){			
				System.out.println(new StringBuffer().append("!EXC! TopManagement / onAfterNASGetObject -> ERR TOP-ITEM DISPLAY --> ").append(e).toString());
			}
		}
		else if(no.name.equals("setuplink")) {
			// A missing SETUPLINK property leaves no.value as an empty string.
			String sl = ComfireConfig.properties.getProperty("SETUPLINK");
			if(sl != null){
				// The property and the "**NAS_ID**" marker are turned into bytes with the platform
				// default charset and passed with the current id's bytes to replaceGivenBytes. The
				// result becomes the placeholder value.
				sl = new String(StringCollection.replaceGivenBytes(sl.getBytes(), "**NAS_ID**".getBytes(), no.getId().getBytes())).toString();
				no.value = sl;
			}
			else
				no.value = "";
		}
		else if(no.name.equals("area")) {
			// Maps the active headerType to the same label key its text cell uses, hty001 through
			// hty010 in menu order. An unknown or missing type yields "&nbsp;" so the cell is not
			// empty.
			if(no.global.containsKey("headerType")) {
				if(no.global.get("headerType").toString().equals("portal")) {
					no.value = no.getCode("hty001");
				}
				else if(no.global.get("headerType").toString().equals("calendar")) {
					no.value = no.getCode("hty002");
				}
				else if(no.global.get("headerType").toString().equals("addresses")) {
					no.value = no.getCode("hty003");
				}
				else if(no.global.get("headerType").toString().equals("tasks")) {
					no.value = no.getCode("hty004");
				}
				else if(no.global.get("headerType").toString().equals("projects")) {
					no.value = no.getCode("hty005");
				}
				else if(no.global.get("headerType").toString().equals("documents")) {
					no.value = no.getCode("hty006");
				}
				else if(no.global.get("headerType").toString().equals("knowledge")) {
					no.value = no.getCode("hty007");
				}
				else if(no.global.get("headerType").toString().equals("bookmarks")) {
					no.value = no.getCode("hty008");
				}
				else if(no.global.get("headerType").toString().equals("forum")) {
					no.value = no.getCode("hty009");
				}
				else if(no.global.get("headerType").toString().equals("pinboard")) {
					no.value = no.getCode("hty010");
				}
				else {
					no.value = "&nbsp;";
				}
			}
			else {
				no.value = "&nbsp;";
			}
		}
		else if(no.name.equals("folder_name")) {
			if(no.global.containsKey("oxfolder_id")) {
				// Runs only when oxfolder_id is present; otherwise no.value is left as it was. The
				// stored id is cast to String and its folder name is passed through
				// TagConvert.removeSpecialTags.
				no.value = TagConvert.removeSpecialTags(OXFolderTools.getFolderName((String)no.global.get("oxfolder_id"), no));
			}
		}
		super.onAfterNASGetObject(no);
	}
	
	/**
	 * Appends one icon cell. The link calls loadPage with three URLs (SITE=top, SITE=topArea and
	 * the target site), each carrying the same id as NAS_ID and sessionID plus SPO_headerType,
	 * then calls reloadRightSite. img is used as the image's name attribute and file name, so
	 * changeImg can find it. For img "tasks_off", the file is imgDir + "top/" + language +
	 * "/tasks_off.png". area supplies the alt and title text.
	 */
	public void buildHeaderLayout(nasObject no, String site, String img, String chImg, String htype, String area, StringBuffer data) throws Exception {
		data.append(new StringBuffer().append("<td align=\"center\" valign=\"bottom\" class=\"text-small-black\" height=\"36\" width=\"68\"><a onmouseout=\"changeImg('").append(no.getLanguage()).append("','").append(img).append("','").append(img).append("');\" onmouseover=\"changeImg('").append(no.getLanguage()).append("','").append(img).append("','").append(chImg).append("');\" href=\"javascript:loadPage('").append(no.getUrl()).append("?SITE=top&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','").append(no.getUrl()).append("?SITE=topArea&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','").append(no.getUrl()).append("?SITE=").append(site).append("&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','null'); reloadRightSite('").append(no.getUrl()).append("', '").append(no.getId()).append("');\"><img src=\"").append(nasObject.imgDir).append("top/").append(no.getLanguage()).append("/").append(img).append(".png\" border=\"0\" alt=\"").append(area).append("\" title=\"").append(area).append("\" name=\"").append(img).append("\"></a></td>\n").toString());
	}
	
	/**
	 * Appends the label cell under the icon. It uses the same three loadPage URLs as
	 * buildHeaderLayout, and its link text is no.getCode(area).
	 */
	public void buildHeaderText(nasObject no, String site, String htype, String area, StringBuffer data) {
		data.append(new StringBuffer().append("<td align=\"center\" valign=\"top\" class=\"text-small-black\" width=\"68\" nowrap><a href=\"javascript:loadPage('").append(no.getUrl()).append("?SITE=top&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','").append(no.getUrl()).append("?SITE=topArea&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','").append(no.getUrl()).append("?SITE=").append(site).append("&NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId()).append("&SPO_headerType=").append(htype).append("','null'); reloadRightSite('").append(no.getUrl()).append("', '").append(no.getId()).append("');\">").append(no.getCode(area)).append("</a></td>\n").toString());
	}
	
	/**
	 * Grants a right by a plain substring test on the INTRANET-RIGHTS string. For example,
	 * "cont_r,task_r" allows "task_r" and "cont_r" but not "proj_r". A missing key gives false.
	 */
	private boolean accessAllow(nasObject no, String b) {
		try{
			if(no.global.containsKey("INTRANET-RIGHTS")) {
				if(((String)no.global.get("INTRANET-RIGHTS")).indexOf(b) != -1)
					return true;
				else
					return false;
			}
			else {
				return false;
			}
		}
		catch(NullPointerException npe){
			return false;
		}
	}
	
	/**
	 * Encodes the text as UTF-8 and flushes after every call. An IOException is swallowed, so a
	 * failed write does not abort the rest of the menu output.
	 */
	public void write(OutputStream o, String str) {
		try {
			o.write(str.getBytes("UTF-8"));
			o.flush();
		}
		catch(IOException e) {				
		}
	}	
}
