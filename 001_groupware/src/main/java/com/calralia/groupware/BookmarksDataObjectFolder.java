package com.calralia.groupware;

import java.util.HashSet;

/**
 * The folders a user has opened in a folder tree (bookmarks: session "bookmarkopenfolder",
 * "bmove", "bmove_target"), as a set of folder id strings.
 */
public class BookmarksDataObjectFolder {

	private HashSet openFolders = new HashSet();

	public void openFolder(String folderId) {
		openFolders.add(folderId);
	}

	public void closeFolder(String folderId) {
		openFolders.remove(folderId);
	}

	public HashSet getOpenFolders() {
		return openFolders;
	}
}
