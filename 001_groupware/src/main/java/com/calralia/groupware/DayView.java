package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

import java.util.Calendar;
import java.util.Vector;

/**
 * The day view. calendar/calendar shows the day's appointments of the chosen calendar folder
 * (selected as DayList does) in time slots of interval_in_minutes from 7 to 17 o'clock, whole
 * day appointments first (placeholder dayView); each slot links to a new appointment.
 * calendar/team shows the team grid of DayTeamView for the day (teamView) and its participant
 * selection (participants). The other placeholders are those of DayList.
 */
public class DayView extends DayList {

	/** The slots from 7 to 17 o'clock, as in the team view. */
	private static final int START_HOUR = 7, END_HOUR = 17;

	public void onBeforeHtmlLoad(nasObject no) {
		if (no.site.endsWith("calendar/team")) {
			// the team view reads its appointments itself, no folder
			this.no = no;
			initDay(no);
		} else {
			super.onBeforeHtmlLoad(no);
		}
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		try {
			if (no.name.equals("dayView")) {
				writeOutput(dayView(selectDay()));
			} else if (no.name.equals("teamView")) {
				new DayTeamView().initDayTeamView(no, day);
			} else if (no.name.equals("participants")) {
				new DayTeamView().participants(no);
			}
		} catch (Exception e) {
			ComfireLogger.log("ERROR: DayView: uid=" + no.getUser() + ": " + e, 1);
			e.printStackTrace();
		}
	}

	/**
	 * The rows of the day: the whole day appointments, then one row per slot with the
	 * appointments that start in it; those starting before the first slot (or on an earlier day)
	 * are in the first, those starting after the last slot in the last.
	 */
	String dayView(Vector appointments) {
		int interval = 30;
		try {
			interval = Integer.parseInt(GlobalConfig.getParameter("interval_in_minutes"));
		} catch (NumberFormatException nfe) {
			// default 30
		}
		StringBuffer sb = new StringBuffer();
		StringBuffer whole = new StringBuffer();
		for (int i = 0; i < appointments.size(); i++) {
			String[] a = (String[]) appointments.get(i);
			if (a[4].equals("gtz"))
				whole.append(entry(a));
		}
		if (whole.length() > 0)
			sb.append("<tr><td class=\"td-lc-blu-sm\">").append("<img src=\"").append(nasObject.imgDir).append("icons/icon_calendar_24h.png\" border=\"0\">").append("</td><td>").append(whole).append("</td></tr>\n");

		long first = day.getDate().getTime() + START_HOUR * 3600000L;
		for (int minute = START_HOUR * 60; minute <= END_HOUR * 60; minute += interval) {
			CalendarBase slot = new CalendarBase();
			slot.setLangCode(no.getLanguage());
			slot.setCalendar(day.getDate());
			slot.setTimeZone((String) no.global.get("TimeZone"));
			slot.addValue(Calendar.MINUTE, minute);
			long start = slot.getDate().getTime();
			String from = slot.getFormatedValue("HH:mm");
			slot.addValue(Calendar.MINUTE, interval);
			long end = minute + interval > END_HOUR * 60 ? Long.MAX_VALUE : slot.getDate().getTime();
			String to = slot.getFormatedValue("HH:mm");

			sb.append("<tr><td class=\"td-lc-blu-sm\"><a href=\"").append(no.getUrl()).append("?sessionID=").append(no.getId()).append("&NAS_ID=").append(no.getId());
			sb.append("&SITE=calendar/cal_edit_new&ac=n&d=").append(day.getFormatedValue("dd.MM.yyyy"));
			sb.append("&date_start=").append(day.getUserPrefredDateFormat()).append("&date_end=").append(day.getUserPrefredDateFormat());
			sb.append("&date_start_time=").append(from).append("&date_end_time=").append(to).append("&SPO_backurl=calendar/calendar\">");
			sb.append(from).append("</a></td><td>");
			for (int i = 0; i < appointments.size(); i++) {
				String[] a = (String[]) appointments.get(i);
				long s = Long.parseLong(a[8]);
				if (!a[4].equals("gtz") && s < end && (s >= start || start == first))
					sb.append(entry(a));
			}
			sb.append("&nbsp;</td></tr>\n");
		}
		return sb.toString();
	}

	/** One appointment of a slot: time, title (linked when readable) and location. */
	private String entry(String[] a) {
		StringBuffer sb = new StringBuffer();
		if (!a[4].equals("gtz"))
			sb.append(time(a)).append("&nbsp;");
		sb.append(title(a, "calendar/calendar"));
		if (getRights(a[5]) && a[2].length() > 0)
			sb.append(" (").append(TagConvert.removeSpecialTags(a[2])).append(")");
		return sb.append("<BR>").toString();
	}
}
