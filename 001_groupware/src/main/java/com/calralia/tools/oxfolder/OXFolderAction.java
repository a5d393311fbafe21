package com.calralia.tools.oxfolder;

import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates, renames and moves the folders of oxfolder_tree. Creating a folder takes the right to
 * create subfolders (folder level 8 or an admin role) in the parent; changing one takes the admin
 * level 128 or an admin role on it. The permission entries of a folder are stored by
 * OCLPermission.
 */
public class OXFolderAction {

    private static boolean isAdmin(OCLPermission p) {
        return p.getFolderPermission() >= 128 || p.getRole() == 32768 || p.getRole() == 65536;
    }

    private static boolean canCreateSubfolders(OCLPermission p) {
        return p.getFolderPermission() >= 8 || isAdmin(p);
    }

    /** Stores a new folder and returns its id. */
    public int createFolder(int parentId, String name, String module, String type, String owner, String ownerFullName, String user,
            String memberInGroups, String allGroupsAndUsers, Connection con) throws SQLException {
        if (!canCreateSubfolders(OXFolderTools.getMergedFolderOCL(String.valueOf(parentId), user, memberInGroups, con)))
            throw new SQLException(user + " may not create folders in folder " + parentId);
        int fuid = Integer.parseInt(new NasResultSet(con).getNextSequenceNumber("serial_id"));
        String now = GlobalConfig.getParameter("SYSDATE");
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, creating_date,"
                + " created_from, changing_date, changed_from) VALUES (?, ?, ?, ?, ?, ?, ?, " + now + ", ?, " + now + ", ?)")) {
            ps.setInt(1, fuid);
            ps.setInt(2, parentId);
            ps.setString(3, name);
            ps.setString(4, module);
            ps.setString(5, type);
            ps.setString(6, owner);
            ps.setString(7, owner);
            ps.setString(8, ownerFullName);
            ps.setString(9, ownerFullName);
            ps.executeUpdate();
        }
        return fuid;
    }

    /** Renames the folder; false when the user may not change it or it does not exist. */
    public boolean updateFolder(int folderId, String name, String owner, String ownerFullName, String user, String memberInGroups,
            String allGroupsAndUsers, Connection con) throws SQLException {
        if (!isAdmin(OXFolderTools.getMergedFolderOCL(String.valueOf(folderId), user, memberInGroups, con)))
            return false;
        try (PreparedStatement ps = con.prepareStatement("UPDATE oxfolder_tree SET fname = ?, changing_date = " + GlobalConfig.getParameter("SYSDATE")
                + ", changed_from = ? WHERE fuid = ?")) {
            ps.setString(1, name);
            ps.setString(2, ownerFullName);
            ps.setInt(3, folderId);
            return ps.executeUpdate() == 1;
        }
    }

    /** As updateFolder; a database error gives false. */
    public boolean renameOXFolder(String folderId, String name, String user, String memberInGroups, String allGroupsAndUsers, String fullName,
            Connection con) {
        try {
            return updateFolder(Integer.parseInt(folderId), name, user, fullName, user, memberInGroups, allGroupsAndUsers, con);
        } catch (SQLException | NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts the source folder into the target folder. The source must not be a system folder, the
     * target not the source or below it, and both must be of one type (private or public, the
     * private and public system folders counting as such); a private folder stays among the
     * folders of its owner.
     */
    public void moveFolder(String sourceId, String targetId, nasObject no) throws SQLException, OXFolderPermissionException, OXFolderLogicException {
        Map source = OXFolderTools.getOxFolderObject(sourceId, no.con);
        Map target = OXFolderTools.getOxFolderObject(targetId, no.con);
        if (source == null || target == null)
            throw new SQLException("No folder " + (source == null ? sourceId : targetId));
        if (!isAdmin(OXFolderTools.getMergedFolderOCL(sourceId, no.getUser(), no.getMemberInGroups(), no.con))
                || !canCreateSubfolders(OXFolderTools.getMergedFolderOCL(targetId, no.getUser(), no.getMemberInGroups(), no.con)))
            throw new OXFolderPermissionException(no.getCode("oxfolder_move_no_permission"));
        String type = (String) target.get("type");
        boolean system = type.equals("system");
        if (system) {
            HashMap special = OXFolderTools.getSystemFolders(true, true, false, false, false, false, false, no.getUser(), no.getMemberInGroups(), no.con);
            type = targetId.equals(special.get("private")) ? "private" : targetId.equals(special.get("public")) ? "public" : "system";
        }
        if (!type.equals(source.get("type")) || type.equals("system") || isBelow(targetId, sourceId, no)
                || (type.equals("private") && !system && !OXFolderTools.getOwner(target).equals(OXFolderTools.getOwner(source))))
            throw new OXFolderLogicException(no.getCode("oxfolder_move_not_allowed"));
        try (PreparedStatement ps = no.con.prepareStatement("UPDATE oxfolder_tree SET parent = ?, changing_date = " + GlobalConfig.getParameter("SYSDATE")
                + ", changed_from = ? WHERE fuid = ?")) {
            ps.setString(1, targetId);
            ps.setString(2, no.getFullName());
            ps.setString(3, sourceId);
            ps.executeUpdate();
        }
    }

    /** True when the folder is the other one or lies below it. */
    private static boolean isBelow(String folderId, String otherId, nasObject no) throws SQLException {
        for (Map folder = OXFolderTools.getOxFolderObject(folderId, no.con); folder != null;
                folder = OXFolderTools.getOxFolderObject((String) folder.get("parent"), no.con))
            if (OXFolderTools.getFolderId(folder).equals(otherId))
                return true;
        return false;
    }
}
