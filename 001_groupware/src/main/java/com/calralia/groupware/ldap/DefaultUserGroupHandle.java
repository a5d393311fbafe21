/*
 * Reads and updates users and groups in an LDAP directory through JNDI. It uses the `context`,
 * `props`, `values` and `sizelimit` members that this class uses but does not declare. Every
 * attribute name, search base, scope, filter and DN template is looked up through LdapUtility,
 * keyed by this class's name plus a setting key. The DN and filter helpers at the end of the class
 * build the inputs that the public lookups pass to `context.getAttributes` or `context.search`.
 * Each search method first clears `sizelimit` and sets it when the server reports a size-limit
 * error, so callers should read that flag right after the call that interests them. Most lookups
 * log directory errors and return empty results or fixed defaults instead of throwing.
 */
package com.calralia.groupware.ldap;

import com.calralia.server.ComfireLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * DefaultUserGroupHandle - The default {@link UserGroupHandle} implementation.
 */
public class DefaultUserGroupHandle extends DefaultSupport implements UserGroupHandle{

	/**
	 * Passed as the second argument of every LdapUtility lookup, so all settings read here are
	 * taken under this class's fully qualified name.
	 */
	private static String classname = DefaultUserGroupHandle.class.getName();

	/**
	 * Package-private, so only code in the same package can create this handle.
	 */
	DefaultUserGroupHandle() {
	}

	/**
	 * Finds the groups of a user in two round trips. It first reads the user's gidNumber from the
	 * user's DN, then searches the group base with a filter built from both the uid and that gid.
	 * It returns the group cn values found, or an empty set on error.
	 */
	public Set getGroupsForUser(String uid) {
		HashSet retval = new HashSet();
        this.sizelimit = false;
		try {
			// The attribute name holding the primary group number is configurable; that same name
			// is used both for the request and for the lookup in the reply.
			String gidNumber = (String)LdapUtility.getAttributeName(props, classname, "posixAccountAttributegidNumberName");
			Attributes attrs = context.getAttributes(getUserDN(uid), new String[] { gidNumber });
			Attribute attr = attrs.get(gidNumber);
			// A user entry without the gid attribute is turned into a NamingException, so it takes
			// the same logging path as a directory failure and the method returns an empty set.
			if( attr == null )
				throw new NamingException("Can't read the \""+gidNumber+"\" of user \""+uid+"\"!");

			// Only the first value of the gid attribute is used; it goes into the filter under the
			// key "gidNumber".
			String gid = (String)attr.get();

			SearchControls ctls = new SearchControls();
			ctls.setSearchScope( LdapUtility.getSearchScope(props, classname, "GroupSearchScope") );
			String cn = (String)LdapUtility.getAttributeName(props, classname, "posixGroupAttributecnName");
			ctls.setReturningAttributes( new String[] { cn } );

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "groupBaseDN", values), getGroupsForUserSearchFilter(uid, gid), ctls );

			// Results are added one by one, so if the server stops with a size-limit error
			// part-way through, the names already read stay in the returned set.
			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				attrs = sr.getAttributes();
				attr = attrs.get(cn);
				retval.add(attr.get());
			}
			e.close();

		} catch (NamingException ne){
            // A size-limit error is recognised only by the text "Sizelimit Exceeded" in the
            // exception message. It is not logged, and the partial result is returned with
            // `sizelimit` set to true.
            if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error getting groups for user "+uid+" from ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Get a list of all groups
	 * @return Set of group names
	 */
	public Set getGroups(){
        // Cleared first so that a leftover true from an earlier call does not carry over to this
        // result.
        this.sizelimit = false;
		Set retval = new HashSet();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope( LdapUtility.getSearchScope(props, classname, "GroupSearchScope") );
			String cn = (String)LdapUtility.getAttributeName(props, classname, "posixGroupAttributecnName");
			ctls.setReturningAttributes( new String[] { cn });

			// Uses the configured GroupSearchFilter with no per-call data (null map), so every
			// call lists the same set of groups, limited only by the server's size limit.
			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "groupBaseDN", values), LdapUtility.getSearchFilter(props, classname, "GroupSearchFilter", values, null), ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get(cn);
				retval.add(attr.get());
			}
			e.close();

		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error getting groups from ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Reads the named attributes of one group entry. A multi-valued attribute is stored as a
	 * String[]; a single-valued one is stored as a plain String, so callers must check the value
	 * type. Attributes the entry lacks are left out of the map, and directory errors go to the
	 * caller.
	 */
	protected Map getGroupAttributes(String group, String[] attributes) throws NamingException{
		Map retval = new HashMap();

		Attributes attrs = context.getAttributes(getGroupDN(group), attributes );

		for (int i = 0; i < attributes.length; i++) {
			Attribute attr = attrs.get(attributes[i]);
			if( attr != null ){
				// Example: a group with memberUid values a, b and c maps that name to
				// {"a","b","c"}, while a cn with one value maps to the string itself.
				if( attr.size() > 1 ) {
					String [] values = new String[attr.size()];
					for(int j=0;j<attr.size();j++)
						values[j] = (String)attr.get(j);

					retval.put(attributes[i], values);
				} else {
					retval.put(attributes[i], (String)(attr.get()));
				}
			}
		}
		return retval;
	}

	/**
	 * Searches for groups with a pattern in the name
	 * @param pattern The pattern to search after
	 * @return Set - List of all groups which are matched by the given pattern
	 */
	public Set searchGroups(String pattern){
        this.sizelimit = false;
		Set retval = new HashSet();
		try {

			SearchControls ctls = new SearchControls();
			ctls.setSearchScope( LdapUtility.getSearchScope(props, classname, "GroupSearchScope") );
			String cn = (String)LdapUtility.getAttributeName(props, classname, "posixGroupAttributecnName");
			ctls.setReturningAttributes( new String[] { cn });

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "groupBaseDN", values), getGroupsPatternSearchFilter( pattern ), ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get(cn);
				retval.add(attr.get());
			}
			e.close();

		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for groups with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Searches for users with a pattern in the name
	 * @param pattern The pattern to search after
	 * @return Set - List of all users which are matched by the given pattern
	 */
	public Set searchUsers(String pattern){
        this.sizelimit = false;
		HashSet retval = new HashSet();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope( LdapUtility.getSearchScope(props, classname, "UserSearchScope") );
			String uid = getPosixAccountAttributeUIDName();
			ctls.setReturningAttributes( new String[] { uid });

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "userBaseDN", values), getUsersPatternSearchFilter( pattern ), ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get(uid);
				retval.add(attr.get());
			}
			e.close();

		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for users with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Searches for users with a pattern in the surename or in the foreename
	 * @param pattern The pattern to search after
	 * @return Set - List of all users which are matched by the given pattern
	 */
	public Set searchForeSureNameUsers(String pattern){
        this.sizelimit = false;
		HashSet retval = new HashSet();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope( LdapUtility.getSearchScope(props, classname, "UserSearchScope") );
			String uid = getPosixAccountAttributeUIDName();
			ctls.setReturningAttributes( new String[] { uid });

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "userBaseDN", values), getUsersForeSureNamePatternSearchFilter( pattern ), ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute attr = attrs.get(uid);
				retval.add(attr.get());
			}
			e.close();

		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for users with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Searches for users with a pattern in the surname or in the forename and returns a list of uids and fullnames of the found users.
	 * @param pattern The pattern to search after
	 * @return Map - List of all users which are matched by the given pattern [uid, fullname]
	 */
	public Map searchFSUidUsers(String pattern){
        this.sizelimit = false;
		Map retval = new HashMap();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(LdapUtility.getSearchScope(props, classname, "UserSearchScope"));
			String uidS = getPosixAccountAttributeUIDName();
			String givenNameS = getUserAttributeGivenNameName();
			String snS = getUserAttributeSNName();

			ctls.setReturningAttributes(new String[] { uidS, givenNameS, snS });

			String filter = getUsersForeSureNameUIDPatternSearch(pattern);

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "userBaseDN", values), filter, ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute uid = attrs.get(uidS);
				Attribute sn = attrs.get(snS);
				Attribute givenName = attrs.get(givenNameS);
                // A user without a given name maps to the surname alone. Example: sn "Doe" with
                // givenName "John" gives "Doe, John"; with no givenName it gives "Doe".
                if( givenName != null) {
                    retval.put(uid.get(), sn.get()+", "+givenName.get());
                } else {
                    retval.put(uid.get(), sn.get());
                }
			}
			e.close();

		} catch (Exception ne){
			if( ne.getMessage() != null && ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for users with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Searches for users with a pattern in the Full Name  and returns a list of email adresses and fullnames of the found users.
	 * @param pattern The pattern to search after
	 * @return Map - List of all users which are matched by the given pattern [mail, fullname]
	 */
	public Map searchFullName(String pattern){
        this.sizelimit = false;
		Map retval = new HashMap();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(LdapUtility.getSearchScope(props, classname, "UserSearchScope"));
			String cnName = (String)LdapUtility.getAttributeName(props, classname, "posixAccountAttributecnName");
            String mailName = (String)LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributemailName");
            

			ctls.setReturningAttributes(new String[] { cnName, mailName });

			String filter = getUsersCNPatternSearchFilter(pattern);

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "userBaseDN", values), filter, ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();
				Attribute cnAttr = attrs.get(cnName);
                Attribute mailAttr = attrs.get(mailName);

                // Every hit lacking either cn or mail is written under the same " --- " key, so
                // any number of such entries adds at most one map entry.
                if (cnAttr != null && mailAttr != null) {
                    retval.put(mailAttr.get(), cnAttr.get());
                } else {
                    retval.put(" --- "," --- ");
                }
			}
			e.close();
		} catch (Exception ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for users with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Searches for users with a pattern in any of the defined attributes.
	 * @param pattern The pattern to search after
	 * @param searchAttributes An array with attributes which should be searched after the pattern
	 * @param returningAttributes An array with attributes which should be returned
	 * @return Set list of arrays with attribute values
	 */
	public Set searchUser(String pattern, String [] searchAttributes, String [] returningAttributes){
        this.sizelimit = false;
		Set retval = new HashSet();
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(LdapUtility.getSearchScope(props, classname, "UserSearchScope"));
			ctls.setReturningAttributes(returningAttributes);

			StringBuffer filter = new StringBuffer();
			filter.append("(&");

			// The object classes come from a HashSet, so their order in the filter is not fixed;
			// this does not change the meaning of an AND filter.
			for(Iterator iter = getUsersSearchObjectClasses().iterator(); iter.hasNext();){
				filter.append("(objectClass=");
				filter.append(iter.next());
				filter.append(")");
			}

			// Example: classes {person}, attributes {cn, mail} and pattern "jo*" give
			// (&(objectClass=person)(|(cn=jo*)(mail=jo*))).
			filter.append("(|");
			for (int i = 0; i < searchAttributes.length; i++) {
				filter.append("(");
				filter.append(searchAttributes[i]);
				filter.append("=");
				// Only the pattern is escaped, and its '*' is kept as a wildcard. Attribute names
				// and object classes are inserted as they are.
				filter.append(escapeFilterPattern(pattern));
				filter.append(")");
			}
			filter.append("))");

			NamingEnumeration e = context.search( LdapUtility.getSearchBaseDN(props, classname, "userBaseDN", values), filter.toString(), ctls );

			while(e.hasMore()){
				SearchResult  sr = (SearchResult)e.next();
				Attributes attrs = sr.getAttributes();

				// A returning attribute the entry lacks stays null at its index, so the array
				// length always equals returningAttributes.length.
				String [] returningValues = new String[returningAttributes.length];

				for (int i = 0; i < returningAttributes.length; i++) {
					Attribute attr = attrs.get(returningAttributes[i]);
					if( attr != null ){
						try{
							returningValues[i] = (String)attr.get();
						}catch(ClassCastException cce){
							returningValues[i] = null;
						}
					}
				}
				retval.add(returningValues);
			}
			e.close();
		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error searching for users with pattern \""+pattern+"\" in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Gets all users in a group
	 * @param group Groupname
	 * @return Set - List of users in this group
	 */
	public Set getUsersInGroup(String group){
		Set retval = new HashSet();
		try{
			Set temp = getUsersInGroup(group, new String[] { this.getPosixAccountAttributeUIDName() });
			for(Iterator iter = temp.iterator(); iter.hasNext();){
				retval.add(((String[])iter.next())[0]);
			}
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting users in group "+group+" from ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		return retval;
	}

	/**
	 * Gets attributes of all users in a group.
	 * @param group Groupname
	 * @param attributes Array of attributes which must be returned
	 * @return Set of arrays with the attribute values of each user
	 */
	public Set getUsersInGroup(String group, String [] attributes ){
        this.sizelimit = false;
		Set retval = new HashSet();
		try {
			String memberName = LdapUtility.getAttributeName(props, classname, "posixGroupAttributememberUidName");
			Attributes attrs = context.getAttributes( getGroupDN(group), new String[] { memberName } );
			Attribute attr = attrs.get(memberName);

			// Returning here happens before any size-limit error could occur, leaving `sizelimit`
			// false.
			if( attr == null )
				return retval;

			String uid;
			for(int i=0;i<attr.size();i++){
				uid = (String)attr.get(i);
				try{
					Map values = getUserAttributes(uid, attributes);
					retval.add( convertAttributes(values, attributes));
				} catch (NamingException ne){
					ComfireLogger.log( "Error reading attributes of user "+uid+" from ldap!", 1);
					ComfireLogger.log(ne.getMessage(), 1);
				}
			}
		} catch (NamingException ne){
			if( ne.getMessage().indexOf("Sizelimit Exceeded") != -1) {
                this.sizelimit = true;
            } else {
                ComfireLogger.log( "Error getting users in group "+group+" from ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}

	/**
	 * Orders the map values to match the attributes array. Example: attributes {uid, sn} with a
	 * map holding only uid gives {"jdoe", null}.
	 */
	protected String[] convertAttributes(Map values, String [] attributes){
		String [] userValues = new String[attributes.length];
		for(int j=0;j<attributes.length;j++)
			userValues[j] = (String)values.get(attributes[j]);

		return userValues;
	}
	
	/**
	 * Gets all users in a group and returns a list of uids and fullnames of the found users
	 * @param group Groupname
	 * @return Map - List of all users which are in this group [uid, fullname]
	 */
	public Map getFSUsersInGroup(String group){
		Map retval = new HashMap();
		try{
			String uidS = getPosixAccountAttributeUIDName();
			String givenNameS = getUserAttributeGivenNameName();
			String snS = getUserAttributeSNName();

			Set temp = getUsersInGroup(group, new String[] { uidS, givenNameS, snS });
			for(Iterator iter = temp.iterator(); iter.hasNext();){
				String [] values = (String[])iter.next();
                
                retval.put(values[0], values[2]+(values[1] != null?", "+values[1]:""));
			}
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting users in group "+group+" from ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		return retval;
	}
	
	/**
	 * Returns {givenName, surname} for a user, starting from empty strings. A missing given name
	 * leaves index 0 as "", while a directory error leaves both entries as they were when it
	 * occurred.
	 */
	public String[] getForeSureName(String uid){
		String [] retval = new String[] { "", "" };
		try{
			String givenNameS = getUserAttributeGivenNameName();
			String snS = getUserAttributeSNName();

			Attributes attrs = context.getAttributes(getUserDN(uid), new String[] { givenNameS, snS } );

			Attribute givenName = attrs.get(givenNameS);
			Attribute sn = attrs.get(snS);

			if( givenName != null)
				retval[0] = (String)givenName.get();

			retval[1] = (String)sn.get();

		} catch (NamingException ne){
			ComfireLogger.log( "Error getting forename and surename for uid \""+uid+"\" from ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		
		return retval;
	}
	
	public String getMail(String uid){
		String retval = null;
		try{
			retval = getUserAttribute(uid, this.getUserAttributeMailName());
			if( retval == null ) 
				retval = uid+"@"+getQualifiedMailDomain();
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting email address for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
			retval = uid+"@"+getQualifiedMailDomain();
		}
		return retval;
	}
	
	/**
	 * Reads the mail-domain attribute from the entry named by the DNForDefaultMail setting, not
	 * from any user entry. It returns null when the attribute is missing or the lookup fails.
	 */
	public String getQualifiedMailDomain(){
		String retval = null;
		try{
			Name dnForMailDomain = LdapUtility.buildDN(props, classname, "DNForDefaultMail", null);
			String maildomain = getUserAttributeMailDomainName();
			Attributes attrs = context.getAttributes(dnForMailDomain, new String[] { maildomain });
			Attribute attr = attrs.get(maildomain);
			
			if( attr != null )	
				retval = (String)attr.get();
			else
				ComfireLogger.log("Attribute \""+maildomain+"\" not set in User \""+dnForMailDomain.toString()+"\"!", 1);
			
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting qualified maildomain in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}	
		return retval;
	}
	
	/**
	* @return String - Array with imapserver [0] and smtpserver [1]
	*/
	public String[] getMailServer(){
		String retval[] = new String[2];
		
		try{
			Name dnForMailServers = LdapUtility.buildDN(props, classname, "DNForDefaultMail", null);

			String imapserver = getUserAttributeImapServerName();
			String smtpserver = getUserAttributeSmtpServerName();

			Attributes attrs = context.getAttributes(dnForMailServers, new String[] { imapserver, smtpserver });
			Attribute attr = attrs.get(imapserver);
			
			if( attr != null )
				retval[0] = (String)attr.get();
			else{
				ComfireLogger.log("Attribute \""+imapserver+"\" not set in \""+dnForMailServers.toString()+"\", using localhost!", 1);
				retval[0] = "localhost";
			}
				
			attr = attrs.get(smtpserver);
			if( attr != null )
				retval[1] = (String)attr.get();
			else{
				ComfireLogger.log("Attribute \""+smtpserver+"\" not set in \""+dnForMailServers.toString()+"\", using localhost!", 1);
				retval[1] = "localhost";
			}
			
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting imapserver, smtpserver in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
			// A value already read before the error is kept, and only the still-empty slots are
			// filled with "localhost".
			if( retval[0] == null )
				retval[0] = "localhost";
			if( retval[1] == null )
				retval[1] = "localhost";
		}	
		
		return retval;
	}
	
	/**
	 * Returns the user's appointment-days setting as an int. A missing attribute, a directory
	 * error or a non-numeric value all give 5, so the initial -1 is never returned.
	 */
	public int getAppointmentDays(String uid){
		int retval = -1;
		try{
			String days = getUserAttribute(uid, LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributeappointmentDaysName"));
			if( days != null)
				retval = Integer.parseInt(days);
			else
				retval = 5;
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting appointment days for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
			retval = 5;
		} catch (NumberFormatException nfe){
			ComfireLogger.log( "Not a number in appointment days for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(nfe.getMessage(), 1);
			retval = 5;
		}
		return retval;
	}
	
	/**
	 * Same rules as getAppointmentDays, but for the task-days attribute: 5 is returned for a
	 * missing, unreadable or non-numeric value.
	 */
	public int getTaskDays(String uid){
		int retval = -1;
		try{
			String days = getUserAttribute(uid, LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributetaskDaysName"));
			
			if( days != null)
				retval = Integer.parseInt(days);
			else
				retval = 5;
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting task days for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
			retval = 5;
		} catch (NumberFormatException nfe){
			ComfireLogger.log( "Not a number in task days for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(nfe.getMessage(), 1);
			retval = 5;
		}
		return retval;
	}

	/**
	 * A missing time-zone attribute gives "GMT". After a directory error retval is still null, so
	 * null is returned.
	 */
	public String getTimeZone(String uid){
		String retval = null;
		try{
			retval = getUserAttribute(uid, getUserAttributeTimeZoneName());
			if( retval == null ) 
				retval = "GMT";
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting time zone for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		return retval;
	}
	
	/**
	 * Reads the cn of the entry at the group's DN. It is true only if the first cn value exactly
	 * equals the name asked for, with case counted. A "No Such Object" error means the entry is
	 * absent: it gives false without being logged.
	 */
	public boolean existsGroup( String group){
		boolean retval = false;
		try{
			String cnS = (String)LdapUtility.getAttributeName(props, classname, "posixGroupAttributecnName");
			Attributes attrs = context.getAttributes( getGroupDN( group ), new String[] { cnS });
			Attribute cn = attrs.get(cnS);
			
			if( cn != null )
				retval = group.equals((String)cn.get());
		
		} catch (NamingException ne){
			if( ne.getMessage().indexOf("No Such Object") == -1) {
                ComfireLogger.log( "Error while checking if group \""+group+"\" exists in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}
	
	/**
	 * Same check for users, comparing the uid attribute at the user's DN with the given id.
	 */
	public boolean existsUser(String userid){
		boolean retval = false;
		try{
			String uidS = getPosixAccountAttributeUIDName();
			Attributes attrs = context.getAttributes( getUserDN( userid ), new String[] { uidS });
			Attribute uid = attrs.get(uidS);
			
			if( uid != null )
				retval = userid.equals((String)uid.get());
			
		} catch (NamingException ne){
			if( ne.getMessage().indexOf("No Such Object") == -1) {
                ComfireLogger.log( "Error while checking if user \""+userid+"\" exists in ldap!", 1);
                ComfireLogger.log(ne.getMessage(), 1);
            }
		}
		return retval;
	}
	
	/**
	 * A missing attribute gives "EN", while a directory error leaves null.
	 */
	public String getPreferedLanguage(String uid){
		String retval = null;
		try{
			retval = getUserAttribute(uid, this.getUserAttributePreferredLanguageName());
			if( retval == null ) 
				retval = "EN";
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting preferred language for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		return retval;
	}
	
	/**
	 * As with the language, a missing country gives "EN" and a directory error returns null.
	 */
	public String getCountry(String uid){
		String retval = null;
		try{
			retval = getUserAttribute(uid, this.getUserAttributeUserCountryName());
			if( retval == null ) 
				retval = "EN";
		} catch (NamingException ne){
			ComfireLogger.log( "Error getting country for uid \""+uid+"\" in ldap!", 1);
			ComfireLogger.log(ne.getMessage(), 1);
		}
		return retval;
	}
	
	/**
	 * Unlike most lookups here, this one lets directory errors reach the caller. It returns every
	 * value of the alias attribute, or an empty set when the attribute is absent.
	 */
	public Set getAliases(String uid) throws NamingException{
		Set retval = new HashSet();
		String aliasName = (String)LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributealiasName");
		Attributes attrs = context.getAttributes(getUserDN(uid), new String[] { aliasName });
		Attribute aliases = attrs.get(aliasName);
		if( aliases != null ){
			for (int i = 0; i < aliases.size(); i++)
				retval.add(aliases.get(i));
		}
		return retval;
	}
	
	/**
	 * Collects every value of the vaddress attribute as a String, so a non-string value would
	 * raise ClassCastException. Directory errors are thrown to the caller.
	 */
	public Set getVAddresses(String uid) throws NamingException{
		Set retval = new HashSet();
		String vaddressName = (String)LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributevaddressName");
		Attributes attrs = context.getAttributes(getUserDN(uid), new String[] { vaddressName });
		Attribute vaddresses = attrs.get(vaddressName);
		if( vaddresses != null ){
			for (int i = 0; i < vaddresses.size(); i++){
                String vaddress = (String)vaddresses.get(i);

                if( !retval.contains( vaddress ) ){
                    retval.add( vaddress );
                }
            }
		}
		return retval;		
	}
	
	/**
	 * Returns the first value of one attribute of a user, or null when the user entry lacks it.
	 * Callers turn that null into their own defaults.
	 */
	private String getUserAttribute(String uid, String attribute) throws NamingException{
		String retval = null;
		
		Attributes attrs = context.getAttributes(getUserDN(uid), new String[] { attribute });
		Attribute attr = attrs.get(attribute);

		if( attr != null ){	
			retval = (String)attr.get();
		} else {
			ComfireLogger.log("Attribute \""+attribute+"\" not set in user \""+uid+"\", using \"GMT\"!", 1);
		}
		return retval;
	}
	
	/* -------------------- manipulating of attributes -------------------- */
	
	public Map getUserAttributes( String uid, String [] attributes) throws NamingException{
		Map retval = new HashMap();
		
		Attributes attrs = context.getAttributes( getUserDN(uid), attributes );
		
		for(int i=0;i<attributes.length;i++){
			Attribute attr = attrs.get(attributes[i]);
			if( attr != null )
				retval.put( attributes[i], (String)attr.get() );
		}
		return retval;
	}
	
	/**
	 * Each map entry becomes a REPLACE modification, and all of them are sent to the user's entry
	 * in one modifyAttributes call. The array is sized from the map before iteration, so the map
	 * must not change meanwhile. An empty map sends an empty modification list.
	 */
	public void updateUserAttributes( String uid, Map attributes) throws NamingException{
        ModificationItem []  mods = new ModificationItem[attributes.size()];
        String key;
        Attribute attr;

        int i=0;
        for(Iterator iter = attributes.keySet().iterator();iter.hasNext();){
            key = (String)iter.next();

            // The map value is passed as the attribute value without conversion, so it must be a
            // type the directory accepts.
            attr = new BasicAttribute(key, attributes.get(key));

            mods[i++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr);
        }

        context.modifyAttributes(getUserDN(uid), mods);

    }
	
	public String getPosixAccountAttributeUIDName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "posixAccountAttributeuidName");
	}
	
	public String getUserAttributeCNName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "posixAccountAttributecnName");
	}
	
	public String getUserAttributeSNName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributesnName");
	}
	
	public String getUserAttributeGivenNameName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributegivenNameName");
	}
	
	/**
	* mail attribut
	* @return Name of the mail attribute
	* @exception NamingException
	*/
	public String getUserAttributeMailName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributemailName");
	}
	
	public String getUserAttributeMailDomainName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributemailDomainName");
	}
	
	public String getUserAttributeImapServerName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributeimapServerName");
	}
	
	public String getUserAttributeSmtpServerName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributesmtpServerName");
	}
	
	public String getUserAttributeTimeZoneName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributetimeZoneName");
	}
	
	public String getUserAttributePreferredLanguageName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributepreferredLanguageName");
	}
	
	public String getUserAttributeUserCountryName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "OXUserObjectAttributeuserCountryName");
	}
	
	public String getUserAttributeOUName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributeouName");
	}
	
	public String getUserAttributeLName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributelName");
	}
	
	public String getUserAttributeFacsimileName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributefacsimileName");
	}
	
	public String getUserAttributeOName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributeoName");
	}
	
	public String getUserAttributeStreetName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributestreetName");
	}
	
	public String getUserAttributePostalCodeName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributepostalCodeName");
	}
	
	public String getUserAttributeMobileName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributemobileName");
	}
	
	public String getUserAttributeSTName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributestName");
	}
	
	public String getUserAttributeTitleName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributetitleName");
	}
	
	public String getUserAttributeTelephoneNumberName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributetelephoneNumberName");
	}
	
	public String getUserAttributeURIName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributelabeledURIName");
	}
	
	public String getUserAttributeDescriptionName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributedescriptionName");
	}
	
	public String getUserAttributePagerName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "inetOrgPersonAttributepagerName");
	}
	
	public String getUserAttributeOpenLDAPaciName() throws NamingException{
		return LdapUtility.getAttributeName(props, classname, "UserAttributeOpenLDAPaciName");
	}
	
	/**
	 * Gives callers direct access to any attribute-name setting under this class's name.
	 */
	public String getAttributeName(String attribute) throws NamingException{
		return LdapUtility.getAttributeName(props, classname, attribute);
	}
	
	/* --------------------  helper functions  -------------------- */

	/** Escapes a filter value; its '*' stays a wildcard. */
	static String escapeFilterPattern(String pattern){
		if( pattern == null )
			return pattern;
		StringBuffer sb = new StringBuffer(pattern.length());
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Splits the comma-separated UsersPatternSearchObjectClasses setting and trims each entry.
	 * Example: "person, posixAccount" becomes {person, posixAccount}.
	 */
	protected Set getUsersSearchObjectClasses() throws NamingException{
		Set retval = new HashSet();
		String classes = LdapUtility.findProperty( props, classname, "UsersPatternSearchObjectClasses" );
		StringTokenizer st = new StringTokenizer(classes, ",");
		while(st.hasMoreTokens()){
			retval.add( (st.nextToken()).trim() );
		}

		return retval;
	}

	/**
	 * Passes the uid to buildDN under the key "uid" with the UserDN setting. Every per-user read
	 * and the update method address entries through this method.
	 */
	protected Name getUserDN(String uid) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("uid", uid);
		return LdapUtility.buildDN(props, classname, "UserDN", datamap);
	}

	/**
	 * Same as getUserDN for groups: the name goes under the key "gid" with the GroupDN setting.
	 */
	protected Name getGroupDN(String gid) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("gid", gid);
		return LdapUtility.buildDN(props, classname, "GroupDN", datamap);
	}

	/**
	 * Both values are handed to the configured filter, so the filter may match groups by member
	 * uid, by gid number, or by both.
	 */
	protected String getGroupsForUserSearchFilter(String uid, String gid) throws NamingException{
		Map datamap = new HashMap(2);
		datamap.put("uid", uid);
		datamap.put("gidNumber", gid);
		return LdapUtility.getSearchFilter(props, classname, "GroupsForUserSearchFilter", values, datamap);
	}

	/**
	 * Each of these pattern helpers puts the pattern under the key "pattern" and only changes
	 * which configured filter setting is used.
	 */
	protected String getGroupsPatternSearchFilter(String pattern) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("pattern", pattern); 
		return LdapUtility.getSearchFilter(props, classname, "GroupsPatternSearchFilter", values, datamap);
	}

	protected String getUsersPatternSearchFilter(String pattern) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("pattern", pattern);
		return LdapUtility.getSearchFilter(props, classname, "UsersPatternSearchFilter", values, datamap);
	}

	protected String getUsersForeSureNamePatternSearchFilter(String pattern) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("pattern", pattern);
		return LdapUtility.getSearchFilter(props, classname, "UsersForeSureNamePatternSearchFilter", values, datamap);
	}

	protected String getUsersForeSureNameUIDPatternSearch(String pattern) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("pattern", pattern);
		return LdapUtility.getSearchFilter(props, classname, "UsersForeSureNameUIDPatternSearchFilter", values, datamap);
	}
	
	protected String getUsersCNPatternSearchFilter(String pattern) throws NamingException{
		Map datamap = new HashMap(1);
		datamap.put("pattern", pattern);
		return LdapUtility.getSearchFilter(props, classname, "UsersCNPatternSearchFilter", values, datamap);
	}

}
