package com.calralia.tools;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A "magic select": the groups and users of the directory, chosen from one select into another.
 * The selection is a HashMap "g:group" or "u:uid" -> the name shown; it starts with the user
 * alone. magicselect1 is the multiple select MODULE_add of what is not chosen, magicselect2 the
 * multiple select MODULE_remove of what is (MODULE as given to prefillObject, e.g. TASKS); the
 * page posts them with its own buttons.
 */
public class HTMLMagicSelect {

    private String module = "";
    private HashMap selection;

    public HTMLMagicSelect() {
    }

    /** The selection with the posted MODULE_add entries added and MODULE_remove entries removed. */
    public HashMap prefillObject(nasObject no, HashMap selection, String module) {
        this.module = module;
        if (selection.isEmpty())
            selection.put("u:" + no.getUser(), no.getFullName());
        List add = values(no, module + "_add");
        if (!add.isEmpty()) {
            UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
            for (Iterator it = add.iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.startsWith("g:")) {
                    selection.put(key, key.substring(2));
                } else if (key.startsWith("u:")) {
                    String[] name = ugh.getForeSureName(key.substring(2));
                    if (name != null)
                        selection.put(key, name[1] + (name[0] != null ? ", " + name[0] : ""));
                }
            }
            ugh.close();
        }
        selection.keySet().removeAll(values(no, module + "_remove"));
        this.selection = selection;
        return selection;
    }

    /** Values of a request field given once (X) or several times (X0, X1, ...). */
    private static List values(nasObject no, String field) {
        List values = new ArrayList();
        for (int i = 0; no.user.containsKey(field + i); i++)
            values.add(no.user.get(field + i));
        if (values.isEmpty() && no.user.containsKey(field))
            values.add(no.user.get(field));
        return values;
    }

    /** Writes the select of the groups and users not chosen. */
    public void writeMagicSelect(nasObject no) {
        UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
        HashMap all = new HashMap();
        for (Iterator it = ugh.getGroups().iterator(); it.hasNext();) {
            String group = (String) it.next();
            all.put("g:" + group, group);
        }
        Map users = ugh.searchFSUidUsers("*");
        for (Iterator it = users.keySet().iterator(); it.hasNext();) {
            String uid = (String) it.next();
            all.put("u:" + uid, users.get(uid));
        }
        ugh.close();
        all.keySet().removeAll(selection.keySet());
        write(no, module + "_add", all);
    }

    /** Writes the select of the chosen groups and users. */
    public void writeMagicSelected(nasObject no, HashMap selection) {
        write(no, module + "_remove", selection);
    }

    /** A multiple select, groups before users, each sorted by the name shown. */
    private static void write(nasObject no, String name, Map entries) {
        List keys = new ArrayList(entries.keySet());
        Collections.sort(keys, (a, b) -> {
            String x = (String) a, y = (String) b;
            int kind = x.substring(0, 2).compareTo(y.substring(0, 2));
            return kind != 0 ? kind : String.valueOf(entries.get(x)).compareToIgnoreCase(String.valueOf(entries.get(y)));
        });
        StringBuffer sb = new StringBuffer("<select name=\"").append(name).append("\" multiple size=\"10\">\n");
        for (Iterator it = keys.iterator(); it.hasNext();) {
            String key = (String) it.next();
            sb.append("<option value=\"").append(TagConvert.removeSpecialTags(key)).append("\">")
              .append(TagConvert.removeSpecialTags(String.valueOf(entries.get(key)))).append("</option>\n");
        }
        sb.append("</select>\n");
        try {
            no.out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.out.println("Error while writing the select " + name + ": " + e);
        }
    }
}
