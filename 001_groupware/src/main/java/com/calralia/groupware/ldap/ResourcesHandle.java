package com.calralia.groupware.ldap;

import java.util.Set;

/**
 * The calendar's resources (rooms, devices) and resource groups in the directory. Obtain one from
 * {@link Factory} and close it after use.
 */
public interface ResourcesHandle {

    Set getGroups();

    Set getResourcesInGroup(String group);

    Set searchResources(String pattern);

    void close();
}
