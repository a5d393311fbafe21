package com.calralia.groupware.ldap;

import java.util.Map;
import java.util.Set;

/**
 * Users and groups of the directory. Obtain one from {@link Factory} and close it after use.
 */
public interface UserGroupHandle {

    Set getGroupsForUser(String uid);

    Set getGroups();

    Set searchGroups(String pattern);

    /** uid -> "surname, given name" of the users whose names or uid match the pattern. */
    Map searchFSUidUsers(String pattern);

    /** uid -> "surname, given name" of the members of the group. */
    Map getFSUsersInGroup(String group);

    /** {given name, surname} */
    String[] getForeSureName(String uid);

    String getMail(String uid);

    String getQualifiedMailDomain();

    /** {IMAP server, SMTP server} */
    String[] getMailServer();

    String getTimeZone(String uid);

    String getPreferedLanguage(String uid);

    /** True when the last search hit the directory's size limit. */
    boolean isSizeLimit();

    void close();
}
