/*
 * Resolves named LDAP settings and expands their {name} placeholders into search bases, filters
 * and DNs. Each getter goes through required, so a missing setting becomes a NamingException that
 * the handles' catch blocks log. Filters and DNs first escape the call's data, while search bases
 * take only the handle's values, unescaped.
 */
package com.calralia.groupware.ldap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Reads the LDAP settings of ldap.properties: a key is looked up as "classname.key" first, then
 * as "key". Bases, filters and DNs may hold {name} placeholders, filled from the call's data and
 * then from the handle's values.
 */
public class LdapUtility {

    /**
     * Names are letters only, so {gid} matches but a name holding a digit or underscore stays as
     * literal text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z]+)\\}");

    public static String findProperty(Properties props, String classname, String key) {
        // E.g. for DefaultResourcesHandle and key ResourceSearchScope, the class's full name
        // followed by .ResourceSearchScope is tried first, then ResourceSearchScope alone.
        String value = props.getProperty(classname + "." + key);
        return value != null ? value : props.getProperty(key);
    }

    private static String required(Properties props, String classname, String key) throws NamingException {
        String value = findProperty(props, classname, key);
        if (value == null)
            throw new NamingException("LDAP setting \"" + key + "\" is missing");
        return value;
    }

    public static String getAttributeName(Properties props, String classname, String key) throws NamingException {
        return required(props, classname, key);
    }

    /** OBJECT, ONELEVEL or SUBTREE. */
    public static int getSearchScope(Properties props, String classname, String key) throws NamingException {
        String scope = required(props, classname, key);
        if (scope.equals("OBJECT"))
            return SearchControls.OBJECT_SCOPE;
        // Any value other than OBJECT or ONELEVEL, a misspelling included, gives SUBTREE.
        return scope.equals("ONELEVEL") ? SearchControls.ONELEVEL_SCOPE : SearchControls.SUBTREE_SCOPE;
    }

    public static String getSearchBaseDN(Properties props, String classname, String key, Map values) throws NamingException {
        return fill(required(props, classname, key), null, values);
    }

    public static String getSearchFilter(Properties props, String classname, String key, Map values, Map data) throws NamingException {
        return fill(required(props, classname, key), escaped(data, false), values);
    }

    public static Name buildDN(Properties props, String classname, String key, Map data) throws NamingException {
        // DNs ignore the handle's values: only the call's data fills them, so a placeholder it
        // lacks becomes empty.
        return new LdapName(fill(required(props, classname, key), escaped(data, true), null));
    }

    private static Map escaped(Map data, boolean dn) {
        if (data == null)
            return null;
        Map result = new HashMap();
        for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            // Null values stay null so that fill falls back to the handle's values; DN values are
            // escaped with Rdn.escapeValue, filter values with escapeFilterPattern.
            result.put(e.getKey(), v == null ? null : dn ? Rdn.escapeValue(v) : DefaultUserGroupHandle.escapeFilterPattern(v.toString()));
        }
        return result;
    }

    private static String fill(String template, Map data, Map values) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The call's data wins over the handle's values, and a name found in neither becomes
            // an empty string; e.g. ou=Resources,{baseDC} with baseDC dc=x gives
            // ou=Resources,dc=x.
            Object value = data != null ? data.get(m.group(1)) : null;
            if (value == null && values != null)
                value = values.get(m.group(1));
            // quoteReplacement keeps $ and backslashes in values from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
