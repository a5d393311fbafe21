/*
 * Serves as the entry point that maps each request to a page handler. Loading the class registers
 * one MDT with ComfireThread, and getEventHandler then chooses a handler for each request from the
 * "SITE" path in nO.user. Paths are tested in a fixed order of substring and suffix checks, and
 * the first match wins. Because of this, moving a branch can send a page to a different handler.
 * Some branches also drop a cached task or project data object from nO.global before building the
 * handler. A path that matches nothing returns this MDT itself.
 */
package com.calralia.groupware;

import com.calralia.groupware.attachments.AttachmentsDownload;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;

public class MDT extends Management {
	/**
	 * Instances are made only by the static block and by getInstance.
	 */
	private MDT() {
		super();
	}

	/* static constructor: registers this class at ComfireThread
	 * as ManagementContext
	 */
	static {
		// This runs once, when the class is loaded, so the registration happens before any request
		// reaches getEventHandler.
		ComfireThread.registerManagement(new MDT());
	}
	
	/**
	 * Each call returns a fresh MDT rather than the registered one.
	 */
	public ManagementContext getInstance() {
		return new MDT();
	}
	
	public void onAfterNASGetObject(nasObject nO) {
		super.onAfterNASGetObject(nO);
	}

	/**
	 * This requires "SITE" in nO.user. The default m = this is returned for paths no branch
	 * matches, and also for a matched area whose sub-branch has no final else, such as documents,
	 * bookmarks, knowledge and oxfolder.
	 */
	public ManagementContext getEventHandler(nasObject nO) {
		Management m = this;

		String site = (String) nO.user.get("SITE");
		/*
		 * Switch for the different event handler
		 */
		if (site.endsWith("rightArea")) {
			// The rightArea suffix is tested first, so it wins over every later check.
			m = new RightAreaManagement();
		} else if (site.indexOf("portal/") != -1) {
			// "portal/" is tested before "categories", so a path such as "portal/categories" gets
			// PortalManagement.
			m = new PortalManagement(nO);
		} else if (site.indexOf("categories") != -1) {
			m = new CategoryManagement(nO);
		} else if (site.endsWith("top") || site.endsWith("topArea")) {
			m = new TopManagement();
		} else if (site.indexOf("addresses/") != -1) {
			m = new AddressManagement(nO);
		} else if (site.indexOf("contacts/") != -1) {
			// Only these six suffixes open the insert/edit handler; every other contacts page goes
			// to ContactManagement.
			if (site.endsWith("contacts/contact_new")
					|| site.endsWith("contacts/contact_new_priv")
					|| site.endsWith("contacts/contact_new_image")
					|| site.endsWith("contacts/contact_new_alt")
					|| site.endsWith("contacts/contact_image")
					|| site.endsWith("contacts/dlist")) {
				m = new ContactInsEdit(nO);
			} else {
				m = new ContactManagement(nO);
			}
		} else if (site.indexOf("calendar/calendar_small") != -1) {
			m = new CalendarFunc();
		} else if (site.indexOf("topName") != -1) {
			// The "topName" test comes after the "top"/"topArea" suffix test, so only paths not
			// ending in those reach MailFunc.
			m = new MailFunc();
		} else if (site.endsWith("calendar/calendar_delete")) {
			m = new CalendarDelete();
		} else if (site.indexOf("calendar/calendar_detail") != -1) {
			m = new CalendarDetail();
		} else if (site.endsWith("calendar/calendar_search")) {
			m = new CalendarSearch();
		} else if (site.endsWith("calendar/calendar_print_month")) {
			m = new CalendarPrintMonth();
		} else if (site.endsWith("calendar/calendar_list_print_more")) {
			// The print variant must be tested before the broader "calendar/calendar_list"
			// substring below; otherwise "calendar/calendar_list_print_more" would go to DayList.
			m = new CalendarPrint();
		} else if (site.indexOf("calendar/calendar_list") != -1) {
			m = new DayList();
		} else if (site.endsWith("calendar/calendar")) {
			// A path ending in "calendar/calendar" is plain, because "calendar_small",
			// "calendar_delete" and the other calendar pages were matched earlier.
			m = new DayView();
		} else if (site.indexOf("calendar/week") != -1) {
			m = new WeekView();
		} else if (site.indexOf("calendar/month") != -1) {
			m = new MonthView();
		} else if (site.endsWith("calendar/team")) {
			m = new DayView();
		} else if (site.indexOf("calendar/search") != -1) {
			m = new CalendarESearch();
		} else if (site.indexOf("calendar/cal_edit") != -1) {
			m = new CalendarEdit();
		} else if (site.indexOf("tasks/") != -1) {
			if (site.indexOf("tasks/tasks_new") != -1) {
				m = new TasksNewEdit(nO);
			} else if (site.indexOf("tasks/tasks_list") != -1) {
				// The list and detail pages drop the cached task data object, while tasks_new
				// keeps it.
				nO.global.remove("taskdataobject");
				m = new TasksListView(nO);
			} else {
				nO.global.remove("taskdataobject");
				m = new TasksDetailView(nO);
			}
		} else if (site.indexOf("projects/") != -1) {
			if (site.indexOf("projects/projects_new") != -1) {
				m = new ProjectsNewEdit(nO);
			} else if (site.endsWith("projects/projects_show_notice")) {
				// The notice page and the default projects page drop the cached project data
				// object, but the new/edit and drafts pages keep it.
				nO.global.remove("projectdataobject");
				m = new ProjectsNoticeManagement(nO);
			} else if (site.indexOf("projects/projects_selection_drafts") != -1) {
				m = new ProjectsSelectionDrafts();
			} else {
				nO.global.remove("projectdataobject");
				m = new ProjectsManagement(nO);
			}
		} else if (site.indexOf("notice/notice") != -1) {
			m = new Notice(nO);
		} else if (site.indexOf("attachments/download") != -1) {
			m = new AttachmentsDownload(nO);
		} else if (site.indexOf("documents/") != -1) {
			// An unmatched documents sub-page falls through and returns this MDT.
			if (site.endsWith("documents/documents_all")
					|| site.endsWith("documents/documents_list")
					|| site.endsWith("documents/documents_printlist")) {
				m = new DocumentsList();
			} else if (site.indexOf("documents/document_newedit") != -1) {
				m = new DocumentsNewEdit();
			} else if (site.indexOf("documents/folder_newedit") != -1) {
				m = new DocuFolderNewEdit();
			} else if (site.indexOf("documents/document_show") != -1
					|| site.endsWith("documents/download")) {
				m = new DocumentsShow();
			} else if (site.endsWith("documents/document_delete")
					|| site.endsWith("documents/folder_delete")) {
				m = new DocuFolderDelete();
			} else if (site.endsWith("documents/move_source")
					|| site.endsWith("documents/move_dest")) {
				m = new DocumentsMove();
			}
		} else if (site.indexOf("bookmarks/") != -1) {
			if (site.endsWith("bookmarks/bookmarks")
					|| site.endsWith("bookmarks/bookmarks_list")
					|| site.endsWith("bookmarks/bookmarks_list_print")) {
				m = new BookmarksOverview();
			} else if (site.indexOf("bookmarks/bookmarks_new") != -1) {
				m = new BookmarksNewEdit();
			} else if (site.indexOf("bookmarks/bookmarks_show") != -1) {
				// This suffix is tested inside the broader "bookmarks_show" substring match, so
				// the linkage page is split from the plain show page.
				if (site.endsWith("bookmarks/bookmarks_show_linkage"))
					m = new BookmarksShowLinkage();
				else
					m = new BookmarksShow();
			} else if (site.endsWith("bookmarks/bookmarks_delete")) {
				m = new BookmarksDelete();
			} else if (site.endsWith("bookmarks/bookmarks_move_source")
					|| site.endsWith("bookmarks/bookmarks_move_target")) {
				m = new BookmarksMove();
			}
		} else if (site.indexOf("knowledge/") != -1) {
			if (site.endsWith("knowledge/knowledge")
					|| site.endsWith("knowledge/knowledge_list")
					|| site.endsWith("knowledge/knowledge_list_print")) {
				m = new KnowledgeOverview();
			} else if (site.indexOf("knowledge/knowledge_new") != -1) {
				m = new KnowledgeNewEdit();
			} else if (site.indexOf("knowledge/knowledge_show") != -1) {
				// The linkage page is split from the plain show page the same way as for
				// bookmarks.
				if (site.endsWith("knowledge/knowledge_show_linkage"))
					m = new KnowledgeShowLinkage();
				else
					m = new KnowledgeShow();
			} else if (site.endsWith("knowledge/knowledge_delete")) {
				m = new KnowledgeDelete();
			} else if (site.endsWith("knowledge/knowledge_move_source")
					|| site.endsWith("knowledge/knowledge_move_target")) {
				m = new KnowledgeMove();
			}
		} else if (site.indexOf("oxfolder/") != -1) {
			if (site.indexOf("oxfolder/oxfolder_new_edit") != -1) {
				m = new OXFolderNewEdit();
			} else if (site.indexOf("oxfolder/oxfolder_properties") != -1) {
				m = new OXFolderProperties();
			} else if (site.indexOf("oxfolder/oxfolder_delete") != -1) {
				m = new OXFolderDelete();
			}
		} else if (site.indexOf("forum/") != -1) {
			// These use exact equals rather than suffixes, so "forum/forum" matches only when it
			// is the whole path. Other forum paths fall to the substring tests and finally to
			// ForumManagement.
			if (site.equals("forum/forum") || site.equals("forum/forum_abo")
					|| site.equals("forum/forum_archiv")
					|| site.equals("forum/forum_print")
					|| site.equals("forum/forum_archiv_print")) {
				m = new ForumOverview();
			} else if (site.indexOf("forum/forum_new") != -1) {
				m = new ForumNewEdit();
			} else if (site.indexOf("forum/forum_show") != -1) {
				if (site.endsWith("forum/forum_show_linkage"))
					m = new ForumShowLinkage();
				else
					m = new ForumShow();
			} else if (site.indexOf("forum/forum_message_new") != -1) {
				m = new ForumMessageNew();
			} else if (site.indexOf("forum/forum_message_show") != -1) {
				m = new ForumMessageShow();
			} else if (site.indexOf("forum/forum_message_edit") != -1) {
				m = new ForumMessageEdit();
			} else if (site.indexOf("forum/forum_message_delete") != -1) {
				m = new ForumMessageDelete();
			} else if (site.indexOf("forum/forum_delete") != -1) {
				m = new ForumDelete();
			} else {
				m = new ForumManagement();
			}
		} else if (site.indexOf("pin_board/") != -1) {
			if (site.indexOf("pin_board/pin_board_delete") != -1) {
				m = new PinboardDelete();
			} else if (site.indexOf("pin_board/pin_board_show") != -1) {
				m = new PinboardView();
			} else if (site.indexOf("pin_board/pin_board_edit") != -1) {
				m = new PinboardEdit();
			} else {
				m = new PinboardManagement();
			}
		}
		// The chosen handler, or this MDT, is returned; nothing here caches it.
		return m;
	}
}
