/*
 * Drives the pages for creating and editing a bookmark or a bookmark folder, from the access check
 * through the rights pages to the final database insert or update. For edit and new requests,
 * onBeforeHtmlLoad first checks access and decides marktype. It then builds or reuses one
 * BookmarksDataObject kept in no.global under "bookmarksdataobject", merges into it the fields
 * posted by the page named in lastSite, and copies its data back into no.user; when no error
 * exists and NAS_INSERT or NAS_UPDATE was posted, it writes the row and its read and mod rights.
 * onBeforeNASGetObject and onAfterNASGetObject then fill the page placeholders from that shared
 * object and from no.user. The marktype value, "bookmark" or anything else treated as a folder,
 * selects every table name, field key and message code used along the way.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.UserGroupCorrect;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Extends Management and calls its version of each of the three hooks: at the end of
 * onBeforeHtmlLoad, and at the start of both NASGetObject hooks.
 */
public class BookmarksNewEdit extends Management {

	/**
	 * Runs before the page is rendered, in four stages whose order matters. First, the access and
	 * type checks may turn the request into a redirect and drop "type". Next, the shared data
	 * object is built or fetched, and the values posted by the previous page are merged into it
	 * and copied to no.user. Only then, if no error was recorded, does the insert or update run.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		if ("edit".equals(no.user.get("type"))) {
			// Edit needs a non-empty vkn, the id of the object being edited, because it is used as
			// intfield01 in the queries and the update; the else branch redirects with bmerr001
			// and bmerr002.
			if (no.user.containsKey("vkn") && no.user.get("vkn")!=null 
					&& ((String)no.user.get("vkn")).length()>0){
				// Determine the right type and check access.
				try{
					NasResultSet rs = new NasResultSet(no.con);
					// An id found in prg_bookmarks means a bookmark; any other id, including one
					// with no row at all, is treated as a folder. sqlId rejects non-integer input
					// such as "12a" by throwing SQLException, so marktype stays unset and the
					// folder branch below does the rights check.
					ResultSet r = rs.getResultSet(new StringBuffer("select intfield01 from prg_bookmarks where intfield01 = ").append(sqlId((String)no.user.get("vkn"))).toString());
					if (r.next()){
						no.user.put("marktype", "bookmark");
					} else {
						no.user.put("marktype", "folder");
					}
					r.close();
				} catch (SQLException se){
					System.out.println("Error while getting update object type in Bookmarks.");
				}
				if ("bookmark".equals(no.user.get("marktype"))) {
					try {
						// Editing a bookmark requires the prg_bookmarks_mod right for the user or
						// for one of the groups in memberingroups; a denial and a failed query
						// both end in the same redirect with bmerr007 and bmerr008.
						if (!RightsHandle.hasAccess(no.con, "prg_bookmarks", "prg_bookmarks_mod", (String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))){
							// Redirect the user
							no.user.put("redirect-header", no.getCode("bmerr007"));
							no.user.put("redirect-message", no.getCode("bmerr008"));
							no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
							no.site = "redirect";
							// Switching no.site to redirect and removing type together stop the
							// later stages: without type, neither the bdo load below nor the
							// insert or update branch runs.
							no.user.remove("type");
						}
					} catch (SQLException se) {
						System.out.println("Error while getting Mod Rights for Bookmark edit (bookmark).");
						System.out.println("Redirecting to Bookmarks default site.");
						no.user.put("redirect-header", no.getCode("bmerr007"));
						no.user.put("redirect-message", no.getCode("bmerr008"));
						no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
						no.site = "redirect";
						no.user.remove("type");
					}
				} else {
					try {
						// Folders are checked the same way against prg_bookmarks_folder_mod.
						if (!RightsHandle.hasAccess(no.con, "prg_bookmarks_folder", "prg_bookmarks_folder_mod", (String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))) {
							// Redirect the user
							no.user.put("redirect-header", no.getCode("bmerr007"));
							no.user.put("redirect-message", no.getCode("bmerr008"));
							no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
							no.site = "redirect";
							no.user.remove("type");
						}
					} catch (SQLException se) {
						System.out.println("Error while getting Mod Rights for Bookmark edit (folder).");
						System.out.println("Redirecting to Bookmarks default site.");
						no.user.put("redirect-header", no.getCode("bmerr007"));
						no.user.put("redirect-message", no.getCode("bmerr008"));
						no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
						no.site = "redirect";
						no.user.remove("type");
					}
				}
			} else {
				// Redirect the user
				no.user.put("redirect-header", no.getCode("bmerr001"));
				no.user.put("redirect-message", no.getCode("bmerr002"));
				no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
				no.site = "redirect";
				no.user.remove("type");
			}
		} else if ("new".equals(no.user.get("type"))) {
			// Check if it is allowed to create a bookmark or a folder
			if (no.user.containsKey("vkn") && no.user.get("vkn")!=null && ((String)no.user.get("vkn")).length() > 0) {
				// Determine the object type.
				try {
					// For new, a non-empty vkn names the upper folder the object will be placed
					// in, and an empty vkn means the root folder, which the else-if below handles.
					// marktype is not set in this branch, so it must already be present in
					// no.user. The query only tests whether vkn is a bookmark id, because a
					// bookmark is rejected as a parent.
					NasResultSet rs = new NasResultSet(no.con);
					ResultSet r = rs.getResultSet(new StringBuffer("select intfield01 from prg_bookmarks where intfield01 = ").append(sqlId((String)no.user.get("vkn"))).toString());
					if (r.next()) {
						//the upper folder is a bookmark. This is ERROR.
						no.user.put("redirect-header", no.getCode("bmerr003"));
						no.user.put("redirect-message", no.getCode("bmerr004"));
						no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
						no.site = "redirect";
						no.user.remove("type");
					} else if (GlobalConfig.getParameter("bookmarks_createlikewriteright") != null && GlobalConfig.getParameter("bookmarks_createlikewriteright").equals("true")) {
						// Creating requires the write right on the upper folder.
						try {
							// Only when the configuration parameter bookmarks_createlikewriteright
							// is exactly "true" does creating need the mod right on the upper
							// folder; otherwise any non-bookmark vkn passes.
							if (!RightsHandle.hasAccess(no.con, "prg_bookmarks_folder", "prg_bookmarks_folder_mod", (String)no.user.get("vkn"), (String)no.global.get("NAS_USER"), (String)no.global.get("memberingroups"))){
								// No write right on the upper folder.
								no.user.put("redirect-header", no.getCode("bmerr021"));
								no.user.put("redirect-message", no.getCode("bmerr022"));
								no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
								no.site = "redirect";
								no.user.remove("type");
							}
						} catch (SQLException sqlr) {
							System.out.println("Error while getting mod rights to check for bookmarks_createlikewriteright.");
							sqlr.printStackTrace();
							no.user.put("redirect-header", no.getCode("bmerr021"));
							no.user.put("redirect-message", no.getCode("bmerr022"));
							no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
							no.site = "redirect";
							no.user.remove("type");
						}
					}
					r.close();
				} catch (SQLException se) {
					// A failed type query, including an id rejected by sqlId, lands here and
					// redirects with bmerr021 and bmerr022.
					System.out.println("Error while getting Object type in new Bookmark/Folder.");
					no.user.put("redirect-header", no.getCode("bmerr021"));
					no.user.put("redirect-message", no.getCode("bmerr022"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
					no.user.remove("type");
				}
			} else if (GlobalConfig.getParameter("bookmarks_rootfolder_group") != null && GlobalConfig.getParameter("bookmarks_rootfolder_group").length() > 0){
				// The bookmark is created in the root folder.
				String bookmarks_rootfolder_group = GlobalConfig.getParameter("bookmarks_rootfolder_group");
				// Check if the user is allowed to create a bookmark in the the root folder.
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				// Creating in the root folder is limited to members of the group named by
				// bookmarks_rootfolder_group; when that parameter is unset or empty, no check is
				// made and the request continues.
				Set groupsForUsers = ugh.getGroupsForUser((String)no.global.get("NAS_USER"));
				ugh.close();
				if (!groupsForUsers.contains(bookmarks_rootfolder_group)) {
					no.user.put("redirect-header", no.getCode("bmerr021"));
					no.user.put("redirect-message", no.getCode("bmerr023"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
					no.user.remove("type");
				}
			}
		}
		// The data object lives in no.global for the whole multi-page dialogue, so it is built
		// only on the first request; later requests reuse it and keep the user's earlier choices.
		// Removing "bookmarksdataobject" from no.global makes the next request start from scratch.
		BookmarksDataObject bdo = null;
		if (!no.global.containsKey("bookmarksdataobject")){
			bdo = new BookmarksDataObject();
			no.global.put("bookmarksdataobject", bdo);
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			// Both rights maps are prepared with initiateTempData and given the special group
			// named by the "all" code before any selection is applied to them.
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
			hugs.initiateTempData(no, bdo.getLeserechte());
			HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));
			hugs.initiateTempData(no, bdo.getSchreibrechte());
			HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));
			if (no.user.containsKey("type")) {
				if ("edit".equals(no.user.get("type"))) {
					// get the right bookmark or folder to edit.
					if (no.user.containsKey("marktype")) {
						// For edit, the stored values and rights come from BookmarksUpdate. The
						// group_right passed to putRightsInBdo is read from the bdo after
						// putDataInBdo has filled it, so the two calls must stay in this order.
						// marktype is missing when the type query failed, and the else branch then
						// cancels the edit with bmerr005 and bmerr006.
						new BookmarksUpdate().putDataInBdo(no, bdo, no.getCode("all"));
						if ("bookmark".equals(no.user.get("marktype"))) {
							new BookmarksUpdate().putRightsInBdo(no, bdo, no.getCode("all"),bdo.dataToSite("rs1.prg_bookmarks.group_right"));
						} else {
							new BookmarksUpdate().putRightsInBdo(no, bdo, no.getCode("all"),bdo.dataToSite("rs1.prg_bookmarks_folder.group_right"));
						}
					} else {
						// Redirect the user
						no.user.put("redirect-header", no.getCode("bmerr005"));
						no.user.put("redirect-message", no.getCode("bmerr006"));
						no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
						no.site = "redirect";
						no.user.remove("type");
					}
				} else {
					// get the right from the upper folder.
					if (no.user.containsKey("vkn") && ((String)no.user.get("vkn")).length()>0){
						// For new, the upper folder's rights become the default selection. With no
						// upper folder, no matching folder row, or a query error (including an id
						// rejected by sqlId), everything is set to the all group instead.
						try{
							NasResultSet rs = new NasResultSet(no.con);
							ResultSet r = rs.getResultSet(new StringBuffer("select group_right from prg_bookmarks_folder where intfield01 = ").append(sqlId((String)no.user.get("vkn"))).toString());
							if (r.next()) {
								String groupRight = r.getString(1);
								// The upper folder counts as open to all when isAllSet reports it
								// for prg_bookmarks_folder_read or its group_right is "a".
								// Otherwise its read and mod groups and users are copied one set
								// at a time.
								if (RightsHandle.isAllSet(no.con, "prg_bookmarks_folder_read", (String)no.user.get("vkn")) || groupRight.equals("a")){
									setSelectToAll(no,hugs,bdo);
								} else {
									// Each lookup resolves the folder's rights id through
									// Consolidation.getRightID, then reads the groups or users
									// stored under that id in the read or mod table.
									HTMLUserGroupSelect.setSelectedGroups(bdo.getLeserechte(), RightsHandle.getGroups(no.con, "prg_bookmarks_folder_read", new Consolidation(no.con).getRightID((String)no.user.get("vkn"), "prg_bookmarks_folder")));
									hugs.setSelectedUsers(bdo.getLeserechte(), RightsHandle.getUsers(no.con, "prg_bookmarks_folder_read", new Consolidation(no.con).getRightID((String)no.user.get("vkn"), "prg_bookmarks_folder")));
									HTMLUserGroupSelect.setSelectedGroups(bdo.getSchreibrechte(), RightsHandle.getGroups(no.con, "prg_bookmarks_folder_mod", new Consolidation(no.con).getRightID((String)no.user.get("vkn"), "prg_bookmarks_folder")));
									hugs.setSelectedUsers(bdo.getSchreibrechte(), RightsHandle.getUsers(no.con, "prg_bookmarks_folder_mod", new Consolidation(no.con).getRightID((String)no.user.get("vkn"), "prg_bookmarks_folder")));
									// The folder's group_right is stored under the key of the
									// object being created, so a new bookmark inherits it as
									// rs1.prg_bookmarks.group_right.
									if ("bookmark".equals(no.user.get("marktype"))) {
										bdo.updateData("rs1.prg_bookmarks.group_right", groupRight);
										no.user.put("rs1.prg_bookmarks.group_right", groupRight);
									} else {
										bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupRight);
										no.user.put("rs1.prg_bookmarks_folder.group_right", groupRight);
									}
								}
							} else {
								setSelectToAll(no,hugs,bdo);
							}
							r.close();
						} catch (SQLException se) {
							System.out.println("Error while setting upperfolder rights in Bookmarks new.");
							System.out.println(se.getMessage());
							setSelectToAll(no,hugs,bdo);
						}
					} else {
						setSelectToAll(no,hugs,bdo);
					}
				}
			}
			// The handle opened for the first-time setup is closed here, after every branch that
			// uses hugs.
			ugh.close();
		} else {
			bdo = (BookmarksDataObject) no.global.get("bookmarksdataobject");
		}
		// lastSite names the page that posted this request, and its value decides which fields are
		// merged into the data object. With no lastSite, from stays empty and none of the merge
		// branches run.
		String from = "";
		if (no.user.containsKey("lastSite")) from = (String)no.user.get("lastSite");
		if (from.equals("bookmarks/bookmarks_new")) {
			// check the rights for this datatypes.
			String oldgroup = "";
			// The group_right held before this post is read first, before checkField overwrites it
			// with the posted value, so that correctUserGroupOnDataPage can compare the old value
			// with the new one.
			if ("bookmark".equals(no.user.get("marktype"))) {
				oldgroup = bdo.dataToSite("rs1.prg_bookmarks.group_right");
			} else {
				oldgroup = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");
			}
			if ("bookmark".equals(no.user.get("marktype"))) {
				// Bookmarks need group_right and field01 to field03, and folders need group_right
				// and field01; each missing key records its own message.
				checkField("rs1.prg_bookmarks.group_right","bmerrc002",no,bdo);
				checkField("rs1.prg_bookmarks.field01","bmerrc003",no,bdo);
				checkField("rs1.prg_bookmarks.field02","bmerrc004",no,bdo);
				checkField("rs1.prg_bookmarks.field03","bmerrc005",no,bdo);
			} else {
				checkField("rs1.prg_bookmarks_folder.group_right","bmerrc002",no,bdo);
				checkField("rs1.prg_bookmarks_folder.field01","bmerrc006",no,bdo);				
			}
			// make UserGroupCorrect object
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			UserGroupCorrect ugc = new UserGroupCorrect(ugh,no.getCode("all"));
			if ("bookmark".equals(no.user.get("marktype"))) {
				// The corrected group_right replaces the posted one in the bdo.
				oldgroup = ugc.correctUserGroupOnDataPage(oldgroup, bdo.dataToSite("rs1.prg_bookmarks.group_right"), bdo.getLeserechte(), bdo.getSchreibrechte());
				bdo.updateData("rs1.prg_bookmarks.group_right", oldgroup);
			} else {
				oldgroup = ugc.correctUserGroupOnDataPage(oldgroup, bdo.dataToSite("rs1.prg_bookmarks_folder.group_right"), bdo.getLeserechte(), bdo.getSchreibrechte());
				bdo.updateData("rs1.prg_bookmarks_folder.group_right", oldgroup);				
			}
			ugh.close();
		} else if (from.equals("bookmarks/bookmarks_new_readright")) {
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			UserGroupCorrect ugc = new UserGroupCorrect(ugh,no.getCode("all"));
			// On the read-right page, testRemoveAllRead runs on both maps before updateTempData
			// takes over the posted selection. The all group is then re-added, and group_right is
			// recomputed from both maps.
			ugc.testRemoveAllRead(bdo.getLeserechte(), bdo.getSchreibrechte(), no.user, no.getCode("all"));
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
			hugs.updateTempData(no, bdo.getLeserechte());
			addErrorMessage(no,hugs.getError());
			HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));
			String groupright = "";
			if ("bookmark".equals(no.user.get("marktype"))) {
				groupright = bdo.dataToSite("rs1.prg_bookmarks.group_right");
			} else {
				groupright = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");				
			}
			groupright = ugc.correctUserGroupOnReadPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright);		
			if ("bookmark".equals(no.user.get("marktype"))) {
				bdo.updateData("rs1.prg_bookmarks.group_right", groupright);
			} else {
				bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupright);				
			}	
			ugh.close();
		} else if (from.equals("bookmarks/bookmarks_new_writeright")) {
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			UserGroupCorrect ugc = new UserGroupCorrect(ugh,no.getCode("all"));
			// The write-right page follows the same steps for the Schreibrechte map only;
			// testRemoveAllWrite is given just that map.
			ugc.testRemoveAllWrite(bdo.getSchreibrechte(), no.user);
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
			hugs.updateTempData(no, bdo.getSchreibrechte());
			addErrorMessage(no,hugs.getError());
			HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));
			String groupright = "";
			if ("bookmark".equals(no.user.get("marktype"))) {
				groupright = bdo.dataToSite("rs1.prg_bookmarks.group_right");
			} else {
				groupright = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");				
			}
			groupright = ugc.correctUserGroupOnWritePage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright);		
			if ("bookmark".equals(no.user.get("marktype"))) {
				bdo.updateData("rs1.prg_bookmarks.group_right", groupright);				
			} else {
				bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupright);
			}
			ugh.close();
			// The owner chosen on the write page becomes the tid field, which later supplies
			// user_right at insert or update. With no owner, the tid key is removed so that
			// user_right falls back to NAS_USER.
			String owner = HTMLUserGroupSelect.getOwner(bdo.getSchreibrechte());
			if (owner == null) {
				if ("bookmark".equals(no.user.get("marktype"))) {
					bdo.removeData("rs1.prg_bookmarks.tid");
				} else {
					bdo.removeData("rs1.prg_bookmarks_folder.tid");
				}
			} else {
				if ("bookmark".equals(no.user.get("marktype"))) {
					bdo.updateData("rs1.prg_bookmarks.tid", owner);
				} else {
					bdo.updateData("rs1.prg_bookmarks_folder.tid", owner);
				}
			}
		}
		// Copying all bdo data into no.user lets the pages and the insert or update below read
		// values gathered over several requests, not just the current post.
		no.user.putAll(bdo.getDaten());
		// Do the staff for the drafts.
		if (no.site.endsWith("bookmarks/bookmarks_new")) {
			// On the main form, a selected draft replaces both rights maps. hasUserSelectedDraft
			// returning 0 resets everything to all, -1 leaves the rights as they are, and any
			// other value is the id of the draft to load.
			HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
			long id;
			if ((id = hds.hasUserSelectedDraft(no.user)) != 0){
				if (id == -1) {
				} else {
					if ("bookmark".equals(no.user.get("marktype"))) {
						bdo.setLeserechte(hds.getReadFromDraft(id));
						bdo.setSchreibrechte(hds.getWriteFromDraft(id));
						UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
						HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
						// removeAllWithNoRight prunes the draft entries using the all code, and
						// group_right is then recomputed from the loaded maps. It is written to
						// both bdo and no.user because no.user was already filled from bdo above.
						hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
						hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
						ugh.close();
						String groupright = bdo.dataToSite("rs1.prg_bookmarks.group_right");
						groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
						bdo.updateData("rs1.prg_bookmarks.group_right", groupright);
						no.user.put("rs1.prg_bookmarks.group_right", groupright);
					} else {
						bdo.setLeserechte(hds.getReadFromDraft(id));
						bdo.setSchreibrechte(hds.getWriteFromDraft(id));
						UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
						HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
						hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
						hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
						ugh.close();						
						String groupright = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");
						groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
						bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupright);
						no.user.put("rs1.prg_bookmarks_folder.group_right", groupright);
					}
				}
			} else { // No draft selected: reset the rights to all.
				// The reset sets group_right to "a" in both places, clears both maps, prepares
				// them again, and adds the all group to each as a selected entry.
				if ("bookmark".equals(no.user.get("marktype"))) {
					no.user.put("rs1.prg_bookmarks.group_right", "a");
					bdo.updateData("rs1.prg_bookmarks.group_right", "a");					
				} else {
					no.user.put("rs1.prg_bookmarks_folder.group_right", "a");
					bdo.updateData("rs1.prg_bookmarks_folder.group_right", "a");					
				}
				bdo.resetLeserechte();
				bdo.resetSchreibrechte();
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
				hugs.initiateTempData(no, bdo.getLeserechte());
				HTMLUserGroupSelect.addSpecialGroup(bdo.getLeserechte(), no.getCode("all"));
				hugs.initiateTempData(no, bdo.getSchreibrechte());
				HTMLUserGroupSelect.addSpecialGroup(bdo.getSchreibrechte(), no.getCode("all"));
				bdo.addGroupEntry(bdo.getLeserechte(), no.getCode("all"));
				bdo.addGroupEntry(bdo.getSchreibrechte(), no.getCode("all"));
				ugh.close();
			}
		} else if (no.site.endsWith("bookmarks/bookmarks_new_drafts")) {
			// On the drafts page, hasToLoadDraft returns -1 when nothing is to be loaded; any
			// other value is a draft id whose rights are loaded as on the main form.
			HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
			long id;
			if ((id = hds.hasToLoadDraft(no.user)) != -1){
				if ("bookmark".equals(no.user.get("marktype"))) {
					bdo.setLeserechte(hds.getReadFromDraft(id));
					bdo.setSchreibrechte(hds.getWriteFromDraft(id));
					UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
					HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
					hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
					hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
					ugh.close();
					String groupright = bdo.dataToSite("rs1.prg_bookmarks.group_right");
					groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
					bdo.updateData("rs1.prg_bookmarks.group_right", groupright);
					no.user.put("rs1.prg_bookmarks.group_right", groupright);					
				} else {
					bdo.setLeserechte(hds.getReadFromDraft(id));
					bdo.setSchreibrechte(hds.getWriteFromDraft(id));
					UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
					HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
					hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
					hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
					ugh.close();			
					String groupright = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");
					groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
					bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupright);
					no.user.put("rs1.prg_bookmarks_folder.group_right", groupright);
				}
			}
			// updateData is given the current no.user and both maps on every visit to this page,
			// whether or not a draft was loaded; a false result adds the hdserr001 error.
			if (!hds.updateData(no.user, new HashMap(), bdo.getLeserechte(), bdo.getSchreibrechte())) {
				addErrorMessage(no, no.getCode("hdserr001"));
			}
		}
		// Now check if we have to wite an error-page.
		if (doErrorMessagesExist(no)) {
			// Any recorded error sends the user back to the page named in lastSite instead of
			// saving, and the insert and update branches then do not run.
			no.site = from;
			// redirect to the right site.
		} else if (no.user.containsKey("NAS_INSERT") && no.user.containsKey("type")) {
			// do insert
			if ("bookmark".equals(no.user.get("marktype"))) {
				// For new, vkn is the upper folder and becomes intfield02 of the new row; with no
				// vkn that field is not set here.
				if (no.user.containsKey("vkn")) {
					no.user.put("rs1.prg_bookmarks.intfield02", (String)no.user.get("vkn"));
				}
				no.user.put("NAS_REF_RS_NAME", "rs1.prg_bookmarks");
				// The creation date and creator come from the SYSDATE parameter and FULLNAME.
				// user_right is the owner picked on the write page (tid), or else the current
				// user.
				no.user.put("rs1.prg_bookmarks.creating_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_bookmarks.created_from", (String)no.global.get("FULLNAME"));
				if (no.user.containsKey("rs1.prg_bookmarks.tid")) {
					no.user.put("rs1.prg_bookmarks.user_right", (String)no.user.get("rs1.prg_bookmarks.tid"));
				} else {
					no.user.put("rs1.prg_bookmarks.user_right", (String)no.global.get("NAS_USER"));
				}
				try {
					no.user.get("NAS_INSERT").toString();
					InsertHandler ih = new InsertHandler(no);
					// The sequence value is fetched before the insert because it may also be
					// needed as the rights id. getRightsID returns an existing rights id for the
					// same read and write selection; when it returns null, the new row's own id
					// serves instead, so a sequence value of 57 gives intfield06 = 57.
					ih.init("serial_id","intfield01","bookmarks_ins.md");
					String uniqueID = ih.getSequenceID();
					Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
					String coi = cosd.getRightsID("prg_bookmarks", bdo.getLeserechte(), bdo.getSchreibrechte());
					if (coi == null) {
						coi = uniqueID;
					}
					no.user.put("rs1.prg_bookmarks.intfield06", coi);
					ih.setUniqueID(uniqueID);
					uniqueID = ih.doInsert();
					// The read and mod entries are written under coi after the row insert, using
					// group_right plus the groups and selected users of both maps.
					RightsHandle.updateRWGroupsAndUser(no.con, (String)no.user.get("rs1.prg_bookmarks.group_right"), "prg_bookmarks_read", "prg_bookmarks_mod", coi, (HashSet)bdo.getLeserechte().get("groups"), HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()), (HashSet)bdo.getSchreibrechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()), no.getCode("all"));
					no.user.put("redirect-header", no.getCode("bm003"));
					no.user.put("redirect-message", no.getCode("bm004"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
				} catch (ComfireMandatoryException cmf) {
					// A ComfireMandatoryException adds bm005 and any other failure adds bmerr025.
					// In all these cases no.site is not changed to redirect, so the form is shown
					// again.
					addErrorMessage(no,no.getCode("bm005"));
				} catch (NullPointerException npe) {
					System.out.println("NullPointer in Bookmarks INSERT.");
					addErrorMessage(no,no.getCode("bmerr025"));
				} catch (Exception e) {
					System.out.println("Exception in Bookmarks INSERT.");
					addErrorMessage(no,no.getCode("bmerr025"));
				}	
			} else {
				if (no.user.containsKey("vkn")) {
					no.user.put("rs1.prg_bookmarks_folder.intfield02", (String)no.user.get("vkn"));
				}
				no.user.put("NAS_REF_RS_NAME", "rs1.prg_bookmarks_folder");
				no.user.put("rs1.prg_bookmarks_folder.creating_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_bookmarks_folder.created_from", (String)no.global.get("FULLNAME"));
				if (no.user.containsKey("rs1.prg_bookmarks_folder.tid")) {
					no.user.put("rs1.prg_bookmarks_folder.user_right", (String)no.user.get("rs1.prg_bookmarks_folder.tid"));
				} else {
					no.user.put("rs1.prg_bookmarks_folder.user_right", (String)no.global.get("NAS_USER"));
				}
				try {
					no.user.get("NAS_INSERT").toString();
					InsertHandler ih = new InsertHandler(no);
					// Folders follow the same insert steps with bookmarks_folder_ins.md and the
					// folder read and mod tables; the success and mandatory messages are bm006,
					// bm007 and bm008.
					ih.init("serial_id","intfield01","bookmarks_folder_ins.md");
					String uniqueID = ih.getSequenceID();
					Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
					String coi = cosd.getRightsID("prg_bookmarks_folder", bdo.getLeserechte(), bdo.getSchreibrechte());					
					if (coi == null) {
						coi = uniqueID;
					}
					no.user.put("rs1.prg_bookmarks_folder.intfield06", coi);
					ih.setUniqueID(uniqueID);
					uniqueID = ih.doInsert();
					RightsHandle.updateRWGroupsAndUser(no.con, (String)no.user.get("rs1.prg_bookmarks_folder.group_right"), "prg_bookmarks_folder_read", "prg_bookmarks_folder_mod", coi, (HashSet)bdo.getLeserechte().get("groups"), HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()), (HashSet)bdo.getSchreibrechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()), no.getCode("all"));
					no.user.put("redirect-header", no.getCode("bm006"));
					no.user.put("redirect-message", no.getCode("bm007"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
				} catch (ComfireMandatoryException cmf) {
					addErrorMessage(no,no.getCode("bm008"));
				} catch (NullPointerException npe) {
					System.out.println("NullPointer in Bookmarks Folder INSERT.");
					addErrorMessage(no,no.getCode("bmerr025"));
				} catch (Exception e) {
					System.out.println("Exception in Bookmarks Folder INSERT.");
					addErrorMessage(no,no.getCode("bmerr025"));
				}					
			}
		} else if (no.user.containsKey("NAS_UPDATE") && no.user.containsKey("type")) {
			// do update
			if ("bookmark".equals(no.user.get("marktype"))) {
				no.user.put("NAS_REF_RS_NAME", "rs1.prg_bookmarks");
				no.user.put("rs1.prg_bookmarks.changing_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_bookmarks.changed_from", (String)no.global.get("FULLNAME"));
				if (no.user.containsKey("rs1.prg_bookmarks.tid")) {
					no.user.put("rs1.prg_bookmarks.user_right", (String)no.user.get("rs1.prg_bookmarks.tid"));
				} else {
					no.user.put("rs1.prg_bookmarks.user_right", (String)no.global.get("NAS_USER"));
				}
				try {
					no.user.get("NAS_UPDATE").toString();
					UpdateHandler uh = new UpdateHandler(no);
					// The update targets the row whose intfield01 equals vkn, the id that passed
					// the access check above.
					uh.init(no.user.get("vkn").toString(),"intfield01", "bookmarks_upd.md");
					Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
					String coi = cosd.getRightsID("prg_bookmarks", bdo.getLeserechte(), bdo.getSchreibrechte());
					// When no existing rights id matches the selection, a group_right of "s" gets
					// rights id "0", and any other value gets a fresh sequence value; for example,
					// "g" with a next sequence value of 58 gives 58. setSequence is called first
					// so that getSequenceID draws from serial_id.
					if (coi == null) {
						uh.setSequence("serial_id");
						if (((String)no.user.get("rs1.prg_bookmarks.group_right")).equals("s")) {
							coi = "0";
						} else {
							coi = uh.getSequenceID();
						}
					}
					no.user.put("rs1.prg_bookmarks.intfield06", coi);
					uh.doUpdate();
					RightsHandle.updateRWGroupsAndUser(no.con, (String)no.user.get("rs1.prg_bookmarks.group_right"), "prg_bookmarks_read", "prg_bookmarks_mod", coi, (HashSet)bdo.getLeserechte().get("groups"), HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()), (HashSet)bdo.getSchreibrechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()), no.getCode("all"));
					no.user.put("redirect-header", no.getCode("bm009"));
					no.user.put("redirect-message", no.getCode("bm010"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
				} catch (ComfireMandatoryException cmf) {
					addErrorMessage(no, no.getCode("bm005"));
				} catch (NullPointerException npe) {
					System.out.println("NullPointer in Bookmarks UPDATE.");
					addErrorMessage(no,no.getCode("bmerr025"));
				} catch (Exception e) {
					System.out.println("Exception in Bookmarks UPDATE.");
					addErrorMessage(no,no.getCode("bmerr025"));
				}	
			} else {
				no.user.put("NAS_REF_RS_NAME", "rs1.prg_bookmarks_folder");
				no.user.put("rs1.prg_bookmarks_folder.changing_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_bookmarks_folder.changed_from", (String)no.global.get("FULLNAME"));
				if (no.user.containsKey("rs1.prg_bookmarks_folder.tid")) {
					no.user.put("rs1.prg_bookmarks_folder.user_right", (String)no.user.get("rs1.prg_bookmarks_folder.tid"));
				} else {
					no.user.put("rs1.prg_bookmarks_folder.user_right", (String)no.global.get("NAS_USER"));
				}
				try {
					no.user.get("NAS_UPDATE").toString();
					UpdateHandler uh = new UpdateHandler(no);
					// Folder updates mirror the bookmark update, using bookmarks_folder_upd.md and
					// the folder rights tables.
					uh.init(no.user.get("vkn").toString(),"intfield01", "bookmarks_folder_upd.md");
					Consolidation cosd = new Consolidation(no.con, no.getCode("all"));
					String coi = cosd.getRightsID("prg_bookmarks_folder", bdo.getLeserechte(), bdo.getSchreibrechte());
					if (coi == null) {
						uh.setSequence("serial_id");
						if (((String)no.user.get("rs1.prg_bookmarks_folder.group_right")).equals("s")) {
							coi = "0";
						} else {
							coi = uh.getSequenceID();
						}
					}
					no.user.put("rs1.prg_bookmarks_folder.intfield06", coi);
					uh.doUpdate();
					RightsHandle.updateRWGroupsAndUser(no.con, (String)no.user.get("rs1.prg_bookmarks_folder.group_right"), "prg_bookmarks_folder_read", "prg_bookmarks_folder_mod", coi, (HashSet)bdo.getLeserechte().get("groups"), HTMLUserGroupSelect.getSelectedUsers(bdo.getLeserechte()), (HashSet)bdo.getSchreibrechte().get("groups"),HTMLUserGroupSelect.getSelectedUsers(bdo.getSchreibrechte()), no.getCode("all"));
					no.user.put("redirect-header", no.getCode("bm011"));
					no.user.put("redirect-message", no.getCode("bm012"));
					no.user.put("redirect", no.global.get("BOOKMARKS_CANCEL_SITE").toString());
					no.site = "redirect";
				} catch (ComfireMandatoryException cmf) {
					addErrorMessage(no, no.getCode("bm005"));
				} catch (NullPointerException npe) {
					System.out.println("NullPointer in Bookmarks Folder UPDATE.");
					addErrorMessage(no,no.getCode("bmerr025"));
				} catch (Exception e) {
					System.out.println("Exception in Bookmarks Folder UPDATE.");
					addErrorMessage(no,no.getCode("bmerr025"));
				}	
			}
		}
		// The base class runs last, after no.site and no.user hold their final values.
		super.onBeforeHtmlLoad(no);	
	}
	
	/**
	 * The generic RADIO placeholder is renamed to R1 for bookmarks and to R2 for every other
	 * marktype, including a missing one.
	 */
	public void onBeforeNASGetObject(nasObject no) {
		super.onBeforeNASGetObject(no);
		if (no.name.equals("RADIO")) {
			if ("bookmark".equals(no.user.get("marktype"))){
				no.name = "R1";
			} else {
				no.name = "R2";
			}
		} 
	}
	
	/**
	 * Fills placeholders after the base class has handled them, choosing by the current site
	 * suffix and the placeholder name. The rights branches read the BookmarksDataObject from
	 * no.global, so they depend on onBeforeHtmlLoad having stored it earlier.
	 */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		BookmarksDataObject bdo = (BookmarksDataObject)no.global.get("bookmarksdataobject");
		if (no.site.endsWith("bookmarks/bookmarks_new_drafts")) {
			if (no.name.equals("DRAFTS")) {
				FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
				HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
				hds.setFormatDate(fd);
				hds.setPlusButton(new StringBuffer().append(nasObject.imgDir).append("icons/icon_mini_plus.png").toString());
				// The drafts list is written straight to no.out from the language's
				// drafts/site.htm template under HTMLPATH, rather than through no.value.
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/drafts/site.htm").toString());
				hds.putSite(no.user, f, no.out);
			}
		} else if (no.site.endsWith("bookmarks/bookmarks_new")) {
			if (no.name.equals("NEW_TYPE")) {
				if (no.user.containsKey("marktype")) {
					if (((String)no.user.get("marktype")).equals("bookmark")) {
						no.value = no.getCode("bm001");
					} else {
						no.value = no.getCode("bm002");
					}
				}
			} else if (no.name.equals("HILFEFUCKEL")) { 
				if (no.user.containsKey("marktype")) {
					if (((String)no.user.get("marktype")).equals("bookmark")) {
						no.value = "004";
					} else if (((String)no.user.get("marktype")).equals("folder")) {
						no.value = "ordner_anlegen";
					} else {
						no.value = "err";
					}
				}
			} else if (no.name.equals("INPUT_TYPES")) {
				if (no.user.containsKey("marktype")) {
					if (((String)no.user.get("marktype")).equals("bookmark")) {
						// Build the input fields for link title, url and description.
						StringBuffer sb = new StringBuffer();
						// Stored or posted values pass through TagConvert.removeSpecialTags before
						// they are placed in the VALUE attributes and the textarea body. The input
						// names match the keys that checkField reads on the next post.
						String field01 = "";
						String field02 = "";
						String field03 = "";
						if (no.user.containsKey("rs1.prg_bookmarks.field01")) {
							field01 = TagConvert.removeSpecialTags((String)no.user.get("rs1.prg_bookmarks.field01"));
						}
						if (no.user.containsKey("rs1.prg_bookmarks.field02")) {
							field02 = TagConvert.removeSpecialTags((String)no.user.get("rs1.prg_bookmarks.field02"));
						}
						if (no.user.containsKey("rs1.prg_bookmarks.field03")) {
							field03 = TagConvert.removeSpecialTags((String)no.user.get("rs1.prg_bookmarks.field03"));
						}
						sb.append("<tr>");
						sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("bmnewtxt001")).append(":</td>").toString());
						sb.append(new StringBuffer().append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_bookmarks.field01\" VALUE=\"").append(field01).append("\" SIZE=\"72\"></td>").toString());
						sb.append("</tr>");
						if (field02 != null && field02.length() > 0) {
							sb.append("<tr>");
							sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("bmnewtxt002")).append(":</td>").toString());
							sb.append(new StringBuffer().append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_bookmarks.field02\" VALUE=\"").append(field02).append("\" SIZE=\"72\"></td>").toString());
							sb.append("</tr>");	
						} else {
							sb.append("<tr>");
							sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("bmnewtxt002")).append(":</td>").toString());
							sb.append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_bookmarks.field02\" VALUE=\"http://\" SIZE=\"72\"></td>");
							sb.append("</tr>");								
						}
						sb.append("<tr>");
						sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("bmnewtxt003")).append(":</td>").toString());
						sb.append(new StringBuffer().append("<td><TEXTAREA NAME=\"rs1.prg_bookmarks.field03\" VALUE=\"").append(field03).append("\" class=\"area-normal\">").append(field03).append("</TEXTAREA></td>").toString());
						sb.append("</tr>");
						no.value = sb.toString();
					} else {
						StringBuffer sb = new StringBuffer();
						String field01 = "";
						if (no.user.containsKey("rs1.prg_bookmarks_folder.field01")) {
							field01 = TagConvert.removeSpecialTags((String)no.user.get("rs1.prg_bookmarks_folder.field01"));
						}
						sb.append("<tr>");
						sb.append(new StringBuffer().append("<td class=\"td-feld-inhalt\">").append(no.getCode("bmnewtxt004")).append(":</td>").toString());
						sb.append(new StringBuffer().append("<td><INPUT TYPE=\"TEXT\" NAME=\"rs1.prg_bookmarks_folder.field01\" VALUE=\"").append(field01).append("\" SIZE=\"72\"></td>").toString());
						sb.append("</tr>");
						no.value = sb.toString();	
					}
				}
			} else if (no.name.equals("DRAFTS")) {
				HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
				// On the main form, DRAFTS becomes a select list of the user's drafts, with
				// hdsnodraft as the text for choosing none.
				no.value = hds.makeChoiceSelect(no.user, no.getCode("hdsnodraft"));
			}
		} else if (no.site.endsWith("bookmarks/bookmarks_new_readright")) {
			if (no.name.equals("RIGHTS")) {
				// The read-right pages render the Leserechte map into the page. The search page
				// takes its template language from no.global "language", while the _more page uses
				// no.getLanguage().
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append((String)no.global.get("language")).append("/usergroupselect/").append("searchselect_2.htm").toString());
				no.value = "";
				hugs.putHTML(no, bdo.getLeserechte(),f);
				ugh.close();
			} else if (no.name.equals("right_radio")) {
				// right_radio shows the summary text built by makeRightString for the read side.
				no.value = makeRightString("read", bdo.getLeserechte(),no,bdo);
			}
		} else if (no.site.endsWith("bookmarks/bookmarks_new_readright_more")) {
			if (no.name.equals("RIGHTS")) {
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
				hugs.putHTML(no, bdo.getLeserechte(), 
					new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/").append("directoryselect_2.htm").toString()));
				ugh.close();				
			} else if (no.name.equals("right_radio")) {
				no.value = makeRightString("read", bdo.getLeserechte(),no,bdo);
			}
		} else if (no.site.endsWith("bookmarks/bookmarks_new_writeright")) {
			if (no.name.equals("RIGHTS")) {
				// The write-right pages render the Schreibrechte map with searchselect_3.htm or
				// directoryselect_3.htm, in the same way.
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append((String)no.global.get("language")).append("/usergroupselect/").append("searchselect_3.htm").toString());
				no.value = "";
				hugs.putHTML(no, bdo.getSchreibrechte(),f);
				ugh.close();
			} else if (no.name.equals("right_radio")) {
				no.value = makeRightString("write", bdo.getSchreibrechte(),no,bdo);
			}			
		}  else if (no.site.endsWith("bookmarks/bookmarks_new_writeright_more")) {
			if (no.name.equals("RIGHTS")) {
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "bookm_r");
				hugs.putHTML(no, bdo.getSchreibrechte(), 
					new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/usergroupselect/").append("directoryselect_3.htm").toString()));
				ugh.close();				
			} else if (no.name.equals("right_radio")) {
				no.value = makeRightString("write", bdo.getSchreibrechte(),no,bdo);				
			}
		} 
		// CONFIRM is filled on every site that has it. Its submit button is named NAS_UPDATE for
		// edit and NAS_INSERT otherwise, and these names are the keys onBeforeHtmlLoad checks
		// before saving. The cancel button added after it links to BOOKMARKS_CANCEL_SITE with the
		// session id.
		if (no.name.equals("CONFIRM") && no.user.containsKey("type")) {
			if ("edit".equals(no.user.get("type"))) {
				no.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_UPDATE\" VALUE=\"").append(no.getCode("f013")).append("\">").toString();
			} else {
				no.value = new StringBuffer().append("<input type=\"SUBMIT\" class=\"button-submit\" NAME=\"NAS_INSERT\" VALUE=\"").append(no.getCode("f013")).append("\">").toString();
			}
			String value = no.value;
			no.value = new StringBuffer().append(value).append("&nbsp;<input type=\"BUTTON\" class=\"button-submit\" NAME=\"BUTTON\" VALUE=\"").append(no.getCode("f020")).append("\" onClick=\"location.href='").append(no.getUrl()).append("?NAS_ID=").append(no.getId()).append("&SITE=").append(no.global.get("BOOKMARKS_CANCEL_SITE").toString()).append("&sessionID=").append(no.getId()).append("';\">").toString();
		}
		
	}
	
	/**
	 * Returns the given id for use in a query, rejecting anything that is not a plain integer.
	 */
	private static String sqlId(String id) throws SQLException {
		// Surrounding whitespace is removed first, so " 42 " returns "42" and "-7" is accepted,
		// while "", "4.2" or "12a" throw SQLException, which each caller handles in its own catch.
		String trimmed = id.trim();
		if (!trimmed.matches("-?\\d+")) {
			throw new SQLException("Invalid id: " + id);
		}
		return trimmed;
	}
	
	/**
	 * Used to build the strings for the rights display.
	 */
	private String makeRightString(String rightType, HashMap rights, nasObject no, BookmarksDataObject bdo){
		// if we have 'all', ohmy. Else we get from the rights.
		if (((HashSet)rights.get("groups")).contains(no.getCode("all"))) {
			// The all group in the given map takes precedence over group_right: read gives gl017
			// and write gives gl018.
			if (rightType.equals("read")) {
				return no.getCode("gl017");
			} else {
				return no.getCode("gl018");
			}
		} else {
			// Without a group_right key for either object type, the result is the empty string.
			if (no.user.containsKey("rs1.prg_bookmarks.group_right") || no.user.containsKey("rs1.prg_bookmarks_folder.group_right")) {
				// we have a string. Check if it is g,a or s,
				String rightValue = "";
				if ("bookmark".equals(no.user.get("marktype"))) {
					rightValue = no.user.get("rs1.prg_bookmarks.group_right").toString();
				} else {
					rightValue = no.user.get("rs1.prg_bookmarks_folder.group_right").toString();
				}
				// For group_right, "a" gives the same text as the all group and "s" gives gl019 or
				// gl020. "g" gives gl019 or gl020 only when both the groups set and the users map
				// are empty, and gl021 or gl022 otherwise; any other value falls through to the
				// empty string at the end.
				if (rightValue.equals("a")){
					if (rightType.equals("read")) {
						return no.getCode("gl017");
					} else {
						return no.getCode("gl018");
					}
				} else if (rightValue.equals("s")){
					if (rightType.equals("read")) {
						return no.getCode("gl019");
					} else {
						return no.getCode("gl020");
					}
				} else if (rightValue.equals("g")) {
					// check the right-hashmap and get back if it is nobody or more.
					if (rightType.equals("read")) {
						// The "g" case inspects the bdo maps directly rather than the rights
						// argument; every caller in this class passes the matching bdo map, so the
						// two agree.
						if (((HashSet)bdo.getLeserechte().get("groups")).isEmpty() &&
								((HashMap)bdo.getLeserechte().get("users")).isEmpty()) { // test also the users
							return no.getCode("gl019");
						}
						return no.getCode("gl021");
					} else {
						if (((HashSet)bdo.getSchreibrechte().get("groups")).isEmpty() &&
								((HashMap)bdo.getSchreibrechte().get("users")).isEmpty()) { // test also the users
							return no.getCode("gl020");
						}
						return no.getCode("gl022");
					}
				}
			} else {
				return "";
			}
		}
		return "";
	}
	
	private void checkField(String fieldName, String errorMessage, nasObject no, BookmarksDataObject bdo){
		// A key present with an empty value is copied as it is. Only a missing key records the
		// message named by errorMessage, which later makes onBeforeHtmlLoad return to the previous
		// page.
		if (no.user.containsKey(fieldName)){
			bdo.updateData(fieldName, (String)no.user.get(fieldName));
		} else {
			addErrorMessage(no, no.getCode(errorMessage));
		}
	}
	
	/**
	 * This method sets all groups to all.
	 */
	private void setSelectToAll(nasObject no, HTMLUserGroupSelect hugs, BookmarksDataObject bdo){
		// A fresh set is made for each map, so the read and write selections do not share one set
		// object.
		HashSet groups = new HashSet();
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(bdo.getLeserechte(), groups);
		groups = new HashSet();
		groups.add(no.getCode("all"));
		HTMLUserGroupSelect.setSelectedGroups(bdo.getSchreibrechte(), groups);
		// group_right is set to "a" in both the bdo and no.user, matching the all selection just
		// made.
		if ("bookmark".equals(no.user.get("marktype"))) {
			bdo.updateData("rs1.prg_bookmarks.group_right", "a");
			no.user.put("rs1.prg_bookmarks.group_right", "a");
			// get the draft.
			HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
			long id;
			// A default draft, found when hasUserDefaultDraft returns anything but -1, overrides
			// the all selection with its own rights, pruned by removeAllWithNoRight, and
			// group_right is then recomputed from them.
			if ((id = hds.hasUserDefaultDraft(no.user)) != -1) {
				bdo.setLeserechte(hds.getReadFromDraft(id));
				bdo.setSchreibrechte(hds.getWriteFromDraft(id));
				hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
				hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
				String groupright = bdo.dataToSite("rs1.prg_bookmarks.group_right");
				groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
				bdo.updateData("rs1.prg_bookmarks.group_right", groupright);
				no.user.put("rs1.prg_bookmarks.group_right", groupright);
			}
		} else {
			// Folders take the same steps under the prg_bookmarks_folder keys.
			bdo.updateData("rs1.prg_bookmarks_folder.group_right", "a");
			no.user.put("rs1.prg_bookmarks_folder.group_right", "a");
			// get the draft.
			HTMLDraftsSite hds = new HTMLDraftsSite("bookmarks", no.getUser());
			long id;
			if ((id = hds.hasUserDefaultDraft(no.user)) != -1) {
				bdo.setLeserechte(hds.getReadFromDraft(id));
				bdo.setSchreibrechte(hds.getWriteFromDraft(id));
				hugs.removeAllWithNoRight(bdo.getLeserechte(), no.getCode("all"));
				hugs.removeAllWithNoRight(bdo.getSchreibrechte(), no.getCode("all"));
				String groupright = bdo.dataToSite("rs1.prg_bookmarks_folder.group_right");
				groupright = UserGroupCorrect.correctUserGroupOnDraftPage(bdo.getLeserechte(), bdo.getSchreibrechte(), groupright, no.getCode("all"));
				bdo.updateData("rs1.prg_bookmarks_folder.group_right", groupright);
				no.user.put("rs1.prg_bookmarks_folder.group_right", groupright);
			}
		}
	}

}
