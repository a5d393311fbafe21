/*
 * Drives a multi-page wizard that creates a document entry with an uploaded file, or edits an
 * existing one. The pages are the main data page, the read-rights page, the write-rights page, the
 * file page and the drafts page. onBeforeHtmlLoad builds or reuses a DocuDataObject kept in
 * no.global under "documentsdataobject" and merges into it the form posted by the page named in
 * the "from" parameter. When "save" is present and no error was collected, it writes
 * prg_documents, prg_documents_files and the rights tables. onAfterNASGetObject then fills each
 * template placeholder from that same session object, so it relies on onBeforeHtmlLoad having
 * stored the object first.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.DirectoryFunctions;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.HTMLUserGroupSelect;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.UserGroupCorrect;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.encoding.Hex;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Error reporting goes through the inherited addErrorMessage and doErrorMessagesExist. Any message
 * added during a request therefore blocks the save branch in that same request.
 */
public class DocumentsNewEdit extends Management {

	/**
	 * Runs before each wizard page is rendered and works in three phases. It first creates or
	 * reuses the session data object, then merges the submitted page into it, and finally
	 * validates and inserts or updates when "save" was sent. Redirects are made by setting no.site
	 * to the language-prefixed redirect page and putting header, message and target into no.user.
	 * Several paths return right after such a redirect.
	 */
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		// Only the document object is carried across these pages, so the data objects of the
		// folder and move dialogs are dropped from the session map.
		no.global.remove("docufolderdataobject");
		no.global.remove("documovedataobject");

		DocuDataObject ddo = null;
		// A fresh object is built on the first visit and on every request with docuaction=edit.
		// Choosing edit therefore always reloads from the database and discards any unsaved input
		// held in global.
		if (!no.global.containsKey("documentsdataobject") || "edit".equals(no.user.get("docuaction"))) {
			ddo = new DocuDataObject(DocumentsList.filespoolpath);
			if (no.user.containsKey("docuaction") && ("edit".equals((String)no.user.get("docuaction")))) {
				// edit data target
				String vkn = (String)no.user.get("vkn"); 
				// intfield01 is the document id. Its presence in the object decides later whether
				// save takes the update path or the insert path, and which id the vkn placeholder
				// gets.
				ddo.setData("rs1.prg_documents.intfield01", vkn); 	
				no.global.put("documentsdataobject", ddo);

				// case: edit date -> prepare data targets
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
				// Each selection list is prepared empty and then gets the special "all" group, so
				// "all" can be offered before any stored rights are applied.
				hugs.initiateTempData(no, ddo.getRead());
				HTMLUserGroupSelect.addSpecialGroup(ddo.getRead(), no.getCode("all"));
				hugs.initiateTempData(no, ddo.getWrite());
				HTMLUserGroupSelect.addSpecialGroup(ddo.getWrite(), no.getCode("all"));

				// only numeric ids reach the query, anything else finds no document
				String vknSql = (vkn != null && vkn.matches("-?\\d+")) ? vkn : "null";
				// Only a string of optional minus and digits reaches the query. "42" and "-7"
				// pass, while "12a" or a missing vkn become "null", and "intfield01 = null"
				// matches no row, which leads to the redirect below. A row is returned when the
				// user is its user_right, when group_right is 'a', or when the RightsHandle clause
				// on intfield06 grants a prg_documents_mod entry.
				String sql = new StringBuffer()
				.append("select group_right, sid, intfield02, intfield06, tid from prg_documents where ")
				.append("(intfield01 = ")
				.append(vknSql)
				.append(") and ")
				.append("((user_right like '")
				.append(no.getUser())
				.append("') or (group_right like 'a') or ")
				.append(RightsHandle.getObjectSQLRights("intfield06", 
						no.getUser(), "prg_documents_mod", 
						(String)no.global.get("memberingroups")))
				.append(")").toString();

				Statement stmt = null;
				try {
					stmt = no.con.createStatement();
					ResultSet rs = stmt.executeQuery(sql);	
					// The columns are group_right, the folder sid, the current file row id
					// intfield02, the rights id intfield06 and the owner tid, in that order.
					if (rs.next()) {
						String groupright = rs.getString(1);
						ddo.setData("rs1.prg_documents.group_right", groupright);
						ddo.setData("rs1.prg_documents.sid", rs.getString(2));
						ddo.setData("rs1.prg_documents.intfield02", rs.getString(3));
						String rightid = rs.getString(4);
						String owner = rs.getString(5);
						// A null owner clears the owner marker in the write list, so the write
						// page shows no explicit owner.
						if (owner != null) {
							ddo.setData("rs1.prg_documents.tid", owner);
							HTMLUserGroupSelect.setOwner(ddo.getWrite(), owner);
						} else {
							HTMLUserGroupSelect.setOwner(ddo.getWrite(), null);
						}
						rs.close();
						// Loads the file row that the document's intfield02 points to, which is
						// the current version. It reads size, version number, title, description,
						// MIME type, original file name and checksum.
						sql = new StringBuffer()
						.append("select intfield02, intfield03, field01, field02, field03, field05, field06 from ")
						.append("prg_documents_files where (intfield01 = ")
						.append(ddo.getData("rs1.prg_documents.intfield02"))
						.append(")")
						.toString();
						rs = stmt.executeQuery(sql);	
						if (rs.next()) {
							ddo.setData("rs1.prg_documents_files.intfield02", rs.getString(1));
							ddo.setData("rs1.prg_documents_files.intfield03", rs.getString(2));
							ddo.setData("rs1.prg_documents_files.field01", rs.getString(3));
							ddo.setData("rs1.prg_documents_files.field03", rs.getString(5));
							// The optional columns are stored only when not SQL NULL. An absent
							// key is later reported by the save checks and by the file page's
							// required-name check, so storing null here would change that outcome.
							String beschreibung = rs.getString(4);
							if (!rs.wasNull()) ddo.setData("rs1.prg_documents_files.field02", beschreibung);
							String filename = rs.getString(6);
							if (!rs.wasNull()) ddo.setData("rs1.prg_documents_files.field05", filename);
							String md5sum = rs.getString(7);
							if (!rs.wasNull()) ddo.setData("rs1.prg_documents_files.field06", md5sum);
						} else {
							addErrorMessage(no, no.getCode("doerr006"));
						}
						rs.close();
						stmt.close();
						// With 'g' the lists come from prg_documents_read and prg_documents_mod
						// keyed by rightid. If isAllSet reports the all-flag, only the "all" group
						// is selected. Otherwise the stored groups and users are selected. With
						// 'a' both lists select "all". Any other value, such as 's', leaves the
						// lists as they were initialized.
						if (groupright.equals("g")) {
							if (RightsHandle.isAllSet(no.con, "prg_documents_read", rightid)) {
								HashSet group = new HashSet();
								group.add(no.getCode("all"));
								HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), group);
							} else {
								HashSet group = RightsHandle.getGroups(no.con, "prg_documents_read", rightid);
								HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), group);
								HashSet user = RightsHandle.getUsers(no.con, "prg_documents_read", rightid);
								new HTMLUserGroupSelect(ugh).setSelectedUsers(ddo.getRead(), user);
							}
							if (RightsHandle.isAllSet(no.con, "prg_documents_mod", rightid)) {
								HashSet group = new HashSet();
								group.add(no.getCode("all"));
								HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), group);
							} else {
								HashSet group = RightsHandle.getGroups(no.con, "prg_documents_mod", rightid);
								HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), group);
								HashSet user = RightsHandle.getUsers(no.con, "prg_documents_mod", rightid);
								new HTMLUserGroupSelect(ugh).setSelectedUsers(ddo.getWrite(), user);
							}
						} else if (groupright.equals("a")) {
							HashSet group = new HashSet();
							group.add(no.getCode("all"));
							HTMLUserGroupSelect.setSelectedGroups(ddo.getRead(), group);
							group = new HashSet();
							group.add(no.getCode("all"));
							HTMLUserGroupSelect.setSelectedGroups(ddo.getWrite(), group);
						}
					} else {
						// document not found or no write right -> redirect
						no.site = new StringBuffer().append(no.getLanguage()).append("/redirect").toString();
						no.user.put("redirect-header", no.getCode("do016"));
						no.user.put("redirect-message", no.getCode("do018"));
						no.user.put("redirect", "documents/documents_all");
						no.global.remove("documentsdataobject");
						ugh.close();
						rs.close();
						return;
					}
				} catch (SQLException se) {
					// After a database error the page still renders with doerr006, and the partly
					// filled object stays in global.
					System.out.println("Error while getting document data to edit from database.");
					System.out.println(se.getMessage());
					addErrorMessage(no, no.getCode("doerr006"));
				} finally {
					// This finally block also runs on the early return of the not-found branch, so
					// the statement is closed on every path.
					if (stmt != null) {
						try {
							stmt.close();
						} catch (SQLException se) {
						}
					}
				}
				ugh.close();
			} else {
				// case: new document

				// test rights for creating document in parent folder
				String vkn = (String)no.user.get("vkn"); 		
				// A missing vkn is treated as folder "0", the root, which has its own group check
				// below.
				if (vkn == null) vkn = "0";
				if (!"0".equals(vkn)) {
					// The result of canUserVisitSite replaces no for the rest of this method.
					no = new NasResultSet(no.con).canUserVisitSite(vkn, 
							"prg_docufolders", "prg_docufolders_read", no);
					// The extra modify-right check on the parent folder runs only when
					// document_createlikewriteright parses as true. Boolean.valueOf yields false
					// for null or any text other than "true" in any letter case.
					String create = GlobalConfig.getParameter("document_createlikewriteright");
					if (Boolean.valueOf(create).booleanValue()) {
						try {
							if (!RightsHandle.hasAccess(no.con, "prg_docufolders", 
									"prg_docufolders_mod", vkn, no.getUser(), no.getMemberInGroups())) {
								no.site = new StringBuffer().append(no.getLanguage()).append("/redirect").toString();
								no.user.put("redirect-header", no.getCode("do016"));
								no.user.put("redirect-message", no.getCode("do043"));
								no.user.put("redirect", "documents/documents_all");
								// nameValuePair carries the folder id to the redirect target, so
								// the list reopens in the same folder.
								no.user.put("nameValuePair", new StringBuffer("&vkn=").append(vkn).toString());
								return;
							}
						} catch (SQLException se) {
							// A database error here only adds doerr005, and creation goes on as if
							// the check had passed.
							System.out.println("Error while checking access rights for parent folder.");
							addErrorMessage(no, no.getCode("doerr005"));
						}
					}
				} else {
					// For the root folder, a non-blank document_rootfolder_group restricts
					// creation to members of that group. Membership is tested with a plain
					// substring search in the getMemberInGroups() string.
					String group = GlobalConfig.getParameter("document_rootfolder_group");
					if (!((group == null) || ("".equals(group.trim())))) { 
						if (no.getMemberInGroups().indexOf(group.trim()) == -1) {
							no.site = new StringBuffer().append(no.getLanguage()).append("/redirect").toString();
							no.user.put("redirect-header", no.getCode("do016"));
							no.user.put("redirect-message", no.getCode("do043"));
							no.user.put("redirect", "documents/documents_all");
							no.user.put("nameValuePair", new StringBuffer("&vkn=").append(vkn).toString());
							return;		
						}
					}
				}

				// init ddo with start values				
				ddo.initTempData(no.user);
				// The object now holds the start values from the request. It is stored before
				// loading the parent folder rights, which receive the same object.
				no.global.put("documentsdataobject", ddo);				

				// set up rights from the parent folder
				DocumentsFunctions.loadParentFolderRights(no, ddo, this);

				// case: no edit -> prepare data targets from drafts
				HTMLDraftsSite hds = new HTMLDraftsSite("documents", no.getUser());
				// hasUserDefaultDraft yields -1 when the user has no default draft. Otherwise the
				// draft's read and write lists replace the rights just taken from the parent
				// folder.
				long id = hds.hasUserDefaultDraft(no.user);
				if (id != -1) {
					// Stored so that later requests that work with this draft use the same id.
					ddo.draftid = id; // store draftid for later retrieval
					ddo.setRead(hds.getReadFromDraft(ddo.draftid));
					ddo.setWrite(hds.getWriteFromDraft(ddo.draftid));
					UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
					HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "doc_r");
					// Each list taken from the draft passes through removeAllWithNoRight with the
					// "all" code. The group_right flag is then recomputed from the resulting
					// lists.
					hugs.removeAllWithNoRight(ddo.getRead(), no.getCode("all"));
					hugs.removeAllWithNoRight(ddo.getWrite(), no.getCode("all"));
					// set new rights
					String groupright = ddo.getData("rs1.prg_documents.group_right");
					groupright = UserGroupCorrect.correctUserGroupOnDraftPage(ddo.getRead(), ddo.getWrite(), groupright, no.getCode("all"));
					ddo.setData("rs1.prg_documents.group_right", groupright);
					ugh.close();
				}
			}
		} else {
			// Every page of the wizard posts back here, so each request merges its form into this
			// same stored object.
			ddo = (DocuDataObject)no.global.get("documentsdataobject"); 		
		}

		// WDOCPAGE
		if (!no.global.containsKey("WDOCPAGE")) {
			// Set only once per session, from documents_start_page.
			no.global.put("WDOCPAGE", GlobalConfig.getParameter("documents_start_page"));
		}
		
		// An empty "from" (first load or a direct link) matches none of the merge branches below,
		// so nothing is merged.
		String from = "";
		if (no.user.containsKey("from")) {
			from = (String)no.user.get("from");
		}

		// One LDAP handle is shared by whichever merge branch runs and is closed after the branch
		// chain.
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		// Each branch merges the form of one wizard page, identified by the page path the form
		// came from.
		if (from.equals("documents/document_newedit")) {
			// read http data to dataobject
			HTMLDraftsSite hds = new HTMLDraftsSite("documents", no.getUser());
			// hasUserSelectedDraft returns -1 when no draft was chosen, 0 when "new" was chosen,
			// and otherwise the id of a draft to load.
			long id = hds.hasUserSelectedDraft(no.user);
			if (id == -1) {			// case 1: user load page by default action -> no draft chosed
				//   => update dataobject with data from page (Update path_data)
				String oldgroup = ddo.getData("rs1.prg_documents.group_right"); 
				// The previous group_right was read before updateTempData overwrites it from the
				// form. correctUserGroupOnDataPage can then compare old and new and return the
				// value that is stored.
				ddo.updateTempData(no.user);
				// few tests to eliminate not visible groups and update useright data and select read
				UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all")) ;
				oldgroup = ugc.correctUserGroupOnDataPage(oldgroup, ddo.getData("rs1.prg_documents.group_right"), 
						ddo.getRead(), ddo.getWrite());
				ddo.setData("rs1.prg_documents.group_right", oldgroup);
			} else if (id == 0){	// case 2: draft list on site chosed new
				// Choosing "new" resets the flag to 'a' and reloads the parent folder rights,
				// which discards earlier selections.
				ddo.setData("rs1.prg_documents.group_right", "a"); // all rights
				DocumentsFunctions.loadParentFolderRights(no, ddo, this);
			} else {
				// read choosen draft to dataobject
				ddo.draftid = id; // store draftid for later retrieval
				ddo.setRead(hds.getReadFromDraft(ddo.draftid));
				ddo.setWrite(hds.getWriteFromDraft(ddo.draftid));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "doc_r");
				hugs.removeAllWithNoRight(ddo.getRead(), no.getCode("all"));
				hugs.removeAllWithNoRight(ddo.getWrite(), no.getCode("all"));
				// set new rights
				String groupright = ddo.getData("rs1.prg_documents.group_right");
				groupright = UserGroupCorrect.correctUserGroupOnDraftPage(ddo.getRead(), ddo.getWrite(), groupright, no.getCode("all"));
				ddo.setData("rs1.prg_documents.group_right", groupright);
			}
		} else if (from.equals("documents/document_newedit_read")) {
			// read list form site to dataobject
			UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all")) ;
			// This check runs with the request map before updateTempData merges the page's
			// selections, so it sees the lists as they were before this submit.
			ugc.testRemoveAllRead(ddo.getRead(), ddo.getWrite(), no.user, no.getCode("all"));
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
			hugs.updateTempData(no, ddo.getRead());
			addErrorMessage(no, hugs.getError());
			// "all" is added again after the update, so the option stays available on the next
			// display of the list.
			HTMLUserGroupSelect.addSpecialGroup(ddo.getRead(), no.getCode("all"));
			// set new rights
			String groupright = ddo.getData("rs1.prg_documents.group_right");
			groupright = ugc.correctUserGroupOnReadPage(ddo.getRead(), ddo.getWrite(), groupright);
			ddo.setData("rs1.prg_documents.group_right", groupright);
		} else if (from.equals("documents/document_newedit_write")) {
			// read list form site to dataobject
			UserGroupCorrect ugc = new UserGroupCorrect(ugh, no.getCode("all")) ;
			// The write page has its own check and correction, and unlike the read page it also
			// decides the owner.
			ugc.testRemoveAllWrite(ddo.getWrite(), no.user);
			HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh);
			hugs.updateTempData(no, ddo.getWrite());
			addErrorMessage(no, hugs.getError());
			HTMLUserGroupSelect.addSpecialGroup(ddo.getWrite(), no.getCode("all"));
			// set new rights
			String groupright = ddo.getData("rs1.prg_documents.group_right");
			groupright = ugc.correctUserGroupOnWritePage(ddo.getRead(), ddo.getWrite(), groupright);
			ddo.setData("rs1.prg_documents.group_right", groupright);
			// change owner
			String owner = HTMLUserGroupSelect.getOwner(ddo.getWrite());
			// With no owner selected, tid is removed, and save then falls back to the current user
			// as user_right.
			if (owner == null) {
				ddo.removeData("rs1.prg_documents.tid");
			} else {
				ddo.setData("rs1.prg_documents.tid", owner);
				// check rights
				Set groups = ugh.getGroupsForUser(owner);
				// The owner must be able to read the document's folder. Folder ids readable by the
				// owner are gathered from root 0, and if the folder sid is not among them doerr010
				// is added, which blocks saving in this request.
				try {
					HashSet dirs = DirectoryFunctions.getAccessableDirIDs(no.con, 0L, "prg_docufolders", 
							"prg_docufolders_read", owner, RightsHandle.convertGroups(groups));
					if (!dirs.contains(new Long(ddo.getData("rs1.prg_documents.sid")))) {
						addErrorMessage(no, no.getCode("doerr010"));
					}
				} catch (SQLException se) {
					System.out.println("Error while checking access rights of user with delete right.");
					System.out.println(se.getMessage());
					addErrorMessage(no, no.getCode("doerr002"));
				}
			}
		} else if (from.equals("documents/document_newedit_file")) {
			// refresh with file upload from first load
			ddo.updateFileData(no.user);
			// NAS_FILE is present only when this request carried an upload. Otherwise only the
			// text fields of the file page are merged.
			if (no.user.containsKey("NAS_FILE")) {
				ddo.setFileNameWithoutPath((String)no.user.get("NAS_FILE")); // org. filename without path
				if (no.user.containsKey("NAS_FILE_MIME_TYPE")) 
					ddo.setData("rs1.prg_documents_files.field03", (String)no.user.get("NAS_FILE_MIME_TYPE"));
				// When the user gave no title, the title falls back to field05, the original file
				// name.
				if (!ddo.containsDataKey("rs1.prg_documents_files.field01")) // set orgiginal name in case not overwritten user  
					ddo.setData("rs1.prg_documents_files.field01", ddo.getData("rs1.prg_documents_files.field05"));
				// write tempfile to spool and copy / calc filesize and md5 checksum in one
				if (DocumentsList.checkSpool()) {
					// Every step that uses the spool, from copy to checksum to version, sits
					// inside this one try block, so an I/O error or database error anywhere stops
					// the rest.
					try {
						// The size is the byte length of the temporary upload. field04 holds the
						// spool name of an earlier upload from this same wizard session, and that
						// file is deleted before the new one is stored, so replacing an upload
						// does not keep both.
						String tempfile = (String)no.user.get("NAS_FILE_UPLOAD_NAME");
						// test len
						ddo.setData("rs1.prg_documents_files.intfield02", 
								String.valueOf((new File(tempfile)).length()));

						// copy to filespool - checksum
						FileStorage fs = new FileStorage(new File(
								(String) DocumentsList.filespoolpath));
						// delete old temp. imported file
						if ((ddo.containsDataKey("rs1.prg_documents_files.field04")) &&
								(!fs.deleteFile(ddo.getData("rs1.prg_documents_files.field04")))) {
							System.out.println("Can't delete temporary uploaded NAS_FILE.");
						}
						InputStream is = new FileInputStream((String) tempfile);
						MessageDigest md5 = null;
						try {
							// Wrapping the stream in a DigestInputStream makes saveNewFile's
							// single read feed MD5 as well, so the upload is read once for both
							// copy and checksum.
							md5 = MessageDigest.getInstance("MD5");
							is = new DigestInputStream(is, md5);
						} catch (NoSuchAlgorithmException e) {
							ComfireLogger.log(new StringBuffer("Unable to check duplicates during update: ")
							.append(e.getMessage()).toString(), 1);
						}
						// The stream is closed in finally even when saveNewFile throws. The
						// returned spool name becomes field04.
						try {
							ddo.setData("rs1.prg_documents_files.field04", fs
									.saveNewFile(is));
						} finally {
							is.close();
						}
						// The MD5 digest of all bytes read during the copy is stored as a hex
						// string in field06.
						ddo.setData("rs1.prg_documents_files.field06", Hex.toHexString(md5
								.digest()));

						// nächste version
						int version = -1;
						PreparedStatement pstmt = no.con.prepareStatement(
								"select max(intfield03) from prg_documents_files where sid like ?");
						pstmt.setString(1, ddo.getData("rs1.prg_documents.intfield01"));
						ResultSet rs = pstmt.executeQuery();
						if (rs.next()) {
							version = rs.getInt(1) + 1;
						}
						rs.close();
						// The computed version is stored next, and the temporary upload is deleted
						// afterwards. A failed delete is only logged.
						pstmt.close();
						ddo.setData("rs1.prg_documents_files.intfield03", 
								String.valueOf(version));
						// delete temp. file
						if (!(new File(tempfile)).delete()) {
							System.out.println("Can't delete temporary uploaded NAS_FILE.");
						}
					} catch (java.io.IOException ie) {
						// On an I/O error the temporary upload is removed and doerr003 is shown.
						// On a database error during the version lookup only doerr004 is added,
						// and any copy already made to the spool stays recorded in field04.
						new File((String)no.user.get("NAS_FILE_UPLOAD_NAME")).delete();
						System.out.println("Error while saving uploaded document.");
						addErrorMessage(no, no.getCode("doerr003"));
					} catch (SQLException se) {
						System.out.println("Error while determing new version of upload.");
						addErrorMessage(no, no.getCode("doerr004"));
					}
				} else {
					System.out.println("There is something wrong with the file spool.");
					addErrorMessage(no, no.getCode("doerr003"));
				}
			} 		
			// Until some request has supplied an original file name, the file page is shown again
			// with do009 in place of the requested page.
			if (!ddo.containsDataKey("rs1.prg_documents_files.field05")) {
				addErrorMessage(no, no.getCode("do009"));
				no.site = new StringBuffer().append(no.getLanguage()).append("/documents/document_newedit_file").toString();		
			}
		} else if (from.equals("documents/document_newedit_drafts")) {
			HTMLDraftsSite hds = new HTMLDraftsSite("documents", no.getUser());
			long id = -1;
			// hasToLoadDraft returns -1 when no draft is to be loaded. Otherwise the draft's lists
			// replace the current ones, as on the other draft paths.
			if ((id = hds.hasToLoadDraft(no.user)) != -1) {
				// read choosen draft to dataobject
				ddo.draftid = id; // store draftid for later retrieval
				ddo.setRead(hds.getReadFromDraft(ddo.draftid));
				ddo.setWrite(hds.getWriteFromDraft(ddo.draftid));
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "doc_r");
				hugs.removeAllWithNoRight(ddo.getRead(), no.getCode("all"));
				hugs.removeAllWithNoRight(ddo.getWrite(), no.getCode("all"));
				// set new rights
				String groupright = ddo.getData("rs1.prg_documents.group_right");
				groupright = UserGroupCorrect.correctUserGroupOnDraftPage(ddo.getRead(), ddo.getWrite(), groupright, no.getCode("all"));
				ddo.setData("rs1.prg_documents.group_right", groupright);
			} 		
			// The drafts handler gets the current read and write lists and an empty map. A false
			// result adds hdserr001.
			if (!hds.updateData(no.user, new HashMap(), ddo.getRead(), ddo.getWrite())) {
				addErrorMessage(no, no.getCode("hdserr001"));
			}
		}
		ugh.close();
		
		// Each missing field adds its own message. A stored file (field04) is required only for
		// new documents, because an edit without a new upload keeps the existing file row.
		if (no.user.containsKey("save")) {
			// test mime type
			if (!ddo.containsDataKey("rs1.prg_documents_files.field03")) 
				addErrorMessage(no, no.getCode("do014"));
			// test file
			if ((!ddo.containsDataKey("rs1.prg_documents_files.field04")) && 
					!ddo.containsDataKey("rs1.prg_documents.intfield01")) {
				addErrorMessage(no, no.getCode("do013"));
			}
			// test titel
			if (!ddo.containsDataKey("rs1.prg_documents_files.field01")) 
				addErrorMessage(no, no.getCode("do012"));
			// original file name
			if (!ddo.containsDataKey("rs1.prg_documents_files.field05")) 
				addErrorMessage(no, no.getCode("do009"));

			// For the insert, no.user first gets the default columns and then all object data
			// through putAll, so object values win. A selected owner tid then replaces user_right.
			if ((!doErrorMessagesExist(no)) && (!ddo.containsDataKey("rs1.prg_documents.intfield01"))) { 
				no.user.put("rs1.prg_documents.creating_date", GlobalConfig.getParameter("SYSDATE"));
				no.user.put("rs1.prg_documents.created_from", no.global.get("FULLNAME"));
				no.user.put("rs1.prg_documents.user_right", no.getUser());
				no.user.putAll(ddo.getAllData());			
				if (no.user.containsKey("rs1.prg_documents.tid")) {
					no.user.put("rs1.prg_documents.user_right", no.user.get("rs1.prg_documents.tid"));
				}
				// NAS_REF_RS_NAME selects the table that InsertHandler writes, first the file
				// table and then the document table.
				no.user.put("NAS_REF_RS_NAME", "prg_documents_files");
				// rechte jetzt prüfen und einfügen.
				try {
					// right etc have to be in nas_object first
					InsertHandler ih = new InsertHandler(no);
					// The next value of the serial_id sequence becomes the document id. It is set
					// as unique id for the file row and later reused for the document row.
					ih.init("serial_id", "intfield01", "documents_file_ins.md");
					String dokuID = ih.getSequenceID();
					ih.setUniqueID(dokuID);
					// insert rights
					String rightid = new Consolidation(no.con, no.getCode("all")).getRightsID("prg_documents", ddo.getRead(), ddo.getWrite());
					// A null from getRightsID means no existing rights set matches these lists.
					// Then 'g' writes new read and modify rows keyed by the document id, and every
					// other flag uses rights id "0".
					if (rightid == null) {
						// no Consolidation - insert rights
						rightid = dokuID;
						if (ddo.getData("rs1.prg_documents.group_right").equals("g")) {									
							RightsHandle.insertRWGroupsAndUser(no.con, 
									"prg_documents_read", "prg_documents_mod", rightid, 
									HTMLUserGroupSelect.getSelectedGroups(ddo.getRead()),
									HTMLUserGroupSelect.getSelectedUsers(ddo.getRead()),
									HTMLUserGroupSelect.getSelectedGroups(ddo.getWrite()),
									HTMLUserGroupSelect.getSelectedUsers(ddo.getWrite()), no.getCode("all"));
						} else {
							rightid = "0";
						}
					}
					// The file row's sid links it to the document id, and the version lookup on
					// later uploads searches by this sid.
					no.user.put("rs1.prg_documents_files.sid", dokuID);
					no.user.put("rs1.prg_documents_files.creating_date", GlobalConfig.getParameter("SYSDATE"));
					// The file row is inserted first because its returned id becomes the
					// document's intfield02, the pointer to the current file version.
					String fileID = ih.doInsert();
					no.user.put("rs1.prg_documents.intfield02", fileID);
					no.user.put("NAS_REF_RS_NAME", "prg_documents");
					no.user.put("rs1.prg_documents.field01", ddo.getData("rs1.prg_documents_files.field01"));
					no.user.put("rs1.prg_documents.intfield06", rightid);
					// The second insert uses no sequence and takes the document id drawn earlier
					// as its unique id.
					ih.init(null, "intfield01", "documents_ins.md"); 
					ih.setUniqueID(dokuID);
					dokuID = ih.doInsert();				

					no.site = new StringBuffer().append(no.getLanguage()).append("/redirect").toString();
					no.user.put("redirect-header", no.getCode("do016"));
					no.user.put("redirect-message", no.getCode("do015"));
					no.user.put("redirect", "documents/documents_all");
					
					// The redirect returns to the list of the folder that contains the new
					// document.
					no.user.put("nameValuePair", new StringBuffer("&vkn=")
							.append(ddo.getData("rs1.prg_documents.sid")).toString());
					
					// These steps run only after both inserts succeeded. Any exception skips them
					// and leaves the object in global, so the user can correct and save again.
					ddo.fileSaved();
					no.global.remove("documentsdataobject");
					ddo.finalize();
				} catch (ComfireMandatoryException cme) {
					// ComfireMandatoryException and every other exception both end in doerr004,
					// and no redirect is set.
					System.out.println("Error while inserting document into database.");
					addErrorMessage(no, no.getCode("doerr004"));					
				} catch (Exception e) {
					System.out.println("Error while inserting document into database.");
					addErrorMessage(no, no.getCode("doerr004"));
				}
			} else if ((!doErrorMessagesExist(no)) && (ddo.containsDataKey("rs1.prg_documents.intfield01"))) { 
				// has edit data, do update instead
				no.user.put("rs1.prg_documents.changing_date", GlobalConfig.getParameter("SYSDATE"));
				// The update overlays no.user the same way as the insert, with change date and
				// changer in place of creation fields.
				no.user.put("rs1.prg_documents.changed_from", no.global.get("FULLNAME"));
				no.user.put("rs1.prg_documents.user_right", no.getUser());
				no.user.putAll(ddo.getAllData());			
				if (no.user.containsKey("rs1.prg_documents.tid")) {
					no.user.put("rs1.prg_documents.user_right", no.user.get("rs1.prg_documents.tid"));
				}
				// The id of the document being edited keys every update below and the redirect.
				String vkn = ddo.getData("rs1.prg_documents.intfield01"); 
				try {
					// right etc have to be in nas_object first
					InsertHandler ih = new InsertHandler(no);
					// insert rights
					String rightid = new Consolidation(no.con, no.getCode("all")).getRightsID("prg_documents", ddo.getRead(), ddo.getWrite());
					// Unlike the insert, a newly needed rights set for 'g' gets its id from the
					// serial_id sequence, not the document id.
					if (rightid == null) {
						// no Consolidation - insert rights
						if (ddo.getData("rs1.prg_documents.group_right").equals("g")) {									
							ih.setSequence("serial_id");
							rightid = ih.getSequenceID();

							RightsHandle.insertRWGroupsAndUser(no.con, 
									"prg_documents_read", "prg_documents_mod", rightid, 
									HTMLUserGroupSelect.getSelectedGroups(ddo.getRead()),
									HTMLUserGroupSelect.getSelectedUsers(ddo.getRead()),
									HTMLUserGroupSelect.getSelectedGroups(ddo.getWrite()),
									HTMLUserGroupSelect.getSelectedUsers(ddo.getWrite()), no.getCode("all"));
						} else {
							rightid = "0";
						}
					}
					// check for new attach
					if (ddo.containsDataKey("rs1.prg_documents_files.field04")) {
						// field04 is set when a file was uploaded in this session. A new file row
						// is then inserted as a new version, and the document's intfield02 is
						// switched to it before the document row is updated.
						no.user.put("NAS_REF_RS_NAME", "prg_documents_files");
						no.user.put("rs1.prg_documents_files.sid", vkn);
						no.user.put("rs1.prg_documents_files.creating_date", GlobalConfig.getParameter("SYSDATE"));
						ih.init("serial_id", "intfield01", "documents_file_ins.md");
						String fileID = ih.doInsert();
						no.user.put("rs1.prg_documents.intfield02", fileID);
						ddo.fileSaved();
						no.user.put("NAS_REF_RS_NAME", "prg_documents");
						no.user.put("rs1.prg_documents.field01", ddo.getData("rs1.prg_documents_files.field01"));
						no.user.put("rs1.prg_documents.intfield06", rightid);
						UpdateHandler uh = new UpdateHandler(no);
						uh.init(vkn, "intfield01", "documents_upd.md");
						uh.doUpdate(); 
					} else {
						// Without a new upload, the existing file row, found through intfield02,
						// is updated in place, followed by the document row.
						no.user.put("NAS_REF_RS_NAME", "prg_documents_files");
						UpdateHandler uh = new UpdateHandler(no);
						uh.init(ddo.getData("rs1.prg_documents.intfield02"), "intfield01", "documents_file_upd.md");
						String uniqueID = uh.doUpdate(); 
						no.user.put("NAS_REF_RS_NAME", "prg_documents");
						no.user.put("rs1.prg_documents.field01", ddo.getData("rs1.prg_documents_files.field01"));
						no.user.put("rs1.prg_documents.intfield06", rightid);
						uh.init(vkn, "intfield01", "documents_upd.md");
						uniqueID = uh.doUpdate(); 
					}

					// After an update the user goes to the document view rather than the folder
					// list.
					no.site = new StringBuffer().append(no.getLanguage()).append("/redirect").toString();
					no.user.put("redirect-header", no.getCode("do016"));
					no.user.put("redirect-message", no.getCode("do020"));	
					no.user.put("redirect", "documents/document_show");
					no.user.put("nameValuePair", new StringBuffer("&vkn=")
					.append(vkn).toString());
					no.global.remove("documentsdataobject");
				} catch (ComfireMandatoryException cme) {
					System.out.println("Error while inserting document into database.");
					addErrorMessage(no, no.getCode("doerr004"));					
				} catch (Exception e) {
					System.out.println("Error while inserting document into database.");
					System.out.println(e.getMessage());
					addErrorMessage(no, no.getCode("doerr004"));
				}
			}
		}
	}

	/**
	 * Called once per template placeholder. no.name is the placeholder and no.value receives its
	 * output, which is taken from the session object stored by onBeforeHtmlLoad.
	 */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		DocuDataObject ddo = (DocuDataObject)no.global.get("documentsdataobject"); 		
		// The vkn placeholder holds the document id when editing and the folder sid otherwise, so
		// the forms post back the same target.
		if (no.name.equals("vkn")) {
			if (ddo.containsDataKey("rs1.prg_documents.intfield01")) {
				no.value = ddo.getData("rs1.prg_documents.intfield01");		
			} else {
				no.value = ddo.getData("rs1.prg_documents.sid");
			}
		}
		// The branch is chosen by the page being rendered, matched on the end of no.site.
		if (no.site.endsWith("documents/document_newedit")) {
			if (no.name.startsWith("rs1.prg_documents_files.") || 
					no.name.startsWith("rs1.prg_documents.")) {
				// Only keys present in the object replace the template default.
				if (ddo.containsDataKey(no.name)) { 
					no.value = ddo.getData(no.name);
					// Title, description and MIME type pass through TagConvert.removeSpecialTags
					// before output.
					if (no.name.equals("rs1.prg_documents_files.field01") || no.name.equals("rs1.prg_documents_files.field02") || no.name.equals("rs1.prg_documents_files.field03")) {
						no.value = TagConvert.removeSpecialTags(no.value);
					}
				}
			} else if (no.name.equals("DRAFTS")) {
				// On the main page, DRAFTS becomes a choice list, with hdsnodraft as the label for
				// "no draft".
				HTMLDraftsSite hds = new HTMLDraftsSite("documents", no.getUser());
				no.value = hds.makeChoiceSelect(no.user, no.getCode("hdsnodraft"));
			} 
		} else if (no.site.endsWith("documents/document_newedit_read")) {	
			// The rights list is written by putHTML, so the placeholder value itself is emptied.
			if (no.name.equals("RIGHTS")) {
				no.value = ""; 
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "doc_r");
				File f = null;
				// rechte=erweitert selects the directory-based selector template, and anything
				// else selects the search-based one. The _2 templates serve the read page and the
				// _3 templates the write page.
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/directoryselect_2.htm").toString());
				} else {
					f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/searchselect_2.htm").toString());
				}
				hugs.putHTML(no, ddo.getRead(), f);
				ugh.close();
			} else if (no.name.equals("ERWEITERT")) {
				// The toggle shows the opposite mode: "simple" while in "erweitert" mode, and
				// "erweitert" otherwise.
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					no.value = "simple";
				} else {
					no.value = "erweitert";
				}
			} else if (no.name.equals("ERWEITERTTEXT")) {
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					no.value = no.getCode("do003");
				} else {
					no.value = no.getCode("do002");
				}
			} else if (no.name.equals("WER")) {
				// WER summarizes the read audience. 'a' gives gl017 and 's' gives gl019. With 'g',
				// a selected "all" gives gl017, empty group and user lists give gl019, and
				// anything else gives gl021. Any other flag yields an empty string.
				String group = ddo.getData("rs1.prg_documents.group_right");
				if (group.equals("a")) {
					no.value = no.getCode("gl017");
				} else if (group.equals("s")) {
					no.value = no.getCode("gl019");		
				} else if (group.equals("g")) {
					if (HTMLUserGroupSelect.getSelectedGroups(ddo.getRead()).contains(no.getCode("all"))) {
						no.value = no.getCode("gl017");
					} else if ((HTMLUserGroupSelect.getSelectedGroups(ddo.getRead()).size() == 0) &&
							(HTMLUserGroupSelect.getSelectedUsers(ddo.getRead()).size() == 0)) {
						no.value = no.getCode("gl019");
					} else {
						no.value = no.getCode("gl021"); 
					}
				} else {
					no.value = "";
				}
			}
		} else if (no.site.endsWith("documents/document_newedit_write")) {
			// Same as the read page, but with the write list and the _3 templates.
			if (no.name.equals("RIGHTS")) {
				no.value = ""; 
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				HTMLUserGroupSelect hugs = new HTMLUserGroupSelect(ugh, no.con, "doc_r");
				File f = null;
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/directoryselect_3.htm").toString());
				} else {
					f = new File(new StringBuffer()
					.append(ComfireConfig.properties.getProperty("HTMLPATH"))
					.append("/")
					.append(no.getLanguage())
					.append("/usergroupselect/searchselect_3.htm").toString());
				}
				hugs.putHTML(no, ddo.getWrite(), f);
				ugh.close();
			} else if (no.name.equals("ERWEITERT")) {
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					no.value = "simple";
				} else {
					no.value = "erweitert";
				}
			} else if (no.name.equals("ERWEITERTTEXT")) {
				if ((no.user.containsKey("rechte")) && (((String)no.user.get("rechte")).equals("erweitert"))) {
					no.value = no.getCode("do003");
				} else {
					no.value = no.getCode("do002");
				}
			} else if (no.name.equals("WER")) {
				// Same mapping as the read page for the write audience, using gl018, gl020 and
				// gl022.
				String group = ddo.getData("rs1.prg_documents.group_right");
				if (group.equals("a")) {
					no.value = no.getCode("gl018");
				} else if (group.equals("s")) {
					no.value = no.getCode("gl020");		
				} else if (group.equals("g")) {
					if (HTMLUserGroupSelect.getSelectedGroups(ddo.getWrite()).contains(no.getCode("all"))) {
						no.value = no.getCode("gl018");
					} else if ((HTMLUserGroupSelect.getSelectedGroups(ddo.getWrite()).size() == 0) &&
							(HTMLUserGroupSelect.getSelectedUsers(ddo.getWrite()).size() == 0)) {
						no.value = no.getCode("gl020");
					} else {
						no.value = no.getCode("gl022"); 
					}
				} else {
					no.value = "";
				}
			}			
		} else if (no.site.endsWith("documents/document_newedit_file")) {
			// Only file fields present in the object are filled on the file page.
			if (no.name.startsWith("rs1.prg_documents_files.") && 
					ddo.containsDataKey(no.name)) { 
				no.value = ddo.getData(no.name);
				// The size is stored as a raw byte count and formatted here per language. A value
				// that does not parse as a long is shown unchanged.
				if (no.name.equals("rs1.prg_documents_files.intfield02")) {
					try {
						no.value = Formatting.formatFileSize(
								Long.parseLong(no.value), no.getLanguage());
					} catch (NumberFormatException nfe) {
						no.value = no.value; 
					}
				} else if ((no.name.equals("rs1.prg_documents_files.field05")) || // original filename! 
						(no.name.equals("rs1.prg_documents_files.field03"))) {
					no.value = TagConvert.removeSpecialTags(no.value);
				}
			}
		} else if (no.site.endsWith("documents/document_newedit_drafts")) {	
			if (no.name.equals("DRAFTS")) { 
				// The date format is built from the language code in both cases, for example "de"
				// gives "de" and "DE".
				FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
				HTMLDraftsSite hds = new HTMLDraftsSite("documents", no.getUser());
				hds.setFormatDate(fd);
				hds.setPlusButton(new StringBuffer().append(nasObject.imgDir).append("icons/icon_mini_plus.png").toString()); 
				File f = new File(new StringBuffer()
				.append(ComfireConfig.properties.getProperty("HTMLPATH"))
				.append("/")
				.append(no.getLanguage())
				.append("/drafts/site.htm").toString());
				// putSite writes the drafts page straight to no.out.
				hds.putSite(no.user, f, no.out);
			} 
		} 
	}
}
