package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.html.HTMLTools;
import com.calralia.tools.html.Participants;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <code>TasksListView</code> displays the tasks list view.
 * <ul>
 * <li>INPUT/OUTPUT defined by com.calralia.groupware.Management</li>
 * </ul>
 *
 */
public class TasksListView extends Management {

	// Object to get some description about (passed over controller).
	private nasObject no = null;

	// Comma separated list of user fields to get
	private String userFields = "subject,priority,start_date,end_date,percent_complete";

	// OXFolderObject of folder
	private Map oxfolderobject = null;

	// OCLPermission of folder
	private OCLPermission oclp = null;

	public void onBeforeHtmlLoad(nasObject no) {
		if (!no.global.containsKey("oxfolder_id")) {
			// default to task standard folder
			try {
				String oxsf = OXFolderTools.getTaskStandardFolder(no.getUser(),
						no.con);
				if (oxsf.length() > 0) {
					no.global.put("oxtaskstandardfolder", oxsf);
				} else {
					no.site = "nopriv";
				}
			} catch (SQLException sqle) {
				ComfireLogger.log(
						"ERROR: TASKS: uid=" + no.getUser()
								+ ": Unable to fetch task standard folder: "
								+ sqle, 1);
				sqle.printStackTrace();
				no.site = "nopriv";
			}
		}
		createFolderDeps(no);
		if (no.site.endsWith("tasks/tasks_list")
				|| no.site.endsWith("tasks/tasks_list_print")) {
			// check if we have to set the status for an object
			try {
				if (no.user.containsKey("changetaskstatus")) {
					String oid = no.user.get("changetaskstatus").toString();
					no.user.put("NAS_REF_RS_NAME", "rs1.prg_tasks");
					TasksNewEdit tne = new TasksNewEdit(no);
					TasksDataObject tdoo = new TasksDataObject();
					tne.initTdo(tdoo);
					tne.createFolderDeps(tdoo);
					tne.fillDataObject(tdoo, oid);
					tne.fillParticipantObject(tdoo, oid);
					if (tdoo.dataToSite("rs1.prg_tasks.field05").equals("100")) {
						tdoo.updateData("rs1.prg_tasks.field05", "0");
					} else {
						tdoo.updateData("rs1.prg_tasks.field05", "100");
					}
					// check for permission, on a task of the listed folder
					if (this.canChangeObject(tdoo
							.dataToSite("rs1.prg_tasks.created_from"))
							&& String.valueOf(OXFolderTools.getFolderFromTaskID(oid, no.getUser(), no.con))
									.equals(OXFolderTools.getFolderId(OXFolderTools.getOxFolderObjectFromMap(oxfolderobject)))) {
						tne.updateTask(tdoo, oid);
					} // end if
					tdoo = null;
					tne = null;
				} // end if
			} catch (ComfireMandatoryException cme) {
				System.out
						.println("!EXC! TasksManagement/onBeforeHtmlLoad -> ERR UPDATING TASK --> "
								+ cme);
				cme.printStackTrace();
			} catch (Exception e) {
				System.out
						.println("!EXC! TasksManagement/onBeforeHtmlLoad -> ERR UPDATING TASK --> "
								+ e);
				e.printStackTrace();
			}
			// end of checking status
			// check for a searchpattern
			try {
				// first check if we have a simple search request
				if (no.user.containsKey("searchpattern")) {
					no.user.put("search-start", "true");
					no.user.put("search-pattern", no.user.get("searchpattern")
							.toString());
					no.user.put("search-in", "2");
					no.user.put("search-selected-folder", OXFolderTools
							.getTaskStandardFolder(no.getUser(), no.con));
				}
				// search pattern check end!
				boolean isSearch = false;
				Map searchData = new HashMap();
				if (no.user.containsKey("disable_search")) {
					no.global.remove("TASKS_SEARCH_DATA");
				} else if (no.user.containsKey("search-start")) {
					searchData = analyseInput(no.user);
					if (!searchData.isEmpty()) {
						isSearch = true;
						// insert it into the global space
						TasksDataObject tdo = new TasksDataObject();
						tdo.setDaten((HashMap) searchData);
						no.global.put("TASKS_SEARCH_DATA", tdo);
					}
				} else if (no.global.containsKey("TASKS_SEARCH_DATA")) {
					searchData = ((TasksDataObject) no.global
							.get("TASKS_SEARCH_DATA")).getDaten();
					if (!searchData.isEmpty()) {
						isSearch = true;
					}
				}
				// check for print
				boolean isPrint = false;
				if (no.user.containsKey("print")) {
					isPrint = true;
				}
				// now fetch list output
				fetchList(searchData, isSearch, isPrint);
			} catch (Exception e) {
				no.site = "nopriv";
				ComfireLogger.log("ERROR: Unable to fetch tasks list: " + e,
						1);
				e.printStackTrace();
			}
		} else if (no.site.endsWith("tasks/tasks_list_search")) {
			// delete pressed
			if (no.user.containsKey("hide-tasks-participants")) {
				no.global.remove("expand-tasks-participants");
				no.global.remove("TASKS_SEARCH_MEMBERS");
			} else if (!no.user.containsKey("search-in")) {
				no.global.remove("expand-tasks-participants");
				no.global.remove("TASKS_SEARCH_MEMBERS");
				no.global.remove("TASKS_SEARCH_DATA");
			}
		}
		super.onBeforeHtmlLoad(no);
	}

	/**
	 * Help method to get the sort fields and order
	 * 
	 * @return
	 */
	private String[] getSortCriteria() {
		String[] ret = new String[] { (String) TasksUtilities.getUserFields(
				userFields).get(0), "ASC" };
		if (no.global.containsKey("tasks_list_sf")) {
			String sf = ((String) no.global.get("tasks_list_sf")).trim();
			if (sf.length() != 0) {
				if (TasksUtilities.getMappedField(sf) != null) {
					ret[0] = sf;
				} // end if - field-check
			} // end if - length
		} else {
			no.global.put("tasks_list_sf", ret[0]);
		} // end of - sort field check
		if (no.global.containsKey("tasks_list_so")) {
			String so = ((String) no.global.get("tasks_list_so")).trim();
			if (so.length() != 0) {
				if (so.equals("ASC") || so.equals("DESC")) {
					ret[1] = so;
				} // end if
			} // end if - sort order length
		} else {
			no.global.put("tasks_list_so", ret[1]);
		} // end of - sort order check
		return ret;
	}

	/**
	 * Help method for getting the SQL order part
	 * 
	 * @return
	 */
	private String getSortString() {
		String ret = "ORDER BY "
				+ TasksUtilities.getMappedField(getSortCriteria()[0]) + " "
				+ getSortCriteria()[1];
		return ret;
	}

	private void fetchList(Map searchData, boolean isSearch, boolean isPrint)
			throws Exception {
		ResultSet rs = null;
		try {
			TasksSQL tsql = new TasksSQL();
			tsql.setTasksType(getTaskType("tasksType"));
			tsql.setTasksViewType(getTaskType("tasksView"));
			// get user fields as list value and append to query
			List uf = TasksUtilities.getUserFields(userFields);
			String SQL = "SELECT created_from, intfield01, field11, group_right, field05, ";
			for (int i = 0; i < uf.size(); i++) {
				SQL += TasksUtilities.getMappedField(uf.get(i).toString());
				if (i < uf.size() - 1) {
					SQL += ", ";
				}
			}
			SQL += " FROM prg_tasks";
			tsql.setSQLSelect(SQL);
			// get sort order
			tsql.setSQLOrder(getSortString());
			// get membergroups
			tsql.setMemberInGroups(no.getMemberInGroups());
			// user is always the current user
			tsql.setUser(no.getUser());
			// number of results
			int nor = 0;
			// check if we have to get some objects by searching
			if (isSearch) {
				// create where clause
				StringBuffer sqlWhere = new StringBuffer();
				sqlWhere.append(createPatternSQL(searchData));
				sqlWhere.append(createPrioritySQL(searchData));
				sqlWhere.append(createStatusSQL(searchData));
				sqlWhere.append(createCategoriesSQL(searchData));
				sqlWhere.append(createFolderSQL(searchData));
				sqlWhere.append(createParticipantSQL());
				// end - set Where-Query
				// check if search has a sql
				if (sqlWhere.length() != 0) {
					// add it to the standard task sql
					tsql.setSQLWhere(" WHERE " + sqlWhere.toString() + " ");
				} // end if
				nor = getNumberOfResults(tsql.getStandardSQL());
				rs = no.con.createStatement().executeQuery(tsql.getStandardSQL());
			} else {
				// folder ID found - add to SQL
				if (no.global.containsKey("oxfolder_id")) {
					tsql.setFolder((String) no.global.get("oxfolder_id"));
				} else if (no.global.containsKey("oxtaskstandardfolder")) {
					tsql.setFolder((String) no.global.get("oxtaskstandardfolder"));
				} else {
					ComfireLogger.log("DEBUG: TASKS: uid=" + no.getUser()
							+ ": No folder given!", 10);
				}
				Map oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
				// check type of folder
				if (OXFolderTools.isFolderPublic(oxfm)) {
					// set sql
					System.out.println("SQL Shared: " + tsql.getReadablePublicFolderTasks().toString());
					nor = getNumberOfResults(tsql
							.getReadablePublicFolderTasks().toString());
					rs = no.con.createStatement().executeQuery(tsql.getReadablePublicFolderTasks().toString());
				} else if (OXFolderTools.isFolderPrivate(oxfm)) {
					if (oclp.getRole() == 1024) {
						String new_owner = OXFolderTools.getOwner(oxfm);
						tsql.setUser(new_owner);
						ComfireLogger.log("DEBUG: TASKS: Shared view requested : "
										+ no.getUser() + " . " + new_owner,
								   10);
						nor = getNumberOfResults(tsql
								.getPrivateFolderTasks().toString());
						rs = no.con.createStatement().executeQuery(tsql.getPrivateFolderTasks().toString());
					} else {
						nor = getNumberOfResults(tsql
								.getPrivateFolderTasks().toString());
						rs = no.con.createStatement().executeQuery(tsql.getPrivateFolderTasks().toString());
					}
				} else {
					ComfireLogger.log(
							"DEBUG: Strange folder type, change to private!",
							10);
					nor = getNumberOfResults(tsql
							.getPrivateFolderTasks().toString());
					rs = no.con.createStatement().executeQuery(tsql.getPrivateFolderTasks().toString());
				}
			}
			StringBuffer result = new StringBuffer(1000);
			result.append("<table border="
					+ (isPrint ? "1" : "0")
					+ " cellpadding=5 cellspacing=0 width=\"100%\">\n");
			// check asc or desc
			String[] sc = getSortCriteria();
			result.append("<tr>");
			result.append("<td class=\"list-table-header-left\" width=\"1%\">&nbsp;</td>");
			if (!isPrint) {
				result.append("<td class=\"list-table-header-left\" width=\"1%\">&nbsp;</td>");
			}
			for (int j = 0; j < uf.size(); j++) {
				TasksUtilities.getMappedField(uf.get(j).toString());
				result.append("<td class=\""
						+ (j != uf.size() - 1 ? "list-table-header-left"
								: "list-table-header-right") + "\""
						+ (isPrint ? " style=\"font-weight:bold\"" : "") + ">"
						+ no.getCode("tasks_" + uf.get(j).toString())
						+ "&nbsp;&nbsp;&nbsp;");
				// now create sort images
				if (!isPrint) {
					for (int direction = 1; direction <= 2; direction++) {
						result.append("<a href=\"#\" onClick=\"dts(null,'"
								+ uf.get(j).toString() + "','"
								+ (direction == 1 ? "ASC" : "DESC") + "')\">");
						result.append("<img src=\"" + nasObject.imgDir + "/");
						result.append("arrow_"
								+ (direction == 1 ? "down" : "up"));
						if (sc[0].equals(uf.get(j).toString())) {
							if (direction == 1 && sc[1].equals("ASC")) {
								result.append("_active");
							} else if (direction == 2 && sc[1].equals("DESC")) {
								result.append("_active");
							}
						}
						result.append(".png\" title=\"" + uf.get(j).toString()
								+ "\" border=0 align=absmiddle></a>");
					}
				}
				// end of sort image creation
				result.append("</td>");
			}
			result.append("</tr>\n");
			// end of head line
			// output stuff
			int pos = 0;
			int ske = 0;
			int noe = 10;
			int tid = 0;
			String cf = null;
			String seq = null;
			String gr = null;
			String img = null;
			// image file of task
			String field = null;
			String pd = null;
			boolean cs = false;
			if (no.global.containsKey("maxRowSide")) {
				noe = Integer.parseInt((String) no.global.get("maxRowSide"));
			}
			if (no.user.containsKey("range")) {
				ske = Integer.parseInt((String) no.user.get("range"));
			}
			ske = HTMLTools.correctSkipEntries(ske, noe, nor);
			while (rs.next()) {
				cf = rs.getString(1);
				// check visibility
				if (rs.wasNull() || canReadObject(cf)) {
					if (pos < ske) {
						pos++;
						continue;
					} else if (pos == nor || pos == noe + ske) {
						break;
					} else {
						tid = rs.getInt(2); // object-id for preview
						// get seq
						seq = rs.getString(3);
						if (rs.wasNull()) {
							seq = "";
						}
						// get group right
						gr = rs.getString(4);
						if (rs.wasNull()) {
							gr = "";
						}
						// create image file
						img = "icons/tasks_nm.png";
						if (seq.trim().length() != 0
								&& !seq.startsWith("ds|no")) {
							// task is a part of an series
							img = "icons/tasks_sq.png";
						} else if (gr.equals("g")) {
							// task part of an group
							img = "icons/tasks_pt.png";
						}
						// output stuff
						result.append("<tr>\n");
						result
								.append("<td class=\""
										+ (cs ? TasksUtilities.color2[0] : TasksUtilities.color1[0])
										+ "\">"
										+

										// Image for objects view
										"<a href=\"#\" onClick=\"ltsp('"
										+ tid
										+ "');\">"
										+
										"<img src=\"" + nasObject.imgDir + "/"
										+ img
										+ "\" border=\"0\">"
										+ "</a></td>");
						pd = rs.getString(5);
						if (rs.wasNull()) {
							pd = "";
						} // end if
						if (!isPrint) {
							result
									.append("<td class=\""
											+ (cs ? TasksUtilities.color2[0] : TasksUtilities.color1[0])
											+ "\">"
											+ "<input type=\"checkbox\" name=\"ctoid\" value=\""
											+ tid
											+ "\" "
											+
											// JavaScript-Eventhandler
											"onClick=\"dts(this.value,null,null);\""
											+

											// depending on where it state is
											(pd.equals("100") ? " checked"
													: "") +
											// depending on access rights
											(canChangeObject(cf) ? "" : " disabled")
											+ ">");
						} // end if - isPrint
						for (int i = 0; i < uf.size(); i++) {
							field = rs.getString(i + 6);
							if (rs.wasNull()) {
								field = null;
							}
							String fn = (String) uf.get(i);
							if (fn.equals("start_date")
									|| fn.equals("end_date")
									|| fn.equals("creation_time")
									|| fn.equals("last_modified")) {
								if (field != null && fn.length() != 0) {
									field = TasksUtilities.formatDate(no
											.getLanguage(), field, false, true);
								} else {
									field = no.getCode("tasks_not_specified");
								}
							} else if (fn.equals("priority")) {
								// set prio image
								field = "<img src=\""
										+ nasObject.imgDir
										+ "/icons/"
										+ TasksUtilities.formatPriority(no
												.getLanguage(), field, false)
										+ ".png\" border=\"0\">";
							} else if (fn.equals("percent_complete")) {
								field = TasksUtilities
										.formatPercentComplete(field);
							} else if (fn.equals("subject")) {
								field = "<a href=\"#\" onClick=\"ltsp('" + tid
										+ "');\">"
										+ TagConvert.removeSpecialTags(field)
										+ "</a>";
							} else if (fn.equals("project_id")) {
								field = TagConvert
										.removeSpecialTags(TasksUtilities
												.getProjectName(no.con, no
														.getLanguage(), field));
							} else {
								if (field == null) {
									field = "&nbsp;";
								} else {
									field = TagConvert
											.removeSpecialTags(field);
								}
							}
							result.append("<td class=\"");
							if (i != uf.size() - 1) {
								result
										.append(cs ? TasksUtilities.color2[0]
												: TasksUtilities.color1[0]);
							} else {
								result
										.append(cs ? TasksUtilities.color2[1]
												: TasksUtilities.color1[1]);
							}
							// check if we have percent completed of 100%
							// and if yes output line format
							result
									.append("\">"
											+
											// check if marked finished
											(pd.equals("100") ? "<span class=\"task-finished\">"
													+ field + "</span>"
													: field) + "</td>");
						}
						result.append("</tr>\n");
						cs = !cs;
						pos++;
					}
				}
			}
			// end - list output
			result.append("</table>\n");
			// the link-index
			no.user.put("TaskListOutput", result.toString());
			no.user.put("PageSelection", HTMLTools
					.getHTMLIndexString("tasks", "range", nasObject.imgDir
							+ "preview.png", nasObject.imgDir + "next.png",
							"|", ske, noe, nor));
			no.user.put("NumberOfPages", HTMLTools.getActSite(ske + 1, noe)
					+ " / " + HTMLTools.getTotalSites(nor, noe) + " (" + nor
					+ ")");
		} catch (SQLException sqle) {
			ComfireLogger.log("ERROR: Unable to fetch tasks list from database: "
					+ sqle, 1);
			sqle.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					rs.close();
					rs = null;
					if (st != null) {
						st.close();
					}
				}
			} catch (SQLException e) {
				// nothing to be done here
			}
		}
	}

	/**
	 * Help method to analyse search input and build up a search data object
	 * 
	 * @param user
	 * @return
	 */
	private Map analyseInput(Map user) {
		Map m = new HashMap();
		if (user.containsKey("search-in")) {
			int search_in = 1;
			try {
				search_in = Integer.parseInt((String) user.get("search-in"));
			} catch (NumberFormatException nfe) {
				// DO NOTHING
			}
			m.put("search-in", String.valueOf(search_in));
		}
		if (user.containsKey("search-pattern")) {
			m.put("search-pattern", user.get("search-pattern").toString());
		}
		if (user.containsKey("search-selected-folder")) {
			m.put("search-selected-folder", (String) user
					.get("search-selected-folder"));
		}
		if (user.containsKey("search-subfolders")) {
			m.put("search-subfolders", (String) user.get("search-subfolders"));
		}
		if (user.containsKey("search-categories")) {
			m.put("search-categories", (String) user.get("search-categories"));
		}
		if (user.containsKey("search-status")) {
			try {
				int ses = Integer.parseInt((String) user.get("search-status"));
				m.put("search-status", String.valueOf(ses));
			} catch (NumberFormatException nfe) {
				// DO NOTHING
			}
		}
		if (user.containsKey("search-priority")) {
			try {
				int ses = Integer.parseInt((String) user.get("search-priority"));
				m.put("search-priority", String.valueOf(ses));
			} catch (NumberFormatException nfe) {
				// DO NOTHING
			}
		}
		return m;
	}

	/**
	 * Create participant sql
	 * 
	 * @throws Exception
	 */
	private StringBuffer createParticipantSQL() throws Exception {
		StringBuffer sb = new StringBuffer();
		TasksSQL tsql = new TasksSQL();
		tsql.setParticipants(createParticipants());
		sb.append(tsql.getParticipantSQL());
		// return it
		return sb;
	}

	/**
	 * Help method to create participants
	 * 
	 * @return
	 * @throws Exception
	 */
	private final HashMap createParticipants() throws Exception {
		HashMap h = new HashMap();
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		// get old values
		HashMap sm = new HashMap();
		// old
		if (no.global.containsKey("TASKS_SEARCH_MEMBERS")) {
			sm = (HashMap) no.global.get("TASKS_SEARCH_MEMBERS");
		}
		try {
		Participants p = new Participants(sm, no, ugh, null);
		if (!p.getUserS().isEmpty() || !p.getGroupS().isEmpty()) {
			h.putAll(p.getUserS());
			Iterator it = p.getGroupS().iterator();
			while (it.hasNext()) {
				h.putAll(p.getMailAndFullNameforGroup(it.next().toString()));
			}
		} else {
			h = null;
		}
		} finally {
			ugh.close();
		}
		// return it
		return h;
	}

	/**
	 * Help method to escape a value for use inside a quoted SQL string
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeSQL(String value) {
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Help method to create the pattern sql
	 * 
	 * @param m
	 * @return
	 */
	private StringBuffer createPatternSQL(Map m) {
		StringBuffer sb = new StringBuffer();
		// get search in
		int search_in = 1; // default search in subject
		if (m.containsKey("search-in")) {
			search_in = Integer.parseInt((String) m.get("search-in"));
		}
		// set default search pattern
		String sp = "%";
		if (m.containsKey("search-pattern")) {
			sp = escapeSQL(m.get("search-pattern").toString().toUpperCase()
					.trim());
			// replace %
			if (sp.indexOf("*") != -1) {
				sp = TagConvert.replaceTag(sp, "*", "%");
			} else {
				sp = "%" + sp + "%";
			}
		}
		// check first parameter
		if (search_in == 1) {
			sb.append("UPPER(field01) LIKE '" + sp + "'");
		} else {
			// search in description and text
			sb.append("(UPPER(field01) LIKE '" + sp + "' OR UPPER(field02) LIKE '" + sp + "')");
		}
		// return it
		return sb;
	}

	/**
	 * Help method to create folder sql
	 * 
	 * @param m
	 * @throws Exception
	 */
	private StringBuffer createFolderSQL(Map m) throws Exception {
		StringBuffer sb = new StringBuffer();
		if (m.containsKey("search-selected-folder")) {
			String fid = String.valueOf(Integer.parseInt(((String) m
					.get("search-selected-folder")).trim()));
			// get folder data for folder
			Map oxfolderobject = InitWorker.oxfolderpool
					.requestOXFolderObject(no.global, fid, no.con);
			OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(
					oxfolderobject, no.getUser(), no.getMemberInGroups(),
					no.con);
			Map oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
			TasksSQL tsql = new TasksSQL();
			tsql.setUser(no.getUser());
			tsql.setMemberInGroups(no.getMemberInGroups());
			// check type of folder
			if (OXFolderTools.isFolderPublic(oxfm)) {
				sb.append(" AND ");
				// get sql for public folder
				if (!m.containsKey("search-subfolders")) {
					tsql
							.getPublicFolderSQL(sb, fid, false);
				} else {
					// search for objects in subfolders as well
					String sqlfolderin = OXFolderTools.getSubfolderList(fid,
							no.getUser(), no.getMemberInGroups(), no.con); // get sql list
					sqlfolderin = CalendarRecurringCollection
							.getSQLInString(sqlfolderin); // build up in
					tsql
							.getPublicFolderSQLSub(sb, sqlfolderin);
				}
			} else if (OXFolderTools.isFolderPrivate(oxfm)) {
				// check type of permission
				if (oclp.getRole() == 1024) {
					// get owner of the private folder
					String nas_user = OXFolderTools.getOwner(oxfm);
					tsql
							.getSharedFolderSQL(sb, fid, nas_user);
					ComfireLogger.log(
							"DEBUG: Shared search requested : "
									+ no.getUser() + " . " + nas_user,
							10);
				} else {
					// get sql for private folder
					if (!m.containsKey("search-subfolders")) {
						tsql
								.getPrivateFolderSQL(sb, fid, no.getUser(), false);
					} else {
						// search for objects in subfolders as well
						String sqlfolderin = OXFolderTools.getSubfolderList(
								fid, no.getUser(), no.getMemberInGroups(), no.con); // get sql list
						sqlfolderin = CalendarRecurringCollection
								.getSQLInString(sqlfolderin); // build up in
						tsql
								.getPrivateFolderSQLSub(sb, no
										.getUser(), sqlfolderin);
					}
				}
			}
		}
		// return it
		return sb;
	}

	/**
	 * Help method for categories search
	 * 
	 * @param m
	 * @return
	 */
	private StringBuffer createCategoriesSQL(Map m) {
		StringBuffer sb = new StringBuffer();
		if (m.containsKey("search-categories")) {
			String sc = (String) m.get("search-categories");
			StringTokenizer st = new StringTokenizer(sc, ",");
			int ct = st.countTokens();
			if (ct > 1) {
				ct = 0;
				sb.append(" AND (");
				while (st.hasMoreTokens()) {
					String nt = escapeSQL(st.nextToken().trim());
					if (ct != 0) {
						sb.append(" OR field10 LIKE '%" + nt + "%'");
					} else {
						sb.append("field10 LIKE '%" + nt + "%'");
					}
					ct++;
				}
				sb.append(")");
			} else {
				sb.append(" AND field10 LIKE '%" + escapeSQL(sc) + "%'");
			}
		}
		// return it
		return sb;
	}

	/**
	 * Help method for status search
	 * 
	 * @param m
	 * @return
	 */
	private StringBuffer createStatusSQL(Map m) {
		StringBuffer sb = new StringBuffer();
		if (m.containsKey("search-status")) {
			try {
				int ses = Integer.parseInt((String) m.get("search-status"));
				sb.append(" AND field12 LIKE '" + ses + "'");
			} catch (NumberFormatException nfe) {
				// DO NOTHING
			}
		}
		// return it
		return sb;
	}

	/**
	 * Helpmethod for priority search
	 * 
	 * @param m
	 * @return
	 */
	private StringBuffer createPrioritySQL(Map m) {
		StringBuffer sb = new StringBuffer();
		if (m.containsKey("search-priority")) {
			try {
				int ses = Integer.parseInt((String) m.get("search-priority"));
				sb.append(" AND field04 LIKE '" + ses + "'");
			} catch (NumberFormatException nfe) {
				// DO NOTHING
			}
		}
		// return it
		return sb;

	}

	/**
	 * Help method to get the type of the tasks, defaults to 1.
	 * 
	 * @return
	 */
	private int getTaskType(String type) {
		try {
			if (no.user.containsKey(type)) {
				no.global.put(type, (String) no.user.get(type));
				return Integer.parseInt((String) no.user.get(type));
			} else if (no.global.containsKey(type)) {
				return Integer.parseInt((String) no.global.get(type));
			}
		} catch (NumberFormatException nfe) {
			ComfireLogger.log("WARN: TasksListView: uid=" + no.getUser()
					+ ": Parameter '" + type + "' is not a valid number.",
					3);
		}
		// return standard value
		return TasksSQL.ALL_TASKS;
	}

	/**
	 * Help method to create Dependencies for fetching the list
	 * 
	 */
	private void createFolderDeps(nasObject no) {
		try {
			if (no.global.containsKey("oxfolder_id")) {
				this.oxfolderobject = InitWorker.oxfolderpool
						.requestOXFolderObject(no.global,
								(String) no.global.get("oxfolder_id"), no.con);
			} else if (no.global.containsKey("oxtaskstandardfolder")) {
				this.oxfolderobject = InitWorker.oxfolderpool
						.requestOXFolderObject(no.global,
								(String) no.global.get("oxtaskstandardfolder"),
								no.con);
			}
			oclp = OXFolderTools
					.getMergedPermissionsFromMap(this.oxfolderobject, no
							.getUser(), no.getMemberInGroups(), no.con);
			// now set no.site if folder is not visible
			if (!oclp.isFolderVisible()) {
				no.site = "nopriv"; // Folder is not visible to user
			}
		} catch (Exception e) {
			ComfireLogger.log("ERROR: TASKS: uid=" + no.getUser()
					+ ": Unable to fetch OCLP: " + e, 1);
			e.printStackTrace();
			oxfolderobject = null;
			no.site = "nopriv";
		}
	}

	/**
	 * Help method to check if the user can read the object
	 * 
	 * @param created_from
	 * @return
	 */
	private boolean canReadObject(String created_from) {
		if (oclp != null && created_from != null) {
			if (oclp.canReadAllObjects()) {
				return true;
			} else if (oclp.canReadOwnObjects()
					&& no.getUser().equals(created_from)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Help method if the object can be changed (status) by the user or not.
	 * 
	 * @param created_from
	 * @return
	 */
	private boolean canChangeObject(String created_from) {
		// Get OCLPermission for the current folder
		OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(
				oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
		if (oclp != null) {
			if (oclp.canWriteAllObjects()) {
				return true;
			} else if (oclp.canWriteOwnObjects()
					&& no.getUser().equals(created_from)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Help method if objects can be created by the user or not.
	 * 
	 * @param created_from
	 * @return
	 */
	private boolean canCreateObject(String created_from) {
		// Get OCLPermission for the current folder
		OCLPermission oclp = OXFolderTools.getMergedPermissionsFromMap(
				oxfolderobject, no.getUser(), no.getMemberInGroups(), no.con);
		if (oclp != null && oclp.canCreateObjects()) {
			return true;
		}
		return false;
	}

	/**
	 * Help method to get a new button
	 * 
	 * @return
	 */
	private String getNewButton() {
		String but = "";
		if (canCreateObject(no.getUser())) {
			but = "<a href=\"" + no.getUrlWithId()
					+ "&SITE=tasks/tasks_new\">" + "<img src=\""
					+ nasObject.imgDir
					+ "/icons/item_new.png\" border=\"0\" alt=\""
					+ no.getCode("tasks_new") + "\" title=\""
					+ no.getCode("tasks_new") + "\">" + "</a>"
					+ "&nbsp;&nbsp;&nbsp;";
		}
		return but;
	}

	/**
	 * Method to get the number of results
	 * 
	 * @param sql
	 * @return
	 */
	private int getNumberOfResults(String sql) {
		int nor = 0;
		ResultSet rs = null;
		try {
			rs = no.con.createStatement().executeQuery(sql);
			// get all elements
			while (rs.next()) {
				String cf = rs.getString(1);
				// check visibility
				if (rs.wasNull() || canReadObject(cf)) {
					nor++;
				}
			}
			// end of while (rs)
		} catch (SQLException sqle) {
			ComfireLogger
					.log(
							"ERROR: Unable to getNumberOfResults for tasks list: "
									+ sqle, 1);
			sqle.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					Statement st = rs.getStatement();
					rs.close();
					rs = null;
					if (st != null) {
						st.close();
					}
				}
			} catch (SQLException e) {
				// nothing to be done here
			}
		}
		// return number of results
		return nor;
	}

	/**
	 * Help method to write text to the output stream
	 * 
	 * @param text
	 */
	private void write(String text) {
		try {
			no.out.write(text.getBytes("UTF-8"));
			no.out.flush();
		} catch (IOException ioe) {
		}
	}

	/**
	 * Constructor
	 */
	public TasksListView(nasObject no) {
		this.no = no;
	}

	public void onAfterNASGetObject(nasObject no) {
		if (no.name.equals("IMG_NEW")) {
			no.value = getNewButton();
		} else if (no.name.equals("DISABLE_SEARCH")) {
			no.value = "hidden";
			if (no.global.containsKey("TASKS_SEARCH_DATA")) {
				no.value = "visible";
			}
		} else if (no.site.endsWith("tasks/tasks_list_search")) {
			if (no.name.equals("search-selected-folder")) {
				String sf = "";
				if (no.user.containsKey("search-selected-folder")) {
					sf = (String) no.user.get("search-selected-folder");
				} else if (no.global.containsKey("oxfolder_id")) {
					sf = (String) no.global.get("oxfolder_id");
				} else if (no.global.containsKey("oxtaskstandardfolder")) {
					sf = (String) no.global.get("oxtaskstandardfolder");
				} else {
					try {
						sf = OXFolderTools.getTaskStandardFolder(no.getUser(),
								no.con);
					} catch (SQLException sqle) {
						sqle.printStackTrace();
					}
				}
				// creat start
				StringBuffer sb = new StringBuffer();
				sb
						.append("<select name=\"search-selected-folder\" class=\"select-normal\"> ");
				// get real folder list
				try {
					sb.append(OXFolderTools.getVisibleFolderSelect(no.getUser(),
							no.getMemberInGroups(), no, false, "task", sf));
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
				// now draw it
				sb.append("</select>");
				no.value = sb.toString(); // set it as a value
			} else if (no.name.equals("search-participants")) {
				if (no.global.containsKey("expand-tasks-participants")) {
					// expand was pressed - show all participants
					HashMap sm = new HashMap();
					// old
					if (no.global.containsKey("TASKS_SEARCH_MEMBERS")) {
						sm = (HashMap) no.global.get("TASKS_SEARCH_MEMBERS");
					}
					// save it as global
					no.global.put("TASKS_SEARCH_MEMBERS", sm);
					// build up new UserGroupHandle
					UserGroupHandle ugh = Factory.newUserGroupHandle(no
							.getLDAP());
					// now get the table
					try {
					Participants p = new Participants(sm, no, ugh, null);
					p.getHTML(ComfireConfig.properties.getProperty("HTMLPATH")
							+ "/" + no.getLanguage()
							+ "/usergroupselect/participants.htm");
					} finally {
					// close connection to ldap
					ugh.close();
					}
					no.value = "<input type=\"submit\" value=\""
							+ no.getCode("ca037")
							+ "\" name=\"hide-tasks-participants\">";
				} else {
					no.value = "<input type=\"submit\" value=\""
							+ no.getCode("ca036")
							+ "\" name=\"SPO_expand-tasks-participants\">";
				}
			}
		}
		super.onAfterNASGetObject(no);
	}
}
