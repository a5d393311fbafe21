package com.calralia.groupware.documents;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers of the documents module.
 */
public class Helper {

    /** The group names of a session's memberingroups text ('all','staff',...). */
    public static Set convertGroups(String memberingroups) {
        Set groups = new HashSet();
        String text = memberingroups != null ? memberingroups.trim() : "";
        if (text.length() < 2)
            return groups;
        String[] names = text.substring(1, text.length() - 1).split("','");
        for (int i = 0; i < names.length; i++)
            groups.add(names[i].replace("''", "'"));
        return groups;
    }
}
