package com.calralia.groupware;

import java.util.HashSet;

/** The document folders a user has opened in the documents tree ("documentsdirobject"). */
public class OpenFolderData {

	private HashSet open = new HashSet();

	public void setOpen(String folderId) {
		open.add(folderId);
	}

	public void setClose(String folderId) {
		open.remove(folderId);
	}

	public boolean isOpen(String folderId) {
		return open.contains(folderId);
	}
}
