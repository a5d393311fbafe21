package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;

import java.util.HashMap;

/**
 * Session state of the pin board notice being created ("pinboarddataobject") or edited
 * ("pinboarddataobjectedit"): the form values ("rs1.prg_pin_board.*") and the read and write
 * rights maps, with the same rules as ForumDataObject.
 */
public class PinboardDataObject extends ForumDataObject {

	/** Adds user uid, shown as name, to the selected users of a rights map. */
	public void putUser(HashMap rights, String uid, String name) {
		users(rights).put(uid, name);
	}

	/** The name of user uid from the directory, "surname, forename" as in the selector's lists. */
	public String getForeAndSurename(nasObject no, String uid) {
		UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
		String[] fs = ugh.getForeSureName(uid);
		ugh.close();
		if (fs[0].length() > 0)
			return fs[1] + ", " + fs[0];
		return fs[1];
	}
}
