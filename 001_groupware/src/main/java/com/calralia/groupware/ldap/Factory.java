package com.calralia.groupware.ldap;

import com.calralia.tools.conf.GlobalConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.NamingException;

/**
 * Hands out connected LDAP handles, configured by CONFIGPATH/ldap.properties. A handle that
 * can't bind is an IllegalStateException with the NamingException as its cause.
 */
public class Factory {

    private static Properties props;

    private static synchronized Properties properties() {
        if (props == null) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(GlobalConfig.getParameter("CONFIGPATH") + "/ldap.properties")) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read ldap.properties", e);
            }
            props = p;
        }
        return props;
    }

    public static UserGroupHandle newUserGroupHandle(UserLdapValues values) {
        return connect(new DefaultUserGroupHandle(), values);
    }

    public static ResourcesHandle newResourcesHandle(UserLdapValues values) {
        return connect(new DefaultResourcesHandle(), values);
    }

    /** Unlike the other handles, a contact handle that can't bind is the NamingException itself. */
    public static ContactSupport newContactSupport(UserLdapValues values) throws NamingException {
        DefaultContactSupport handle = new DefaultContactSupport();
        handle.connect(properties(), values);
        return handle;
    }

    private static <T extends DefaultSupport> T connect(T handle, UserLdapValues values) {
        try {
            handle.connect(properties(), values);
            return handle;
        } catch (NamingException e) {
            throw new IllegalStateException("LDAP bind failed: " + e.getMessage(), e);
        }
    }
}
