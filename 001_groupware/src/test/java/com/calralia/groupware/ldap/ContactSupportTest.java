/*
 * Checks contact deletion against the test server's LDAP directory. It writes an inetOrgPerson
 * entry through plain JNDI, deletes it through the ContactSupport that Factory builds from a map
 * of host and login values, and confirms that the entry can no longer be read. It then deletes the
 * same contact again.
 */
package com.calralia.groupware.ldap;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.Test;

class ContactSupportTest {

    @Test
    void deleteContactRemovesTheEntryAndAnAbsentOneIsNoError() throws Exception {
        GroupwareServer.start();
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + GlobalConfig.getParameter("ldap_host"));
        DirContext ctx = new InitialDirContext(env);
        // The cn is the contact id given to deleteContact and the uid is the user's, so this is
        // the DN the delete is expected to remove.
        String dn = "cn=4711,ou=Contacts,uid=alice,ou=Users,dc=calralia,dc=example";
        BasicAttributes attrs = new BasicAttributes("objectClass", "inetOrgPerson");
        attrs.put("sn", "Miller");
        ctx.createSubcontext(dn, attrs).close();

        Map values = new HashMap();
        values.put("host", GlobalConfig.getParameter("ldap_host"));
        values.put("NAS_USER", "alice");
        values.put("NAS_PWD", "alice-secret");
        // Factory receives a supplier of the map, not the map itself, so the values it reads are
        // host, NAS_USER and NAS_PWD as put above.
        ContactSupport cs = Factory.newContactSupport(() -> values);
        cs.deleteContact("alice", "4711");
        assertThrows(NameNotFoundException.class, () -> ctx.getAttributes(dn));
        // Deleting an id whose entry is already gone must raise nothing, because any exception
        // here fails the test.
        cs.deleteContact("alice", "4711");
        cs.close();
        ctx.close();
    }
}
