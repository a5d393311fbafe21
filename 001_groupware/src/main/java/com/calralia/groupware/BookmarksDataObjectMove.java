package com.calralia.groupware;

import java.util.HashSet;

/**
 * The bookmarks and folders a user has ticked for moving ("bdom"), as "bookmark_&lt;id&gt;" and
 * "folder_&lt;id&gt;" strings.
 */
public class BookmarksDataObjectMove {

	private HashSet objects = new HashSet();

	public void addObject(String object) {
		objects.add(object);
	}

	public void removeObject(String object) {
		objects.remove(object);
	}

	public HashSet getObjects() {
		return objects;
	}
}
