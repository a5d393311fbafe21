package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.ResourcesHandle;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Array;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Finds the appointments that collide with the appointment of a CalendarDataObject, by the rule
 * of the availability view (CalendarEdit.checkUser): another appointment collides when its time
 * overlaps, it is not shown as free (field03 'date4') and one of the participants takes part in
 * it without having declined it (confirm 'f'), or it books one of the resources. The
 * occurrences of a series are looked at one by one.
 */
public class CalendarConflict {

	private static final String MEMBERS = "SELECT object_id FROM prg_dates_members WHERE member_uid = ANY (?) AND (confirm IS NULL OR lower(confirm) <> 'f')";
	private static final String RESOURCES = "SELECT object_id FROM prg_date_resources WHERE user_right = ANY (?)";

	private nasObject no;
	private CalendarDataObject cdo;

	public CalendarConflict(nasObject no, CalendarDataObject cdo) {
		this.no = no;
		this.cdo = cdo;
	}

	/**
	 * [0] the ids of the colliding appointments of the participants (the users and the members of
	 * the groups), [1] those of the resources (and the members of the resource groups), [2] the
	 * conflicts of single participants ({name, "hard"|"soft", ...}); this check finds none of
	 * those, so [2] stays empty. The appointment itself and the rest of its series do not count.
	 */
	public Vector[] checkConflicts() throws Exception {
		Vector[] v = { new Vector(), new Vector(), new Vector() };
		String tz = (String) no.global.get("TimeZone");
		if (tz == null)
			tz = TimeZone.getDefault().getID();
		long[] range = range(tz);

		HashSet users = new HashSet(((HashMap) cdo.getMembers().get("users")).keySet());
		HashSet resources = new HashSet((HashSet) cdo.getMembers().get("ress"));
		HashSet groups = (HashSet) cdo.getMembers().get("groups");
		HashSet resgroups = (HashSet) cdo.getMembers().get("resgroups");
		if (!groups.isEmpty()) {
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			for (Iterator it = groups.iterator(); it.hasNext();) {
				for (Iterator m = ugh.getFSUsersInGroup((String) it.next()).keySet().iterator(); m.hasNext();)
					users.add(ugh.getMail((String) m.next()));
			}
			ugh.close();
		}
		if (!resgroups.isEmpty()) {
			ResourcesHandle rh = Factory.newResourcesHandle(no.getLDAP());
			for (Iterator it = resgroups.iterator(); it.hasNext();)
				resources.addAll(rh.getResourcesInGroup((String) it.next()));
			rh.close();
		}
		collisions(MEMBERS, users, range, tz, v[0]);
		collisions(RESOURCES, resources, range, tz, v[1]);
		return v;
	}

	/** Start and end of the appointment as entered (user's pattern, time zone tz); whole days for "gtz". */
	private long[] range(String tz) throws Exception {
		String lang = no.getLanguage();
		CalendarBase s = new CalendarBase(tz);
		CalendarBase e = new CalendarBase(tz);
		if ("yes".equals(value("gtz"))) {
			String pattern = GlobalConfig.getDatePattern(lang);
			s.setCalendar(value("date_start"), pattern, tz);
			e.setCalendar(value("date_end"), pattern, tz);
			e.addValue(Calendar.DAY_OF_MONTH, 1);
		} else {
			String pattern = GlobalConfig.getDateTimePattern(lang);
			s.setCalendar(value("date_start") + " " + value("date_start_time"), pattern, tz);
			e.setCalendar(value("date_end") + " " + value("date_end_time"), pattern, tz);
		}
		return new long[] { s.getDate().getTime(), e.getDate().getTime() };
	}

	/** A value of the data object, else of the request. */
	private String value(String key) {
		Object o = cdo.getData(key);
		if (o == null)
			o = no.user.get(key);
		return o == null ? null : o.toString();
	}

	private void collisions(String members, HashSet keys, long[] range, String tz, Vector ids) throws Exception {
		if (keys.isEmpty())
			return;
		String self = value("rs1.prg_dates.intfield01");
		long own = -1;
		try {
			own = Long.parseLong(self);
		} catch (RuntimeException re) {
		}
		PreparedStatement ps = no.con.prepareStatement("SELECT intfield01, timestampfield01, timestampfield02, intfield04, intfield05, field06, field07, field08 FROM prg_dates"
				+ " WHERE timestampfield01 < ? AND timestampfield02 > ? AND (field03 IS NULL OR field03 <> 'date4')"
				+ " AND intfield01 <> ? AND (intfield02 IS NULL OR intfield02 <> ?) AND intfield01 IN (" + members + ")");
		try {
		ps.setTimestamp(1, new Timestamp(range[1]));
		ps.setTimestamp(2, new Timestamp(range[0]));
		ps.setLong(3, own);
		ps.setLong(4, own);
		Array array = no.con.createArrayOf("text", keys.toArray());
		ps.setArray(5, array);
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String id = rs.getString(1);
			long intfield05 = rs.getLong(5);
			boolean master = !rs.wasNull() && intfield05 == 0;
			if (!master || occurs(rs, range, tz)) {
				if (!ids.contains(id))
					ids.add(id);
			}
		}
		rs.close();
		} finally {
		ps.close();
		}
	}

	/** Whether an occurrence of the series in rs overlaps the range. */
	private boolean occurs(ResultSet rs, long[] range, String tz) throws Exception {
		String pattern = GlobalConfig.getDatePattern("DATABASE");
		String t1 = rs.getString(2);
		String t2 = rs.getString(3);
		int dayOffset = rs.getInt(4);
		CalendarBase day = new CalendarBase(tz);
		day.setCalendar(new java.util.Date(range[0]));
		CalendarBase last = new CalendarBase(tz);
		last.setCalendar(new java.util.Date(range[1]));
		String stop = last.getFormatedValue(pattern);
		// every day the appointment touches, as the availability view asks for one day at a time
		for (int i = 0; i < 366; i++) {
			CalendarBase from = new CalendarBase(tz);
			from.setLangCode(no.getLanguage());
			from.setCalendar(day.getDate());
			from.addValue(Calendar.DAY_OF_MONTH, -3 - Math.max(dayOffset, 0));
			CalendarBase to = new CalendarBase(tz);
			to.setLangCode(no.getLanguage());
			to.setCalendar(day.getDate());
			to.addValue(Calendar.DAY_OF_MONTH, 1);
			HashMap found = CalendarRecurringCollection.getCalculatedRecurringDay(no, t1, t2, "field06", rs.getString(6), "field07", rs.getString(7), rs.getString(8), day, from, to, dayOffset);
			for (Iterator it = found.keySet().iterator(); it.hasNext();) {
				String start = (String) it.next();
				String end = (String) ((Map) found.get(start)).get(start);
				CalendarBase s = new CalendarBase(tz);
				s.setCalendar(start, pattern + " HH:mm", tz);
				CalendarBase e = new CalendarBase(tz);
				e.setCalendar(end, pattern + " HH:mm", tz);
				if (s.getDate().getTime() < range[1] && e.getDate().getTime() > range[0])
					return true;
			}
			if (day.getFormatedValue(pattern).equals(stop))
				break;
			day.addValue(Calendar.DAY_OF_MONTH, 1);
		}
		return false;
	}
}
