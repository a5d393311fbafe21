/*
 * Drives the document detail pages of the groupware through three hooks. onBeforeHtmlLoad loads
 * the document row into doc and then acts on the request according to the site suffix: link
 * updates, switching the current version, deleting old versions, or locking and unlocking.
 * loadHtml handles only the download site, where it writes the HTTP headers and the stored file
 * bytes to no.out itself. onAfterNASGetObject is called per template placeholder and rewrites
 * no.value with escaped text, formatted sizes and dates, edit and delete links, lock button state,
 * or rendered notice and link lists. The placeholder code reads doc and the field set in
 * onBeforeHtmlLoad, so that hook has to run first for the same request.
 */
package com.calralia.groupware;

import com.calralia.groupware.documents.DocumentFunctions;
import com.calralia.groupware.documents.Helper;
import com.calralia.groupware.documents.LinkableDocument;
import com.calralia.groupware.documents.OXDocument;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.links.LinksSite;
import com.calralia.groupware.links.NASSession;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.DirectoryFunctions;
import com.calralia.tools.HTMLNoticeList;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.FileStorage;
import com.calralia.tools.html.Formatting;
import com.calralia.tools.logging.Log;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class DocumentsShow extends Management {
	
	private com.calralia.tools.date.FormatDate fd;
	private DocumentFunctions df;
	/**
	 * Document loaded in onBeforeHtmlLoad; it stays null when loading fails, yet the lock handling
	 * and the LOCK placeholders dereference it without a check.
	 */
	private OXDocument doc;
	
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		// The instance built here keeps the connection, user and converted group list;
		// onAfterNASGetObject later asks it whether the document is locked.
		df = new DocumentFunctions(no.con, no.getUser(), Helper.convertGroups(no.getMemberInGroups()), com.calralia.tools.logging.Log.DEFAULT);
		// A missing or non-numeric vkn throws out of the hook, because no handler surrounds this
		// parse.
		long vknl = Long.parseLong((String)no.user.get("vkn"));
		// Restricts the load to these columns instead of the whole row.
		Set fields = new HashSet();
		fields.add("t0.timestampfield01");
		fields.add("t0.user_right");
		fields.add("t0.field01");
		fields.add("t0.intfield01"); // vkn
		try {
			doc = df.getDocument(vknl, fields, no);
		} catch (SQLException se) {
			Log.error("Error while loading document from database.", se);
			addErrorMessage(no, no.getCode("doerr006"));
		}
		// The returned object replaces no, so every later step in this hook works on what the
		// read-permission check hands back, including any site it changed.
		no = new NasResultSet(no.con).canUserVisitSite((String)no.user.get("vkn"), "prg_documents", "prg_documents_read", no);
		// Falls back to the configured start page only when the session has none yet.
		if (!no.global.containsKey("WDOCPAGE"))
			no.global.put("WDOCPAGE", GlobalConfig.getParameter("documents_start_page"));
		
		// Dispatch uses endsWith, so "documents/document_show" does not also catch the _links or
		// _versionen sites handled before it.
		if (no.site.endsWith("documents/document_show_links")) {
			LinksSite ls = new LinksSite(
				new LinkableDocument(doc),
				no.con, new NASSession(no), no.getLanguage()
			);
			// Applies the link changes carried in the request parameters; the LinksSite is closed
			// right after, and the LINKAGE placeholder later builds a fresh one.
			ls.updateDatabase(no.user);
			ls.close();	
		} else if (no.site.endsWith("documents/document_show_versionen")) {
			//Umschalten des aktuellen Dokumentes
			if (no.user.containsKey("newact") && no.user.containsKey("act")) {
				String vkn = (String)no.user.get("vkn");
				try {
					// Without modify rights the page is swapped for a redirect that returns to the
					// versions list for the same vkn, and the hook returns before any update.
					if (!RightsHandle.hasAccess(no.con, "prg_documents", "prg_documents_mod", vkn, no.getUser(), (String)no.global.get("memberingroups"))) {
						no.site = no.getLanguage() + "/redirect";
						no.user.put("redirect-header", no.getCode("do016"));			
						no.user.put("redirect-message", no.getCode("do018"));
						no.user.put("redirect", "documents/document_show_versionen");
						no.user.put("nameValuePair", "&vkn=" + vkn);
						return;
					}
					long act = Long.parseLong((String)no.user.get("act"));
					// Stores the chosen file id in intfield02 of the document row whose intfield01
					// equals vkn.
					String sql = "update prg_documents set intfield02 = ? where intfield01 = ?";
					PreparedStatement stmt = no.con.prepareStatement(sql);
					try {
						stmt.setLong(1, act);
						stmt.setLong(2, Long.parseLong(vkn));
						int rows = stmt.executeUpdate();
						// intfield01 identifies one document, so any count other than 1 is only
						// reported on the console and not treated as an error.
						if (rows != 1) {
							System.out.println("Strangely updated " + rows + " entries while setting other file as actual version.");
						}
					} finally {
						stmt.close();
					}
				} catch (SQLException | NumberFormatException se) {
					System.out.println("Database error while setting actual file for a document.");
					addErrorMessage(no, no.getCode("doerr004"));
				}
			//Loeschen alter Versionen
			} else if (no.user.containsKey("delete") && no.user.containsKey("del")) {
				String vkn = (String)no.user.get("vkn");
				try {
					if (!RightsHandle.hasAccess(no.con, "prg_documents", "prg_documents_mod", vkn, no.getUser(), (String)no.global.get("memberingroups"))) {
						no.site = no.getLanguage() + "/redirect";	
						no.user.put("redirect-header", no.getCode("do016"));			
						no.user.put("redirect-message", no.getCode("do018"));
						no.user.put("redirect", "documents/document_show_versionen");
						no.user.put("nameValuePair", "&vkn=" + vkn);
						return;
					}	
					// Collects "del" plus "del0", "del1", … up to the first missing index; the set
					// drops repeats, so del=5, del0=5, del1=7 gives {5,7}.
					HashSet del = new HashSet();
					del.add(no.user.get("del"));
					for(int im = 0; no.user.containsKey("del" + String.valueOf(im)); im++) del.add(no.user.get("del" + String.valueOf(im)));
					StringBuffer sb = new StringBuffer();
					// Each id is parsed as a long before it is appended, so a non-numeric id
					// aborts before any file or row is deleted; {5,7} becomes "'5','7',".
					for(Iterator it = del.iterator(); it.hasNext();) { sb.append("'"); sb.append(Long.parseLong(String.valueOf(it.next()))); sb.append("',"); }
					// Strips the trailing comma, leaving "'5','7'" for the IN list.
					sb.delete(sb.length()-1, sb.length());
					// Delete files from filestorage
					String sql = "select field04 from prg_documents_files where intfield01 in (" + sb.toString() + ") and (sid like ?)";
					// Stored files are removed before the rows, because the storage names in
					// field04 can no longer be read once the rows are gone; without a spool only
					// the rows are deleted.
					if (DocumentsList.checkSpool()) { 
						FileStorage fs = new FileStorage(new File(DocumentsList.filespoolpath));
						PreparedStatement st = no.con.prepareStatement(sql);
						try {
							st.setString(1, vkn);
							ResultSet rs = st.executeQuery();
							while(rs.next()) {
								if (!fs.deleteFile(rs.getString(1)))
									System.out.println("Can't delete file in filestorage.");
							}
							rs.close();
						} finally {
							st.close();
						}
					}
					// Rows are deleted even when a storage deletion reported failure.
					sql = "delete from prg_documents_files where intfield01 in (" + sb.toString() + ") and (sid like ?)";
					PreparedStatement stmt = no.con.prepareStatement(sql);
					stmt.setString(1, vkn);
					int rows = stmt.executeUpdate();
					// A mismatch, for example two requested ids of which only one belongs to this
					// document, is only reported on the console.
					if (del.size() != rows)
						System.out.println("Got " + del.size() + " old versions to delete, but deleted " + rows + ".");
					stmt.close();
					return;
				} catch (SQLException | NumberFormatException se) {
					System.out.println("Database error deleting files for a document.");
					addErrorMessage(no, no.getCode("doerr004"));
				} catch (IOException ie) {
					System.out.println("There is something wrong with the filestorage.");
					addErrorMessage(no, no.getCode("doerr003"));
				}
			}
		// Setzen und aufheben der Dokumentensperre
		} else if (no.site.endsWith("documents/document_show")) {
			// Locking is attempted only when the loaded document is not locked yet, and unlocking
			// only when it is.
			if (no.user.containsKey("lock") && doc.lockedsince == null) {
				DocumentFunctions dof = new DocumentFunctions(no.con, no.getUser(), Helper.convertGroups(no.getMemberInGroups()), Log.DEFAULT);
				long documentid = Long.parseLong((String)no.user.get("vkn"));
				try {
					// The in-memory document is updated as well, so the lock placeholders rendered
					// later in this request show the new state without a reload.
					doc.lockedsince = new Date(dof.lock(documentid));
					doc.userright = no.getUser();
				} catch (SQLException se) {
					Log.error("Error while locking document", se);
					addErrorMessage(no, no.getCode("doerr004"));
				}
			} else if (no.user.containsKey("unlock") && doc.lockedsince != null) {
				DocumentFunctions dof = new DocumentFunctions(no.con, no.getUser(), Helper.convertGroups(no.getMemberInGroups()), Log.DEFAULT);
				long documentid = Long.parseLong((String)no.user.get("vkn"));
				try {
					dof.unlock(documentid);
					doc.lockedsince = null;
					// userright is also set to the current user on unlock, matching the lock
					// branch.
					doc.userright = no.getUser();
				} catch (SQLException se) {
					Log.error("Error while unlock document", se);
					addErrorMessage(no, no.getCode("doerr004"));
				}
			}
		}
	}
	
	/**
	 * For the download site the template is not loaded; the response is written by hand to no.out.
	 */
	public void loadHtml(nasObject no) {
		if (no.site.endsWith("documents/download")) {
			no.loadHtml = false;
			// The MSIE flag only changes how encodeFilename encodes the name in the header.
			boolean internetExplorer = (((String)no.user.get("client_info")).indexOf("MSIE") != -1);
			String vkn = (String)no.user.get("vkn");
			String vkn2 = (String)no.user.get("vkn2");
			if (vkn != null && vkn2 != null) {
				// Columns: size in intfield02, fallback name in field01, mimetype in field03,
				// storage key in field04 and display name in field05.
				String sql = "select intfield02, field01, field03, field04, field05 from prg_documents_files where (sid like ?) and (intfield01 = ?)";
				PreparedStatement stmt = null;
				try {
					stmt = no.con.prepareStatement(sql);
					stmt.setString(1, vkn);
					stmt.setLong(2, Long.parseLong(vkn2));
					ResultSet rs = stmt.executeQuery();
					if (rs.next()) {
						String filelength = rs.getString(1);
						String filename = rs.getString(5);
						// wasNull refers to the last column read, which is why field05 is read
						// immediately before this check; a NULL field05 falls back to field01.
						if (rs.wasNull())
							filename = rs.getString(2);
						String mimetype = rs.getString(3);
						String file = rs.getString(4);
						// Without a usable spool nothing is written, so the response stays empty.
						if (DocumentsList.checkSpool()) { 
							FileStorage fs = new FileStorage(new File(DocumentsList.filespoolpath));
							InputStream is = fs.getFile(file);
							try {
							// With "show" the stored mimetype is sent for inline viewing;
							// otherwise application/octet-stream with attachment makes the browser
							// save the file.
							if (no.user.containsKey("show")) { // Show file in browser for viewing
								no.out.write(("Content-type: " + mimetype + "\n").getBytes());
								no.out.write("Content-Disposition: filename=\"".getBytes());
								no.out.write(com.calralia.tools.encoding.Helper.encodeFilename(filename, "UTF-8", internetExplorer).getBytes("US-ASCII"));
							} else { // Force browser to download file
								no.out.write("Content-type: application/octet-stream\n".getBytes());
								no.out.write("Content-Disposition: attachment; filename=\"".getBytes());
								no.out.write(com.calralia.tools.encoding.Helper.encodeFilename(filename, "UTF-8", internetExplorer).getBytes("US-ASCII"));
							}
							no.out.write(("\"\n").getBytes());
							// The blank line after Content-length ends the header block; the file
							// bytes follow directly.
							no.out.write(("Content-length: " + filelength + "\n\n").getBytes());
							// Copies the stored file in 512-byte chunks until read returns -1.
							byte[] b = new byte[512];
							int length = -1;
							while ((length = is.read(b)) != -1) {
								no.out.write(b, 0, length);
							}
							} finally {
								is.close();
							}
						}
					} else {
						System.out.println("Can't find file for requested document in database.");
					}
					rs.close();
					stmt.close();
				} catch (SQLException | NumberFormatException se) {
					System.out.println("Can't get filename for ids " + vkn + " and " + vkn2 + " from database.");
				} catch (IOException ie) {
					System.out.println("Error during filedownload.");
				} finally {
					// Closes the statement again for the paths where an exception skipped the
					// close above.
					if (stmt != null) try { stmt.close(); } catch (SQLException se) { }
				}
			} else
				System.out.println("VKNs fehlen.");
		}
	}
	
	/**
	 * Runs once per template placeholder: no.name identifies the placeholder and no.value is
	 * replaced with the text to insert.
	 */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		// Created once per instance from the request language, lowercased and uppercased, e.g.
		// "en" and "EN".
		if(fd == null)
			fd = new com.calralia.tools.date.FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
		// General
		if (no.site.indexOf("documents/document_show") != -1) {
			if (no.name.equals("AENDERN")) {
				StringBuffer sb = new StringBuffer();
				try {
					long vkn = Long.parseLong((String)no.user.get("vkn"));
					// The edit link needs modify rights and either no lock or a lock whose
					// userright is the current user.
					if (RightsHandle.hasAccess(no.con, "prg_documents", "prg_documents_mod", (String)no.user.get("vkn"), no.getUser(), (String)no.global.get("memberingroups")) && (!df.isLocked(vkn) || doc.userright.equals(no.getUser()))) {
						sb.append("<a href=\"");
						sb.append(no.getUrl());
						sb.append("?SITE=documents/document_newedit&docuaction=edit&vkn=");
						sb.append(no.user.get("vkn"));
						sb.append("&NAS_ID=");
						sb.append(no.getId());
						sb.append("&sessionID=");
						sb.append(no.getId());
						sb.append("\">");
						sb.append("<img src=\"");
						sb.append(nasObject.imgDir);
						sb.append("icons/item_edit.png\" alt=\"");
						sb.append(no.getCode("do024"));
						sb.append("\" title=\"");
						sb.append(no.getCode("do024"));
						sb.append("\"border=\"0\"></a>");
						sb.append("&nbsp;&nbsp;&nbsp;"); // Abstand zum folgenden Link 
					}
					// The delete link needs delete rights and no lock at all, even one held by the
					// current user.
					if (RightsHandle.hasDeleteAccess(no.con, "prg_documents", "prg_documents_mod", (String)no.user.get("vkn"), no.getUser(), (String)no.global.get("memberingroups")) && !df.isLocked(vkn)) {
						sb.append("<a href=\"");
						sb.append(no.getUrl());
						sb.append("?SITE=documents/document_delete&vkn=");
						sb.append(no.user.get("vkn"));
						sb.append("&NAS_ID=");
						sb.append(no.getId());
						sb.append("&sessionID=");
						sb.append(no.getId());
						sb.append("\">");
						sb.append("<img src=\"");
						sb.append(nasObject.imgDir);
						sb.append("icons/item_delete.png\" alt=\"");
						sb.append(no.getCode("do025"));
						sb.append("\" title=\"");
						sb.append(no.getCode("do025"));
						sb.append("\"border=\"0\"></a>");
						sb.append("&nbsp;&nbsp;&nbsp;"); // abstand zum folgenden Link
					}
				} catch (Exception e) {
					System.out.println("Can't determine if user has access to change the document.");
				}
				no.value = sb.toString();
			} else if (no.name.equals("LOCK")) { // Get operation for locking button in document_show
				// Yields the request key ("lock" or "unlock") that onBeforeHtmlLoad looks for on
				// the next submit.
				if (doc.lockedsince != null)
					no.value = "unlock";
				else
					no.value = "lock";
			} else if (no.name.equals("LOCKTEXT")) { // Text for locking button in document_show
				// Three texts: do049 for the user's own lock, do050 for a lock held by someone
				// else, do048 when unlocked.
				if (doc.lockedsince != null) {
					if (no.getUser().equals(doc.userright))
						no.value = no.getCode("do049");
					else
 						no.value = no.getCode("do050");
				} else
					no.value = no.getCode("do048");
			} else if (no.name.equals("LOCKDISABLE")) { // Disable button if locked by someone else
				// The button is disabled only when someone other than the current user holds the
				// lock.
				if (doc.lockedsince != null && !no.getUser().equals(doc.userright))
					no.value ="disabled";
				else
					no.value = "";
			}
		}
		// Document_show
		if (no.site.endsWith("documents/document_show")) {
			if (no.name.equals("rs2.prg_documents_files.field01") || no.name.equals("rs2.prg_documents_files.field03"))
				no.value = TagConvert.removeSpecialTags(no.value);
			else if (no.name.equals("rs2.prg_documents_files.field02")) {
				// Tags are removed before the newline replacement, so the inserted <br> survives.
				no.value = TagConvert.removeSpecialTags(no.value);
				no.value = TagConvert.replaceTag(no.value, "\n", "<br>\n");
			} else if (no.name.equals("rs2.prg_documents_files.intfield02")) {
				try {
					// A non-numeric size leaves the raw value in place.
					no.value = Formatting.formatFileSize(Long.parseLong(no.value), no.getLanguage());
				} catch (NumberFormatException nfe) {
				}
			} else if (no.name.equals("rs2.prg_documents_files.field05")) {
				// An empty field05 falls back to field01 from the rs2 row table; if that lookup
				// fails, text do004 is shown.
				if ("".equals(no.value)) {
					try {
						Hashtable rs2 = (Hashtable) no.user.get("rs2");
						no.value = TagConvert.removeSpecialTags((String) rs2.get("rs2.prg_documents_files.field01"));
					} catch(Exception e) {
						no.value = no.getCode("do004");
					}
				} else
					no.value = TagConvert.removeSpecialTags(no.value);
			} else if (no.name.equals("documentpath")) { // Show path to folder documentation is in
				// Parsed outside the try, so a bad vkn is not turned into an empty value by the
				// SQLException handler.
				long vkn = Long.parseLong((String)no.user.get("vkn"));
				try {
					String path = DirectoryFunctions.getPathToObject(no.con, vkn, "prg_documents", "prg_docufolders", no.getCode("do005"));
					long parentFolder = DocumentFunctions.getParentFolder(no.con, vkn);
					no.value = new StringBuffer().append("<a href=\"").append(no.getUrl()).append("?sessionID=").append(no.getId()).append("&NAS_ID=").append(no.getId()).append("&SITE=documents/documents_all").toString();
					// With parentFolder 12 and vkn 40 the href ends
					// "&SITE=documents/documents_all&opendir=12&openparentdirs=1&vkn=40"; -1
					// leaves out the folder parameters.
					if (parentFolder != -1) {
						String value = no.value;
						no.value = new StringBuffer().append(value).append("&opendir=").append(parentFolder).append("&openparentdirs=1").toString();
					}
					String value = no.value;
					no.value = new StringBuffer().append(value).append("&vkn=").append(vkn).append("\">").append(TagConvert.removeSpecialTags(path)).append("</a>").toString();	
				} catch (SQLException se) {
					System.out.println("Error while getting document path from database.");
					System.out.println(se.getMessage());
					no.value = "";
				}
			}
		// Document_show_historie
		} else if (no.site.endsWith("documents/document_show_historie")) {
			if (no.name.equals("rs1.prg_documents.creating_date")) {
				try {
					// creating_date is always formatted, while changing_date below is formatted
					// only when not empty; on a parse error the raw value stays.
					no.value = fd.formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					System.out.println("Error while formatting date.");
				}
			} else if (no.name.equals("rs1.prg_documents.changing_date") && !no.value.equals("")) {
				try {
					no.value = fd.formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					System.out.println("Error while formatting date.");
				}
			} else if (no.name.equals("rs1.prg_documents.created_from") || no.name.equals("rs1.prg_documents.changed_from") || no.name.equals("rs2.prg_documents_files.field01"))
				no.value = TagConvert.removeSpecialTags(no.value);
			else if (no.name.equals("rs1.prg_documents.user_right")) {
				// Looks up the user in LDAP; the two parts of the result are joined with a space
				// and trimmed, so a missing part leaves no stray space.
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				String[] name = ugh.getForeSureName(no.value);
				ugh.close();
				no.value = TagConvert.removeSpecialTags(new StringBuffer().append(name[0]).append(" ").append(name[1]).toString().trim());
			}
		// Document_show_versionen
		} else if (no.site.endsWith("documents/document_show_versionen")) {
			if (no.name.equals("rs2.prg_documents_files.field01") || no.name.equals("rs2.prg_documents_files.field03") || no.name.equals("rs2.prg_documents_files.field05"))
				no.value = TagConvert.removeSpecialTags(no.value);
			else if (no.name.equals("rs2.prg_documents_files.field02")) {
				no.value = TagConvert.removeSpecialTags(no.value);
				no.value = TagConvert.replaceTag(no.value, "\n", "<br>\n");
			} else if (no.name.equals("rs2.prg_documents_files.intfield02")) {
				try {
					no.value = Formatting.formatFileSize(Long.parseLong(no.value), no.getLanguage());
				} catch (NumberFormatException nfe) {
				}
			} else if (no.name.equals("rs2.prg_documents_files.creating_date")) {
				try {
					no.value = fd.formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					System.out.println("Error while formatting date.");
				}
			}
		// Document_show_notice
		} else if (no.site.endsWith("documents/document_show_notice")) {
			// Builds the same edit and delete links as AENDERN, but without the lock checks.
			if (no.name.equals("NOTICE")) {
				StringBuffer sb = new StringBuffer();
				try {
					if (RightsHandle.hasAccess(no.con, "prg_documents", "prg_documents_mod", (String)no.user.get("vkn"), no.getUser(), (String)no.global.get("memberingroups"))) {
						sb.append("<a href=\"");
						sb.append(no.getUrl());
						sb.append("?SITE=documents/document_newedit&docuaction=edit&vkn=");
						sb.append(no.user.get("vkn"));
						sb.append("&NAS_ID=");
						sb.append(no.getId());
						sb.append("&sessionID=");
						sb.append(no.getId());
						sb.append("\">");
						sb.append("<img src=\"");
						sb.append(nasObject.imgDir);
						sb.append("icons/item_edit.png\" alt=\"");
						sb.append(no.getCode("do024"));
						sb.append("\" title=\"");
						sb.append(no.getCode("do024"));
						sb.append("\"border=\"0\"></a>");
						sb.append("&nbsp;&nbsp;&nbsp;"); // Abstand zum folgenden Link 
					}
					if (RightsHandle.hasDeleteAccess(no.con, "prg_documents", "prg_documents_mod", (String)no.user.get("vkn"), no.getUser(), (String)no.global.get("memberingroups"))) {
						sb.append("<a href=\"");
						sb.append(no.getUrl());
						sb.append("?SITE=documents/document_delete&vkn=");
						sb.append(no.user.get("vkn"));
						sb.append("&NAS_ID=");
						sb.append(no.getId());
						sb.append("&sessionID=");
						sb.append(no.getId());
						sb.append("\">");
						sb.append("<img src=\"");
						sb.append(nasObject.imgDir);
						sb.append("icons/item_delete.png\" alt=\"");
						sb.append(no.getCode("do025"));
						sb.append("\" title=\"");
						sb.append(no.getCode("do025"));
						sb.append("\"border=\"0\"></a>");
						sb.append("&nbsp;&nbsp;&nbsp;"); // Abstand zum folgenden Button
					}
				} catch (Exception e) {
					System.out.println("Can't determine if user has access to change the document.");
				}
				HTMLNoticeList hnl = new HTMLNoticeList(no.getUser(), (String)no.user.get("vkn"));
				// A failed load is added to the page errors, which are handed to the list just
				// below.
				if (!hnl.getData(no))
					addErrorMessage(no, hnl.getError());
				hnl.addAdditionalButtons(sb.toString());
				hnl.showErrors(getErrorMessagesForPage(no));
				File f = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/notice/list.htm").toString());
				hnl.putNoticePage(no, f);
				// Emptied so the placeholder itself adds no text after the notice page has been
				// put out.
				no.value = "";
			}
		// Document_show_links
		} else if (no.site.endsWith("documents/document_show_links")) {
			// Renders the link list straight to no.out from links/links.htm under HTMLPATH for the
			// request language, then empties the placeholder value.
			if (no.name.equals("LINKAGE")) {
				LinksSite ls = new LinksSite(
					new LinkableDocument(doc),
					no.con, new NASSession(no), no.getLanguage()
				);
				try {
					ls.renderLinks(no.out, new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append("/").append(no.getLanguage()).append("/").append("links/links.htm").toString()),no);
				} catch(IOException e) {
					Log.error("Error while rendering site for links",e);
				}
				ls.close();
				no.value = "";
			} else if (no.name.equals("rs2.prg_documents_files.field01"))
				no.value = TagConvert.removeSpecialTags(no.value);
		}
	}

}
