package com.calralia.groupware;

/** The knowledge folders a user has opened in the tree ("knowledgeopenfolder"). */
public class KnowledgeDataObjectFolder extends BookmarksDataObjectFolder {
}
