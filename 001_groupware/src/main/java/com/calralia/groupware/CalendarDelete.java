package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.MailHandle;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.html.Participants;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Deletes an appointment (calendar/calendar_delete, the delete button of the details, vkn and
 * d). Only with the delete right (CalendarSecurity), else nopriv. The page asks first; NAS_DELETE
 * deletes through DeleteObjects. In a series, spu "a" deletes the whole series; otherwise only the
 * shown occurrence goes: a changed occurrence's own row (DeleteObjects marks its position deleted
 * in the series), or the position global recpos of the series, which is added to the series'
 * deleted positions (field07). A series shown without a position goes as a whole. The other
 * participants get the mail mail/date_removed.htm, as removed participants do. Then the page
 * leads back to global backurl.
 */
public class CalendarDelete extends Management {

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String) no.user.get("vkn");
		long id;
		try {
			id = Long.parseLong(vkn);
		} catch (Exception e) {
			no.site = "nopriv";
			return;
		}
		if (!new CalendarSecurity(no, vkn).secureDelete()) {
			no.site = "nopriv";
			return;
		}
		if (!no.user.containsKey("NAS_DELETE"))
			return;
		try {
			String series = null, position = null;
			PreparedStatement ps = no.con.prepareStatement("SELECT intfield02, intfield05 FROM prg_dates WHERE intfield01 = ?");
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				series = rs.getString(1);
				position = rs.getString(2);
			}
			rs.close();
			ps.close();
			String recpos = (String) no.global.get("recpos");
			boolean occurrence = recpos != null && !recpos.equals("-1");
			boolean master = "0".equals(position);

			DeleteObjects delo = new DeleteObjects(no);
			if (series != null && ("a".equals(no.user.get("spu")) || (master && !occurrence))) {
				informParticipants(no, seriesMaster(no, Long.parseLong(series)), false);
				ps = no.con.prepareStatement("SELECT intfield01 FROM prg_dates WHERE intfield02 = ? ORDER BY intfield05 DESC");
				ps.setLong(1, Long.parseLong(series));
				rs = ps.executeQuery();
				while (rs.next())
					delo.delAppointment(rs.getString(1), false);
				rs.close();
				ps.close();
			} else if (series != null && master) {
				informParticipants(no, id, true);
				deleteOccurrence(no, id, Integer.parseInt(recpos));
			} else {
				informParticipants(no, id, false);
				delo.delAppointment(String.valueOf(id));
			}
			no.global.remove("recpos");

			no.site = "redirect";
			no.user.put("redirect-header", no.getCode("ca016"));
			no.user.put("redirect-message", no.getCode("cadeleteok"));
			no.user.put("redirect", no.global.containsKey("backurl") ? no.global.get("backurl") : "calendar/calendar");
			no.user.put("nameValuePair", no.user.containsKey("d") ? "&d=" + no.user.get("d") : "");
		} catch (Exception e) {
			ComfireLogger.log("ERROR: Unable to delete appointment: " + vkn, 1);
			e.printStackTrace();
			addErrorMessage(no, no.getCode("cacdelete"));
		}
	}

	/** The appointment's values on the page asking to delete it. */
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if (no.name.equals("rs1.prg_dates.timestampfield01") || no.name.equals("rs1.prg_dates.timestampfield02")) {
			try {
				CalendarBase cb = new CalendarBase();
				cb.setCalendar(no.value, GlobalConfig.getDateTimePattern("DATABASE"));
				// a series (intfield05 0) keeps its times of day as entered, in the server's zone (CalendarAction.checkDS)
				java.util.Hashtable row = (java.util.Hashtable) no.user.get("rs1");
				cb.setTimeZone(row != null && "0".equals(row.get("rs1.prg_dates.intfield05")) ? java.util.TimeZone.getDefault().getID() : (String) no.global.get("TimeZone"));
				no.value = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase())
						.formatDateFromPostgres(cb.getFormatedValue(GlobalConfig.getDateTimePattern("DATABASE")), true);
			} catch (Exception e) {
				// the value stays as the database gives it
			}
		} else if (no.name.startsWith("rs1.prg_dates.")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		}
	}

	private static long seriesMaster(nasObject no, long series) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("SELECT intfield01 FROM prg_dates WHERE intfield02 = ? AND intfield05 = 0");
		ps.setLong(1, series);
		ResultSet rs = ps.executeQuery();
		long master = rs.next() ? rs.getLong(1) : series;
		rs.close();
		ps.close();
		return master;
	}

	/** Adds the position to the deleted positions (field07) of the series' first row. */
	private static void deleteOccurrence(nasObject no, long master, int position) throws SQLException {
		Set deleted = new LinkedHashSet();
		PreparedStatement ps = no.con.prepareStatement("SELECT field07 FROM prg_dates WHERE intfield01 = ?");
		ps.setLong(1, master);
		ResultSet rs = ps.executeQuery();
		if (rs.next() && rs.getString(1) != null && rs.getString(1).length() > 0)
			deleted.addAll(java.util.Arrays.asList(rs.getString(1).split(",")));
		rs.close();
		ps.close();
		deleted.add(String.valueOf(position));
		StringBuffer field07 = new StringBuffer();
		for (java.util.Iterator it = deleted.iterator(); it.hasNext();)
			field07.append(field07.length() > 0 ? "," : "").append(it.next());
		ps = no.con.prepareStatement("UPDATE prg_dates SET changing_date = " + GlobalConfig.getParameter("SYSDATE") + ", field07 = ?, changed_from = ? WHERE intfield01 = ?");
		ps.setString(1, field07.toString());
		ps.setString(2, no.getFullName());
		ps.setLong(3, master);
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Mails the participants of the appointment, but the user, that it is gone: title, location,
	 * start and end; for one occurrence of a series its day d. A failure is only logged.
	 */
	private static void informParticipants(nasObject no, long id, boolean occurrence) {
		try {
			HashMap data = new HashMap();
			PreparedStatement ps = no.con.prepareStatement("SELECT field01, field02, timestampfield01, timestampfield02, intfield05 FROM prg_dates WHERE intfield01 = ?");
			ps.setLong(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				data.put("rs1.prg_dates.field01", rs.getString(1) == null ? "" : rs.getString(1));
				data.put("rs1.prg_dates.field02", rs.getString(2) == null ? "" : rs.getString(2));
				// a series (intfield05 0) keeps its times of day as entered, in the server's zone (CalendarAction.checkDS)
				String zone = "0".equals(rs.getString(5)) ? java.util.TimeZone.getDefault().getID() : (String) no.global.get("TimeZone");
				putDate(no, data, "date_start", rs.getString(3), occurrence, zone);
				putDate(no, data, "date_end", rs.getString(4), occurrence, zone);
			}
			rs.close();
			ps.close();

			HashMap recipients = new HashMap();
			UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
			try {
				Participants p = new Participants(new HashMap(), no, ugh, null);
				ps = no.con.prepareStatement("SELECT member_uid, member_name FROM prg_dates_members WHERE object_id = ?");
				ps.setLong(1, id);
				rs = ps.executeQuery();
				while (rs.next()) {
					String member = rs.getString(1);
					if (member == null || member.equals(no.getPUID()) || member.equals(no.getUser()))
						continue;
					if (member.indexOf("@") == -1)
						p.getOrFillMailAndFullName(member, recipients);
					else
						recipients.put(member, rs.getString(2) == null ? "" : rs.getString(2));
				}
				rs.close();
				ps.close();
			} finally {
				ugh.close();
			}
			if (recipients.isEmpty())
				return;

			MailHandle mh = new MailHandle();
			mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
			mh.setLanguage(no.getLanguage());
			mh.setFrom(no.getUserEmail());
			mh.setRecipients(recipients);
			mh.setTemplate(new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/date_removed.htm"));
			mh.setData(data);
			mh.sendMessage();
		} catch (Exception e) {
			ComfireLogger.log("ERROR: Unable to inform the participants of appointment " + id + ": " + e, 1);
		}
	}

	/** key (user's date format) and key_time (HH:mm) in the zone; the day d for one occurrence. */
	private static void putDate(nasObject no, HashMap data, String key, String timestamp, boolean occurrence, String zone) throws Exception {
		CalendarBase cb = new CalendarBase();
		cb.setLangCode(no.getLanguage());
		cb.setCalendar(timestamp, GlobalConfig.getDateTimePattern("DATABASE"));
		cb.setTimeZone(zone);
		data.put(key + "_time", cb.getFormatedValue("HH:mm"));
		if (occurrence && no.user.containsKey("d"))
			cb.setCalendar((String) no.user.get("d"), "dd.MM.yyyy", (String) no.global.get("TimeZone"));
		data.put(key, cb.getUserPrefredDateFormat());
	}
}
