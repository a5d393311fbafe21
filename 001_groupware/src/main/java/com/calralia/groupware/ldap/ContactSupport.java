package com.calralia.groupware.ldap;

import javax.naming.NamingException;

/**
 * The users' address books in the directory: one entry per contact below the owner's entry.
 * Obtain one from {@link Factory} and close it after use.
 */
public interface ContactSupport {

    /** Removes the contact's entry from the user's address book; an absent entry is no error. */
    void deleteContact(String user, String contactId) throws NamingException;

    void close();
}
