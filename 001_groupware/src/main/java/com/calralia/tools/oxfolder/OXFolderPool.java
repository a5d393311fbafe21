package com.calralia.tools.oxfolder;

import com.calralia.server.NotOwnerException;
import com.calralia.server.OCLPermission;
import com.calralia.tools.OXFolderTools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Folder objects of a session, kept in its global map under "oxfolderobjects": for each folder id
 * a map with the folder ("oxfolder", see OXFolderTools), its permission entries ("permissions", a
 * Vector of OCLPermission) and its changing_date. An entry is read again when the folder's
 * changing_date in oxfolder_tree has changed.
 */
public class OXFolderPool {

    /** The folder object of the folder, or null when there is no such folder. */
    public Map requestOXFolderObject(Hashtable global, String folderId, Connection con) throws SQLException {
        String changed;
        try (PreparedStatement ps = con.prepareStatement("SELECT changing_date FROM oxfolder_tree WHERE fuid = ?")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return null;
            changed = String.valueOf(rs.getString(1));
        }
        Hashtable objects = (Hashtable) global.get("oxfolderobjects");
        if (objects == null)
            global.put("oxfolderobjects", objects = new Hashtable());
        Map object = (Map) objects.get(folderId);
        if (object == null || !changed.equals(object.get("changing_date"))) {
            object = load(folderId, con);
            if (object == null)
                return null;
            object.put("changing_date", changed);
            objects.put(folderId, object);
        }
        return object;
    }

    /** Reads a folder object from the database; null when there is no such folder. */
    public static Map load(String folderId, Connection con) throws SQLException {
        Map folder = OXFolderTools.getOxFolderObject(folderId, con);
        if (folder == null)
            return null;
        Vector permissions = new Vector();
        try (PreparedStatement ps = con.prepareStatement("SELECT puid, entity, role, fp, orp, owp, odp FROM oxfolder_permissions WHERE pid = ? ORDER BY puid")) {
            ps.setString(1, folderId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                OCLPermission p = new OCLPermission(rs.getString(2), Integer.parseInt((String) folder.get("fuid")));
                p.setPuid(rs.getInt(1));
                try {
                    p.setRole(rs.getString(2), rs.getString(2), rs.getInt(3));
                } catch (NotOwnerException e) {
                    throw new IllegalStateException(e); // the entity owns its own entry
                }
                p.setAllPermission(rs.getInt(4), rs.getInt(5), rs.getInt(6), rs.getInt(7));
                permissions.add(p);
            }
        }
        HashMap object = new HashMap();
        object.put("oxfolder", folder);
        object.put("permissions", permissions);
        return object;
    }
}
