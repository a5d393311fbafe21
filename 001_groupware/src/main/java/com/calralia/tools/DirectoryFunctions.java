package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Rights over a tree of folders (folder table: intfield01 id, sid parent id, 0 the root, field01
 * name) and the objects in it (object table: sid folder id), with the rights of RightsHandle.
 */
public class DirectoryFunctions {

    /** The ids of the folder (Long) and of every folder below it the user may read through readable folders. */
    public static HashSet getAccessableDirIDs(Connection con, long rootId, String folderTable, String rightTable, String user, String memberingroups)
            throws SQLException {
        HashSet dirs = new HashSet();
        Vector open = new Vector();
        open.add(Long.valueOf(rootId));
        try (PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM " + folderTable + " WHERE sid = ? AND " + RightsHandle.access(rightTable))) {
            while (!open.isEmpty()) {
                Long dir = (Long) open.remove(0);
                dirs.add(dir);
                ps.setString(1, dir.toString());
                ps.setString(2, user);
                RightsHandle.bind(ps, 3, user, memberingroups);
                ResultSet rs = ps.executeQuery();
                while (rs.next())
                    open.add(Long.valueOf(rs.getLong(1)));
            }
        }
        return dirs;
    }

    /** The number of objects in these folders that the user may read. */
    public static long countAccessableObjects(Connection con, HashSet dirs, String table, String rightTable, String user, String memberingroups)
            throws SQLException {
        Vector ids = new Vector();
        for (Iterator it = dirs.iterator(); it.hasNext();)
            ids.add(String.valueOf(it.next()));
        try (PreparedStatement ps = con.prepareStatement("SELECT count(*) FROM " + table + " WHERE sid = ANY (?) AND " + RightsHandle.access(rightTable))) {
            ps.setArray(1, con.createArrayOf("text", ids.toArray()));
            ps.setString(2, user);
            RightsHandle.bind(ps, 3, user, memberingroups);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    /** The names from the root (rootName) down to the folder of the object, joined by "/". */
    public static String getPathToObject(Connection con, long objectId, String table, String folderTable, String rootName) throws SQLException {
        String path = "";
        try (PreparedStatement po = con.prepareStatement("SELECT sid FROM " + table + " WHERE intfield01 = ?");
                PreparedStatement pf = con.prepareStatement("SELECT field01, sid FROM " + folderTable + " WHERE intfield01 = ?")) {
            po.setLong(1, objectId);
            ResultSet rs = po.executeQuery();
            String folder = rs.next() ? rs.getString(1) : "0";
            while (folder != null && !folder.equals("0")) {
                pf.setString(1, folder);
                rs = pf.executeQuery();
                if (!rs.next())
                    break;
                path = "/" + rs.getString(1) + path;
                folder = rs.getString(2);
            }
        }
        return rootName + path;
    }

    /** True when the user may delete every object and every folder below the folder. */
    public static boolean hasDeleteAccessToAllSubs(Connection con, long folderId, String table, String modTable, String folderTable, String folderModTable,
            String user, String memberingroups) throws SQLException {
        Vector objects = ids(con, table, folderId);
        for (Iterator it = objects.iterator(); it.hasNext();)
            if (!RightsHandle.hasDeleteAccess(con, table, modTable, (String) it.next(), user, memberingroups))
                return false;
        Vector folders = ids(con, folderTable, folderId);
        for (Iterator it = folders.iterator(); it.hasNext();) {
            String folder = (String) it.next();
            if (!RightsHandle.hasDeleteAccess(con, folderTable, folderModTable, folder, user, memberingroups)
                    || !hasDeleteAccessToAllSubs(con, Long.parseLong(folder), table, modTable, folderTable, folderModTable, user, memberingroups))
                return false;
        }
        return true;
    }

    /** The ids of the rows of the table in the folder. */
    private static Vector ids(Connection con, String table, long folderId) throws SQLException {
        Vector ids = new Vector();
        try (PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM " + table + " WHERE sid = ?")) {
            ps.setString(1, String.valueOf(folderId));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getString(1));
        }
        return ids;
    }

    /** True when the user may read the folder and every folder above it. */
    public static boolean hasPathAccess(Connection con, long folderId, String folderTable, String rightTable, String user, String memberingroups)
            throws SQLException {
        String folder = String.valueOf(folderId);
        try (PreparedStatement ps = con.prepareStatement("SELECT sid FROM " + folderTable + " WHERE intfield01 = ?")) {
            while (!folder.equals("0")) {
                if (!RightsHandle.hasAccess(con, folderTable, rightTable, folder, user, memberingroups))
                    return false;
                ps.setString(1, folder);
                ResultSet rs = ps.executeQuery();
                folder = rs.next() ? rs.getString(1) : "0";
            }
        }
        return true;
    }
}
