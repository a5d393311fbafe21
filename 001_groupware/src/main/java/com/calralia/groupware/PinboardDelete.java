package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.SQLException;
import java.text.ParseException;

/**
 * pin_board/pin_board_delete: deletes the notice vkn after the confirmation (NAS_DELETE) when the
 * user has the modify right on it, then returns to pin_board/pin_board. The confirmation page
 * shows the notice as rs1.prg_pin_board.*.
 */
public class PinboardDelete extends Management {

	public PinboardDelete() {
	}

	public void onBeforeHtmlLoad(nasObject no) {
		// the edit and new-entry pages start afresh after leaving them, as on the list pages
		no.global.remove("pinboarddataobjectedit");
		no.global.remove("pinboarddataobject");

		String vkn = (String) no.user.get("vkn");
		if (vkn == null || !vkn.matches("\\d+")) {
			redirect(no, no.getCode("pb026"));
		} else {
			try {
				if (!RightsHandle.hasDeleteAccess(no.con, "prg_pin_board", "prg_pin_board_mod", vkn,
						no.getUser(), no.getMemberInGroups())) {
					redirect(no, no.getCode("pb025"));
				} else if (no.user.containsKey("NAS_DELETE")) {
					new DeleteObjects(no).delPinboardNotice(vkn);
					redirect(no, no.getCode("pb024"));
				}
			} catch (SQLException se) {
				System.out.println("Error while deleting pin board notice " + vkn + ": " + se.getMessage());
				addErrorMessage(no, no.getCode("pberr003"));
			}
		}
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (!no.site.endsWith("pin_board/pin_board_delete"))
			return;
		if (no.name.equals("rs1.prg_pin_board.timestampfield01") || no.name.equals("rs1.prg_pin_board.timestampfield02")) {
			try {
				no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value, false);
			} catch (ParseException pe) {
				// shown as stored
			}
		} else if (no.name.equals("rs1.prg_pin_board.field02")) {
			no.value = TagConvert.replaceTag(TagConvert.removeSpecialTags(no.value), "\n", "<BR>");
		} else if (no.name.startsWith("rs1.prg_pin_board.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		}
	}

	private void redirect(nasObject no, String message) {
		no.user.put("redirect-header", no.getCode("pb018"));
		no.user.put("redirect-message", message);
		no.user.put("redirect", "pin_board/pin_board");
		no.user.put("nameValuePair", "");
		no.site = "redirect";
	}
}
