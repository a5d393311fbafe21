/*
 * Renders the right-hand side panel of a page as HTML written straight to the request's output
 * stream whenever the object named "output" is fetched. onAfterNASGetObject first calls
 * doSortedOutput, which walks positions 1 to 6 and writes whichever area's view parameter names
 * that position, gated by area rights. It then writes the external elements described by the
 * global "externalLinks" map. Each collapsible area reads a "rightArea_<NAME>" flag from the
 * global map to choose its open or closed rendering, and when the user map carries the matching
 * AreaChanged key it persists that choice through storeSelection. Every fragment passes through
 * write, which encodes it as UTF-8, flushes and ignores I/O errors.
 */
package com.calralia.groupware;

import com.calralia.groupware.links.LinksFunctions;
import com.calralia.groupware.links.NASSession;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * RightAreaManagement, handles all right area elements
 */
public class RightAreaManagement extends Management {

    private nasObject no;

    /**
     * The superclass handler runs first. Only the object named "output" triggers rendering, and
     * the value is set to empty because the HTML goes to no.out rather than into the value.
     */
    public void onAfterNASGetObject(nasObject no) {
        super.onAfterNASGetObject(no);

        if (no.name.equals("output")) {
            no.value = "";
            doSortedOutput(no);

            // One try covers the whole external loop, so any exception ends processing of the
            // remaining elements and is only logged.
            try {
                if (no.global.containsKey("externalLinks")) {
                    HashMap external = (HashMap)no.global.get("externalLinks");
                    // Elements are stored under keys "external1" to "externalN", where N comes
                    // from the "count" entry. A count that does not parse throws here and no
                    // external element is written.
                    int count = Integer.parseInt( external.get("count").toString());

                    for (int i=1; i<=count; i++) {
                        HashMap extObject = (HashMap)external.get(new StringBuffer("external").append(i).toString());
                        String title = null;
                        // The title is looked up under the current language key. When that key is
                        // missing the title stays null and writeExternal draws the element without
                        // a head or toggle.
                        if(extObject.containsKey(no.getLanguage())) {
                            title = extObject.get(no.getLanguage()).toString();
                        }
                        // Entries without content_src are skipped entirely.
                        if(extObject.containsKey("content_src")) {
                            // An "open" marker forces this element's flag to ON. The marker is
                            // then removed from the map, so later passes over the same map fall
                            // back to the stored toggle state.
                            if(extObject.containsKey("open")) {
                                no.global.put("rightArea_EXTERNAL"+i, "ON");
                                extObject.remove("open");
                            }
                            // The area name is the 1-based index as a string, so element 2 is
                            // toggled through "rightArea_EXTERNAL2".
                            writeExternal(no, title, ""+i, extObject.get("content_src").toString());
                        }
                    }
                }
            } catch(Exception e) {
                InitWorker.log(no.getUser(), "RightAreaManagement/onAfterNasGetObject\nUnable to get/display external elements", e);
            }
        }
    }

    /**
     * Writes the configured areas in the order given by their view positions 1 to 6.
     */
    public void doSortedOutput(nasObject no) {
        // The branches are tried in a fixed order at each position, and the first one that matches
        // wins. For calendar and tasks the right check is part of the condition, so a failed check
        // falls through to later branches. For example, if calendar_view and tasks_view are both
        // "2" and the user lacks data_r, tasks can render at position 2. For search, new item and
        // folder the right check sits inside the branch, so a failed check writes nothing at that
        // position.
        for(int i=1; i<=6; i++) {
            if(GlobalConfig.getParameter("calendar_view") != null &&
                GlobalConfig.getParameter("calendar_view").equals(""+i) &&
                no.hasAreaAccess("data_r")) {

                writeCalendar(no);
            } else if(GlobalConfig.getParameter("tasks_view") != null &&
                      GlobalConfig.getParameter("tasks_view").equals(""+i) &&
                      no.hasAreaAccess("task_r")) {

                writeTasks(no);
            } else if(GlobalConfig.getParameter("linkage_view") != null &&
                      GlobalConfig.getParameter("linkage_view").equals(""+i)) {

                writeLinkage(no);
            } else if(GlobalConfig.getParameter("search_view") != null &&
                      GlobalConfig.getParameter("search_view").equals(""+i)) {

                // Whether the search tab is shown is computed once and cached in the global map as
                // "t" or "f". It is "t" as soon as any right in search_select_area_rights is
                // granted. The loop is bounded by search_select_area but indexes the rights array,
                // so the two arrays are used in parallel.
                if(!no.global.containsKey("DISPLAY_SEARCH_TAB")) {
                    no.global.put("DISPLAY_SEARCH_TAB", "f");

                    for(int j=0; j<RightAreaParser.search_select_area.length; j++) {
                        if(no.hasAreaAccess(RightAreaParser.search_select_area_rights[j])) {
                            no.global.put("DISPLAY_SEARCH_TAB", "t");
                            break;
                        }
                    }
                }
                if(no.global.get("DISPLAY_SEARCH_TAB").toString().equals("t")) {
                    writeSearch(no);
                }
            } else if(GlobalConfig.getParameter("new_item_view") != null &&
                      GlobalConfig.getParameter("new_item_view").equals(""+i)){

                // The new-item area needs at least one of these four read rights.
                if(no.hasAreaAccess("cont_r") || no.hasAreaAccess("proj_r") ||
                    no.hasAreaAccess("data_r") || no.hasAreaAccess("task_r")) {

                    writeNewItem(no);
                }
            } else if(GlobalConfig.getParameter("folder_view") != null &&
                      GlobalConfig.getParameter("folder_view").equals(""+i)) {

                // The folder area needs at least one of these three read rights.
                if(no.hasAreaAccess("task_r") || no.hasAreaAccess("cont_r") ||
                    no.hasAreaAccess("data_r")) {

                    writeFolder(no);
                }
            }
        }
    }

    /**
     * The area head uses the "hty002" text.
     */
    public void writeCalendar(nasObject no) {
        writeBeginTag(no.out, no.getCode("hty002"));

        // The area counts as closed when the flag is absent or "OFF", and any other value counts
        // as open. The closed link asks for ON and the open link asks for OFF.
        if (!no.global.containsKey("rightArea_CALENDAR")
                || no.global.get("rightArea_CALENDAR").toString().equals("OFF")) {

            // When closed, only the toggle cell is written; it closes the header row and header
            // table opened by writeBeginTag.
            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_CALENDAR=ON&AreaChanged_CALENDAR=ON&AHS=t\"")
                    .append("><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

        } else {

            // When open, a body row with an inner table follows the header, and its rows are
            // filled between the CALENDAR START and END markers.
            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_CALENDAR=OFF&AreaChanged_CALENDAR=OFF&AHS=t\"")
                    .append("><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_close.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .append("<tr>\n<td class=\"td-area-border-lc\">\n")
                    .append("<!--CALENDAR START-->\n")
                    .append("<table border=\"0\" width=\"100%\" class=\"lc\" cellpadding=\"0\" cellspacing=\"0\">\n")
                    .toString());

            // This call sits between the opening and closing markup, so any rows it writes land
            // inside the inner table.
            CalendarFunc cf = new CalendarFunc();
                cf.initAll(no);
            write(no.out, new StringBuffer()
                    .append("<!--CALENDAR END-->\n</table>\n</td>\n</tr>\n")
                    .toString());

        }

        // This closes the enclosing table opened in writeBeginTag and runs in both branches.
        writeEndTag(no.out);

        // The state is stored only when the request carried AreaChanged_CALENDAR. "ON" becomes "t"
        // and any other value becomes "f", written to column area1.
        if(no.user.containsKey("AreaChanged_CALENDAR")) {
            if(no.user.get("AreaChanged_CALENDAR").toString().equals("ON")) {
                storeSelection(no, "area1", "t");
            } else storeSelection(no, "area1", "f");
        }
    }

    public void writeTasks(nasObject no) {
        // Same layout as writeCalendar, with the "hty004" head, the TASKS flag and column area2.
        writeBeginTag(no.out, no.getCode("hty004"));

        if (!no.global.containsKey("rightArea_TASKS")
                || no.global.get("rightArea_TASKS").toString().equals("OFF")) {

            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_TASKS=ON&AreaChanged_TASKS=ON&AHS=t\"")
                    .append("><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

        } else {

            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_TASKS=OFF&AreaChanged_TASKS=OFF&AHS=t\"")
                    .append("><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_close.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .append("<tr>\n<td class=\"td-area-border-lc\">\n")
                    .append("<table border=\"0\" width=\"100%\" class=\"lc\">\n")
                    .toString());

            ResultSet rs = null;
            try {
                String sql = "";
                // the tasks query is built once and cached in the global map
                if (!no.global.containsKey("TASKS_RA_SQL")) {
                    // The query lists active tasks in the user's private folders since time 0,
                    // ordered by due timestamp ascending. Only id, subject and due date are
                    // selected.
                    TasksSQL tsql = new TasksSQL();
                    tsql.setTasksViewType(TasksSQL.ACTIVE_TASKS);
                    tsql.setUser(no.getUser());
                    tsql.setSince(0L);
                    tsql.setSQLSelect("SELECT intfield01, field01, timestampfield02 FROM prg_tasks");
                    tsql.setSQLOrder("ORDER BY timestampfield02 ASC");
                    sql = tsql.getAllPrivateFolderTasksSince().toString();
                    no.global.put("TASKS_RA_SQL", sql);
                } else {
                    sql = no.global.get("TASKS_RA_SQL").toString();
                }

                rs = new NasResultSet(no.con).getResultSet(sql, 25);
                boolean next = false;
                // next records that at least one row arrived. Rows with a null id are skipped but
                // still count, so the empty message is not shown in that case.
                while (rs.next()) {
                    next = true;
                    String vkn = rs.getString(1);
                    if (rs.wasNull()) continue;

                    String subject = rs.getString(2);
                    // A null subject is shown as "-". Otherwise special tags are removed first and
                    // the result is HTML-escaped, so "a<b" becomes "a&lt;b".
                    subject = rs.wasNull() ?
                              "-":
                              escapeHtml(TagConvert.removeSpecialTags(subject));

                    String end_date = rs.getString(3);
                    // A null due date shows the "tasks_not_specified" text instead of a formatted
                    // date.
                    end_date = rs.wasNull() ?
                               no.getCode("tasks_not_specified"):
                               TasksUtilities.formatDate(no.getLanguage(), end_date, false, true);

                    // Each row links to loadPage with three URLs: the tasks header, the top area,
                    // and the task detail selected by vkn, which comes from the integer id column.
                    write(no.out, new StringBuffer()
                            .append("<tr>\n<td class=\"td-ta-sm-l\"><a href=\"javascript:loadPage('")
                            .append(no.getUrlWithId())
                            .append("&SITE=top&SPO_headerType=tasks','")
                            .append(no.getUrlWithId())
                            .append("&SITE=topArea','")
                            .append(no.getUrlWithId())
                            .append("&SITE=tasks/tasks_show&vkn=")
                            .append(vkn)
                            .append("','null');\">")
                            .append(subject)
                            .append("</a></td>\n")
                            .append("<td align=\"right\" class=\"td-ta-sm-l\">")
                            .append(end_date)
                            .append("</td>\n</tr>\n")
                            .toString());
                }
                // The "ta004" text is written when the query returned no rows at all.
                if (!next) {
                    write(no.out, new StringBuffer()
                            .append("<tr><td class=\"td-area-border\">")
                            .append(no.getCode("ta004"))
                            .append("</td></tr>")
                            .toString());
                }
            } catch (Exception e) {
                // Errors are only logged. The closing markup below is still written, so the area's
                // table structure stays balanced.
                InitWorker.log(no.getUser(), "RightAreaManagement/writeTasks\nUnable to get/display tasks tab", e);
            } finally {
                try {
                    // The result set is closed even after an error, and a failing close is
                    // ignored.
                    if (rs != null) rs.close();
                } catch (SQLException sle) { /* ignore */ }
            }

            write(no.out, "</table>\n</td>\n</tr>\n");
        }

        writeEndTag(no.out);

        if(no.user.containsKey("AreaChanged_TASKS")) {
            if(no.user.get("AreaChanged_TASKS").toString().equals("ON")) {
                storeSelection(no, "area2", "t");
            } else storeSelection(no, "area2", "f");
        }
    }

    /**
     * Writes a single plain row with no head, toggle or stored state. It shows the "hls001" text
     * and the repository item count, and only when the count is above zero.
     */
    public void writeLinkage(nasObject no) {
        int repositoryLinks = LinksFunctions.getNumOfRepositoryItems(new NASSession(no));
        if(repositoryLinks>0) {

            write(no.out, new StringBuffer()
                    .append("<tr>\n<td>\n<table width=\"100%\" style=\"border:1px #000000; border-bottom-style:solid;\">\n")
                    .append("<tr>\n<td class=\"td-verkn-rot\">&nbsp;&nbsp;<img src=\"")
                    .append(nasObject.imgDir)
                    .append("arrow_right.png\" align=\"center\">&nbsp;").append(no.getCode("hls001"))
                    .append("&nbsp;(").append(String.valueOf(repositoryLinks)).append(")</td>\n")
                    .append("</tr>\n")
                    .append("</table>\n")
                    .append("</td>\n</tr>\n")
                    .toString());
        }
    }

    public void writeSearch(nasObject no) {
        // Unlike calendar and tasks, the head and end markup are written only in the closed
        // branch. When open, parseSearchArea produces the whole area.
        if (!no.global.containsKey("rightArea_SEARCH")
                || no.global.get("rightArea_SEARCH").toString().equals("OFF")) {

            writeBeginTag(no.out, no.getCode("hty012"));
            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_SEARCH=ON&AreaChanged_SEARCH=ON&AHS=t\"><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

            writeEndTag(no.out);
            // Collapsing the search area also sets headerType to "contacts" and drops any stored
            // search pattern from the global map.
            no.global.put("headerType", "contacts");
            no.global.remove("searchpattern");

        } else {

            try {
                RightAreaParser rp = new RightAreaParser(no);
                rp.parseSearchArea();
            }
            catch(Exception e) {
                InitWorker.log(no.getUser(), "RightAreaManagement/writeSearch\nUnable to parse/display search tab", e);
            }

        }

        // "ON" becomes "t" and any other value becomes "f", stored in column area4.
        if(no.user.containsKey("AreaChanged_SEARCH")) {
            if(no.user.get("AreaChanged_SEARCH").toString().equals("ON")) {
                storeSelection(no, "area4", "t");
            } else storeSelection(no, "area4", "f");
        }
    }

    public void writeNewItem(nasObject no) {
        // The flag is named rightArea_NEWENTRY, but the change marker in the link and the user map
        // is AreaChanged_NEW.
        if (!no.global.containsKey("rightArea_NEWENTRY")
                || no.global.get("rightArea_NEWENTRY").toString().equals("OFF")) {

            writeBeginTag(no.out, no.getCode("hty013"));
            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_NEWENTRY=ON&AreaChanged_NEW=ON&AHS=t\"><img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

            writeEndTag(no.out);

        } else {

            try {
                RightAreaParser rp = new RightAreaParser(no);
                rp.parseNewItemArea();
            } catch(Exception e) {
                InitWorker.log(no.getUser(), "RightAreaManagement/writeNewItem\nUnable to parse/display newItem tab", e);
            }

        }

        // The new-item state goes to column area5.
        if(no.user.containsKey("AreaChanged_NEW")) {
            if(no.user.get("AreaChanged_NEW").toString().equals("ON")) {
                storeSelection(no, "area5", "t");
            } else storeSelection(no, "area5", "f");
        }
    }

    public void writeFolder(nasObject no) {
        // The folder area uses the unsuffixed AreaChanged key for its change marker, unlike the
        // other areas.
        writeBeginTag(no.out, no.getCode("hty014"));

        if (!no.global.containsKey("rightArea_FOLDER")
                || no.global.get("rightArea_FOLDER").toString().equals("OFF")) {

            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_FOLDER=ON&AreaChanged=ON&AHS=t\">")
                    .append("<img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

        } else {

            write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_FOLDER=OFF&AreaChanged=OFF&AHS=t\">")
                    .append("<img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_close.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n</tr>\n</table>\n</td>\n</tr>\n")
                    .append("<tr>\n<td class=\"td-area-border-lc\">\n")
                    .append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\" class=\"lc\"  onMouseOver=\"popout();\">\n")
                    .append("<!--FOLDER START -->\n")
                    .toString());

            // The folder structure is written between the FOLDER START and END markers, inside the
            // inner table opened just above.
            OXFolderView oxFolderView = new OXFolderView();
                oxFolderView.writeFolderStructure(no);

            write(no.out, "<!--FOLDER END-->\n</table>\n</td>\n</tr>\n");
        }

        writeEndTag(no.out);

        // The folder state goes to column area6 when the plain AreaChanged key is present.
        if(no.user.containsKey("AreaChanged")) {
            if(no.user.get("AreaChanged").toString().equals("ON")) {
                storeSelection(no, "area6", "t");
            } else storeSelection(no, "area6", "f");
        }
    }

    /**
     * Writes an external element; without a title it is shown without a head and toggle.
     */
    public void writeExternal(nasObject no, String title, String areaName, String filename) {
        // An untitled element is always drawn open inside its own enclosing table, without a
        // toggle, and its state is never stored.
        if(title==null) {
            write(no.out, " <tr>\n<td valign=\"top\">\n<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"table-area-enc\">\n");
            write(no.out, new StringBuffer()
                            .append("<tr>\n<td>\n")
                            .append("<!--EXTERNAL START-->\n")
                            .toString());

            try {
                RightAreaParser rp = new RightAreaParser(no);
                rp.parseExternalArea(filename);
            } catch(Exception e) {
                InitWorker.log(no.getUser(), "RightAreaManagement/writeExternal (1)\nUnable to parse/display external element tab", e);
            }

            write(no.out, "<!--EXTERNAL END-->\n</td>\n</tr>\n</table>\n</td>\n</tr>\n");

        } else {
            writeBeginTag(no.out, title);

            // A titled element follows the same ON/OFF rule as the fixed areas, with its flag and
            // link parameters suffixed by areaName.
            if (!no.global.containsKey("rightArea_EXTERNAL"+areaName)
                    || no.global.get("rightArea_EXTERNAL"+areaName).toString().equals("OFF")) {

                write(no.out, new StringBuffer()
                    .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                    .append(no.getUrlWithId())
                    .append("&SITE=rightArea&SPO_rightArea_EXTERNAL").append(areaName).append("=ON&AreaChanged_EXTERNAL").append(areaName).append("=ON&AHS=t\">")
                    .append("<img src=\"")
                    .append(nasObject.imgDir)
                    .append("icons/item_f_open.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                    .append("</td>\n")
                    .append("</tr>\n</table>\n</td>\n</tr>\n")
                    .toString());

            } else {

                write(no.out, new StringBuffer()
                        .append("<td class=\"td-area-head\" align=\"right\"><a href=\"")
                        .append(no.getUrlWithId())
                        .append("&SITE=rightArea&SPO_rightArea_EXTERNAL").append(areaName).append("=OFF&AreaChanged_EXTERNAL").append(areaName).append("=OFF&AHS=t\">")
                        .append("<img src=\"")
                        .append(nasObject.imgDir)
                        .append("icons/item_f_close.png\" border=\"0\" align=\"absmiddle\"></a>&nbsp;")
                        .append("</td>\n")
                        .append("</tr>\n</table>\n</td>\n</tr>\n")
                        .append("<tr>\n<td>\n")
                        .append("<!--EXTERNAL START-->\n")
                        .toString());

                try {
                    RightAreaParser rp = new RightAreaParser(no);
                    rp.parseExternalArea(filename);
                } catch(Exception e) {
                    InitWorker.log(no.getUser(), "RightAreaManagement/writeExternal (2)\nUnable to parse/display external element tab", e);
                }

                // The open branch closes only the body row here; writeEndTag below closes the
                // enclosing table.
                write(no.out, "<!--EXTERNAL END-->\n</td>\n</tr>\n");
            }

            writeEndTag(no.out);
        }
    }

    /**
     * Opens the outer row and table, then the header row with the title cell. The area text is
     * written as given. Callers must next write a toggle cell that closes the header row and
     * table, and finally call writeEndTag.
     */
    public void writeBeginTag(OutputStream out, String area) {
        write(out, new StringBuffer()
                .append(" <tr>\n<td valign=\"top\">\n")
                .append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" class=\"table-area-enc\">\n")
                .append("<tr>\n")
                .append("<td class=\"td-portal-head\">\n")
                .append("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">\n")
                .append("<tr>\n")
                .append("<td class=\"td-area-head\">&nbsp;")
                .append(area)
                .append("</td>\n")
                .toString());
    }

    /**
     * Closes the row, table and cell opened by writeBeginTag.
     */
    public void writeEndTag(OutputStream out) {
        write(out, new StringBuffer()
                .append("</tr>\n</table>\n")
                .append("</td>\n</tr>\n")
                .toString());
    }

    /**
     * area is placed directly into the statement as a column name; the callers here pass area1 to
     * area6. The user is matched exactly. Errors are logged and not rethrown, so rendering goes
     * on.
     */
    public void storeSelection(nasObject no, String area, String type) {
        PreparedStatement st = null;
        try {
            st = no.con.prepareStatement(new StringBuffer()
                                    .append("UPDATE usr_settings SET ")
                                    .append(area)
                                    .append(" = ? WHERE username = ?")
                                    .toString());
            // The callers pass "t" for open and "f" for closed.
            st.setString(1, type);
            st.setString(2, no.getUser());
            st.executeUpdate();
            // The statement is closed here and again in finally. Under JDBC, closing an already
            // closed statement has no effect.
            st.close();
        } catch(Exception e) {
            InitWorker.log(no.getUser(), new StringBuffer().append("RightAreaManagement/storeSelection\nUnable to store tab selection for '").append(area).append("'").toString(), e);
        } finally {
            try {
                if (st != null) st.close();
            } catch (SQLException sle) { /* ignore */ }
        }
    }

    /**
     * A null input returns null. The five HTML-special characters are replaced, for example "a<b"
     * becomes "a&lt;b".
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        // The buffer starts at the input length and grows as entities are added.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Each fragment is encoded as UTF-8 and flushed at once. I/O errors are swallowed, so a failed
     * write does not stop the remaining rendering.
     */
    private void write(OutputStream out, String text) {
        try {
            out.write(text.getBytes("UTF-8"));
            out.flush();
        } catch(IOException ioe) {}
    }
}
