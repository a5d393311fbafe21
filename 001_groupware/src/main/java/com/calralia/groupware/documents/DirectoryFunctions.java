package com.calralia.groupware.documents;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The tree of the document folders (prg_docufolders: intfield01 the folder, sid its parent, 0 the
 * root).
 */
public class DirectoryFunctions {

    /** The folders above the folder, nearest first, without the root 0 (Long ids). */
    public static List getAllParentFolders(Connection con, long folder) throws SQLException {
        List parents = new Vector();
        PreparedStatement ps = con.prepareStatement("SELECT sid FROM prg_docufolders WHERE intfield01 = ?");
        long id = folder;
        while (true) {
            ps.setLong(1, id);
            ResultSet rs = ps.executeQuery();
            id = rs.next() ? rs.getLong(1) : 0;
            rs.close();
            if (id == 0 || id == folder || parents.contains(Long.valueOf(id)))
                break;
            parents.add(Long.valueOf(id));
        }
        ps.close();
        return parents;
    }

    /** The folder and all folders below it (Long ids). */
    public static Set getAllSubDirsRecursively(Connection con, long folder) throws SQLException {
        Set folders = new HashSet();
        folders.add(Long.valueOf(folder));
        PreparedStatement ps = con.prepareStatement("SELECT intfield01 FROM prg_docufolders WHERE sid = ?");
        List open = new Vector(folders);
        while (!open.isEmpty()) {
            ps.setString(1, String.valueOf(open.remove(0)));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Long sub = Long.valueOf(rs.getLong(1));
                if (folders.add(sub))
                    open.add(sub);
            }
            rs.close();
        }
        ps.close();
        return folders;
    }
}
