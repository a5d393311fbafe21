package com.calralia.groupware.ldap;

import java.util.Map;

/**
 * What an LDAP handle needs to connect: "host" (host:port), "baseDC", and the user to bind as
 * ("NAS_USER", "NAS_PWD"). The values also fill {name} placeholders in the search bases and
 * filters of ldap.properties.
 */
public interface UserLdapValues {

    Map getValues();
}
