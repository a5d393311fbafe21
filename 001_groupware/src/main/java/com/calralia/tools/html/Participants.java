package com.calralia.tools.html;

import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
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
 * The participants of an appointment or a task. The members map holds the users ("users", HashMap
 * participant id -> "surname, given name"), the groups ("groups", HashSet), the resources ("ress",
 * HashSet) and resource groups ("resgroups", HashSet). A participant id (PUID) is the user's mail
 * address, as nasObject.getPUID gives it; names and addresses come from the directory. getHTML
 * applies the posted participant picker to the map and writes usergroupselect/participants.htm.
 */
public class Participants {

    private HashMap members;
    private nasObject no;
    private UserGroupHandle ugh;
    private ResourcesHandle rh;

    public Participants() {
        members = new HashMap();
        initMembers(members);
    }

    /** rh may be null (no resources); missing keys of the members map are added to it. */
    public Participants(HashMap members, nasObject no, UserGroupHandle ugh, ResourcesHandle rh) {
        this.members = members;
        this.no = no;
        this.ugh = ugh;
        this.rh = rh;
        if (!members.containsKey("users"))
            members.put("users", new HashMap());
        if (!members.containsKey("groups"))
            members.put("groups", new HashSet());
        if (!members.containsKey("ress"))
            members.put("ress", new HashSet());
        if (!members.containsKey("resgroups"))
            members.put("resgroups", new HashSet());
    }

    /** Empties a members map. */
    public void initMembers(HashMap members) {
        members.put("users", new HashMap());
        members.put("groups", new HashSet());
        members.put("ress", new HashSet());
        members.put("resgroups", new HashSet());
    }

    public void setUserGroupHandle(UserGroupHandle ugh) {
        this.ugh = ugh;
    }

    public HashMap getUserS() {
        return (HashMap) members.get("users");
    }

    public void setUserS(HashMap users) {
        members.put("users", users);
    }

    public HashSet getGroupS() {
        return (HashSet) members.get("groups");
    }

    public HashSet getResourceS() {
        return (HashSet) members.get("ress");
    }

    public void setResourceS(HashSet resources) {
        members.put("ress", resources);
    }

    /** The participant id (mail address) of a user. */
    public String getPUIDWithUID(String uid) {
        return ugh.getMail(uid);
    }

    /**
     * {participant id, name} of a uid or of a participant id (a mail address): a participant of
     * the map keeps its name, anybody else is looked up in the directory.
     */
    public String[] getParticipantWithUID(String id) {
        if (getUserS().containsKey(id))
            return new String[] { id, (String) getUserS().get(id) };
        String uid = id;
        if (id.indexOf('@') != -1) {
            uid = null;
            for (Iterator it = ugh.searchFSUidUsers(id.substring(0, id.indexOf('@'))).keySet().iterator(); it.hasNext();) {
                String candidate = (String) it.next();
                if (id.equalsIgnoreCase(ugh.getMail(candidate)))
                    uid = candidate;
            }
            if (uid == null)
                return new String[] { id, id };
        }
        return new String[] { ugh.getMail(uid), fullName(uid) };
    }

    /** Adds a user by uid. */
    public void addParticipantWithUID(String uid) {
        getUserS().put(getPUIDWithUID(uid), fullName(uid));
    }

    /** Puts mail address -> name of a user (a uid or a participant id) into the map. */
    public void getOrFillMailAndFullName(String uid, HashMap mailToName) {
        String[] participant = getParticipantWithUID(uid);
        mailToName.put(participant[0], participant[1]);
    }

    /** Mail address -> name of each member of a group. */
    public Map getMailAndFullNameforGroup(String group) {
        HashMap result = new HashMap();
        Map users = ugh.getFSUsersInGroup(group);
        for (Iterator it = users.keySet().iterator(); it.hasNext();) {
            String uid = (String) it.next();
            result.put(ugh.getMail(uid), users.get(uid));
        }
        return result;
    }

    /**
     * Applies the posted picker, then writes the template to no.out. ptadd adds the marked users
     * (ptuser, uids), groups (ptgroup) and resources (ptresource) found by the search text
     * ptsearchpattern; marked participants (ptdeleteuser, ptdeletegroup, ptdeleteresource) are
     * removed. The template may hold {{pattern}}, the option lists {{userfound}},
     * {{groupfound}}, {{resourcefound}}, {{users}}, {{groups}}, {{resources}} (each option
     * written with {{repeat option}}, {{value}} and {{text}}).
     */
    public void getHTML(String templatePath) {
        Hashtable user = no.user;
        if (user.containsKey("ptadd")) {
            for (Iterator it = values(user, "ptuser").iterator(); it.hasNext();)
                addParticipantWithUID((String) it.next());
            getGroupS().addAll(values(user, "ptgroup"));
            getResourceS().addAll(values(user, "ptresource"));
        }
        getUserS().keySet().removeAll(values(user, "ptdeleteuser"));
        getGroupS().removeAll(values(user, "ptdeletegroup"));
        getResourceS().removeAll(values(user, "ptdeleteresource"));
        try {
            final TemplateParser tp = new TemplateParser("UTF-8", "UTF-8", new File(templatePath), no.out);
            tp.readRepeats();
            tp.parse(new TagFillerAdapter() {
                public String replace(String tag) {
                    String pattern = (String) no.user.get("ptsearchpattern");
                    if (pattern != null)
                        pattern = pattern.trim();
                    boolean search = pattern != null && pattern.length() > 0;
                    List rows = new ArrayList();
                    if (tag.equals("pattern")) {
                        return TagConvert.removeSpecialTags(pattern);
                    } else if (tag.equals("userfound") && search) {
                        Map found = ugh.searchFSUidUsers(pattern);
                        for (Iterator it = found.keySet().iterator(); it.hasNext();) {
                            String uid = (String) it.next();
                            rows.add(new String[] { (String) found.get(uid), uid });
                        }
                    } else if (tag.equals("groupfound") && search) {
                        addRows(rows, ugh.searchGroups(pattern));
                    } else if (tag.equals("resourcefound") && search && rh != null) {
                        addRows(rows, rh.searchResources(pattern));
                    } else if (tag.equals("users")) {
                        for (Iterator it = getUserS().keySet().iterator(); it.hasNext();) {
                            String puid = (String) it.next();
                            rows.add(new String[] { (String) getUserS().get(puid), puid });
                        }
                    } else if (tag.equals("groups")) {
                        addRows(rows, getGroupS());
                    } else if (tag.equals("resources")) {
                        addRows(rows, getResourceS());
                    }
                    Collections.sort(rows, new Comparator() {
                        public int compare(Object a, Object b) {
                            return String.valueOf(((String[]) a)[0]).compareTo(String.valueOf(((String[]) b)[0]));
                        }
                    });
                    try {
                        for (Iterator it = rows.iterator(); it.hasNext();) {
                            String[] row = (String[]) it.next();
                            for (Iterator line = tp.getRepeat("option").iterator(); line.hasNext();)
                                tp.parse(this, (String) line.next(), row);
                        }
                    } catch (IOException e) {
                        System.out.println("Error while writing the participants: " + e);
                    }
                    return "";
                }

                public String replace(String tag, Object data) {
                    String[] row = (String[]) data;
                    if (tag.equals("text"))
                        return TagConvert.removeSpecialTags(row[0]);
                    if (tag.equals("value"))
                        return TagConvert.removeSpecialTags(row[1]);
                    return "";
                }
            });
            tp.close();
        } catch (IOException e) {
            System.out.println("Error while writing the participants " + templatePath + ": " + e);
        }
    }

    private static void addRows(List rows, Set names) {
        for (Iterator it = names.iterator(); it.hasNext();) {
            String name = (String) it.next();
            rows.add(new String[] { name, name });
        }
    }

    /** "surname, given name" of a uid; the uid if the directory does not know it. */
    private String fullName(String uid) {
        String[] names = ugh.getForeSureName(uid);
        if (names[1] == null || names[1].length() == 0)
            return uid;
        return names[0] != null && names[0].length() > 0 ? names[1] + ", " + names[0] : names[1];
    }

    /** The values of a request field: X, and X0, X1, ... when it was given more than once. */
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
