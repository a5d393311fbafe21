package com.calralia.groupware;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Session state of the bookmark or bookmark folder being created or edited ("bookmarksdataobject"):
 * the form values under their "rs1.&lt;table&gt;.&lt;column&gt;" keys and the read (Leserechte) and
 * write (Schreibrechte) rights maps of the user/group selector, each holding the selected groups
 * under "groups" (HashSet) and the selected users under "users" (HashMap uid -&gt; name).
 */
public class BookmarksDataObject {

	private HashMap daten;
	private HashMap leserechte;
	private HashMap schreibrechte;

	public BookmarksDataObject() {
		daten = new HashMap();
		leserechte = new HashMap();
		schreibrechte = new HashMap();
	}

	/** Stores the value; a null value removes the key, so the map can go into a Hashtable. */
	public void updateData(String key, String value) {
		if (value == null)
			daten.remove(key);
		else
			daten.put(key, value);
	}

	public void removeData(String key) {
		daten.remove(key);
	}

	public boolean containsData(String key) {
		return daten.containsKey(key);
	}

	/** The value of key, or "" when it is not set. */
	public String dataToSite(String key) {
		if (daten.containsKey(key))
			return (String) daten.get(key);
		return "";
	}

	public HashMap getDaten() {
		return daten;
	}

	public HashMap getLeserechte() {
		return leserechte;
	}

	public void setLeserechte(HashMap leserechte) {
		this.leserechte = leserechte;
	}

	/** Drops the read rights; the caller fills the new, empty map again. */
	public void resetLeserechte() {
		leserechte = new HashMap();
	}

	public HashMap getSchreibrechte() {
		return schreibrechte;
	}

	public void setSchreibrechte(HashMap schreibrechte) {
		this.schreibrechte = schreibrechte;
	}

	/** Drops the write rights; the caller fills the new, empty map again. */
	public void resetSchreibrechte() {
		schreibrechte = new HashMap();
	}

	/** Adds group to the selected groups of a rights map. */
	public void addGroupEntry(HashMap rights, String group) {
		groups(rights).add(group);
	}

	static HashSet groups(HashMap rights) {
		HashSet groups = (HashSet) rights.get("groups");
		if (groups == null) {
			groups = new HashSet();
			rights.put("groups", groups);
		}
		return groups;
	}

	static HashMap users(HashMap rights) {
		HashMap users = (HashMap) rights.get("users");
		if (users == null) {
			users = new HashMap();
			rights.put("users", users);
		}
		return users;
	}
}
