/*
 * Turns stored project values (status, priority, single-letter identifiers, database dates) into
 * display text, optionally wrapped in HTML, and fills the global and user maps with default sort
 * orders and a view setting. It also reads notification settings and project access rights with
 * SQL on a caller-supplied Connection. The button methods each read the current project id from
 * the "rs1" map through getRSValue, parse it, and call canUserAccessProject before building any
 * link. When the id is absent or access is denied they return an empty string. The instance
 * methods use no instance state.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.date.FormatDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Hashtable;

public class ProjectsUtilities {

    /**
     * Only "0", "100" and "DONE" map to looked-up text; any other value is treated as a
     * percentage. A null or non-numeric status comes back unchanged, because
     * Integer.parseInt(null) also throws the NumberFormatException that is caught below.
     */
    public static String formatStatus(nasObject no,  String status,  boolean htmlFormat) {
        String retVal = status;
        if (status!=null&&status.equals("0")) {
            if (htmlFormat) retVal = "<b>"+no.getCode("ta001")+"</b>";
            else retVal = no.getCode("ta001");
        } else if (status != null && status.equals("100")) {
            if (htmlFormat) retVal= "<font class=\"task-status-yes\">"+no.getCode("ta020")+"</b></font>";
            else retVal = no.getCode("ta020");
        } else if (status != null && status.equals("DONE")) {
            if (htmlFormat) retVal = "<b>"+no.getCode("ta014")+"</b>";
            else retVal = no.getCode("ta014");
        } else {
            try {
                // Parsing normalises the number before the suffix is added, so "045" becomes "45
                // %" and " 5" is rejected and returned as given.
                retVal = Integer.parseInt(status)+" %";
            } catch(NumberFormatException nfe) {
                //bad input
            }
        }
        return retVal;
    }
    /**
     * Only "3" and "2" are recognised; every other string, including unknown codes, yields "low",
     * while a null priority throws NullPointerException.
     */
    public static String formatPriority(String priority) {
        if (priority.equals("3")) return "high";
        else if (priority.equals("2")) return "normal";
        else return "low";
    }

    /**
     * Keys are compared case-sensitively, so "h" falls through to the empty string just like any
     * unknown key; a null key throws NullPointerException.
     */
    public static String getSpecialIdentifiers(nasObject no,  String key) {
        if (key.equals("H")) return no.getCode("pr008");
        else if (key.equals("D")) return no.getCode("pr007");
        else if (key.equals("V")) return no.getCode("ta024");
        else if (key.equals("F")) return no.getCode("ta025");
        else return "";
    }

    /**
     * On a ParseException the raw database value is returned untouched, so the caller never sees a
     * failure, only an unformatted date.
     */
    public static String formatDate(nasObject no,  String value,  boolean time,  boolean htmlFormat) {
        try {
            // The one language code is passed twice, once lower-cased and once upper-cased.
            FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
            CalendarBase cb = new CalendarBase();
            cb.setLangCode(no.getLanguage());
            String actDate = cb.getUserPrefredDateFormat();
            String convDate = fd.formatDateFromPostgres(value, time);
            // The error-class wrapper is added only in HTML mode; plain-text callers get convDate
            // whatever isDateBefore reports.
            if (fd.isDateBefore(actDate, convDate)&&htmlFormat)
                return "<font class=\"error\">"+convDate+"</font>";
            else
                return convDate;
        } catch(ParseException pe) {
            return value;
        }
    }

    /**
     * Each default is written only when its key is missing, so sort orders already chosen survive
     * repeated calls and the method is idempotent.
     */
    public static void checkOrderCmds(nasObject no) {
        if (!no.global.containsKey("PROJECT-ORDER"))
            no.global.put("PROJECT-ORDER", "timestampfield01 DESC");
        if (!no.global.containsKey("PROJECTS_MEMBERS_ORDER"))
            no.global.put("PROJECTS_MEMBERS_ORDER", "member_name DESC");
        if (!no.global.containsKey("PROJECTS_COMMENTS_ORDER"))
            no.global.put("PROJECTS_COMMENTS_ORDER", "creating_date DESC");
        if (!no.global.containsKey("PROJECTS_MILESTONES_ORDER"))
            no.global.put("PROJECTS_MILESTONES_ORDER", "timestampfield01 DESC");
        if (!no.global.containsKey("PROJECTS_TASKS_ORDER"))
            no.global.put("PROJECTS_TASKS_ORDER", "timestampfield01 DESC");
        // A user-level projectsView always overrides the global one. If neither map has it, both
        // get "1". If only the global map has it, the global value is kept and the user map stays
        // without the key.
        if (!no.user.containsKey("projectsView")) {
            if (!no.global.containsKey("projectsView")) {
                no.global.put("projectsView", "1");
                no.user.put("projectsView",  "1");
            }
        } else
            no.global.put("projectsView", (String)no.user.get("projectsView"));
    }

    /**
     * Returns the first matching row's notification value, or -1 when there is no row or the
     * column is SQL NULL. SQL errors propagate to the caller after the statement is closed.
     */
    public static int getNotificationTime(Connection con, String user, int objectID) throws Exception {
        int time = -1;
        PreparedStatement st = null;
        try {
            st = con.prepareStatement("SELECT notification FROM \"prg_projects_notification\" WHERE (object_id = "+String.valueOf(objectID)+" AND member_uid LIKE ?)");
            st.setString(1, user);
            ResultSet rs = st.executeQuery();
            if (rs.next()) {
                int tmp = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so without the wasNull check a NULL setting would
                // read as 0 instead of -1.
                if (!rs.wasNull()) time = tmp;
            }
            rs.close();
        } finally {
            try {
                // Close errors are swallowed here so that an exception from the query itself is
                // the one that reaches the caller.
                if (st!=null)st.close();
            } catch(SQLException sqle) {
                // ignore
            }
        }
        return time;
    }


    /**
     * Unlike the other buttons, this link does not depend on a current project or an access check.
     * The same id is sent as both NAS_ID and sessionID.
     */
    public String getNewButton(nasObject no) throws Exception {
        return "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_new\">"+
            "<img src=\""+nasObject.imgDir+"/icons/item_new.png\" border=\"0\" alt=\""+no.getCode("pre012")+"\" title=\""+no.getCode("pre012")+"\"></a>&nbsp;&nbsp;&nbsp;";
    }

    public String getNewMilestoneButton(nasObject no) throws Exception {
        // A non-numeric id makes Integer.parseInt throw NumberFormatException out of the method.
        // For a null id the 0 is never used, because the null test short-circuits before the
        // access check.
        String projectId = getRSValue(no,  "rs1","rs1.prg_projects.intfield01");
        int vkn = projectId == null ? 0 : Integer.parseInt(projectId);
        if (projectId == null||!canUserAccessProject(no.con,  vkn,  no.getUser()))
            return "";
        else
            return "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_new_milestone"+
                "&vkn="+vkn+"\"><img src=\""+nasObject.imgDir+"/icons/item_new.png\" border=\"0\" "+
                "alt=\""+no.getCode("pr010")+"\" title=\""+no.getCode("pr010")+"\"></a>&nbsp;&nbsp;&nbsp;";
    }

    /**
     * Both links carry vkn and the cvkn value taken from the user map, so the edit and delete
     * pages receive the same pair.
     */
    public String getEditDeleteMilestoneButton(nasObject no) throws Exception {
        String projectId = getRSValue(no,  "rs1","rs1.prg_projects.intfield01");
        int vkn = projectId == null ? 0 : Integer.parseInt(projectId);
        if (projectId == null||!canUserAccessProject(no.con,  vkn,  no.getUser())) return "";
        else return
                "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_new_milestone&vkn="+vkn+"&chparam=true&cvkn="+(String)no.user.get("cvkn")+"\">"+
                "<img src=\""+nasObject.imgDir+"/icons/item_edit.png\" border=\"0\" alt=\""+no.getCode("pr015")+"\" title=\""+no.getCode("pr015")+"\">"+
                "</a>&nbsp;&nbsp;&nbsp;"+
                "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_delete_milestone&vkn="+vkn+"&chparam=true&cvkn="+(String)no.user.get("cvkn")+"\">"+
                "<img src=\""+nasObject.imgDir+"/icons/item_delete.png\" border=\"0\" alt=\""+no.getCode("pr014")+"\" title=\""+no.getCode("pr014")+"\">"+
                "</a>&nbsp;&nbsp;&nbsp;";
    }

    /**
     * Same guard as the milestone buttons: no project id in rs1 or no access gives an empty
     * string.
     */
    public String getEditButton(nasObject no) throws Exception {
        String projectId = getRSValue(no,  "rs1","rs1.prg_projects.intfield01");
        int vkn = projectId == null ? 0 : Integer.parseInt(projectId);
        if (projectId == null||!canUserAccessProject(no.con,  vkn,  no.getUser())) return "";
        else return
                "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_new&vkn="+vkn+"&chparam=true\">"+
                "<img src=\""+nasObject.imgDir+"/icons/item_edit.png\" border=\"0\" alt=\""+no.getCode("pr004")+"\" title=\""+no.getCode("pr004")+"\">"+
                "</a>&nbsp;&nbsp;&nbsp;";
    }

    /**
     * The delete link differs from the edit link only in the SITE target, icon and label code.
     */
    public String getDeleteButton(nasObject no) throws Exception {
        String projectId = getRSValue(no,  "rs1","rs1.prg_projects.intfield01");
        int vkn = projectId == null ? 0 : Integer.parseInt(projectId);
        if (projectId == null||!canUserAccessProject(no.con,  vkn,  no.getUser())) return "";
        else return "<a href=\"" + no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId()+"&SITE=projects/projects_delete&vkn="+vkn+"&chparam=true\">"+
                "<img src=\""+nasObject.imgDir+"/icons/item_delete.png\" border=\"0\" alt=\""+no.getCode("prdelete")+"\" title=\""+no.getCode("prdelete")+"\">"+
                "</a>&nbsp;&nbsp;&nbsp;";
    }

    /**
     * Access is granted when a project row with this id exists and the user either matches
     * user_right or appears in prg_projects_members for that project. Any exception is logged and
     * treated as a denial, so failures never open access.
     */
    public static boolean canUserAccessProject(Connection con, int vkn, String user) {
    	PreparedStatement    st = null;
    	ResultSet rs = null;
        try {
            st = con.prepareStatement("SELECT intfield01 FROM prg_projects WHERE intfield01 = "+String.valueOf(vkn)+" AND "+
                                 "(user_right LIKE ? OR "+
                                 "intfield01 IN (SELECT object_id FROM \"prg_projects_members\" WHERE member_uid LIKE ?))");
            st.setString(1, user);
            st.setString(2, user);
            rs = st.executeQuery();
            // Only the existence of a row matters; the selected column is never read.
            if (rs.next()) return true;
            else return false;
        } catch(Exception e) {
           ComfireLogger.log("ERROR: PROJECTS: Unable to check access permission for project="+String.valueOf(vkn), 1);
           e.printStackTrace();
           return false;
        } finally {
        	try {
        		if(st != null)
        			st.close();
        	} catch(Exception e) {
        		// ignore
        	}
        }
    }

    /**
     * Returns null both when the named map is missing from the user map and when the key is
     * missing from it; otherwise the stored value's toString(). A value under resultSetName that
     * is not a Hashtable throws ClassCastException.
     */
    public static String getRSValue(nasObject no,  String resultSetName,  String key) {
        if (!no.user.containsKey(resultSetName)) return null;
        Hashtable rs = (Hashtable)no.user.get(resultSetName);
        if (rs.containsKey(key)) return rs.get(key).toString();
        return null;
    }
}
