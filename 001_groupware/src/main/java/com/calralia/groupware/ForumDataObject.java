package com.calralia.groupware;

import com.calralia.thread.nasObject;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Session state of the forum being created or edited ("forumdataobject"): the form values
 * ("rs1.prg_forums.*") and the read and write rights maps, as in BookmarksDataObject, with the
 * rules that keep the two maps in step: whoever may write may also read.
 */
public class ForumDataObject extends BookmarksDataObject {

	/** Offers the "all" group in the selector of rights (its "groupu" list of groups to choose). */
	public void addGroupSelect(HashMap rights, String allGroupName) {
		HashSet groupu = (HashSet) rights.get("groupu");
		if (groupu == null) {
			groupu = new HashSet();
			rights.put("groupu", groupu);
		}
		groupu.add(allGroupName);
	}

	/** Removes group from the selected groups of a rights map. */
	public void removeGroup(HashMap rights, String group) {
		groups(rights).remove(group);
	}

	/** Adds every group and user selected in write to read. */
	public void copyRights(HashMap write, HashMap read) {
		groups(read).addAll(groups(write));
		users(read).putAll(users(write));
	}

	/**
	 * After entries left the read rights: drops from write every group and user that may no
	 * longer read, unless everyone ("all" group) may still read.
	 */
	public void removeReadUsersInWrite(nasObject no, HashMap write) {
		HashSet readGroups = groups(getLeserechte());
		if (readGroups.contains(no.getCode("all")))
			return;
		groups(write).retainAll(readGroups);
		users(write).keySet().retainAll(users(getLeserechte()).keySet());
	}
}
