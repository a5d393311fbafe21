package com.calralia.groupware;

import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.ResultSet;
import java.sql.SQLException;

/** Helpers shared by the bookmark and knowledge pages. */
public class BookmarksKnowledgeFunctions {

	/**
	 * The path of a folder of folderTable (parent in intfield02, NULL at the root) as prefix
	 * followed by "/" and each folder name from the root down, HTML-escaped; "/" alone for the
	 * root (an empty or non-numeric id).
	 */
	public static String getObjectFolderPath(String folderId, String folderTable, String prefix, NasResultSet nrs) throws SQLException {
		String path = "";
		long id;
		try {
			id = Long.parseLong(folderId);
		} catch (NumberFormatException nfe) {
			return prefix + "/";
		} catch (NullPointerException npe) {
			return prefix + "/";
		}
		// At most 1000 steps, so a loop in the parents cannot hang the page. The id is a parsed
		// number, so it cannot alter the statement.
		for (int depth = 0; depth < 1000; depth++) {
			ResultSet rs = nrs.getResultSet("select field01, intfield02 from " + folderTable + " where intfield01 = " + id);
			if (!rs.next()) {
				rs.close();
				break;
			}
			path = "/" + TagConvert.removeSpecialTags(rs.getString(1)) + path;
			id = rs.getLong(2);
			boolean root = rs.wasNull();
			rs.close();
			if (root)
				break;
		}
		return prefix + (path.length() == 0 ? "/" : path);
	}
}
