package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Checks a pin board notice before it is stored and works out its right type. */
public class PinboardInsert {

	/**
	 * The error text when the notice is shown until a day before the one it is shown from
	 * (both dates as entered, in the pattern of the session language), else null.
	 */
	public String checkFields(nasObject no, PinboardDataObject pdo) {
		SimpleDateFormat f = new SimpleDateFormat(GlobalConfig.getDatePattern(no.global.get("language").toString().toUpperCase()));
		f.setLenient(false);
		try {
			if (f.parse(pdo.dataToSite("rs1.prg_pin_board.timestampfield02")).before(f.parse(pdo.dataToSite("rs1.prg_pin_board.timestampfield01"))))
				return no.getCode("pb007");
		} catch (ParseException pe) {
			return no.getCode("pb015");
		}
		return null;
	}

	/**
	 * The right type chosen on the form when it is "a" (everyone) or "s" (only the owner): the
	 * form then empties both rights maps. Otherwise as ForumInsert.getCorrectType, from the chosen
	 * rights.
	 */
	public String getCorrectType(nasObject no, PinboardDataObject pdo, String allGroupName) {
		String chosen = pdo.dataToSite("rs1.prg_pin_board.group_right");
		if (chosen.equals("a") || chosen.equals("s"))
			return chosen;
		return new ForumInsert().getCorrectType(no, pdo, allGroupName);
	}
}
