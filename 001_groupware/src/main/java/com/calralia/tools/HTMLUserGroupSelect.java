package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The read/write rights picker of the new and edit pages. A rights map holds the selected groups
 * ("groups", HashSet) and users ("users", HashMap uid -> "surname, given name"), the groups and
 * users offered for selection ("groupu", "useru"), the opened groups of the directory view
 * ("opendir") and the owner, the user who may delete ("oldowner" as loaded, "selectedowner").
 * updateTempData applies a posted picker form to a rights map; putHTML writes a picker template
 * (usergroupselect/searchselect_*.htm, directoryselect*.htm) for it. Built with a connection and an
 * area right (a column of usr_general_rights, e.g. "doc_r"), the picker offers only users who hold
 * that right, and removeAllWithNoRight drops the others from a map.
 */
public class HTMLUserGroupSelect {

    private UserGroupHandle ugh;
    private Connection con;
    private String right;
    private HashSet allowed;
    private String error;

    public HTMLUserGroupSelect(UserGroupHandle ugh) {
        this.ugh = ugh;
    }

    public HTMLUserGroupSelect(UserGroupHandle ugh, Connection con, String right) {
        this.ugh = ugh;
        this.con = con;
        this.right = right;
    }

    /** Empties the map; the groups offered at first are those of the logged-in user. */
    public void initiateTempData(nasObject no, HashMap rights) {
        rights.put("groups", new HashSet());
        rights.put("groupu", new HashSet(ugh.getGroupsForUser(no.getUser())));
        rights.put("users", new HashMap());
        rights.put("useru", new HashMap());
        rights.put("opendir", new HashSet());
        rights.put("oldowner", null);
        rights.put("selectedowner", null);
    }

    /** Offers a group that is not in the directory, such as the "all" group. */
    public static void addSpecialGroup(HashMap rights, String group) {
        groups(rights, "groupu").add(group);
    }

    public static void setSelectedGroups(HashMap rights, Set groups) {
        rights.put("groups", new HashSet(groups));
    }

    /** Selects the users of the set (uids), named from the directory. */
    public void setSelectedUsers(HashMap rights, Set users) {
        HashMap selected = new HashMap();
        for (Iterator it = users.iterator(); it.hasNext();) {
            String uid = (String) it.next();
            selected.put(uid, fullName(uid));
        }
        rights.put("users", selected);
    }

    public static HashSet getSelectedGroups(HashMap rights) {
        return groups(rights, "groups");
    }

    /** The uids of the selected users. */
    public static HashSet getSelectedUsers(HashMap rights) {
        return new HashSet(users(rights, "users").keySet());
    }

    /** Sets the owner as loaded and as selected; null for none. */
    public static void setOwner(HashMap rights, String owner) {
        rights.put("oldowner", owner);
        rights.put("selectedowner", owner);
    }

    /** The selected owner; null for none. */
    public static String getOwner(HashMap rights) {
        return (String) rights.get("selectedowner");
    }

    /** The size-limit message of the last search of updateTempData; null if there is none. */
    public String getError() {
        return error;
    }

    /**
     * Applies the posted picker form: the search (hugssearch, hugssearchpattern) replaces the
     * offered groups and users; hugsgroupstoselected adds the marked groups (hugsgroup),
     * hugsusertoselected the marked users (hugsuser), hugstoselected the groups and users marked in
     * the directory view (hugsdirgrp, hugsdirusr, and hugsgroup for the special groups there);
     * marked selected groups and users (hugsdeletegroups, hugsdeleteuser) are removed; hugsowner
     * sets the owner ("-" for none).
     */
    public void updateTempData(nasObject no, HashMap rights) {
        Hashtable user = no.user;
        error = null;
        if (user.containsKey("hugssearch")) {
            String pattern = (String) user.get("hugssearchpattern");
            if (pattern != null && pattern.trim().length() > 0) {
                rights.put("useru", new HashMap(ugh.searchFSUidUsers(pattern.trim())));
                boolean limit = ugh.isSizeLimit();
                rights.put("groupu", new HashSet(ugh.searchGroups(pattern.trim())));
                if (limit || ugh.isSizeLimit())
                    error = no.getCode("hugs001");
            }
        }
        HashSet groups = groups(rights, "groups");
        HashMap users = users(rights, "users");
        if (user.containsKey("hugsgroupstoselected") || user.containsKey("hugstoselected"))
            groups.addAll(values(user, "hugsgroup"));
        if (user.containsKey("hugsusertoselected")) {
            HashMap offered = users(rights, "useru");
            for (Iterator it = values(user, "hugsuser").iterator(); it.hasNext();) {
                String uid = (String) it.next();
                users.put(uid, offered.containsKey(uid) ? offered.get(uid) : fullName(uid));
            }
        }
        if (user.containsKey("hugstoselected")) {
            groups.addAll(values(user, "hugsdirgrp"));
            for (Iterator it = values(user, "hugsdirusr").iterator(); it.hasNext();) {
                String uid = (String) it.next();
                users.put(uid, fullName(uid));
            }
        }
        groups.removeAll(values(user, "hugsdeletegroups"));
        users.keySet().removeAll(values(user, "hugsdeleteuser"));
        if (user.containsKey("hugsowner")) {
            String owner = (String) user.get("hugsowner");
            rights.put("selectedowner", owner.equals("-") ? null : owner);
        }
    }

    /**
     * Drops the selected users who lack the picker's area right and the selected groups that are
     * no longer in the directory, but keeps the group allCode.
     */
    public void removeAllWithNoRight(HashMap rights, String allCode) {
        HashSet allowed = allowedUsers();
        if (allowed != null && rights.get("users") != null)
            users(rights, "users").keySet().retainAll(allowed);
        if (rights.get("groups") != null) {
            Set known = new HashSet(ugh.getGroups());
            known.add(allCode);
            groups(rights, "groups").retainAll(known);
        }
    }

    /**
     * Writes the template for the rights map to no.out. It may hold {{pattern}} (the search text),
     * {{groupu}}, {{useru}}, {{groups}}, {{users}} and {{owner}} (the options of those lists, each
     * written with the block {{repeat option}} and its {{value}}, {{text}}, {{selected}}) and
     * {{directory}} (the rows of the directory view: {{repeat special}} for each group that is not
     * in the directory, {{repeat group}} for each directory group with {{action}} and {{sign}} of
     * its open/close button, and {{repeat member}} for each user of an opened group). A posted
     * hugsopendir or hugsclosedir opens or closes a group of the directory view.
     */
    public void putHTML(nasObject no, HashMap rights, File template) {
        HashSet open = groups(rights, "opendir");
        if (no.user.containsKey("hugsopendir"))
            open.add(no.user.get("hugsopendir"));
        if (no.user.containsKey("hugsclosedir"))
            open.remove(no.user.get("hugsclosedir"));
        try {
            TemplateParser tp = new TemplateParser("UTF-8", "UTF-8", template, no.out);
            try {
                tp.readRepeats();
                tp.parse(new Filler(no, rights, tp));
            } finally {
                tp.close();
            }
        } catch (IOException e) {
            System.out.println("Error while writing the user/group select " + template + ": " + e);
        }
    }

    /** Fills the picker template; a row of a repeat block is a Map tag -> text. */
    private class Filler extends TagFillerAdapter {
        private nasObject no;
        private HashMap rights;
        private TemplateParser tp;

        Filler(nasObject no, HashMap rights, TemplateParser tp) {
            this.no = no;
            this.rights = rights;
            this.tp = tp;
        }

        public String replace(String tag) {
            try {
                if (tag.equals("pattern")) {
                    return TagConvert.removeSpecialTags((String) no.user.get("hugssearchpattern"));
                } else if (tag.equals("groupu") || tag.equals("groups")) {
                    for (Iterator it = sorted(groups(rights, tag)).iterator(); it.hasNext();) {
                        String group = (String) it.next();
                        put("option", row(group, group, ""));
                    }
                } else if (tag.equals("useru") || tag.equals("users")) {
                    HashMap users = users(rights, tag);
                    HashSet allowed = tag.equals("useru") ? allowedUsers() : null;
                    for (Iterator it = byName(users).iterator(); it.hasNext();) {
                        String uid = (String) it.next();
                        if (allowed == null || allowed.contains(uid))
                            put("option", row(uid, (String) users.get(uid), ""));
                    }
                } else if (tag.equals("owner")) {
                    String owner = getOwner(rights);
                    HashMap users = new HashMap(users(rights, "users"));
                    String old = (String) rights.get("oldowner");
                    if (old != null && !users.containsKey(old))
                        users.put(old, fullName(old));
                    put("option", row("-", "", owner == null ? " selected" : ""));
                    for (Iterator it = byName(users).iterator(); it.hasNext();) {
                        String uid = (String) it.next();
                        put("option", row(uid, (String) users.get(uid), uid.equals(owner) ? " selected" : ""));
                    }
                } else if (tag.equals("directory")) {
                    putDirectory();
                }
            } catch (IOException e) {
                System.out.println("Error while writing the user/group select: " + e);
            }
            return "";
        }

        public String replace(String tag, Object data) {
            Object text = ((Map) data).get(tag);
            return text != null ? (String) text : "";
        }

        private void putDirectory() throws IOException {
            Set directory = ugh.getGroups();
            HashSet open = groups(rights, "opendir");
            HashSet allowed = allowedUsers();
            for (Iterator it = sorted(groups(rights, "groupu")).iterator(); it.hasNext();) {
                String group = (String) it.next();
                if (!directory.contains(group))
                    put("special", row(group, group, ""));
            }
            for (Iterator it = sorted(directory).iterator(); it.hasNext();) {
                String group = (String) it.next();
                Map row = row(group, group, "");
                row.put("action", open.contains(group) ? "hugsclosedir" : "hugsopendir");
                row.put("sign", open.contains(group) ? "-" : "+");
                put("group", row);
                if (open.contains(group)) {
                    HashMap members = new HashMap(ugh.getFSUsersInGroup(group));
                    for (Iterator m = byName(members).iterator(); m.hasNext();) {
                        String uid = (String) m.next();
                        if (allowed == null || allowed.contains(uid))
                            put("member", row(uid, (String) members.get(uid), ""));
                    }
                }
            }
        }

        private void put(String repeat, Map row) throws IOException {
            for (Iterator it = tp.getRepeat(repeat).iterator(); it.hasNext();)
                tp.parse(this, (String) it.next(), row);
        }
    }

    private static Map row(String value, String text, String selected) {
        Map row = new HashMap();
        row.put("value", TagConvert.removeSpecialTags(value));
        row.put("text", TagConvert.removeSpecialTags(text));
        row.put("selected", selected);
        return row;
    }

    /** The logins that hold the picker's area right; null when the picker has none or they could not be read. */
    private HashSet allowedUsers() {
        if (con == null || right == null)
            return null;
        if (allowed == null) {
            allowed = new HashSet();
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM usr_general_rights")) {
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    if ("y".equals(rs.getString(right)))
                        allowed.add(rs.getString("login"));
                }
            } catch (SQLException e) {
                System.out.println("Error while reading the area right " + right + ": " + e);
                allowed = null;
            }
        }
        return allowed;
    }

    /** "surname, given name" of the uid, as the directory searches give it; the uid if unknown. */
    private String fullName(String uid) {
        String[] names = ugh.getForeSureName(uid);
        if (names[1] == null || names[1].length() == 0)
            return uid;
        return names[0] != null && names[0].length() > 0 ? names[1] + ", " + names[0] : names[1];
    }

    private static HashSet groups(HashMap rights, String key) {
        HashSet set = (HashSet) rights.get(key);
        if (set == null)
            rights.put(key, set = new HashSet());
        return set;
    }

    private static HashMap users(HashMap rights, String key) {
        HashMap map = (HashMap) rights.get(key);
        if (map == null)
            rights.put(key, map = new HashMap());
        return map;
    }

    /** The values of a request field: X, and X1, X2, ... when it was given more than once. */
    private static HashSet values(Hashtable user, String name) {
        HashSet values = new HashSet();
        if (user.get(name) != null) {
            values.add(user.get(name));
            for (int i = 0; user.get(name + i) != null; i++)
                values.add(user.get(name + i));
        }
        return values;
    }

    private static List sorted(Set set) {
        List list = new ArrayList(set);
        Collections.sort(list);
        return list;
    }

    /** The keys of a uid -> name map, ordered by name. */
    private static List byName(final HashMap users) {
        List list = new ArrayList(users.keySet());
        Collections.sort(list, new Comparator() {
            public int compare(Object a, Object b) {
                return String.valueOf(users.get(a)).compareTo(String.valueOf(users.get(b)));
            }
        });
        return list;
    }
}
