package com.calralia.tools;

import com.calralia.groupware.ldap.UserGroupHandle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Keeps an object's group right ('a' everybody reads and writes, 's' only the owner, 'g' the
 * selected users and groups) and its read and write rights maps (see HTMLUserGroupSelect) in step:
 * the all group selected for reading and for writing is 'a', nothing selected is not 'g', and
 * choosing a group right on the data page sets the maps to match. Selecting single users or groups
 * replaces the all group, and whoever may not read may not write.
 */
public class UserGroupCorrect {

    private final HTMLUserGroupSelect hugs;
    private final String allCode;

    /** allCode: the name of the all group in the rights maps. */
    public UserGroupCorrect(UserGroupHandle ugh, String allCode) {
        this.hugs = new HTMLUserGroupSelect(ugh);
        this.allCode = allCode;
    }

    /** The group right after the data page posted newGroupRight; the maps are set to match it. */
    public String correctUserGroupOnDataPage(String oldGroupRight, String newGroupRight, HashMap read, HashMap write) {
        if ("a".equals(newGroupRight) || "s".equals(newGroupRight)) {
            HashSet groups = new HashSet();
            if (newGroupRight.equals("a"))
                groups.add(allCode);
            HTMLUserGroupSelect.setSelectedGroups(read, groups);
            HTMLUserGroupSelect.setSelectedGroups(write, groups);
            hugs.setSelectedUsers(read, new HashSet());
            hugs.setSelectedUsers(write, new HashSet());
            return newGroupRight;
        }
        if ("g".equals(newGroupRight)) {
            if ("a".equals(oldGroupRight)) {
                removeAll(read, allCode);
                removeAll(write, allCode);
            }
            return newGroupRight;
        }
        return oldGroupRight;
    }

    public String correctUserGroupOnReadPage(HashMap read, HashMap write, String groupRight) {
        return correctUserGroupOnDraftPage(read, write, groupRight, allCode);
    }

    public String correctUserGroupOnWritePage(HashMap read, HashMap write, String groupRight) {
        return correctUserGroupOnDraftPage(read, write, groupRight, allCode);
    }

    /**
     * The group right the maps stand for: 'a' when both hold the all group, 'g' when they hold
     * anybody, else the group right, 's' instead of 'a'.
     */
    public static String correctUserGroupOnDraftPage(HashMap read, HashMap write, String groupRight, String allCode) {
        if (HTMLUserGroupSelect.getSelectedGroups(read).contains(allCode) && HTMLUserGroupSelect.getSelectedGroups(write).contains(allCode))
            return "a";
        if (!HTMLUserGroupSelect.getSelectedGroups(read).isEmpty() || !HTMLUserGroupSelect.getSelectedUsers(read).isEmpty()
                || !HTMLUserGroupSelect.getSelectedGroups(write).isEmpty() || !HTMLUserGroupSelect.getSelectedUsers(write).isEmpty())
            return "g";
        return "a".equals(groupRight) ? "s" : groupRight;
    }

    /**
     * Before the read rights picker's form is applied: when it removes the all group from the
     * read rights, or adds single users or groups while the all group is selected, the all group
     * leaves the read and the write rights.
     */
    public void testRemoveAllRead(HashMap read, HashMap write, Hashtable user, String allCode) {
        if (HTMLUserGroupSelect.getSelectedGroups(read).contains(allCode) && (removes(user, allCode) || adds(user, allCode))) {
            removeAll(read, allCode);
            removeAll(write, allCode);
        }
    }

    /** As testRemoveAllRead, for the write rights only. */
    public void testRemoveAllWrite(HashMap write, Hashtable user) {
        if (HTMLUserGroupSelect.getSelectedGroups(write).contains(allCode) && (removes(user, allCode) || adds(user, allCode)))
            removeAll(write, allCode);
    }

    private static void removeAll(HashMap rights, String allCode) {
        HashSet groups = new HashSet(HTMLUserGroupSelect.getSelectedGroups(rights));
        groups.remove(allCode);
        HTMLUserGroupSelect.setSelectedGroups(rights, groups);
    }

    /** The picker form removes the all group. */
    private static boolean removes(Hashtable user, String allCode) {
        return values(user, "hugsdeletegroups").contains(allCode);
    }

    /** The picker form adds users or groups other than the all group. */
    private static boolean adds(Hashtable user, String allCode) {
        HashSet added = new HashSet();
        if (user.containsKey("hugsgroupstoselected") || user.containsKey("hugstoselected"))
            added.addAll(values(user, "hugsgroup"));
        if (user.containsKey("hugsusertoselected"))
            added.addAll(values(user, "hugsuser"));
        if (user.containsKey("hugstoselected")) {
            added.addAll(values(user, "hugsdirgrp"));
            added.addAll(values(user, "hugsdirusr"));
        }
        added.remove(allCode);
        return !added.isEmpty();
    }

    /** The values of a request field given once (X) or more often (X, X0, X1, ...). */
    private static HashSet values(Hashtable user, String name) {
        HashSet values = new HashSet();
        if (user.get(name) != null) {
            values.add(user.get(name));
            for (int i = 0; user.get(name + i) != null; i++)
                values.add(user.get(name + i));
        }
        return values;
    }
}
