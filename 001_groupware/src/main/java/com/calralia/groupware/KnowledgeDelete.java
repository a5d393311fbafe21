package com.calralia.groupware;

import java.sql.SQLException;

/**
 * The page knowledge/knowledge_delete: deletes a knowledge entry or a knowledge folder (request
 * vkn) after the user confirmed it with NAS_DELETE, as BookmarksDelete does for bookmarks: an
 * entry as rs1 (prg_knowledge), a folder as rs2 (prg_knowledge_folder); "marktype"
 * (knowledge|folder, as KnowledgeNewEdit names them) tells which.
 */
public class KnowledgeDelete extends BookmarksDelete {

	public KnowledgeDelete() {
		super("knowledge","prg_knowledge","knowledge","kn");
	}

	void delete(DeleteObjects dobj, String id) throws SQLException {
		dobj.delKnowledge(id);
	}
}
