package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Session state of the address being created or edited ("addressdataobject"): the form values
 * ("rs1.prg_addresses.*" and a few page keys) and the read and write rights maps of the
 * user/group selector ("groups" HashSet, "users" HashMap uid -&gt; name).
 */
public class AddressDataObject {

	private nasObject no;
	private HashMap data = new HashMap();
	private HashMap readRights = new HashMap();
	private HashMap writeRights = new HashMap();

	public AddressDataObject(nasObject no) {
		this.no = no;
	}

	/** Stores the value; a null value removes the key, so the map can go into a Hashtable. */
	public void addData(String key, Object value) {
		if (value == null)
			data.remove(key);
		else
			data.put(key, value);
	}

	/** Takes over every "rs1.prg_addresses.*" value of the request. */
	public void setData(Hashtable user) {
		for (Iterator it = user.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			if (key.toString().startsWith("rs1.prg_addresses."))
				data.put(key, user.get(key));
		}
	}

	public Object getData(String key) {
		return data.get(key);
	}

	public HashMap getData() {
		return data;
	}

	public boolean containsData(String key) {
		return data.containsKey(key);
	}

	public void removeData(String key) {
		data.remove(key);
	}

	public HashMap getReadRights() {
		return readRights;
	}

	public void setReadRights(HashMap readRights) {
		this.readRights = readRights;
	}

	public HashMap getWriteRights() {
		return writeRights;
	}

	public void setWriteRights(HashMap writeRights) {
		this.writeRights = writeRights;
	}

	/** Adds group to the selected groups of a rights map. */
	public void addSelGroup(HashMap rights, String group) {
		BookmarksDataObject.groups(rights).add(group);
	}

	/** Adds user uid to the selected users of a rights map, named from the directory ("surname, given name"). */
	public void addSelUser(HashMap rights, String uid) {
		HashMap users = BookmarksDataObject.users(rights);
		if (users.containsKey(uid))
			return;
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		String[] fs = ugh.getForeSureName(uid);
		ugh.close();
		users.put(uid, fs[0].length() > 0 ? fs[1] + ", " + fs[0] : fs[1]);
	}
}
