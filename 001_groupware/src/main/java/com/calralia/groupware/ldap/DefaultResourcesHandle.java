/*
 * Looks up calendar resources and resource groups in LDAP through the connection that
 * DefaultSupport holds, and returns plain sets of names. Group listings and resource searches
 * share one search routine that reads each hit's cn. A group's members come instead from one
 * attribute of the group's own entry. Every setting is resolved through LdapUtility with this
 * class's name as prefix, and a NamingException is logged at level 1 and answered with the names
 * gathered so far.
 */
package com.calralia.groupware.ldap;

import com.calralia.server.ComfireLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * The JNDI {@link ResourcesHandle}: resources are entries named by their cn below
 * resourceBaseDN; a resource group lists its resources' names in its memberUid attribute.
 */
public class DefaultResourcesHandle extends DefaultSupport implements ResourcesHandle {

    /**
     * Prefix for per-class keys in ldap.properties, so a key such as ResourceSearchScope is first
     * looked up under this class's full name.
     */
    private static String classname = DefaultResourcesHandle.class.getName();

    DefaultResourcesHandle() {
    }

    public Set getGroups() {
        // A null pattern leaves {pattern} to the handle's values, or to an empty string when they
        // lack it.
        return search("resourceGroupBaseDN", "ResourceGroupSearchFilter", null);
    }

    public Set searchResources(String pattern) {
        return search("resourceBaseDN", "ResourcesPatternSearchFilter", pattern);
    }

    public Set getResourcesInGroup(String group) {
        Set retval = new HashSet();
        try {
            String member = LdapUtility.getAttributeName(props, classname, "posixGroupAttributememberUidName");
            // The group name fills {gid} of ResourceGroupDN, DN-escaped, and only the member
            // attribute is fetched; a group entry without it yields an empty set.
            Attribute attr = context.getAttributes(LdapUtility.buildDN(props, classname, "ResourceGroupDN", Collections.singletonMap("gid", group)), new String[] { member }).get(member);
            for (int i = 0; attr != null && i < attr.size(); i++)
                retval.add(attr.get(i));
        } catch (NamingException ne) {
            ComfireLogger.log("Error getting the resources of group " + group + " from ldap: " + ne.getMessage(), 1);
        }
        return retval;
    }

    private Set search(String base, String filter, String pattern) {
        Set retval = new HashSet();
        try {
            String cn = LdapUtility.getAttributeName(props, classname, "posixGroupAttributecnName");
            SearchControls ctls = new SearchControls();
            ctls.setSearchScope(LdapUtility.getSearchScope(props, classname, "ResourceSearchScope"));
            ctls.setReturningAttributes(new String[] { cn });
            NamingEnumeration e = context.search(LdapUtility.getSearchBaseDN(props, classname, base, values),
                    LdapUtility.getSearchFilter(props, classname, filter, values, Collections.singletonMap("pattern", pattern)), ctls);
            try {
                while (e.hasMore())
                    retval.add(((SearchResult) e.next()).getAttributes().get(cn).get());
            } finally {
                e.close();
            }
        } catch (NamingException ne) {
            ComfireLogger.log("Error searching " + base + " in ldap: " + ne.getMessage(), 1);
        }
        return retval;
    }
}
