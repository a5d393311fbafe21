/*
 * Shows one pin board notice to a user with the read right on it, and edit and delete links to one
 * who may also modify it. onBeforeHtmlLoad runs first: it drops the new and edit form state,
 * checks the read right and stores the modify right in the field modify. onAfterNASGetObject then
 * fills each placeholder, but only on the show page. Because EDIT_BUTTON reads modify, the rights
 * check has to run before the placeholders are filled.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.SQLException;
import java.text.ParseException;

/**
 * pin_board/pin_board_show: one notice (vkn) as rs1.prg_pin_board.*, for users with the read
 * right on it. EDIT_BUTTON links to pin_board_edit and pin_board_delete when the user may
 * modify the notice.
 */
public class PinboardView extends Management {

	/**
	 * Set by onBeforeHtmlLoad; stays false when the read check fails or throws, so EDIT_BUTTON
	 * then stays empty.
	 */
	private boolean modify = false;

	public PinboardView() {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		// the edit and new-entry pages start afresh after leaving them, as on the list pages
		no.global.remove("pinboarddataobjectedit");
		no.global.remove("pinboarddataobject");

		String vkn = (String) no.user.get("vkn");
		try {
			// A missing or non-digit vkn fails before any query, so the rights check only gets
			// digits: "12" goes on, while "12a" or "" leads to nopriv.
			if (vkn == null || !vkn.matches("\\d+")
					|| !RightsHandle.hasAccess(no.con, "prg_pin_board", "prg_pin_board_read", vkn, no.getUser(), no.getMemberInGroups())) {
				no.site = "nopriv";
			} else {
				modify = RightsHandle.hasAccess(no.con, "prg_pin_board", "prg_pin_board_mod", vkn, no.getUser(), no.getMemberInGroups());
			}
		} catch (SQLException se) {
			System.out.println("Error while getting the rights of pin board notice " + vkn + ": " + se.getMessage());
			// A database error counts as having no read right.
			no.site = "nopriv";
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		// On any other site, such as nopriv set above, only the superclass fills the values.
		if (!no.site.endsWith("pin_board/pin_board_show"))
			return;
		if (no.name.equals("rs1.prg_pin_board.timestampfield01") || no.name.equals("rs1.prg_pin_board.timestampfield02")) {
			try {
				no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, false);
			} catch (ParseException pe) {
				// shown as stored
			}
		} else if (no.name.equals("rs1.prg_pin_board.creating_date") || no.name.equals("rs1.prg_pin_board.changing_date")) {
			// Empty creation or change dates are left empty instead of being parsed.
			if (no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, true);
				} catch (ParseException pe) {
					// shown as stored
				}
			}
		} else if (no.name.equals("rs1.prg_pin_board.field02")) {
			// The <BR> tags are added after removeSpecialTags has run, so that call does not act
			// on them.
			no.value = TagConvert.replaceTag(TagConvert.removeSpecialTags(no.value), "\n", "<BR>");
		} else if (no.name.startsWith("rs1.prg_pin_board.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if (no.name.equals("EDIT_BUTTON")) {
			if (modify) {
				// The vkn here has already passed the digit check; the session id is sent both as
				// NAS_ID and as sessionID.
				String link = no.getUrl() + "?NAS_ID=" + no.getId() + "&sessionID=" + no.getId() + "&vkn=" + no.user.get("vkn");
				no.value = "<a href=\"" + link + "&SITE=pin_board/pin_board_edit\"><img src=\"" + nasObject.imgDir + "icons/item_edit.png\" alt=\""
						+ no.getCode("pb031") + "\" title=\"" + no.getCode("pb031") + "\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;<a href=\"" + link
						+ "&SITE=pin_board/pin_board_delete\"><img src=\"" + nasObject.imgDir + "icons/item_delete.png\" alt=\"" + no.getCode("pb032")
						+ "\" title=\"" + no.getCode("pb032") + "\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
			} else {
				no.value = "";
			}
		}
	}
}
