/*
 * Static helpers for task lists and task fields: formatting dates, priorities, percentages,
 * statuses and value differences for display, plus lookups of a user's full name through a
 * UserGroupHandle and of project names and notification settings through JDBC. Two parallel static
 * lists, filled once in the static initializer, pair logical task attribute names with database
 * column names by index. getMappedField and getMappedName translate in opposite directions over
 * those lists and depend on both lists keeping the same order. Callers supply and keep ownership
 * of the JDBC connections; only the statements and result sets opened here are closed here.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.groupware.ldap.UserLdapValues;
import com.calralia.server.ComfireLogger;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.number.FormatNumber;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class TasksUtilities {

    /**
     * Logical attribute names, index-aligned with fields: the entry at index i of one list
     * corresponds to the entry at index i of the other.
     */
    private static ArrayList names = null;
    private static ArrayList fields = null;

    /**
     * Style classes for list tables
     */
    public static String[] color1 = {"list-table-start-bw", "list-table-end-bw"};
    public static String[] color2 = {"list-table-start-ws", "list-table-end-ws"};


    static {
        // Both lists get 24 entries in matching order; adding to one list without the same
        // position in the other shifts every later mapping.
        TasksUtilities.names = new ArrayList();

        TasksUtilities.names.add("creation_time"); //creating date 
        TasksUtilities.names.add("create_by"); // created from
        TasksUtilities.names.add("last_modified"); // changing date
        TasksUtilities.names.add("modified_by"); // changed from
        TasksUtilities.names.add("owner");
        TasksUtilities.names.add("start_date");
        TasksUtilities.names.add("end_date");
        TasksUtilities.names.add("follow_up");
        TasksUtilities.names.add("folder_id");
        TasksUtilities.names.add("object_id");

        TasksUtilities.names.add("should_cost");
        TasksUtilities.names.add("is_cost");
        TasksUtilities.names.add("should_duration");
        TasksUtilities.names.add("is_duration");
        TasksUtilities.names.add("subject");
        TasksUtilities.names.add("description");
        TasksUtilities.names.add("project_id"); // project id
        TasksUtilities.names.add("priority"); // priotity: 1 (low), 2 (normal), 3 (high)
        TasksUtilities.names.add("percent_complete"); // percent completed
        TasksUtilities.names.add("duration_type"); // duration type

        TasksUtilities.names.add("cost_type"); // cost type
        TasksUtilities.names.add("currency");
        TasksUtilities.names.add("categories");
        TasksUtilities.names.add("status");

        TasksUtilities.fields = new ArrayList();
        TasksUtilities.fields.add("creating_date"); //creating date 
        TasksUtilities.fields.add("created_from"); // created from
        TasksUtilities.fields.add("changing_date"); // changing date
        TasksUtilities.fields.add("changed_from"); // changed from
        TasksUtilities.fields.add("user_right");
        TasksUtilities.fields.add("timestampfield01");
        TasksUtilities.fields.add("timestampfield02");
        TasksUtilities.fields.add("timestampfield03");
        TasksUtilities.fields.add("fid");
        TasksUtilities.fields.add("intfield01");

        TasksUtilities.fields.add("intfield02");
        TasksUtilities.fields.add("intfield03");
        TasksUtilities.fields.add("intfield04");
        TasksUtilities.fields.add("intfield05");
        TasksUtilities.fields.add("field01");
        TasksUtilities.fields.add("field02");
        TasksUtilities.fields.add("field03"); // project id
        TasksUtilities.fields.add("field04"); // priotity: 1 (low), 2 (normal), 3 (high)
        TasksUtilities.fields.add("field05"); // percent completed
        TasksUtilities.fields.add("field06"); // duration type

        TasksUtilities.fields.add("field08"); // cost type
        TasksUtilities.fields.add("field09");
        TasksUtilities.fields.add("field10");
        TasksUtilities.fields.add("field12");
    }

    /**
     * Reformats a date string via FormatDate for the language, and when html is true and
     * FormatDate.isDateBefore holds for the string CalendarBase gives for that language against
     * the converted date, wraps the result in a "duejobs" font tag. If parsing fails, the input is
     * returned unchanged.
     */
    public static String formatDate(String lang, String date, boolean hour, boolean html) {
        try {
            FormatDate fd = new FormatDate(lang.toLowerCase(), lang.toUpperCase());
            CalendarBase cb = new CalendarBase();
            cb.setLangCode(lang.toUpperCase());
            String actDate = cb.getUserPrefredDateFormat();
            String convDate = fd.formatDateFromPostgres(date, hour);
            if (fd.isDateBefore(actDate, convDate) && html) {
                return (new StringBuffer("<font class=\"duejobs\">").append(convDate).append("</font>").toString());
            }
            return (convDate);
        } catch (ParseException pe) {
            return (date);
        }
    }


    /**
     * Only "3" and "2" are recognised; null or any other value falls to low. The translation key
     * numbers run opposite to the values: priority "3" reads key suffix tapriority1, and low reads
     * tapriority3.
     */
    public static String formatPriority(String lang, String priority, boolean translate) {
        if (priority != null && priority.equals("3")) {
            if (translate) {
                return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tapriority1").toString()));
            } else {
                return ("high");
            }
        } else if (priority != null && priority.equals("2")) {
            if (translate) {
                return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tapriority2").toString()));
            } else {
                return ("normal");
            }
        } else {
            if (translate) {
                return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tapriority3").toString()));
            } else {
                return ("low");
            }
        }
    }

    /**
     * Example: "45" gives "45%". "abc", or null (Integer.parseInt throws NumberFormatException for
     * it), gives "0%" with a warning logged. No range check is made, so "150" gives "150%".
     */
    public static String formatPercentComplete(String complete) {
        String retVal = "0%";
        try {
            int pc = Integer.parseInt(complete);
            retVal = new StringBuffer().append(pc).append("%").toString();
        } catch (NumberFormatException nfe) {
            ComfireLogger.log(new StringBuffer().append("WARN: TasksUtilities: formatPercentComplete: The given value '").append(complete).append("' is not a valid number!").toString(), 3);
        }
        return (retVal);
    }

    /**
     * Status codes derived from the percentage: exactly 0 gives "1", exactly 100 gives "3", any
     * other integer gives "2", including negatives or values above 100. Null or non-numeric input
     * stays "1". Example: "50" gives "2".
     */
    public static String formatStatus(String percentCompleted) {
        String status = "1";
        try {
            if (percentCompleted != null) {
                int c = Integer.parseInt(percentCompleted);
                if (c == 0) {
                    status = "1";
                } else if (c == 100) {
                    status = "3";
                } else {
                    status = "2";
                }
            }
        } catch (NumberFormatException npe) {
            // keep the default status "1"
        }
        return status;
    }

    /**
     * Returns value2 minus value1, formatted for the language, with "+" added when the result has
     * no leading minus, so zero also gets "+". Example: value1 "10", value2 "12" gives "+" plus
     * the formatted 2; value1 "10", value2 "7.5" keeps its minus sign. A NumberFormatException
     * from parsing yields "".
     */
    public static String calculateValues(String lang, String value1, String value2) {
        try {
            double start = Double.parseDouble(value1);
            double end = Double.parseDouble(value2);
            String tmp = new FormatNumber(lang.toLowerCase(), lang.toUpperCase()).formatNumber((end - start));
            if (!tmp.startsWith("-")) {
                return (new StringBuffer("+").append(tmp).toString());
            } else {
                return (tmp);
            }
        } catch (NumberFormatException nfe) {
            return ("");
        }
    }

    /**
     * Maps the unit codes H, D, V and F to label keys; any other code returns null, so callers
     * must handle a missing key.
     */
    public static String unitLabelKey(String what) {
        if (what.equals("H")) {
            return ("pr008");
        } else if (what.equals("D")) {
            return ("pr007");
        } else if (what.equals("V")) {
            return ("ta024");
        } else if (what.equals("F")) {
            return ("ta025");
        }
        return (null);
    }

    /**
     * Synchronized on the class, so concurrent callers are serialized. A fresh handle is opened
     * per call and closed in finally. The first two elements of the returned array are joined with
     * a space. Any exception leaves the original username as the result.
     */
    public synchronized static String getFullName(UserLdapValues nasldap, String username) {
        UserGroupHandle ugh = null;
        try {
            ugh = Factory.newUserGroupHandle(nasldap);
            String[] fsn = ugh.getForeSureName(username);
            username = new StringBuffer().append(fsn[0]).append(" ").append(fsn[1]).toString();
        } catch (Exception e) {
            // unable to get full name
            // fall back to the username
            ComfireLogger.log(new StringBuffer().append("WARN: TasksUtilities: Unable to resolve FullName for uid=").append(username).append(".").toString(), 3);
            e.printStackTrace();
        } finally {
            try {
                if (ugh != null) {
                    ugh.close();
                }
            } catch (Exception e) {
            }
        }
        return (username);
    }

    /**
     * A null or blank id yields the general-task label without touching the database. Otherwise
     * the trimmed id is parsed as a long and the second selected column is returned. A missing
     * row, a non-numeric id or an SQLException all yield the not-found label. The finally block
     * closes the result set and statement even after the early returns.
     */
    public synchronized static String getProjectName(Connection readcon, String lang, String project_id) {
        if (project_id == null || project_id.trim().length() == 0) {
            return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tasks_general_task").toString()));
        } else {
            PreparedStatement st = null;
            ResultSet rs = null;
            try {
                st = readcon.prepareStatement("SELECT user_right, field01 FROM prg_projects WHERE intfield01 = ?");
                st.setLong(1, Long.parseLong(project_id.trim()));
                rs = st.executeQuery();
                if (rs.next()) {
                    return (rs.getString(2));
                } else {
                    return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tasks_project_not_found").toString()));
                }
            } catch (NumberFormatException nfe) {
                // a non-numeric id cannot match any project
                return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tasks_project_not_found").toString()));
            } catch (SQLException sqle) {
                ComfireLogger.log(new StringBuffer().append("WARN: TasksUtilities: Unable to resolve project name for projectID=").append(project_id).append(", SQLERROR: ").append(sqle).toString(), 3);
                return (GlobalConfig.getCode(new StringBuffer().append(lang).append("tasks_project_not_found").toString()));
            } finally {
                try {
                    if (rs != null) {
                        rs.close();
                    }
                    if (st != null) {
                        st.close();
                    }
                } catch (SQLException sqle) {
                }
            }
        }
    }

    /**
     * The millisecond difference is integer-divided down to days, so partial days are dropped.
     * Example: 36 hours apart gives 1. End before start gives a negative count.
     */
    public static long getElapsedDays(Date start, Date end) {
        Date calcStart = new Date(start.getTime());
        Date calcEnd = new Date(end.getTime());
        return (((calcEnd.getTime() - calcStart.getTime()) / 1000L / 60L / 60L / 24L));
    }

    /**
     * Returns the notification value of the first matching row for task tid and the user, or -1
     * when there is no row or the column is SQL NULL. The user id is bound to LIKE, so any % or _
     * in it acts as a wildcard. SQLExceptions reach the caller, but the statement is still closed.
     */
    public static int getNotificationTime(Connection readcon, String userid, long tid) throws Exception {
        int retval = -1;
        PreparedStatement sm = null;
        try {
            sm = readcon.prepareStatement("SELECT notification FROM \"prg_tasks_notification\" WHERE (object_id = ? AND member_uid LIKE ?)");
            sm.setLong(1, tid);
            sm.setString(2, userid);
            ResultSet rs = sm.executeQuery();
            if( rs.next() ){
                int tmp = rs.getInt(1);
                if(!rs.wasNull()){
                    retval = tmp;
                }
            }
            rs.close();
        } finally {
            try {
                if (sm != null) {
                    sm.close();
                }
            } catch (SQLException sqle) {
            }
        }
        return retval;
    }

    /**
     * parses and returns a list of userfields
     * @param s - String that contains the userfields separated with commas
     * @return List of the trimmed userfields
     */
    public static List getUserFields(String s) {
        // StringTokenizer drops empty tokens but not blank ones: "a,,b" gives [a, b], while "a,
        // ,b" gives [a, "", b] after trimming.
        ArrayList ret = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, ",");
        while (st.hasMoreTokens()) {
            ret.add(st.nextToken().toString().trim());
        }
        return ret;
    }

    /**
     * Case-insensitive exact match against names, returning the column at the same index. Example:
     * "Priority" gives "field04". No match gives null; a null argument throws inside the try,
     * which is swallowed, so null is returned too.
     */
    public static String getMappedField(String s) {
        String retval = null;
        try {
            for (int a = 0; a < TasksUtilities.names.size(); a++) {
                if (s.toLowerCase().equals(TasksUtilities.names.get(a).toString().toLowerCase())) {
                    retval = TasksUtilities.fields.get(a).toString();
                    break;
                }
            }
        } catch (Exception exc) {
        }
        return retval;
    }

    /**
     * Uses endsWith, so a qualified column such as "t.field04" still maps to "priority". The first
     * match in list order wins, which is why "intfield01" maps to "object_id" and
     * "timestampfield01" maps to "start_date" instead of "subject" through "field01". Moving
     * "field01" earlier in the list would change both results.
     */
    public static String getMappedName(String s) {
        String retval = null;
        try {
            for (int a = 0; a < TasksUtilities.fields.size(); a++) {
                // A null argument or no matching column leaves retval null.
                if (s.toLowerCase().endsWith(TasksUtilities.fields.get(a).toString().toLowerCase())) {
                    retval = TasksUtilities.names.get(a).toString();
                    break;
                }
            }
        } catch (Exception exc) {
        }
        return retval;
    }
}
