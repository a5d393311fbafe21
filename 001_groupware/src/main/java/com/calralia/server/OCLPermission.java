package com.calralia.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One permission entry of a folder, a row of oxfolder_permissions: the entity (a user or a group)
 * with its role and its folder, read, write and delete levels. Roles: 256 user, 512 group, 1024
 * user the owner shared a private folder with, 2048 group of such users, 32768 admin user, 65536
 * admin group. Levels: 0 none, 2 own objects (for the folder: see it), 4 all objects (for the
 * folder: create objects), 8 create subfolders (folder only), 128 admin. Only the owner of the
 * entry may change its role.
 */
public class OCLPermission {

    private String owner;
    private String entity;
    private int pid;
    private int puid = -1;
    private int role;
    private int folderPermission;
    private int readPermission;
    private int writePermission;
    private int deletePermission;

    public OCLPermission(String owner, int pid) {
        this.owner = owner;
        this.pid = pid;
    }

    public void setRole(String owner, String entity, int role) throws NotOwnerException {
        if (this.owner == null || !this.owner.equals(owner))
            throw new NotOwnerException(owner + " is not the owner of the permission of " + entity);
        this.entity = entity;
        this.role = role;
    }

    public String getOwner() {
        return owner;
    }

    public String getEntity() {
        return entity;
    }

    public int getRole() {
        return role;
    }

    public int getPuid() {
        return puid;
    }

    public void setPuid(int puid) {
        this.puid = puid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setAllPermission(int folder, int read, int write, int delete) {
        folderPermission = folder;
        readPermission = read;
        writePermission = write;
        deletePermission = delete;
    }

    public void setFolderPermission(int folder) {
        folderPermission = folder;
    }

    public void setReadObjectPermission(int read) {
        readPermission = read;
    }

    public void setWriteObjectPermission(int write) {
        writePermission = write;
    }

    public void setDeleteObjectPermission(int delete) {
        deletePermission = delete;
    }

    public int getFolderPermission() {
        return folderPermission;
    }

    public int getReadPermission() {
        return readPermission;
    }

    public int getWritePermission() {
        return writePermission;
    }

    public int getDeletePermission() {
        return deletePermission;
    }

    /** An admin role sees the folder whatever its folder level. */
    public boolean isFolderVisible() {
        return folderPermission >= 2 || role == 32768 || role == 65536;
    }

    public boolean canCreateObjects() {
        return folderPermission >= 4;
    }

    public boolean canReadAllObjects() {
        return readPermission >= 4;
    }

    public boolean canReadOwnObjects() {
        return readPermission >= 2;
    }

    public boolean canWriteAllObjects() {
        return writePermission >= 4;
    }

    public boolean canWriteOwnObjects() {
        return writePermission >= 2;
    }

    public boolean canDeleteAllObjects() {
        return deletePermission >= 4;
    }

    public boolean canDeleteOwnObjects() {
        return deletePermission >= 2;
    }

    /** Reads the entry of this puid. */
    public void loadPermissions(Connection con) throws SQLException, NotOwnerException {
        try (PreparedStatement ps = con.prepareStatement("SELECT pid, entity, role, fp, orp, owp, odp FROM oxfolder_permissions WHERE puid = ?")) {
            ps.setInt(1, puid);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                throw new SQLException("No folder permission " + puid);
            pid = rs.getInt(1);
            setRole(owner, rs.getString(2), rs.getInt(3));
            setAllPermission(rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7));
        }
    }

    /** Inserts the entry, or updates the stored entry of this puid. */
    public void storePermissions(Connection con, boolean insert) throws SQLException {
        String sql = insert ? "INSERT INTO oxfolder_permissions (pid, entity, role, fp, orp, owp, odp, puid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
                : "UPDATE oxfolder_permissions SET pid = ?, entity = ?, role = ?, fp = ?, orp = ?, owp = ?, odp = ? WHERE puid = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, pid);
            ps.setString(2, entity);
            ps.setInt(3, role);
            ps.setInt(4, folderPermission);
            ps.setInt(5, readPermission);
            ps.setInt(6, writePermission);
            ps.setInt(7, deletePermission);
            ps.setInt(8, puid);
            ps.executeUpdate();
        }
    }

    public void deletePermission(Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM oxfolder_permissions WHERE puid = ?")) {
            ps.setInt(1, puid);
            ps.executeUpdate();
        }
    }
}
