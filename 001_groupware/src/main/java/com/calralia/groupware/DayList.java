package com.calralia.groupware;

import com.calralia.server.ComfireLogger;
import com.calralia.server.OCLPermission;
import com.calralia.thread.nasObject;
import com.calralia.tools.OXFolderTools;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The appointment list of one day (calendar/calendar_list): the appointments of the chosen
 * calendar folder (oxfolder_id, else the user's calendar standard folder) that touch the day d
 * (dd.MM.yyyy, or the selects sd, sm, sy), series expanded, ordered by start. Placeholders as in
 * the week and month views: date, prev, next, days, month, year, magic; the list is dayList.
 * It also holds the helpers the month, week and small views call: overlaps and expandArray.
 */
public class DayList extends Management {

	nasObject no;

	/** Midnight of the shown day in the user's time zone. */
	CalendarBase day;

	Map oxfolderobject;

	Map oxfm;

	OCLPermission oclp;

	String mpsfsap = "";

	/**
	 * True when an appointment from start to end touches the range from rangeStart (inclusive) to
	 * rangeEnd (exclusive). An appointment without duration touches the range it starts in.
	 */
	public static boolean overlaps(long rangeStart, long rangeEnd, long start, long end) {
		if (start == end)
			return start >= rangeStart && start < rangeEnd;
		return start < rangeEnd && end > rangeStart;
	}

	/**
	 * A larger array (twice the length) that holds the first count objects of co.
	 */
	public static CalendarObject[] expandArray(CalendarObject[] co, int count) {
		CalendarObject[] expanded = new CalendarObject[Math.max(co.length * 2, count + 1)];
		System.arraycopy(co, 0, expanded, 0, count);
		return expanded;
	}

	public void onBeforeHtmlLoad(nasObject no) {
		this.no = no;
		initDay(no);
		if (!no.global.containsKey("oxfolder_id")) {
			try {
				String oxsf = OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con);
				if (oxsf.length() > 0)
					no.global.put("oxcalendarstandardfolder", oxsf);
				else
					no.site = "nopriv";
			} catch (SQLException sqle) {
				sqle.printStackTrace();
				no.site = "nopriv";
			}
		}
		createFolderDeps(no);
		if (no.user.containsKey("mpsfsap"))
			mpsfsap = "&mpsfsap=checked";
		super.onBeforeHtmlLoad(no);
	}

	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		this.no = no;
		if (no.name.equals("dayList")) {
			writeOutput(dayList(selectDay()));
		} else if (no.name.equals("date")) {
			no.value = weekday() + "&nbsp;" + day.getUserPrefredDateFormat();
		} else if (no.name.equals("prev")) {
			no.value = dayLink(-1, "preview.png", no.getCode("ca022"));
		} else if (no.name.equals("next")) {
			no.value = dayLink(1, "next.png", no.getCode("ca023"));
		} else if (no.name.equals("days")) {
			no.value = select("sd", 1, day.getMonthDays(day.getValue(Calendar.MONTH), day.getValue(Calendar.YEAR)), day.getValue(Calendar.DATE), null);
		} else if (no.name.equals("month")) {
			no.value = select("sm", 0, 11, day.getValue(Calendar.MONTH), monthNames());
		} else if (no.name.equals("year")) {
			int y = day.getValue(Calendar.YEAR);
			no.value = select("sy", y - 5, y + 5, y, null);
		} else if (no.name.equals("magic")) {
			no.value = magic();
		}
	}

	/** The day from the selects sd, sm (0 = January), sy, else from d, else today. */
	void initDay(nasObject no) {
		String tz = (String) no.global.get("TimeZone");
		String today = new CalendarBase(tz).getFormatedValue("dd.MM.yyyy");
		day = new CalendarBase();
		day.setLangCode(no.getLanguage());
		try {
			if (no.user.containsKey("sd") && no.user.containsKey("sm") && no.user.containsKey("sy"))
				no.user.put("d", no.user.get("sd") + "." + (Integer.parseInt((String) no.user.get("sm")) + 1) + "." + no.user.get("sy"));
			day.setCalendar(no.user.containsKey("d") ? (String) no.user.get("d") : today, "dd.MM.yyyy", tz);
		} catch (Exception e) {
			// an unreadable date shows today
			try {
				day.setCalendar(today, "dd.MM.yyyy", tz);
			} catch (Exception ignored) {
			}
		}
		day.setTimeZone(tz);
		no.user.put("d", day.getFormatedValue("dd.MM.yyyy"));
	}

	/**
	 * The appointments of the folder that touch the day, ordered by start. Each is a String[]:
	 * id, title, location, note, whole day ("gtz" or ""), creator, series position for the detail
	 * link ("-1" for none), series id ("" for none), and start and end in milliseconds.
	 */
	Vector selectDay() {
		Vector list = new Vector();
		ResultSet rs = null;
		try {
			String db = GlobalConfig.getDatePattern("DATABASE");
			String dbTime = GlobalConfig.getDateTimePattern("DATABASE");
			long ds = day.getDate().getTime();
			CalendarBase next = new CalendarBase();
			next.setLangCode(no.getLanguage());
			next.setCalendar(day.getDate());
			next.setTimeZone((String) no.global.get("TimeZone"));
			next.addValue(Calendar.DATE, 1);
			long de = next.getDate().getTime();

			FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
			CalendarSql csql = new CalendarSql(no.getPUID(), fd.formatDateForPostgres(day.getUserPrefredDateFormat(), false), fd.formatDateForPostgres(next.getUserPrefredDateFormat(), false), false);
			csql.setSelect("SELECT intfield01, timestampfield01, timestampfield02, field01, field02, field04, field05, field06, field07, field08, intfield02, intfield04, intfield05, created_from FROM prg_dates ");
			csql.setOrder("ORDER BY timestampfield01 ASC");
			String memberingroups = (String) no.global.get("memberingroups");
			if (no.global.containsKey("oxfolder_id"))
				csql.setFolder((String) no.global.get("oxfolder_id"), memberingroups);
			else if (no.global.containsKey("oxcalendarstandardfolder"))
				csql.setFolder((String) no.global.get("oxcalendarstandardfolder"), memberingroups);
			else
				ComfireLogger.log("DEBUG: No folder given!", 10);

			String sql;
			if (OXFolderTools.isFolderPublic(oxfm))
				sql = csql.getReadablePublicFolderAppointments(true).toString();
			else if (OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole() == 1024) {
				csql.setUser(mapOwnerToMail(OXFolderTools.getOwner(oxfm)));
				sql = csql.getPrivateFolderAppointments().toString();
			} else if (OXFolderTools.isFolderPrivate(oxfm) && no.user.containsKey("mpsfsap"))
				sql = csql.getAllParticipatingAppointments().toString();
			else
				sql = csql.getPrivateFolderAppointments().toString();

			rs = new NasResultSet(no.con).getResultSet(sql);
			while (rs.next()) {
				String[] a = new String[10];
				a[0] = rs.getString(1);
				a[1] = rs.getString(4) == null ? " - " : rs.getString(4);
				a[2] = rs.getString(5) == null ? "" : rs.getString(5);
				a[3] = rs.getString(6) == null ? "" : rs.getString(6);
				a[4] = rs.getString(7) == null ? "" : rs.getString(7);
				a[5] = rs.getString(14) == null ? "nobody" : rs.getString(14);
				a[6] = "-1";
				a[7] = rs.getString(11) == null ? "" : rs.getString(11);
				CalendarBase s = new CalendarBase();
				s.setCalendar(rs.getString(2), dbTime);
				CalendarBase e = new CalendarBase();
				e.setCalendar(rs.getString(3), dbTime);
				long ls = s.getDate().getTime();
				long le = e.getDate().getTime();
				String field06 = rs.getString(8);
				String intfield05 = rs.getString(13);
				if ("0".equals(intfield05) && field06 != null) {
					// a series: its first row holds the time of day of start and end as entered
					// (CalendarAction stores it in the server's zone), and how many days (intfield04)
					// lie between an occurrence's start and end; an occurrence is that time of day
					// in the user's zone
					String startTime = s.getFormatedValue("HH:mm");
					String endTime = e.getFormatedValue("HH:mm");
					int if4 = rs.getString(12) == null ? 0 : Integer.parseInt(rs.getString(12));
					CalendarBase from = new CalendarBase();
					from.setLangCode(no.getLanguage());
					from.setCalendar(day.getDate());
					from.addValue(Calendar.DATE, -(Math.max(if4, 0) + 1));
					HashMap recurring = new HashMap();
					recurring.put("changed_exceptions", CalendarRecurringCollection.getChangedExceptions(rs.getString(10), no));
					recurring.put("field06", field06);
					recurring.put("field07", rs.getString(9));
					HashMap occurrences = CalendarRecurringCollection.calculateRecurring(recurring, no.getLanguage(), "field06", "field07", db, from.getUserPrefredDateFormat(), day.getUserPrefredDateFormat(), 0, true, false);
					for (Iterator it = occurrences.keySet().iterator(); it.hasNext();) {
						String date = (String) it.next();
						s.setCalendar(date + " " + startTime, dbTime, (String) no.global.get("TimeZone"));
						e.setCalendar(date + " " + endTime, dbTime, (String) no.global.get("TimeZone"));
						e.addValue(Calendar.DATE, Math.max(if4, 0));
						if (e.getDate().before(s.getDate()))
							e.addValue(Calendar.DATE, 1);
						long os = s.getDate().getTime();
						long oe = e.getDate().getTime();
						if (overlaps(ds, de, os, oe)) {
							String[] o = a.clone();
							o[6] = (String) occurrences.get(date);
							o[8] = String.valueOf(os);
							o[9] = String.valueOf(oe);
							list.add(o);
						}
					}
				} else if (overlaps(ds, de, ls, le)) {
					a[8] = String.valueOf(ls);
					a[9] = String.valueOf(le);
					list.add(a);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
				}
			}
		}
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return Long.compare(Long.parseLong(((String[]) o1)[8]), Long.parseLong(((String[]) o2)[8]));
			}
		});
		return list;
	}

	/** The rows of the list: time, and title (linked) and location when the user may read it. */
	String dayList(Vector appointments) {
		StringBuffer sb = new StringBuffer();
		if (appointments.isEmpty())
			sb.append("<tr><td colspan=\"3\">").append(no.getCode("ca025")).append("</td></tr>\n");
		for (int i = 0; i < appointments.size(); i++) {
			String[] a = (String[]) appointments.get(i);
			sb.append("<tr><td class=\"td-lc-blu-sm\">").append(time(a)).append("</td><td>");
			sb.append(title(a, "calendar/calendar_list")).append("</td><td>");
			sb.append(getRights(a[5]) ? TagConvert.removeSpecialTags(a[2]) : "").append("</td></tr>\n");
		}
		return sb.toString();
	}

	/** "HH:mm - HH:mm" in the user's time zone; the whole day icon for whole day appointments. */
	String time(String[] a) {
		if (a[4].equals("gtz"))
			return "<img src=\"" + nasObject.imgDir + "icons/icon_calendar_24h.png\" border=\"0\">";
		return format(a[8]) + " - " + format(a[9]);
	}

	private String format(String millis) {
		CalendarBase cb = new CalendarBase();
		cb.setLangCode(no.getLanguage());
		cb.setCalendar(new java.util.Date(Long.parseLong(millis)));
		cb.setTimeZone((String) no.global.get("TimeZone"));
		if (cb.getFormatedValue("dd.MM.yyyy").equals(day.getFormatedValue("dd.MM.yyyy")))
			return cb.getFormatedValue(GlobalConfig.getTimePattern(no.getLanguage()));
		return cb.getFormatedValue(GlobalConfig.getDateTimePattern(no.getLanguage()));
	}

	/**
	 * The title, with the series icon for a series, linked to the appointment's details when the
	 * user may read it; backurl is the page the details lead back to.
	 */
	String title(String[] a, String backurl) {
		StringBuffer sb = new StringBuffer();
		if (a[7].length() > 0)
			sb.append("<img src=\"").append(nasObject.imgDir).append("icons/serie_icon.png\" align=\"top\" border=\"0\">&nbsp;");
		if (!getRights(a[5]))
			return sb.append("-").toString();
		sb.append("<a href=\"").append(no.getUrl()).append("?NAS_ID=").append(no.getId()).append("&sessionID=").append(no.getId());
		sb.append("&SITE=calendar/calendar_detail&d=").append(day.getFormatedValue("dd.MM.yyyy")).append("&vkn=").append(a[0]);
		sb.append("&SPO_backurl=").append(backurl).append("&SPO_recpos=").append(a[6]).append("\">");
		sb.append(TagConvert.removeSpecialTags(a[1])).append("</a>");
		return sb.toString();
	}

	/** Read right on an appointment of the folder, as in the month view. */
	boolean getRights(String createdfrom) {
		if (oclp == null)
			return false;
		return oclp.canReadAllObjects() || (oclp.canReadOwnObjects() && no.getUser().equals(createdfrom));
	}

	private String weekday() {
		String[] names = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		return no.getCode("calshow_fullday_" + names[day.getValue(Calendar.DAY_OF_WEEK) - 1]);
	}

	private String[] monthNames() {
		String[] names = { "jan", "feb", "mar", "apr", "mai", "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
		String[] month = new String[12];
		for (int i = 0; i < 12; i++)
			month[i] = no.getCode("calshow_month_" + names[i]);
		return month;
	}

	/** A select that sends its form on change; labels null shows the numbers. */
	private String select(String name, int from, int to, int selected, String[] labels) {
		StringBuffer sb = new StringBuffer("<select name=\"").append(name).append("\" onChange=\"this.form.submit();\" class=\"select-normal\">");
		for (int i = from; i <= to; i++) {
			sb.append("<option value=\"").append(i).append("\"").append(i == selected ? " selected" : "").append(">");
			sb.append(labels == null ? String.valueOf(i) : labels[i]).append("</option>");
		}
		return sb.append("</select>").toString();
	}

	/** The link to the same page for the day offset days away. */
	private String dayLink(int offset, String image, String title) {
		CalendarBase cb = new CalendarBase();
		cb.setCalendar(day.getDate());
		cb.setTimeZone((String) no.global.get("TimeZone"));
		cb.addValue(Calendar.DATE, offset);
		return "<a href=\"" + no.getUrl() + "?sessionID=" + no.getId() + "&NAS_ID=" + no.getId() + "&SITE=" + no.user.get("SITE")
				+ "&d=" + cb.getFormatedValue("dd.MM.yyyy") + mpsfsap + "\"><img src=\"" + nasObject.imgDir + image
				+ "\" align=\"center\" border=\"0\" alt=\"" + title + "\" title=\"" + title + "\"></a>";
	}

	/** The checkbox "all appointments I take part in", where the configuration offers it. */
	private String magic() {
		String checked = no.user.containsKey("mpsfsap") ? "checked" : "";
		String key = null;
		if (OXFolderTools.isFolderPrivate(oxfm) && oclp.getRole() != 1024)
			key = "show_magic_private_folder_checkbox";
		else if (OXFolderTools.isFolderPublic(oxfm))
			key = "show_magic_public_folder_checkbox";
		if (key == null || !"TRUE".equalsIgnoreCase(GlobalConfig.getParameter(key)))
			return "";
		return "<input TYPE=\"CHECKBOX\" NAME=\"mpsfsap\"  VALUE=\"checked\" " + checked + " onClick=\"this.form.submit();\">&nbsp;"
				+ no.getCode(OXFolderTools.isFolderPublic(oxfm) ? "ca039" : "ca038");
	}

	/** The mail (PUID) of a user, who owns a shared private folder. */
	private String mapOwnerToMail(String uid) {
		com.calralia.groupware.ldap.UserGroupHandle ugh = com.calralia.groupware.ldap.Factory.newUserGroupHandle(no.getLDAP());
		try {
			return new com.calralia.tools.html.Participants(new HashMap(), no, ugh, null).getPUIDWithUID(uid);
		} finally {
			ugh.close();
		}
	}

	/**
	 * Loads the folder and the user's permissions on it, as the month view does: a folder that is
	 * no calendar folder redirects to the standard calendar folder, an invisible one is nopriv.
	 */
	void createFolderDeps(nasObject no) {
		try {
			if (no.global.containsKey("oxfolder_id"))
				oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, (String) no.global.get("oxfolder_id"), no.con);
			else if (no.global.containsKey("oxcalendarstandardfolder"))
				oxfolderobject = InitWorker.oxfolderpool.requestOXFolderObject(no.global, (String) no.global.get("oxcalendarstandardfolder"), no.con);
			oxfm = OXFolderTools.getOxFolderObjectFromMap(oxfolderobject);
			if (!OXFolderTools.isFolderCalendar(oxfm)) {
				no.site = "redirect_folder";
				no.user.put("redirect-header", no.getCode("ca041"));
				no.user.put("redirect-message", no.getCode("ca042"));
				no.user.put("redirect", no.user.get("SITE"));
				no.user.put("nameValuePair", "&d=" + no.user.get("d"));
				no.global.put("oxfolder_id", OXFolderTools.getCalendarStandardFolder(no.getUser(), no.con));
			}
			oclp = OXFolderTools.getMergedPermissionsFromMap(oxfolderobject, no.getUser(), (String) no.global.get("memberingroups"), no.con);
			if (!oclp.isFolderVisible())
				no.site = "nopriv";
		} catch (Exception e) {
			e.printStackTrace();
			oxfolderobject = null;
			no.site = "nopriv";
		}
	}

	void writeOutput(String s) {
		try {
			no.out.write(s.getBytes("UTF-8"));
		} catch (IOException ioe) {
		}
	}
}
