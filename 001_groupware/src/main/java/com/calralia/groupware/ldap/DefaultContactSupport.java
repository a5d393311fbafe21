package com.calralia.groupware.ldap;

import java.util.HashMap;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The JNDI {@link ContactSupport}: a contact is the entry ContactDN, named by the owner's uid and
 * the contact's id.
 */
public class DefaultContactSupport extends DefaultSupport implements ContactSupport {

    private static String classname = DefaultContactSupport.class.getName();

    DefaultContactSupport() {
    }

    public void deleteContact(String user, String contactId) throws NamingException {
        Map data = new HashMap();
        data.put("uid", user);
        data.put("id", contactId);
        try {
            context.destroySubcontext(LdapUtility.buildDN(props, classname, "ContactDN", data));
        } catch (NameNotFoundException e) {
            // the contact was never written to the directory, or its address book is gone
        }
    }
}
