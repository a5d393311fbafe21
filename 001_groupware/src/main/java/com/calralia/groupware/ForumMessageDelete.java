/*
 * Deletes a forum message together with every reply beneath it, and renders the confirmation page
 * that shows the message's whole thread as a tree. onBeforeHtmlLoad keeps a per-forum
 * ForumDataObjectSeen in no.global, which onAfterNASGetObject later reads, so it must run first.
 * When a delete is requested, it collects the selected id and all its descendants through
 * getSelectedMessages, then deletes their entry rows and seen rows. onAfterNASGetObject formats
 * single fields and, for the "output" object, finds the thread root through getThreadId and builds
 * a Folder tree through fillFolder, in which the selected message and all its replies are shown in
 * bold.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.ForumScriptParser;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Folder;
import com.calralia.tools.html.FolderNode;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.HashSet;
import java.util.Iterator;

public class ForumMessageDelete extends Management {
	
	public void onBeforeHtmlLoad(nasObject no) {
		no.global.remove("forumdataobject");
		// The seen object is built on the first visit and cached under "forumdataobjectseen" in
		// global state, so later page loads reuse the seen set loaded by initSeenMessages.
		if(!no.global.containsKey("forumdataobjectseen")) {
			ForumDataObjectSeen fdos = new ForumDataObjectSeen();
			fdos.setForumId((String)no.user.get("forumid"));
			fdos.setUserName((String)no.global.get("NAS_USER"));
			fdos.initSeenMessages(no.con);
			no.global.put("forumdataobjectseen", fdos);
		} else {
			ForumDataObjectSeen fdos = (ForumDataObjectSeen)no.global.get("forumdataobjectseen");
			// A cached object that belongs to a different forum is replaced, so the seen state of
			// one forum is never used to mark the messages of another.
			if(!fdos.getForumId().equals((String)no.user.get("forumid"))) {
				fdos = new ForumDataObjectSeen();
				fdos.setForumId((String)no.user.get("forumid"));
				fdos.setUserName((String)no.global.get("NAS_USER"));
				fdos.initSeenMessages(no.con);
				no.global.put("forumdataobjectseen", fdos);
			}
		}
		if(no.user.containsKey("NAS_DELETE")) {
			HashSet idList = new HashSet();
			NasResultSet nrs = new NasResultSet(no.con);
			// The selected message is added here because getSelectedMessages only adds children.
			// Example: if 10 has replies 11 and 12, and 12 has reply 13, deleting 10 gives idList
			// {10, 11, 12, 13}. Because it is a HashSet, the deletion order is not fixed.
			idList.add(((String)no.user.get("vkn")));
			try {
				// If collecting the ids throws, control jumps to the outer catch before the loop,
				// so nothing is deleted and no redirect is set.
				getSelectedMessages((String)no.user.get("vkn"), (String)no.user.get("forumid"), idList, nrs);
				Iterator it = idList.iterator();
				while(it.hasNext()) {
					String temp = (String)it.next();
					// deleteObject
					try {
						// Each id is deleted on its own. A failure records the error code and the
						// loop goes on with the other ids. When the entry delete throws, the
						// seen-row delete for that id is skipped.
						deleteObject(temp,"prg_forum_entries", no);
						// deleteObjectSeen
						deleteObjectSeen(temp, (String)no.user.get("forumid"), no);
					} catch(SQLException sqle) {
						no.user.put("ERROR-MESSAGE", no.getCode("ferr001"));
						System.out.println("Error while deleting message "+temp+" in forum message delete.");
					}
					// changePage
					no.user.put("redirect-header", no.getCode("f053"));
					no.user.put("redirect-message", no.getCode("f054"));
					no.user.put("redirect", "forum/forum_show");
					no.user.put("nameValuePair", new StringBuffer("&vkn=")
													.append((String)no.user.get("forumid"))
													.toString());
					no.site = "redirect";
				}
			} catch(SQLException se) {
				no.user.put("ERROR-MESSAGE", no.getCode("ferr001"));
				System.out.println("Error while getting messageList for forum message delete.");
				System.out.println(se.getMessage());
			}
		}
		super.onBeforeHtmlLoad(no);
	}

	/**
	 * Runs once for each page object and may rewrite no.value. It only acts on the
	 * forum_message_delete page. The seen object is read from global state, where onBeforeHtmlLoad
	 * must already have stored it.
	 */
	public void onAfterNASGetObject(nasObject no) {
		ForumDataObjectSeen fdos = (ForumDataObjectSeen)no.global.get("forumdataobjectseen");
		if(no.site.endsWith("forum/forum_message_delete")) {
			if(no.name.equals("rs1.prg_forum_entries.creating_date")) {
				try {
					// If the date does not parse, the raw database value is kept.
					no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {}
			} else if(no.name.equals("rs1.prg_forum_entries.field01")) {
				no.value = TagConvert.removeSpecialTags(no.value);
			} else if(no.name.equals("rs1.prg_forum_entries.field02")) {
				// With forum_script_language set to "true", the characters <, >, ' and the euro
				// sign are turned into entities before ForumScriptParser runs, so the stored text
				// cannot pass through as raw markup. Newlines become <BR> only after parsing.
				if(GlobalConfig.getParameter("forum_script_language") != null && GlobalConfig.getParameter("forum_script_language").equals("true")) {
					no.value = TagConvert.replaceTag(no.value, "<", "&lt;");
					no.value = TagConvert.replaceTag(no.value, ">", "&gt;");
					no.value = TagConvert.replaceTag(no.value, "'", "&#39;");
					no.value = TagConvert.replaceTag(no.value, "\u20ac", "&euro;");
					ForumScriptParser fsp = new ForumScriptParser();
					fsp.setText(no.value);
					fsp.parseText();
					no.value = fsp.getParsedText();
					fsp.finalize();
					fsp = null;
					no.value = TagConvert.replaceTag(no.value, "\n", "<BR>");
				} else {
					no.value = TagConvert.removeSpecialTags(no.value);
					no.value = TagConvert.replaceTag(no.value, "\n", "<BR>");
				}
			} else if(no.name.equals("rs1.prg_forum_entries.created_from")) {
				no.value = TagConvert.removeSpecialTags(no.value);
			} else if(no.name.equals("output")) {
				Folder root = new Folder();
				HashSet deleteList = new HashSet();
				root.setLineImage(new StringBuffer()
								.append(nasObject.imgDir)
								.append("directory/menu_line.png")
								.toString());
				root.setRootImage(new StringBuffer()
								.append(nasObject.imgDir)
								.append("directory/menu_root.png")
								.toString());
				root.setEmptyImage(new StringBuffer()
								.append(nasObject.imgDir)
								.append("directory/empty.png")
								.toString());
				root.setTDAttributes("nowrap");
				// These four header cells (spacer, f023, spacer, f024) line up with the four end
				// cells every entry gets: spacer, author, spacer, date.
				root.addTitleEndTD(new StringBuffer()
								.append("<td width=\"1%\" nowrap valign=\"top\" " +
										"class=\"td-forum-liste\"><img src=\"")
										.append(nasObject.imgDir)
										.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
										.toString());
				root.addTitleEndTD(new StringBuffer()
										.append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>")
										.append(no.getCode("f023"))
										.append("</b></td>")
										.toString());
				root.addTitleEndTD(new StringBuffer()
								.append("<td width=\"1%\" nowrap valign=\"top\" " +
										"class=\"td-forum-liste\"><img src=\"")
										.append(nasObject.imgDir)
										.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
										.toString());
				root.addTitleEndTD(new StringBuffer()
										.append("<td width=\"1%\" nowrap valign=\"top\" class=\"td-forum-liste\"><b>")
										.append(no.getCode("f024"))
										.append("</b></td>")
										.toString());
				// The root node holds the connector images that each top-level entry copies
				// through cloneWithImages.
				FolderNode first = new FolderNode();
				first.setFolder();
				first.setMiddleFolderImageClosed(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_tline.png")
											.toString());
				first.setEndFolderImageClosed(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_lline.png")
											.toString());
				first.setMiddleFolderImageOpen(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_tline.png")
											.toString());
				first.setEndFolderImageOpen(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_lline.png")
											.toString());
				first.setMiddleEntryImage(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_tline.png")
											.toString());
				first.setEndEntryImage(new StringBuffer()
											.append(nasObject.imgDir)
											.append("directory/menu_lline.png")
											.toString());
				root.setRoot(first);
				try {
					NasResultSet nrs = new NasResultSet(no.con);
					// This selects the first message of the thread that contains the selected
					// message, restricted to the current forum. The rows are ordered newest first.
					ResultSet rs = nrs.getResultSet(new StringBuffer()
													.append("select intfield01, field01, creating_date, " +
															"created_from from prg_forum_entries where " +
															"intfield02 = ")
															.append(toId((String)no.user.get("forumid")))
															.append(" and intfield01 = ")
															.append(toId(getThreadId((String)no.user.get("vkn"), no)))
															.append(" order by creating_date desc")
															.toString());
					while(rs.next()) {
						String title = rs.getString(2);
						if(rs.wasNull()) {
							title = "";
							System.out.println("Empty forum title in database.");
						} else {
							title = TagConvert.removeSpecialTags(title);
						}
						int id = rs.getInt(1);
						if(rs.wasNull()) {
							id = 0;
							System.out.println("Empty id for forum entry in database.");
						} else {
							// The selected message is shown in bold and put into deleteList, so
							// fillFolder can bold its descendants as well.
							if(((String)no.user.get("vkn")).equals(String.valueOf(id))){
								title = new StringBuffer()
											.append("&nbsp;<a href=\"#\" class=\"forum-read-yes\"><b>")
											.append(title)
											.append("</b>")
											.append("</a>")
											.toString();
								deleteList.add((String)no.user.get("vkn"));
							} else if((fdos.getSeenMessages().contains(String.valueOf(id)))) {
								title = new StringBuffer()
											.append("&nbsp;<a href=\"#\" class=\"forum-read-no\">")
											.append(title)
											.append("</a>")
											.toString();
							} else {
								title = new StringBuffer()
											.append("&nbsp;<a href=\"#\" class=\"forum-read-yes\">")
											.append(title)
											.append("</a>")
											.toString();
							}
						}
						String creatingDate = rs.getString(3);
						if(rs.wasNull()) {
							// A missing value becomes a non-breaking space so the table cell is
							// not empty.
							creatingDate = "&nbsp;";
						} else {
							try {
								creatingDate = new FormatDate(no.getLanguage().toLowerCase(), 
														  	  no.getLanguage().toUpperCase())
														  	  .formatDateFromPostgres(creatingDate, true);
							} catch (ParseException pe) {}
						}
						String createdFrom = rs.getString(4);
						if(rs.wasNull()) {
							createdFrom = "&nbsp;";
						} else {
							createdFrom = TagConvert.removeSpecialTags(createdFrom);
						}
						// The entry copies the line images from first. The plus and minus images
						// are set on temp only after fillFolder has cloned its children from it,
						// so those children keep the line images.
						FolderNode temp = first.cloneWithImages();
						temp.setEntryText(title);
						temp.setTDAttributes("nowrap");
						temp.addEndTD(new StringBuffer()
									.append("<td width=\"1%\" nowrap valign=\"top\" " +
											"class=\"td-forum-liste\"><img src=\"")
											.append(nasObject.imgDir)
											.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
											.toString());
						temp.addEndTD(new StringBuffer()
										.append("<td width=\"1%\" nowrap valign=\"top\" " +
												"class=\"td-forum-liste\">")
												.append(createdFrom)
												.append("</td>")
												.toString());
						temp.addEndTD(new StringBuffer()
									.append("<td width=\"1%\" nowrap valign=\"top\" " +
											"class=\"td-forum-liste\"><img src=\"")
											.append(nasObject.imgDir)
											.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
											.toString());
						temp.addEndTD(new StringBuffer()
										.append("<td width=\"1%\" nowrap valign=\"top\" " +
												"class=\"td-forum-liste\">")
												.append(creatingDate)
												.append("</td>")
												.toString());
						first.addSubFolder(temp);
						fillFolder(no, 
								   temp, 
								   id, 
								   (String)no.user.get("forumid"), 
								   true,
								   (String)no.user.get("vkn"),
								   fdos,
								   deleteList);
						temp.setMiddleFolderImageClosed(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_plus.png")
												.toString());
						temp.setEndFolderImageClosed(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_plus_end.png")
												.toString());
						temp.setMiddleFolderImageOpen(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_minus.png")
												.toString());
						temp.setEndFolderImageOpen(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_minus_end.png")
												.toString());
						temp.setMiddleEntryImage(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_tline.png")
												.toString());
						temp.setEndEntryImage(new StringBuffer()
												.append(nasObject.imgDir)
												.append("directory/menu_lline.png")
												.toString());
					}
				} catch(SQLException se) {
					System.out.println("Error while getting forum entries from database.");
					// After a database error, whatever part of the tree was built is still
					// rendered below the error message.
					addErrorMessage(no, "Fehler");
				}
				// The value is cleared because the tree is written directly to no.out and must not
				// be printed twice.
				no.value = "";
				try {
					root.putFolders2(no.out);
				} catch(IOException ie) {
					System.out.println("Error while putting Folders on page.");
				}
			}
		}
		super.onAfterNASGetObject(no);
	}
	
	/**
	 * Adds the replies whose parent column intfield03 equals id to root, newest first, and
	 * recurses depth-first into each reply. The caller passes the forum id as vkn and the selected
	 * message id as messageVkn. A parent is always handled before its children, so once a message
	 * is in deleteList, all replies below it are bolded and added too. Example: if 11 is selected,
	 * 11 is added, then its reply 13 matches through its parent id 11.
	 */
	private void fillFolder(nasObject no, 
							FolderNode root, 
							int id, 
							String vkn, 
							boolean oben,
							String messageVkn,
							ForumDataObjectSeen fdos,
							HashSet deleteList) throws SQLException {
		NasResultSet nrs = new NasResultSet(no.con);
		ResultSet rs = nrs.getResultSet(new StringBuffer()
										.append("select intfield01, field01, creating_date, created_from, intfield03 from prg_forum_entries where " +
												"intfield02 = ")
												.append(toId(vkn))
												.append(" and intfield03 = ")
												.append(String.valueOf(id))
												.append(" order by creating_date desc")
												.toString());
	    while(rs.next()) {
		    // The parent is turned into a folder only when it has at least one reply. Nodes
		    // without replies stay plain entries.
		    root.setFolder();
			String title = rs.getString(2);
			if(rs.wasNull()) {
				title = "";
				System.out.println("Empty forum title in database.");
	        } else {
				title = TagConvert.removeSpecialTags(title);
	        }
			String intfield03 = "";
			// The parent id is compared as a string with the entries of deleteList. A null parent
			// becomes "", which the added ids never match.
			long parentId = rs.getInt(5);
			if(rs.wasNull()) {
				intfield03 = "";
	        } else {
				intfield03 = String.valueOf(parentId);
	        }
			int actid = rs.getInt(1);
			if(rs.wasNull()) {
				id = 0;
				System.out.println("Empty id for forum entry in database.");
			} else {
				if(messageVkn.equals(String.valueOf(actid))) {
					title = new StringBuffer()
								.append("&nbsp;<a href=\"#\" class=\"forum-read-yes\"><b>")
								.append(title)
								.append("</b></a>")
								.toString();
					deleteList.add(String.valueOf(actid));	
				} else if(deleteList.contains(intfield03)) {
					title = new StringBuffer()
								.append("&nbsp;<a href=\"#\" class=\"forum-read-yes\"><b>")
								.append(title)
								.append("</b></a>")
								.toString();
					deleteList.add(String.valueOf(actid));	
				} else if((fdos.getSeenMessages().contains(String.valueOf(actid)))) {
					title = new StringBuffer()
								.append("&nbsp;<a href=\"#\" class=\"forum-read-no\">")
								.append(title)
								.append("</a>")
								.toString();
				} else {
					title = new StringBuffer()
								.append("&nbsp;<a href=\"#\" class=\"forum-read-yes\">")
								.append(title)
								.append("</a>")
								.toString();
				}
			}
			String creatingDate = rs.getString(3);
			if(rs.wasNull()) {
				creatingDate = "&nbsp;";
			} else {
				try {
					creatingDate = new FormatDate(no.getLanguage().toLowerCase(), 
												  no.getLanguage().toUpperCase())
												  .formatDateFromPostgres(creatingDate, true);
				} catch (ParseException pe) {}
			}
			String createdFrom = rs.getString(4);
			if(rs.wasNull()) {
				createdFrom = "&nbsp;";
			} else {
				createdFrom = TagConvert.removeSpecialTags(createdFrom);
			}
			// The child copies the images of its parent node at this point, before the parent's
			// images are changed by the caller.
			FolderNode temp = root.cloneWithImages();
			temp.setEntryText(title);
			temp.setTDAttributes("nowrap");
			temp.addEndTD(new StringBuffer()
						.append("<td width=\"1%\" nowrap valign=\"top\" " +
								"class=\"td-forum-liste\"><img src=\"")
								.append(nasObject.imgDir)
								.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
								.toString());
			temp.addEndTD(new StringBuffer()
							.append("<td width=\"1%\" nowrap valign=\"top\" " +
									"class=\"td-forum-liste\">")
									.append(createdFrom)
									.append("</td>")
									.toString());
			temp.addEndTD(new StringBuffer()
						.append("<td width=\"1%\" nowrap valign=\"top\" " +
								"class=\"td-forum-liste\"><img src=\"")
								.append(nasObject.imgDir)
								.append("directory/empty.png\" height=\"1\" width=\"20\" alt=\"\" title=\"\"></td>")
								.toString());
			temp.addEndTD(new StringBuffer()
							.append("<td width=\"1%\" nowrap valign=\"top\" " +
									"class=\"td-forum-liste\">")
									.append(creatingDate)
									.append("</td>")
									.toString());
			root.addSubFolder(temp);
			// Every level of nesting adds one recursive call, and each call runs its own query.
			fillFolder(no, temp, actid, vkn, false, messageVkn, fdos, deleteList);
		}
	}
	
	// follows the parent references (intfield03) up to the first message of the thread
	private String getThreadId(String id, nasObject no) throws SQLException {
	    // The loop climbs one parent per query. Example: 13 → 12 → 10, where 10 has a null parent,
	    // so "10" is returned. An id with no row is returned unchanged. The loop only ends on a
	    // null parent or a missing row.
	    long temp = 0;
		NasResultSet nrs = new NasResultSet(no.con);
		while(true) {
			ResultSet rs = nrs.getResultSet(new StringBuffer()
											.append("select intfield03 from prg_forum_entries where " +
													"intfield01 = ")
													.append(toId(id))
													.toString());
			if (rs.next()) {
			  temp = rs.getLong(1);
				if(rs.wasNull()) {
					return id;
				} else {
					id = String.valueOf(temp);
				}
			} else {
				return id;
			}
		}
	}

	/**
	 * Adds every descendant of aktId in the forum to idList, depth-first, running one query for
	 * each visited message. All calls share the same NasResultSet. Duplicate ids collapse in the
	 * set.
	 */
	private void getSelectedMessages(String aktId, 
									 String forumId, 
									 HashSet idList, 
									 NasResultSet nrs) throws SQLException {
		ResultSet rs = nrs.getResultSet(new StringBuffer()
										.append("select intfield01 from " +
												"prg_forum_entries where intfield02 =  ")
												.append(toId(forumId))
												.append(" and intfield03 = ")
												.append(toId(aktId))
												.toString());
		while(rs.next()) {
			String temp = rs.getString(1);
			if(!rs.wasNull()) {
				idList.add(temp);
				getSelectedMessages(temp, forumId, idList, nrs);
			}
		}
	}
	
	/**
	 * The table name is concatenated into the statement and only the id is bound. The statement is
	 * closed in finally, whether the update succeeds or throws.
	 */
	private void deleteObject(String uniqueID, 
			  				  String table, 
			  				  nasObject no) throws SQLException {
		PreparedStatement delete = no.con.prepareStatement(new StringBuffer()
														   .append("delete from ")
														   .append(table)
														   .append(" where intfield01 = ?")
														   .toString());
		try {
			setId(delete, 1, uniqueID);
			delete.executeUpdate();
		} finally {
			delete.close();
		}
	}
	
	/**
	 * Removes the seen records of one message in one forum, so no seen state is left for the
	 * deleted entries.
	 */
	private void deleteObjectSeen(String uniqueID, 
								  String forumID, 
								  nasObject no) throws SQLException {
		PreparedStatement delete = no.con.prepareStatement(new StringBuffer()
														   .append("delete from prg_forum_seen where object_id = ?")
														   .append(" and forum_id = ?")
														   .toString());
		try {
			setId(delete, 1, uniqueID);
			setId(delete, 2, forumID);
			delete.executeUpdate();
		} finally {
			delete.close();
		}
	}

	// renders a numeric id for a query; a missing id matches no row
	private static String toId(String value) throws SQLException {
		if(value == null) {
			return "null";
		}
		// The value is trimmed and normalised through Long, for example " 007 " becomes "7".
		// Anything non-numeric raises SQLException, which the callers' SQLException handlers
		// catch.
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch(NumberFormatException nfe) {
			throw new SQLException("Invalid id: " + value);
		}
	}

	// binds a numeric id; a missing id matches no row
	private void setId(PreparedStatement statement, 
					   int index, 
					   String value) throws SQLException {
		if(value == null) {
			statement.setNull(index, Types.BIGINT);
			return;
		}
		try {
			statement.setLong(index, Long.parseLong(value.trim()));
		} catch(NumberFormatException nfe) {
			// The statement is closed before throwing. The finally block in the caller closes it
			// again, which has no effect on an already closed JDBC Statement.
			statement.close();
			throw new SQLException("Invalid id: " + value);
		}
	}
}
