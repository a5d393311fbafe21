package com.calralia.groupware;

/**
 * The page knowledge/knowledge_show: one knowledge entry (request vkn), whose row the page reads
 * from prg_knowledge as rs1 (field01 title, field03 text), as BookmarksShow shows a bookmark.
 */
public class KnowledgeShow extends BookmarksShow {

	public KnowledgeShow() {
		super("knowledge","prg_knowledge","kn");
	}
}
