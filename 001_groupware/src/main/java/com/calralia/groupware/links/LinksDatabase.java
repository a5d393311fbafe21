package com.calralia.groupware.links;

import com.calralia.groupware.tools.Links;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The links between objects in sys_linkage: a row links source_id (of source_module) with
 * target_id (of target_module); a link counts in both directions.
 */
public class LinksDatabase {

    /** Deletes every link of the object; the number of rows deleted. */
    public static int deleteLinksForObject(Connection con, long id) throws SQLException {
        return Links.delLinks(con, id);
    }

    /** The objects linked with the object: id (Long) -> module name. */
    static Hashtable getLinks(Connection con, long id) throws SQLException {
        Hashtable links = new Hashtable();
        PreparedStatement ps = con.prepareStatement("SELECT target_id, target_module FROM sys_linkage WHERE source_id = ?"
                + " UNION SELECT source_id, source_module FROM sys_linkage WHERE target_id = ?");
        try {
            ps.setLong(1, id);
            ps.setLong(2, id);
            ResultSet rs = ps.executeQuery();
            try {
                while (rs.next())
                    links.put(Long.valueOf(rs.getLong(1)), rs.getString(2) != null ? rs.getString(2) : "");
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return links;
    }

    /** Links the two objects unless they are linked already. */
    static void addLink(Connection con, long sourceId, String sourceModule, long targetId, String targetModule) throws SQLException {
        if (getLinks(con, sourceId).containsKey(Long.valueOf(targetId)))
            return;
        PreparedStatement ps = con.prepareStatement("INSERT INTO sys_linkage (source_id, source_module, target_id, target_module) VALUES (?, ?, ?, ?)");
        ps.setLong(1, sourceId);
        ps.setString(2, sourceModule);
        ps.setLong(3, targetId);
        ps.setString(4, targetModule);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /** Removes the link between the two objects, whichever direction it was stored in. */
    static void deleteLink(Connection con, long id, long otherId) throws SQLException {
        PreparedStatement ps = con.prepareStatement("DELETE FROM sys_linkage WHERE (source_id = ? AND target_id = ?) OR (source_id = ? AND target_id = ?)");
        ps.setLong(1, id);
        ps.setLong(2, otherId);
        ps.setLong(3, otherId);
        ps.setLong(4, id);
        try {
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }
}
