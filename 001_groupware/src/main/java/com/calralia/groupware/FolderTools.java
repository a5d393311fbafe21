package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * Walking and changing the folder tree of sys_folder (intfield01 id, sid parent id, 0 the root).
 */
public class FolderTools {

    /** Adds the folder and every folder below it (ids as Strings) to the set and returns it. */
    public HashSet getFolderList(String folderId, HashSet folders, NasResultSet nrs, nasObject no) throws SQLException {
        folders.add(folderId);
        return getCompleteFolderList(folderId, folders, nrs, no);
    }

    /** Adds every folder below the folder (ids as Strings) to the set and returns it. */
    public HashSet getCompleteFolderList(String folderId, HashSet folders, NasResultSet nrs, nasObject no) throws SQLException {
        Vector children = new Vector();
        try (PreparedStatement ps = no.con.prepareStatement("SELECT intfield01 FROM sys_folder WHERE sid = ?")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                children.add(rs.getString(1));
        }
        for (Iterator it = children.iterator(); it.hasNext();) {
            String child = (String) it.next();
            if (folders.add(child))
                getCompleteFolderList(child, folders, nrs, no);
        }
        return folders;
    }

    /** Puts the folder into the target folder. */
    public void moveFolder(String folderId, String targetId, String fullName, Connection con) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("UPDATE sys_folder SET sid = ?, changing_date = " + GlobalConfig.getParameter("SYSDATE")
                + ", changed_from = ? WHERE intfield01 = ?")) {
            ps.setString(1, targetId);
            ps.setString(2, fullName);
            ps.setString(3, folderId);
            ps.executeUpdate();
        }
    }
}
