package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read and modify rights of objects. An object row (intfield01) has its owner in user_right and
 * in group_right 'a' (everybody reads and writes), 's' (only the owner) or 'g' (the rights set
 * intfield06). A rights set is the rows of <table>_read and <table>_mod with that object_id, each
 * naming a user (user_right) or a group (group_right); a row naming neither stands for everybody,
 * the "all" group. Objects without consolidation (sys_folder) keep their rows under their own id.
 * The user's groups come as the session's memberingroups, a list of quoted names.
 */
public class RightsHandle {

    private static final Pattern QUOTED = Pattern.compile("'((?:[^']|'')*)'");

    public RightsHandle() {
    }

    /** The names of a memberingroups list, e.g. 'all','staff'. */
    static String[] groups(String memberingroups) {
        Vector names = new Vector();
        if (memberingroups != null)
            for (Matcher m = QUOTED.matcher(memberingroups); m.find();)
                names.add(m.group(1).replace("''", "'"));
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Groups as a memberingroups list; an empty set gives a list that matches no group. */
    public static String convertGroups(Set groups) {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = groups.iterator(); it.hasNext();)
            sb.append(sb.length() > 0 ? "," : "").append("'").append(((String) it.next()).replace("'", "''")).append("'");
        return sb.length() > 0 ? sb.toString() : "''";
    }

    /** SQL condition: the rights set in the column grants the user a right of the rights table. */
    public static String getObjectSQLRights(String column, String user, String rightTable, String memberingroups) {
        String[] groups = groups(memberingroups);
        StringBuffer in = new StringBuffer("''");
        for (int i = 0; i < groups.length; i++)
            in.append(",'").append(groups[i].replace("'", "''")).append("'");
        return "(" + column + " IN (SELECT object_id FROM " + rightTable + " WHERE (user_right IS NULL AND group_right IS NULL) OR user_right = '"
                + String.valueOf(user).replace("'", "''") + "' OR group_right IN (" + in + ")))";
    }

    /** The rows of a rights set that grant the user the right; two parameters, see bind. */
    private static String grants(String rightTable) {
        return "SELECT object_id FROM " + rightTable + " WHERE (user_right IS NULL AND group_right IS NULL) OR user_right = ? OR group_right = ANY (?)";
    }

    /**
     * Condition on an object row: the user owns it, everybody has all rights on it, or its rights
     * set grants the right. Three parameters: the user, then bind.
     */
    static String access(String rightTable) {
        return "(user_right = ? OR group_right = 'a' OR (group_right = 'g' AND intfield06 IN (" + grants(rightTable) + ")))";
    }

    /** Sets the two parameters of grants from index on. */
    static void bind(PreparedStatement ps, int index, String user, String memberingroups) throws SQLException {
        ps.setString(index, user);
        ps.setArray(index + 1, ps.getConnection().createArrayOf("text", groups(memberingroups)));
    }

    public static boolean hasAccess(Connection con, String table, String rightTable, String id, String user, String memberingroups) throws SQLException {
        return exists(con, "SELECT 1 FROM " + table + " WHERE intfield01 = ? AND " + access(rightTable), id, user, memberingroups);
    }

    /** Deleting an object takes the modify right. */
    public static boolean hasDeleteAccess(Connection con, String table, String modTable, String id, String user, String memberingroups) throws SQLException {
        return hasAccess(con, table, modTable, id, user, memberingroups);
    }

    /** As hasAccess, for objects whose rights rows are kept under their own id. */
    public boolean hasAccessNonConsolidation(Connection con, String table, String rightTable, String id, String user, String memberingroups)
            throws SQLException {
        return exists(con, "SELECT 1 FROM " + table + " WHERE intfield01 = ? AND (user_right = ? OR intfield01 IN (" + grants(rightTable) + "))", id, user,
                memberingroups);
    }

    public boolean hasDeleteAccessNonConsolidation(Connection con, String table, String modTable, String id, String user, String memberingroups)
            throws SQLException {
        return hasAccessNonConsolidation(con, table, modTable, id, user, memberingroups);
    }

    private static boolean exists(Connection con, String sql, String id, String user, String memberingroups) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, id);
            ps.setString(2, user);
            bind(ps, 3, user, memberingroups);
            return ps.executeQuery().next();
        }
    }

    /** True when the rights set grants everybody the right. */
    public static boolean isAllSet(Connection con, String rightTable, String rightId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + rightTable + " WHERE object_id = ? AND user_right IS NULL AND group_right IS NULL")) {
            ps.setString(1, rightId);
            return ps.executeQuery().next();
        }
    }

    public static HashSet getGroups(Connection con, String rightTable, String rightId) throws SQLException {
        return names(con, "SELECT group_right FROM " + rightTable + " WHERE object_id = ? AND group_right IS NOT NULL", rightId);
    }

    public static HashSet getUsers(Connection con, String rightTable, String rightId) throws SQLException {
        return names(con, "SELECT user_right FROM " + rightTable + " WHERE object_id = ? AND user_right IS NOT NULL", rightId);
    }

    private static HashSet names(Connection con, String sql, String rightId) throws SQLException {
        HashSet names = new HashSet();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, rightId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                names.add(rs.getString(1));
        }
        return names;
    }

    /** Writes a rights set: a row per group and per user; the all group becomes the row for everybody. */
    public static void insertRWGroupsAndUser(Connection con, String readTable, String modTable, String rightId, Set readGroups, Set readUsers,
            Set writeGroups, Set writeUsers, String allCode) throws SQLException {
        insertRights(con, readTable, rightId, readGroups, readUsers, allCode);
        insertRights(con, modTable, rightId, writeGroups, writeUsers, allCode);
    }

    private static void insertRights(Connection con, String rightTable, String rightId, Set groups, Set users, String allCode) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + rightTable + " (object_id, user_right, group_right) VALUES (?, ?, ?)")) {
            for (Iterator it = groups.iterator(); it.hasNext();) {
                String group = (String) it.next();
                ps.setString(1, rightId);
                ps.setString(2, null);
                ps.setString(3, group.equals(allCode) ? null : group);
                ps.executeUpdate();
            }
            for (Iterator it = users.iterator(); it.hasNext();) {
                ps.setString(1, rightId);
                ps.setString(2, (String) it.next());
                ps.setString(3, null);
                ps.executeUpdate();
            }
        }
    }

    /** Rewrites the rights set of an object with group right 'g'; the other group rights keep no rows. */
    public static void updateRWGroupsAndUser(Connection con, String groupRight, String readTable, String modTable, String rightId, Set readGroups,
            Set readUsers, Set writeGroups, Set writeUsers, String allCode) throws SQLException {
        if (!"g".equals(groupRight))
            return;
        deleteRights(con, readTable, rightId);
        deleteRights(con, modTable, rightId);
        insertRWGroupsAndUser(con, readTable, modTable, rightId, readGroups, readUsers, writeGroups, writeUsers, allCode);
    }

    public static void deleteRights(Connection con, String rightTable, String rightId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + rightTable + " WHERE object_id = ?")) {
            ps.setString(1, rightId);
            ps.executeUpdate();
        }
    }

    /** Stores the user's notification setting for the object. */
    public static void updateNotification(Connection con, String table, String objectId, String user, String notification) throws SQLException {
        try (PreparedStatement pu = con.prepareStatement("UPDATE " + table + " SET notification = ? WHERE object_id = ? AND member_uid = ?")) {
            pu.setString(1, notification);
            pu.setString(2, objectId);
            pu.setString(3, user);
            if (pu.executeUpdate() > 0)
                return;
        }
        try (PreparedStatement pi = con.prepareStatement("INSERT INTO " + table + " (object_id, member_uid, notification) VALUES (?, ?, ?)")) {
            pi.setString(1, objectId);
            pi.setString(2, user);
            pi.setString(3, notification);
            pi.executeUpdate();
        }
    }
}
