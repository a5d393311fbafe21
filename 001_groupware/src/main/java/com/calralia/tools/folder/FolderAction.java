package com.calralia.tools.folder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * The objects kept in a folder of sys_folder: its type (field02: cal, task, addr, folder) and the
 * appointments (prg_dates.order_crit), tasks (prg_tasks.order_crit) and contacts
 * (prg_contacts.field80) in it that the user owns and so may delete.
 */
public class FolderAction {

    /** The folder's type, or "" when there is no such folder. */
    public String getFolderType(String folderId, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT field02 FROM sys_folder WHERE intfield01 = ?")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            String type = rs.next() ? rs.getString(1) : null;
            return type != null ? type : "";
        }
    }

    public HashSet getDeleteableCalendarObjects(String folderId, String user, Connection con) throws SQLException {
        return ids("SELECT intfield01 FROM prg_dates WHERE order_crit = ? AND user_right = ?", folderId, user, con);
    }

    public HashSet getDeleteableTaskObjects(String folderId, String user, Connection con) throws SQLException {
        return ids("SELECT intfield01 FROM prg_tasks WHERE order_crit = ? AND user_right = ?", folderId, user, con);
    }

    public HashSet getDeleteableContactObjects(String folderId, String user, Connection con) throws SQLException {
        return ids("SELECT intfield01 FROM prg_contacts WHERE field80 = ? AND user_right = ?", folderId, user, con);
    }

    private static HashSet ids(String sql, String folderId, String user, Connection con) throws SQLException {
        HashSet ids = new HashSet();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, folderId);
            ps.setString(2, user);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getString(1));
        }
        return ids;
    }
}
