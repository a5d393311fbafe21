package com.calralia.tools;

import com.calralia.server.NotOwnerException;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.oxfolder.OXFolderPool;
import com.calralia.tools.tag.TagConvert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Helpers for the groupware folders of oxfolder_tree. A folder object is a HashMap with the
 * folder's "fuid", "parent", "fname", "module" (calendar, task, contact, system), "type" (private,
 * public, system), "owner" and "creator". A pooled folder object (OXFolderPool) also holds the
 * folder's permission entries; the merged permission of a user on a folder takes the highest of
 * each level and role over the entries of the user, of the user's groups and of the pseudo entity
 * that stands for all groups and users.
 */
public class OXFolderTools {

    private static final String ALL_GROUPS_AND_USERS = "allgroupsandusers";

    /**
     * The special folders (those of oxfolder_specialfolders, named by their fname) in the order
     * of getSystemFolders' flags.
     */
    private static final String[] SYSTEM_FOLDERS = { "private", "public", "shared", "system", "system_global", "system_ldap" };

    /** The entity of a group permission that every user has. */
    public static String getAllGroupsAndUsersString() {
        return ALL_GROUPS_AND_USERS;
    }

    /**
     * The special folders whose flag is set, tag mapped to folder id. With onlyVisible, only
     * those the user may see.
     */
    public static HashMap getSystemFolders(boolean privateFolder, boolean publicFolder, boolean sharedFolder, boolean systemFolder,
            boolean systemGlobal, boolean systemLdap, boolean onlyVisible, String user, String memberingroups, Connection con) throws SQLException {
        boolean[] wanted = { privateFolder, publicFolder, sharedFolder, systemFolder, systemGlobal, systemLdap };
        HashMap folders = new HashMap();
        try (PreparedStatement ps = con.prepareStatement("SELECT fname, fuid FROM oxfolder_tree WHERE fuid IN (SELECT fuid FROM oxfolder_specialfolders)")) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int i = Arrays.asList(SYSTEM_FOLDERS).indexOf(rs.getString(1));
                String fuid = rs.getString(2);
                if (i != -1 && wanted[i] && (!onlyVisible || getMergedFolderOCL(fuid, user, memberingroups, con).isFolderVisible()))
                    folders.put(SYSTEM_FOLDERS[i], fuid);
            }
        }
        return folders;
    }

    public static String getCalendarStandardFolder(String user, Connection con) throws SQLException {
        return getStandardFolder("module_calendar", user, con);
    }

    public static String getTaskStandardFolder(String user, Connection con) throws SQLException {
        return getStandardFolder("module_task", user, con);
    }

    public static String getContactStandardFolder(String user, Connection con) throws SQLException {
        return getStandardFolder("module_contact", user, con);
    }

    /**
     * The folder id in the column of oxfolder_standardfolders, or "" when the user has none. The
     * user is a login or a participant id (a mail address, as the members tables hold it; its
     * part before the "@" is the login, as in the directory's default address
     * uid@QualifiedMailDomain).
     */
    private static String getStandardFolder(String column, String user, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM oxfolder_standardfolders WHERE owner = ?")) {
            ps.setString(1, user.indexOf('@') > 0 ? user.substring(0, user.indexOf('@')) : user);
            ResultSet rs = ps.executeQuery();
            String fuid = rs.next() ? rs.getString(1) : null;
            return fuid != null ? fuid : "";
        }
    }

    /** The folder object of the folder, or null when there is no such folder. */
    public static Map getOxFolderObject(String folderId, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT fuid, parent, fname, module, type, owner, creator FROM oxfolder_tree WHERE fuid = ?")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return null;
            HashMap folder = new HashMap();
            String[] keys = { "fuid", "parent", "fname", "module", "type", "owner", "creator" };
            for (int i = 0; i < keys.length; i++)
                folder.put(keys[i], rs.getString(i + 1));
            return folder;
        }
    }

    /** The folder object of a pooled folder object. */
    public static Map getOxFolderObjectFromMap(Map pooled) {
        return pooled == null ? null : (Map) pooled.get("oxfolder");
    }

    public static String getFolderId(Map folder) {
        return (String) folder.get("fuid");
    }

    public static String getName(Map folder) {
        return (String) folder.get("fname");
    }

    public static String getOwner(Map folder) {
        return (String) folder.get("owner");
    }

    public static boolean isFolderPrivate(Map folder) {
        return "private".equals(folder.get("type"));
    }

    public static boolean isFolderPublic(Map folder) {
        return "public".equals(folder.get("type"));
    }

    public static boolean isFolderCalendar(Map folder) {
        return "calendar".equals(folder.get("module"));
    }

    public static boolean isFolderTask(Map folder) {
        return "task".equals(folder.get("module"));
    }

    /** The name of the folder, or "" when there is none. */
    public static String getFolderName(String folderId, nasObject no) {
        try {
            Map folder = getOxFolderObject(folderId, no.con);
            if (folder != null)
                return getName(folder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The merged permission of the user on a pooled folder object; no levels when none of its
     * entries is the user's; null for no folder.
     */
    public static OCLPermission getMergedPermissionsFromMap(Map pooled, String user, String memberingroups, Connection con) {
        if (pooled == null)
            return null;
        HashSet groups = new HashSet(Arrays.asList(RightsHandle.groups(memberingroups)));
        groups.add(ALL_GROUPS_AND_USERS);
        int role = 0, fp = 0, orp = 0, owp = 0, odp = 0;
        for (Iterator it = ((Vector) pooled.get("permissions")).iterator(); it.hasNext();) {
            OCLPermission p = (OCLPermission) it.next();
            boolean group = p.getRole() == 512 || p.getRole() == 2048 || p.getRole() == 65536;
            if (group ? groups.contains(p.getEntity()) : p.getEntity().equals(user)) {
                role = Math.max(role, p.getRole());
                fp = Math.max(fp, p.getFolderPermission());
                orp = Math.max(orp, p.getReadPermission());
                owp = Math.max(owp, p.getWritePermission());
                odp = Math.max(odp, p.getDeletePermission());
            }
        }
        OCLPermission merged = new OCLPermission(user, Integer.parseInt(getFolderId(getOxFolderObjectFromMap(pooled))));
        try {
            merged.setRole(user, user, role);
        } catch (NotOwnerException e) {
            throw new IllegalStateException(e); // the user owns the merged permission
        }
        merged.setAllPermission(fp, orp, owp, odp);
        return merged;
    }

    /** The merged permission of the user on the folder; no levels when the folder can't be read. */
    public static OCLPermission getMergedFolderOCL(String folderId, String user, String memberingroups, Connection con) {
        try {
            Map pooled = OXFolderPool.load(folderId, con);
            if (pooled != null)
                return getMergedPermissionsFromMap(pooled, user, memberingroups, con);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new OCLPermission(user, -1);
    }

    /** The folder and, below it, every folder the user may see, as a comma separated list. */
    public static String getSubfolderList(String folderId, String user, String memberingroups, Connection con) throws SQLException {
        StringBuffer list = new StringBuffer(folderId);
        try (PreparedStatement ps = con.prepareStatement("SELECT fuid FROM oxfolder_tree WHERE parent = ? ORDER BY fuid")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String child = rs.getString(1);
                if (getMergedFolderOCL(child, user, memberingroups, con).isFolderVisible())
                    list.append(',').append(getSubfolderList(child, user, memberingroups, con));
            }
        }
        return list.toString();
    }

    /**
     * The options of a folder select: the folders of the module that the user may see (with
     * onlyCreate: may create objects in), ordered by name; the selected folder's option is
     * selected.
     */
    public static String getVisibleFolderSelect(String user, String memberingroups, nasObject no, boolean onlyCreate, String module, String selectedId)
            throws SQLException {
        StringBuffer sb = new StringBuffer();
        try (PreparedStatement ps = no.con.prepareStatement("SELECT fuid, fname FROM oxfolder_tree WHERE module = ? ORDER BY fname, fuid")) {
            ps.setString(1, module);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                String fuid = rs.getString(1);
                OCLPermission p = getMergedFolderOCL(fuid, user, memberingroups, no.con);
                if (p.isFolderVisible() && (!onlyCreate || p.canCreateObjects())) {
                    sb.append("<option value=\"").append(fuid).append("\"");
                    if (fuid.equals(selectedId))
                        sb.append(" selected");
                    sb.append(">").append(TagConvert.removeSpecialTags(rs.getString(2))).append("</option>\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * True when an object moved from the old folder to the new one has to be stored as a new
     * object: when one of them is another user's private folder shared with the user and the
     * other belongs to someone else.
     */
    public static boolean checkForUpdateFolder(String newFolderId, String oldFolderId, nasObject no) throws SQLException {
        return !folderUser(newFolderId, no).equals(folderUser(oldFolderId, no));
    }

    /** The owner of another user's private folder, else the session user. */
    private static String folderUser(String folderId, nasObject no) throws SQLException {
        Map folder = getOxFolderObject(folderId, no.con);
        if (folder != null && isFolderPrivate(folder) && getOwner(folder) != null)
            return getOwner(folder);
        return no.getUser();
    }

    /**
     * The folder a task is in for the user: its public folder, else the private folder the user
     * keeps it in as a participant (-1: the user's task standard folder), else its creator's
     * private folder (tid); -1 for no task.
     */
    public static int getFolderFromTaskID(String taskId, String user, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT fid, tid FROM prg_tasks WHERE intfield01 = ?");
                PreparedStatement pm = con.prepareStatement("SELECT pfid FROM prg_tasks_members WHERE object_id = ? AND member_uid = ? AND pfid IS NOT NULL")) {
            ps.setString(1, taskId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return -1;
            int fid = rs.getInt(1);
            if (fid != -1)
                return fid;
            String tid = rs.getString(2);
            pm.setString(1, taskId);
            pm.setString(2, user);
            ResultSet rm = pm.executeQuery();
            int pfid = rm.next() ? rm.getInt(1) : 0;
            if (pfid > 0)
                return pfid;
            String standard = pfid == -1 ? getTaskStandardFolder(user, con) : "";
            return Integer.parseInt(standard.length() > 0 ? standard : tid.trim());
        }
    }
}
