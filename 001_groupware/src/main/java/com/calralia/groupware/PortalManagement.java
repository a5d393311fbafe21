/*
 * Fills the two portal placeholders, NEW_DOCUMENTS and PIN_BOARD, with HTML links. The documents
 * come from the iterator of DocumentsFunctions.getActualDocuments for the user and their groups,
 * limited to the last days() days. The notices come from a single query, which does the period and
 * rights filtering in the database. Both methods log an error and return whatever HTML they built
 * before it.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The portal (portal/): NEW_DOCUMENTS lists the documents new or changed within the last sDays
 * days (session, default 5) that the user may read, through DocumentsFunctions.getActualDocuments,
 * each linked to documents/document_show; PIN_BOARD lists the pin board notices marked for the
 * front page (field03 DisplayInFront) that are shown today and that the user may read, each
 * linked to pin_board/pin_board_show.
 */
public class PortalManagement extends Management {

	private nasObject no;

	public PortalManagement(nasObject no) {
		this.no = no;
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (no.name.equals("NEW_DOCUMENTS"))
			no.value = newDocuments(no);
		else if (no.name.equals("PIN_BOARD"))
			no.value = pinBoard(no);
	}

	/**
	 * A missing sDays (null) or one that is not a number gives 5; "7" gives 7.
	 */
	private static long days(nasObject no) {
		try {
			return Long.parseLong((String) no.global.get("sDays"));
		} catch (Exception e) {
			return 5;
		}
	}

	private static String newDocuments(nasObject no) {
		StringBuffer sb = new StringBuffer();
		Area2Actual documents = DocumentsFunctions.getActualDocuments(no.con, no.getUser(), no.getMemberInGroups());
		try {
			// init has to run before next; the finally releases the documents handle even when
			// reading fails.
			documents.init(days(no));
			while (documents.next()) {
				sb.append("<a href=\"").append(no.getUrlWithId()).append("&SITE=documents/document_show&vkn=").append(documents.getId()).append("\">");
				sb.append(TagConvert.removeSpecialTags(documents.getText())).append("</a><br>\n");
			}
		} catch (Exception e) {
			ComfireLogger.log("ERROR: PORTAL: uid=" + no.getUser() + ": Unable to read the new documents: " + e, 1);
		} finally {
			documents.close();
		}
		return sb.toString();
	}

	private static String pinBoard(nasObject no) {
		StringBuffer sb = new StringBuffer();
		try {
			// SYSDATE is inserted into the SQL text as a database expression, so "today" is the
			// database's date.
			String sysdate = GlobalConfig.getParameter("SYSDATE");
			// A null start or end leaves that side of the period open: a notice starting yesterday
			// with no end is shown today. Group right 'a' is everyone, user_right is the owner,
			// and 'g' uses the group rights SQL from RightsHandle.
			PreparedStatement ps = no.con.prepareStatement("SELECT intfield01, field01, field02, timestampfield01 FROM prg_pin_board WHERE field03 = 'DisplayInFront'"
					+ " AND (timestampfield01 IS NULL OR date(timestampfield01) <= date(" + sysdate + "))"
					+ " AND (timestampfield02 IS NULL OR date(timestampfield02) >= date(" + sysdate + "))"
					+ " AND (group_right = 'a' OR user_right = ? OR (group_right = 'g' AND "
					+ RightsHandle.getObjectSQLRights("intfield06", no.getUser(), "prg_pin_board_read", no.getMemberInGroups())
					+ ")) ORDER BY timestampfield01 DESC");
			ps.setString(1, no.getUser());
			ResultSet rs = ps.executeQuery();
			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
			while (rs.next()) {
				// The first column, intfield01, is the notice id passed as vkn.
				sb.append("<p><a href=\"").append(no.getUrlWithId()).append("&SITE=pin_board/pin_board_show&vkn=").append(rs.getLong(1)).append("\"><b>");
				sb.append(TagConvert.removeSpecialTags(rs.getString(2))).append("</b></a>");
				// A notice without a start date is listed without the date in parentheses.
				if (rs.getTimestamp(4) != null)
					sb.append(" (").append(fd.formatDateFromPostgres(rs.getTimestamp(4), false)).append(")");
				sb.append("<br>\n").append(TagConvert.replaceTag(TagConvert.removeSpecialTags(rs.getString(3)), "\n", "<br>")).append("</p>\n");
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			ComfireLogger.log("ERROR: PORTAL: uid=" + no.getUser() + ": Unable to read the pin board: " + e, 1);
		}
		return sb.toString();
	}
}
