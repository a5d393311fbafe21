package com.calralia.groupware;

/**
 * The threads a user has opened in one forum ("forumdataobjectfolder"): the ids of the opened
 * thread entries and the forum they belong to.
 */
public class ForumDataObjectFolder extends BookmarksDataObjectFolder {

	private String forumId;

	public String getForumId() {
		return forumId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	public void closeAllFolders() {
		getOpenFolders().clear();
	}
}
