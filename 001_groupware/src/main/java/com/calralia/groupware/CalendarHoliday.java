package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The holidays of a user that the calendar shows: public holidays (sys_holiday: holiday, title in
 * a language; userid is the user they apply to, NULL for everyone; a NULL language fits every
 * language) and the user's own days off (usr_holiday: userid, holiday, title). Dates are strings
 * in the database date pattern; titles come HTML-escaped.
 */
public class CalendarHoliday {

	private static final String SQL =
		"SELECT holiday, title FROM sys_holiday WHERE holiday >= ? AND holiday <= ? AND (userid = ? OR userid IS NULL) AND (language = ? OR language IS NULL)"
		+ " UNION ALL SELECT holiday, title FROM usr_holiday WHERE holiday >= ? AND holiday <= ? AND userid = ? ORDER BY 1, 2";

	private nasObject no;
	private String date;
	private String language;

	public CalendarHoliday(nasObject no) {
		this.no = no;
		this.language = no.getLanguage();
	}

	/** The holidays of one day (database pattern) in language. */
	public CalendarHoliday(nasObject no, String date, String language) {
		this.no = no;
		this.date = date;
		this.language = language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/** The day (database pattern) of getDayEntry and getOneDayEntry. */
	public void setDateString(String date) {
		this.date = date;
	}

	/** The holidays of user from start to end (both included): date -&gt; ArrayList of titles. */
	public HashMap getRangeEntries(String user, String start, String end) throws SQLException, ParseException {
		SimpleDateFormat f = new SimpleDateFormat(GlobalConfig.getDatePattern("DATABASE"));
		java.sql.Date s = new java.sql.Date(f.parse(start).getTime());
		java.sql.Date e = new java.sql.Date(f.parse(end).getTime());
		HashMap entries = new HashMap();
		PreparedStatement ps = no.con.prepareStatement(SQL);
		ps.setDate(1, s);
		ps.setDate(2, e);
		ps.setString(3, user);
		ps.setString(4, language == null ? null : language.toUpperCase());
		ps.setDate(5, s);
		ps.setDate(6, e);
		ps.setString(7, user);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String day = f.format(rs.getDate(1));
			ArrayList titles = (ArrayList) entries.get(day);
			if (titles == null) {
				titles = new ArrayList();
				entries.put(day, titles);
			}
			titles.add(TagConvert.removeSpecialTags(rs.getString(2)));
		}
		rs.close();
		ps.close();
		return entries;
	}

	/** The titles of user's holidays on the day, each followed by "&lt;BR&gt;"; "" for none or on an error. */
	public String getDayEntry(String user) {
		StringBuffer sb = new StringBuffer();
		ArrayList titles = day(user);
		for (int i = 0; i < titles.size(); i++)
			sb.append(titles.get(i)).append("<BR>");
		return sb.toString();
	}

	/** Whether the day is a holiday of user. */
	public boolean getOneDayEntry(String user) {
		return !day(user).isEmpty();
	}

	private ArrayList day(String user) {
		try {
			ArrayList titles = (ArrayList) getRangeEntries(user, date, date).get(date);
			if (titles != null)
				return titles;
		} catch (Exception e) {
			System.out.println("Error while reading the holidays of " + user + " on " + date + ": " + e.getMessage());
		}
		return new ArrayList();
	}
}
