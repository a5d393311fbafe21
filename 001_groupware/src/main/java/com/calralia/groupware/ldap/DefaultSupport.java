/*
 * Holds one bound JNDI directory context plus the settings and placeholder values that subclasses
 * use in their queries; connect must run before any query or close.
 */
package com.calralia.groupware.ldap;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * The JNDI connection of an LDAP handle, bound as the user of the values (or anonymously when
 * there is none), with the LDAP settings and the substitution values.
 */
public abstract class DefaultSupport {

    protected Properties props;
    protected DirContext context;
    protected Map values;
    protected boolean sizelimit;

    void connect(Properties props, UserLdapValues ldapValues) throws NamingException {
        this.props = props;
        this.values = ldapValues.getValues();
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + values.get("host"));
        String user = (String) values.get("NAS_USER");
        // Without NAS_USER no security settings are put, so the bind is anonymous; with it, the
        // user's DN comes from UserDN with only {uid} filled.
        if (user != null) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, LdapUtility.buildDN(props, getClass().getName(), "UserDN", Collections.singletonMap("uid", user)).toString());
            env.put(Context.SECURITY_CREDENTIALS, values.get("NAS_PWD"));
        }
        context = new InitialDirContext(env);
    }

    public boolean isSizeLimit() {
        return sizelimit;
    }

    public void close() {
        try {
            context.close();
        } catch (NamingException e) {
        }
    }
}
