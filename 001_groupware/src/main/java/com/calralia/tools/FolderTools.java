package com.calralia.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Reading the folder tree of sys_folder (intfield01 id, sid parent id, 0 the root, field01 name)
 * with its rights tables sys_folder_read and sys_folder_mod (see RightsHandle).
 */
public class FolderTools {

    /**
     * The folders the user may read, and the folders on the way to them from the root, each id
     * mapped to its parent id. A database error ends the search with the folders found so far.
     */
    public HashMap getReadableFolders(String user, String memberingroups, Connection con) {
        HashMap folders = new HashMap();
        HashMap parents = new HashMap();
        try (PreparedStatement all = con.prepareStatement("SELECT intfield01, sid FROM sys_folder");
                PreparedStatement readable = con.prepareStatement("SELECT intfield01 FROM sys_folder WHERE user_right = ? OR intfield01 IN"
                        + " (SELECT object_id FROM sys_folder_read WHERE (user_right IS NULL AND group_right IS NULL) OR user_right = ? OR group_right = ANY (?))")) {
            ResultSet rs = all.executeQuery();
            while (rs.next())
                parents.put(rs.getString(1), rs.getString(2));
            readable.setString(1, user);
            RightsHandle.bind(readable, 2, user, memberingroups);
            rs = readable.executeQuery();
            while (rs.next())
                for (String id = rs.getString(1); id != null && parents.containsKey(id) && !folders.containsKey(id); id = (String) parents.get(id))
                    folders.put(id, parents.get(id));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return folders;
    }

    /**
     * True when the folders have different names and none has the name of another folder already
     * in the target folder. A database error gives false.
     */
    public boolean areFoldersSingle(HashSet folderIds, String targetId, Connection con) {
        HashSet names = new HashSet();
        try (PreparedStatement children = con.prepareStatement("SELECT intfield01, field01 FROM sys_folder WHERE sid = ?");
                PreparedStatement folder = con.prepareStatement("SELECT field01 FROM sys_folder WHERE intfield01 = ?")) {
            children.setString(1, targetId);
            ResultSet rs = children.executeQuery();
            while (rs.next())
                if (!folderIds.contains(rs.getString(1)))
                    names.add(rs.getString(2));
            for (Iterator it = folderIds.iterator(); it.hasNext();) {
                folder.setString(1, (String) it.next());
                rs = folder.executeQuery();
                if (rs.next() && !names.add(rs.getString(1)))
                    return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
