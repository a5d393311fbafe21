package com.calralia.groupware;

import com.calralia.groupware.ldap.UserLdapValues;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The LDAP values of the logged-in user, taken from the session: host, baseDC, NAS_USER and
 * NAS_PWD.
 */
public class ComfireUserLdapValues implements UserLdapValues {

    private final Map values = new HashMap();

    public ComfireUserLdapValues(Hashtable global) {
        String[] keys = { "host", "baseDC", "NAS_USER", "NAS_PWD" };
        for (int i = 0; i < keys.length; i++)
            if (global.get(keys[i]) != null)
                values.put(keys[i], global.get(keys[i]));
    }

    public Map getValues() {
        return values;
    }
}
