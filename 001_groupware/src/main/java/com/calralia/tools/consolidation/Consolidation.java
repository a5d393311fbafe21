package com.calralia.tools.consolidation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shares rights sets between objects: objects with the same read and write rights point at the
 * same rights id (their intfield06), the object_id of the rows in <table>_read and <table>_mod
 * (see RightsHandle). Read and write rights come as maps with "groups" (a set of group names, the
 * all group for everybody) and "users" (a map keyed by user id).
 */
public class Consolidation {

    private final Connection con;
    private final String allCode;

    public Consolidation(Connection con) {
        this(con, null);
    }

    /** allCode: the name of the all group in the rights maps. */
    public Consolidation(Connection con, String allCode) {
        this.con = con;
        this.allCode = allCode;
    }

    /** The rights id (intfield06) of the object in the table, or null. */
    public String getRightID(String objectId, String table) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT intfield06 FROM " + table + " WHERE intfield01 = ?")) {
            ps.setString(1, objectId);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** The id of a stored rights set with exactly these read and write rights, or null. */
    public String getRightsID(String table, HashMap read, HashMap write) throws SQLException {
        Set wantedRead = entries(read);
        Set wantedWrite = entries(write);
        Map reads = sets(table + "_read");
        Map writes = sets(table + "_mod");
        HashSet ids = new HashSet(reads.keySet());
        ids.addAll(writes.keySet());
        String found = null;
        for (Iterator it = ids.iterator(); it.hasNext();) {
            String id = (String) it.next();
            if (wantedRead.equals(orEmpty(reads.get(id))) && wantedWrite.equals(orEmpty(writes.get(id)))
                    && (found == null || Long.parseLong(id) < Long.parseLong(found)))
                found = id;
        }
        return found;
    }

    /** True when no other object of the table uses the rights id, so its rows may go. */
    public boolean deleteRights(String objectId, String rightId, String table) throws SQLException {
        if (rightId == null)
            return false;
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + table + " WHERE intfield06 = ? AND intfield01 <> ?")) {
            ps.setString(1, rightId);
            ps.setString(2, objectId);
            return !ps.executeQuery().next();
        }
    }

    private static Set orEmpty(Object set) {
        return set != null ? (Set) set : new HashSet();
    }

    /** A rights map as entries "u:" + user, "g:" + group and "*" for everybody. */
    private Set entries(HashMap rights) {
        HashSet entries = new HashSet();
        if (rights.get("groups") != null)
            for (Iterator it = ((Set) rights.get("groups")).iterator(); it.hasNext();) {
                String group = (String) it.next();
                entries.add(group.equals(allCode) ? "*" : "g:" + group);
            }
        if (rights.get("users") != null)
            for (Iterator it = ((Map) rights.get("users")).keySet().iterator(); it.hasNext();)
                entries.add("u:" + it.next());
        return entries;
    }

    /** The stored rights sets of a rights table, id mapped to its entries. */
    private Map sets(String rightTable) throws SQLException {
        Map sets = new HashMap();
        try (PreparedStatement ps = con.prepareStatement("SELECT object_id, user_right, group_right FROM " + rightTable)) {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Set entries = (Set) sets.get(rs.getString(1));
                if (entries == null)
                    sets.put(rs.getString(1), entries = new HashSet());
                String user = rs.getString(2);
                String group = rs.getString(3);
                entries.add(user != null ? "u:" + user : group != null ? "g:" + group : "*");
            }
        }
        return sets;
    }
}
