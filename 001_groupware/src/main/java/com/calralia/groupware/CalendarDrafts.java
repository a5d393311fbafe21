/*
 * Keeps a calendar view's selection of LDAP users and resources, restores it from the session or a
 * saved draft, and saves it as a draft on request. onBeforeHtmlLoad runs before rendering. It
 * restores the two selection maps from nas.global or a loaded draft, handles save requests, merges
 * in results from a free-text search or a chosen group, and publishes the maps back under LDAPGSM
 * and LDAPRSM. onAfterNASGetObject then fills named page objects (the drafts panel, the group
 * select and the list of selected entries) as HTML built from the same maps. Each entry point
 * stores the nasObject in the nas field before calling helpers, because the helpers read it from
 * there.
 */
package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLDraftsSite;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CalendarDrafts extends Management {
	
	/**
	 * Current request object, reassigned in each entry point before makeLdapUsers,
	 * makeLdapUsersInGroups, makeLdapGroups or getSelectedLdapUsers read it.
	 */
	private nasObject nas;
	private String ldap_search;
	private String ldap_group_members;
	/**
	 * Selected users, keyed by uid with the display name as value, as filled by makeLdapUsers and
	 * read by getSelectedLdapUsers.
	 */
	public HashMap gsm;
	/**
	 * Selected resources, each name mapped to itself.
	 */
	public HashMap rsm;
	private UserGroupHandle ugh;

	
	/**
	 * The order matters: maps are restored first, then a draft is loaded or saved, then search or
	 * group results are added. Additions therefore accumulate on the previous selection instead of
	 * replacing it.
	 */
	public void onBeforeHtmlLoad(nasObject nas) {
		HTMLDraftsSite hds = new HTMLDraftsSite("calendar_view", nas.getUser());
		
		HashMap smm = new HashMap();
		if (nas.global.containsKey("LDAPGSM")) {
		    smm = (HashMap) nas.global.get("LDAPGSM");
		}
		HashMap sma = new HashMap();
		if (nas.global.containsKey("LDAPRSM")) {
		    sma = (HashMap) nas.global.get("LDAPRSM");
		}

		long id = -1;
		// hasToLoadDraft returns -1 when no draft is to be loaded. Otherwise the draft's member
		// and read maps replace the session maps, and the id is kept as a string for the drafts
		// panel.
		if ( (id = hds.hasToLoadDraft( nas.user)) != -1) {
		   smm = hds.getMemberFromDraft(id);
		   nas.global.put("LDAPGSM", smm);
		   sma = hds.getReadFromDraft(id);
		   nas.global.put("LDAPRSM", sma);
		   nas.global.put("CALENDAR_DRAFT_ID", new StringBuffer().append(id).toString());
		} else {
		    try {
		        // toString only tests for presence: an absent "hdssavenew" gives null, and the
		        // NullPointerException skips the save. The two save keys are checked
		        // independently, so updateData runs twice when both are present.
		        nas.user.get("hdssavenew").toString();
                if (!hds.updateData(nas.user, smm, sma, new HashMap())) {
		            addErrorMessage(nas, nas.getCode("hdserr001"));
		        }
		    } catch (NullPointerException npe_save) { /*Nothing*/ }
		    try {
                nas.user.get("hdssave").toString();
                if (!hds.updateData(nas.user, smm, sma, new HashMap())) {
		            addErrorMessage(nas, nas.getCode("hdserr001"));
		        }
		    } catch (NullPointerException npe_save) { /*Nothing*/ }
		}
		// Without LDAPGSM, the instance's own map is published under "GSM". Otherwise the field is
		// rebound to the global map, so later puts change the stored map in place.
		if (!nas.global.containsKey("LDAPGSM")) {
				this.nas = nas;
         	nas.global.put("GSM", gsm);
		} else {
     		gsm = (HashMap) nas.global.get("LDAPGSM");
        }
		if (!nas.global.containsKey("LDAPRSM")) {
				this.nas = nas;
         	nas.global.put("RSM", rsm);
		} else {
     		rsm = (HashMap) nas.global.get("LDAPRSM");
        }
		
		
		try {
		    // An absent parameter throws at toString before the assignment, so ldap_search keeps
		    // the value copied from global at the end of the previous call.
		    ldap_search = nas.user.get("ldap_search").toString();
		    nas.global.put("ldap_search", ldap_search);
   		    this.nas = nas;
		    makeLdapUsers();
		} catch (NullPointerException npe) {
			/*No User LDAP-Selection*/
		}
		
		try {
   		    this.nas = nas;

			if (ldap_search == null) {
	 			ldap_group_members = (String) nas.user.get("ldap_group_members");
				if (ldap_group_members != null) {
		 			// "-- DELETE --" is the option value emitted by makeLdapGroups. After
		 			// clearing, ldap_group_members is null, so makeLdapUsersInGroups throws at
		 			// startsWith and the catch below runs, which also drops CALENDAR_DRAFT_ID.
		 			if (ldap_group_members.equals("-- DELETE --")) {
						gsm.clear();
						rsm.clear();
						nas.user.remove("show");
		 				nas.global.remove("ldap_search");
		 				ldap_group_members = null;
		 			}
		 			makeLdapUsersInGroups(); 
				}
			}			
		} catch (NullPointerException npe) {
			// Any NullPointerException in this block, including the delete case, empties the
			// selection and detaches it from a loaded draft.
			gsm.clear();
			rsm.clear();
			nas.user.remove("show");
		 	nas.global.remove("ldap_search");
			ldap_group_members = null;
			nas.global.remove("CALENDAR_DRAFT_ID");
		}
		// The value is re-read from global so the field reflects a removal by the delete path or a
		// search stored earlier in the session.
		ldap_search = (String) nas.global.get("ldap_search");
		
		super.onBeforeHtmlLoad(nas);
	}
	

	public void onAfterNASGetObject(nasObject nas) {
		super.onAfterNASGetObject(nas);
		
		// hdsvkn passes the current draft id to the site. Without a draft, the title, description
		// and def fields are removed so the panel starts empty.
		if (nas.name.equals("DRAFTS")) {
   	    	this.nas = nas;
   	    	
   	    	try {
   	    	    String hdsvkn = nas.global.get("CALENDAR_DRAFT_ID").toString();
   	    	    nas.user.put("hdsvkn", hdsvkn);
   	    	} catch (NullPointerException npen) {
   	    	    nas.user.remove("hdsvkn");
   	    		nas.user.remove("hdsdrafttitle");
				nas.user.remove("hdsdraftdesc");
				nas.user.remove("hdsdraftdef");
   	    	}
   	    	
   	    	FormatDate formatDate = new FormatDate(nas.getLanguage().toLowerCase(), nas.getLanguage().toUpperCase());
   	    	HTMLDraftsSite hds = new HTMLDraftsSite("calendar_view", nas.getUser());
   	    	hds.setFormatDate(formatDate);
      		// For example, HTMLPATH "/srv/html" and language "de" give
      		// "/srv/html/de/drafts/site.htm".
      		File siteFile = new File(new StringBuffer().append(ComfireConfig.properties.getProperty("HTMLPATH")).append('/').append(nas.getLanguage()).append("/drafts/site.htm").toString());
      		try {
      			// Any Throwable from rendering is printed to standard output and not rethrown.
      			hds.putSite(nas.user, siteFile, nas.out);
      		} catch (Throwable t) {
      			System.out.println(t.getMessage());
      			t.printStackTrace(System.out);
      		}
   	    	
  		} else if (nas.name.equals("ldap_groups")) {
			this.nas = nas;
			nas.value = makeLdapGroups((String) nas.user.get("ldap_group_members"));
		} else if (nas.name.equals("ldap_users")) {
  			this.nas = nas;
			nas.value = getSelectedLdapUsers();
		}
	}

	/**
	 * Adds the matches for ldap_search to the existing maps without clearing them. Both maps are
	 * published to global even when ldap_search is null.
	 */
	public void makeLdapUsers() {
		if (ldap_search != null) {
			ugh = Factory.newUserGroupHandle(nas.getLDAP());
			
			ResourcesHandle rh = null;
			try {
			HashMap users = new HashMap();
			users.putAll(ugh.searchFSUidUsers(ldap_search));
			Iterator umf = users.keySet().iterator();
			while (umf.hasNext()) {
				String key = umf.next().toString();
				gsm.put(key, (String) users.get(key));
			}

			rh = Factory.newResourcesHandle(nas.getLDAP());
			Iterator ir = rh.searchResources(ldap_search).iterator();
			while (ir.hasNext()) {
				String r = (String) ir.next();
				rsm.put(r, r);
			}
			} finally {
				if (rh != null) {
					rh.close();
				}
				ugh.close();
			}
		}
		nas.global.put("LDAPGSM", gsm);
		nas.global.put("LDAPRSM", rsm);
	}
	
	public void makeLdapUsersInGroups() {
		// Requires a non-null ldap_group_members. The prefix "[RESOURCES]" is 11 characters long,
		// so substring(11) yields the group name, e.g. "[RESOURCES]Rooms" gives "Rooms".
		if (ldap_group_members.startsWith("[RESOURCES]")) {
			ResourcesHandle rh = Factory.newResourcesHandle(nas.getLDAP());
			Iterator ir = rh.getResourcesInGroup(ldap_group_members.substring(11,ldap_group_members.length())).iterator();
			while (ir.hasNext()) {
				String r = (String) ir.next();
				rsm.put(r, r);
			}
			rh.close();
		} else {		
			// ".ldap_search." is the option makeLdapGroups emits for the current search, whose
			// entries are already in the maps, so no lookup is made.
			if (!ldap_group_members.equals(".ldap_search.")) {
             	ugh = Factory.newUserGroupHandle(nas.getLDAP());
			
				Map users = ugh.getFSUsersInGroup(ldap_group_members);
				Iterator umf = users.keySet().iterator();
				while (umf.hasNext()) {
					String key = umf.next().toString();
					gsm.put(key, (String) users.get(key));
				}
				ugh.close();
			}
		}
		nas.global.put("LDAPGSM", gsm);
		nas.global.put("LDAPRSM", rsm);
	}

	/**
	 * Builds the group select. last is the previously submitted value and marks the matching
	 * option as selected; the onChange submit sends the choice back to onBeforeHtmlLoad. Any
	 * Exception yields an empty string instead of a partial select.
	 */
	public String makeLdapGroups(String last) {
		if (last == null) { 
			last = "";
		}
  		StringBuffer sb = new StringBuffer();
		ResourcesHandle rh = null;
		// ugh is reset so the finally block closes only a handle opened in this call.
		ugh = null;
		try {
			sb.append("<select name=\"ldap_group_members\" onChange=\"this.form.submit();\" class=\"select-normal\">");
			sb.append(new StringBuffer().append("<option value=\"\" >").append(TagConvert.removeSpecialTags(nas.global.get("FULLNAME").toString())).append("</option>").toString());
			if (ldap_search != null) {
				sb.append(new StringBuffer().append("<option value=\".ldap_search.\" selected>").append(TagConvert.removeSpecialTags(ldap_search)).append("</option>").toString());
			}			
   			sb.append(new StringBuffer().append("<option value=\"-- DELETE --\" >-- ").append(nas.getCode("msdelete")).append(" --</option>").toString());
   			
			ugh = Factory.newUserGroupHandle(nas.getLDAP());
			Object[] sortArray = ugh.getGroups().toArray();
			Arrays.sort(sortArray);
			for (int sa = 0; sa < sortArray.length; sa++) {
				String g = (String) sortArray[sa];
  				if (last.equals(g)) { 
  					sb.append(new StringBuffer().append("<option value=\"").append(escapeHtml(g)).append("\" selected>").append(escapeHtml(g)).append("</option>").toString());
  				} else {
  					sb.append(new StringBuffer().append("<option value=\"").append(escapeHtml(g)).append("\" >").append(escapeHtml(g)).append("</option>").toString());
  				}
			}
		
			// Separates user groups from resource groups; like the first option, it has an empty
			// value.
			sb.append("<option value=\"\" >--------</option>");

			rh = Factory.newResourcesHandle(nas.getLDAP());
			sortArray = rh.getGroups().toArray();
			Arrays.sort(sortArray);
			for (int sa = 0; sa < sortArray.length; sa++) {
				String r = (String) sortArray[sa];
  				// Resource groups carry the "[RESOURCES]" prefix, which makeLdapUsersInGroups uses
  				// to tell them from user groups. The comparison with last includes the prefix.
  				if (last.equals(new StringBuffer().append("[RESOURCES]").append(r).toString())) { 
  					sb.append(new StringBuffer().append("<option value=\"[RESOURCES]").append(escapeHtml(r)).append("\" selected>").append(escapeHtml(r)).append("</option>").toString());
  				} else {
  					sb.append(new StringBuffer().append("<option value=\"[RESOURCES]").append(escapeHtml(r)).append("\" >").append(escapeHtml(r)).append("</option>").toString());
  				}
			}

			
			sb.append("</select>");
			return sb.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (rh != null) {
				rh.close();
			}
			if (ugh != null) {
				ugh.close();
			}
		}
	}

	/**
	 * Renders the current selection as a read-only list. The result header appears only when at
	 * least one map has entries.
	 */
	public String getSelectedLdapUsers() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("<select name=\"ldap_users_list\" class=\"select-normal\">");
		if ( (!gsm.isEmpty()) || (!rsm.isEmpty()) ) {
   			sb.append(new StringBuffer().append("<option value=\"\">").append(nas.getCode("msresult")).append("</option>").toString());
		}
		
		FSNameAndUID[] user = new FSNameAndUID[gsm.size()];
		Iterator it = gsm.keySet().iterator();
		
		int j = 0;
		while (it.hasNext()) {
			Object key = it.next();
			user[j] = new FSNameAndUID((String) key, (String) gsm.get(key));
			j++;
		}
			// Users are sorted by display name through FSNameAndUID. Every option is disabled, so
			// browsers show it but neither allow choosing nor submit it.
			Arrays.sort(user);
			for (j=0; j < user.length; j++) {
				sb.append("<option value=\"");
				sb.append(escapeHtml(user[j].getUID()));
				sb.append("\" style=\"color:#b3b3b3\" disabled>");
				sb.append(TagConvert.removeSpecialTags(user[j].getFSName()));
				sb.append("</option>\n");
			}
		
		
		// After the loop, j equals gsm.size(), so the divider appears only when both users and
		// resources are present.
		if ((j > 0) && (!rsm.isEmpty()) ) {
			sb.append("<option value=\"\" style=\"color:#b3b3b3\" disabled>------</option>");
		}

		// Resources follow HashMap iteration order, unsorted, and their values are prefixed with
		// "[RESOURCE]".
		Iterator ir = rsm.keySet().iterator();
		while (ir.hasNext()) {
			String re = (String) ir.next();
			sb.append("<option value=\"");
				sb.append(new StringBuffer().append("[RESOURCE]").append(escapeHtml(re)).toString());
				sb.append("\" style=\"color:#b3b3b3\" disabled>");
				sb.append(escapeHtml(re));
				sb.append("</option>\n");
		}

		sb.append("</select>");
		return sb.toString();
	}
	
	
	/**
	 * Escapes the five HTML-significant characters for use in text and attribute values; for
	 * example, a<"b" becomes a&lt;&quot;b&quot;. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The initial capacity fits input without special characters; the buffer grows as entities
		// are added.
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/*Construktor:*/
	private final void resetFields() {
		ldap_search = null;
		ldap_group_members = null;
		// Each instance starts with its own empty maps; onBeforeHtmlLoad may rebind them to the
		// maps stored in nas.global.
		gsm = new HashMap();
		rsm = new HashMap();
	}

	public CalendarDrafts() {
		resetFields();
	}
	
	/**
	 * Pairs a uid with its display name so users can be sorted by name while keeping the uid for
	 * the option value.
	 */
	private class FSNameAndUID implements Comparable{
		private String fsname;
		private String uid;

		String getFSName() { return fsname; }
		String getUID() {return uid; }
		/**
		 * Compares display names only, using String's case-sensitive order; two users with the
		 * same name compare equal.
		 */
		public int compareTo(Object o) throws ClassCastException {
			FSNameAndUID other = (FSNameAndUID) o;
			return fsname.compareTo(other.getFSName());
		}
		
		/**
		 * The argument order is uid, then name, which matches gsm's key and value.
		 */
		FSNameAndUID(String uid, String fsname) {
			this.uid = uid;
			this.fsname = fsname;
		}
	}
}
