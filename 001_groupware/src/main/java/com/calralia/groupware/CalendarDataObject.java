package com.calralia.groupware;

import com.calralia.server.OCLPermission;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Session state of the appointment being created or edited ("calendardataobject"): the form and
 * recurrence values ("rs1.prg_dates.*", "date_start", "ds", ...; the folder object under "oxfm"),
 * the participants (members: "users" HashMap PUID -&gt; name, "groups" HashSet, "ress" HashSet of
 * resources, "resgroups" HashSet of resource groups), the participants' confirmations
 * (PUID -&gt; flag) and the user's permission on the folder.
 */
public class CalendarDataObject {

	private HashMap data = new HashMap();
	private HashMap members = new HashMap();
	private HashMap confirmation;
	private OCLPermission permission;

	public CalendarDataObject() {
		members.put("users", new HashMap());
		members.put("groups", new HashSet());
		members.put("ress", new HashSet());
		members.put("resgroups", new HashSet());
	}

	/** All values; also the data of the notification mails. */
	public HashMap getData() {
		return data;
	}

	public Object getData(String key) {
		return data.get(key);
	}

	/** The text value of key, or null when it is not set. */
	public String dataToSite(String key) {
		return (String) data.get(key);
	}

	public void updateData(String key, String value) {
		data.put(key, value);
	}

	public void updateData(String key, Map value) {
		data.put(key, value);
	}

	public void deleteData(String key) {
		data.remove(key);
	}

	public HashMap getMembers() {
		return members;
	}

	public void addUserEntry(HashMap members, String puid, String name) {
		((HashMap) members.get("users")).put(puid, name);
	}

	public void addGroupEntry(HashMap members, String group) {
		((HashSet) members.get("groups")).add(group);
	}

	public void addRessEntry(HashMap members, String resource) {
		((HashSet) members.get("ress")).add(resource);
	}

	/** PUID -&gt; confirmation flag; null until set. */
	public HashMap getConfirmation() {
		return confirmation;
	}

	public void setConfirmation(HashMap confirmation) {
		this.confirmation = confirmation;
	}

	public OCLPermission getPermission() {
		return permission;
	}

	public void setPermission(OCLPermission permission) {
		this.permission = permission;
	}
}
