package com.calralia.groupware;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Builds the SQL of the calendar views and searches on prg_dates and its member tables, as
 * TasksSQL does for tasks. An appointment is in a private folder when its fid is -1: it then
 * belongs to each participant's folder given in prg_dates_members.pfid (member_uid is the
 * participant's mail, the PUID). In a public folder, fid is the folder. Resources are in
 * prg_date_resources (user_right). A series is one master row whose timestamps run from the first
 * start to the last end, so a time range finds it like a single appointment.
 * <p>
 * The views run the text as it is, so values are written as quoted SQL literals (quotes doubled)
 * and folder ids as numbers.
 */
public class CalendarSql {

	private String user;
	private String from;
	private String to;
	private String select = "SELECT * FROM prg_dates ";
	private String order;
	private String folder;
	private String memberInGroups;
	private String timeZoneOffset;
	private HashMap members;
	private HashMap resources;

	public CalendarSql() {
	}

	/**
	 * The appointments of user (PUID) from "from" up to "to", each a database date or date and
	 * time; a date alone means its midnight, so "to" is the first day no longer shown. The flag is
	 * always false at its callers and changes nothing.
	 */
	public CalendarSql(String user, String from, String to, boolean flag) {
		this.user = user;
		this.from = from;
		this.to = to;
	}

	/** The statement up to and including its FROM part. */
	public void setSelect(String select) {
		this.select = select;
	}

	/** The ORDER BY part, or null. */
	public void setOrder(String order) {
		this.order = order;
	}

	public void setUser(String user) {
		this.user = user;
	}

	/** The folder of the view and the user's groups (a quoted SQL list, as in the session). */
	public void setFolder(String folder, String memberInGroups) {
		this.folder = folder;
		this.memberInGroups = memberInGroups;
	}

	public void setMemberInGroups(String memberInGroups) {
		this.memberInGroups = memberInGroups;
	}

	/** The participants (PUID keys) whose appointments are wanted; null or empty for none. */
	public void setMembers(HashMap members) {
		this.members = members == null || members.isEmpty() ? null : members;
	}

	/** The resources (names as keys) whose appointments are wanted; null or empty for none. */
	public void setResources(HashMap resources) {
		this.resources = resources == null || resources.isEmpty() ? null : resources;
	}

	/** A time zone name that PostgreSQL reads, added to the times of the range. */
	public void setTimeZoneOffset(String timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}

	/** The appointments of the private folder in which the user takes part. */
	public StringBuffer getPrivateFolderAppointments() {
		StringBuffer sb = start();
		sb.append(" AND fid = -1 AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ")
			.append(quote(user)).append(" AND (pfid = -1 OR pfid = ").append(id(folder)).append("))");
		return end(sb);
	}

	/** Every appointment the user takes part in, in any folder. */
	public StringBuffer getAllParticipatingAppointments() {
		StringBuffer sb = start();
		sb.append(" AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ").append(quote(user)).append(")");
		return end(sb);
	}

	/**
	 * The appointments of the public folder: all of them when readAll is set, else only those the
	 * user takes part in.
	 */
	public StringBuffer getReadablePublicFolderAppointments(boolean readAll) {
		StringBuffer sb = start();
		sb.append(" AND fid = ").append(id(folder));
		if (!readAll)
			sb.append(" AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ").append(quote(user)).append(")");
		return end(sb);
	}

	/** The user's appointments in the range, for the small month calendar (no order). */
	public StringBuffer getOwnAppointmentsSql() {
		StringBuffer sb = start();
		sb.append(" AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ").append(quote(user)).append(")");
		return sb;
	}

	/**
	 * The appointments in the range that any of the members takes part in or that book any of the
	 * resources; none when neither is given.
	 */
	public StringBuffer getMembersOrResourcesSql() {
		StringBuffer sb = start();
		if (members == null && resources == null) {
			sb.append(" AND 1 = 0");
		} else {
			sb.append(" AND (");
			if (members != null)
				sb.append("intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid IN ").append(in(members)).append(")");
			if (members != null && resources != null)
				sb.append(" OR ");
			if (resources != null)
				sb.append("intfield01 IN (SELECT object_id FROM prg_date_resources WHERE user_right IN ").append(in(resources)).append(")");
			sb.append(")");
		}
		return end(sb);
	}

	/**
	 * The appointment objectId if the user (login) may read it: the creator, a participant (by
	 * login or by one of the user's groups in the rights table), or a reader of its public folder.
	 */
	public String getPermSQL(String objectId) {
		StringBuffer sb = new StringBuffer(select);
		sb.append(" WHERE intfield01 = ").append(id(objectId))
			.append(" AND (created_from = ").append(quote(user))
			.append(" OR intfield01 IN (SELECT object_id FROM prg_date_rights WHERE user_right = ").append(quote(user));
		if (memberInGroups != null && memberInGroups.trim().length() > 0)
			sb.append(" OR group_right IN (").append(memberInGroups).append(")");
		sb.append(") OR fid IN (SELECT pid FROM oxfolder_permissions WHERE orp > 0 AND (entity = ").append(quote(user));
		if (memberInGroups != null && memberInGroups.trim().length() > 0)
			sb.append(" OR entity IN (").append(memberInGroups).append(")");
		sb.append(")))");
		return sb.toString();
	}

	/** Search part: the appointments that overlap the range "from" to "to" (see the constructor). */
	public void getBetweenSQL(StringBuffer sb, String from, String to) {
		sb.append(" AND timestampfield01 < ").append(quote(time(to))).append(" AND timestampfield02 > ").append(quote(time(from)));
	}

	/**
	 * Search part for no folder: the appointments the user takes part in, and those of the public
	 * folders the user's groups may read.
	 */
	public void crossFolderSQL(StringBuffer sb) {
		sb.append(" AND (intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid = ").append(quote(user)).append(")");
		if (memberInGroups != null && memberInGroups.trim().length() > 0)
			sb.append(" OR fid IN (SELECT pid FROM oxfolder_permissions WHERE orp > 0 AND role = 512 AND entity IN (").append(memberInGroups).append("))");
		sb.append(")");
	}

	/** Search part (the caller adds the AND): the public folder; closeBracket adds a ")". */
	public void getPublicFolderSQL(StringBuffer sb, String folder, boolean closeBracket) {
		sb.append(" fid = ").append(id(folder));
		if (closeBracket)
			sb.append(")");
	}

	/** Search part (the caller adds the AND): the public folders of the SQL list folderIn. */
	public void getPublicFolderSQLSub(StringBuffer sb, String folderIn) {
		sb.append(" fid IN ").append(folderIn);
	}

	/**
	 * Search part: the appointments placed in the private folder (a member's pfid is the private
	 * folder the appointment lies in, and a private folder has one owner, so the folder alone
	 * picks the owner's rows; the callers give the login as user, while member_uid holds the
	 * PUID); closeBracket adds a ")".
	 */
	public void getPrivateFolderSQL(StringBuffer sb, String folder, String user, boolean closeBracket) {
		sb.append(" AND fid = -1 AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE pfid = ").append(id(folder)).append(")");
		if (closeBracket)
			sb.append(")");
	}

	/** Search part: the appointments placed in the private folders of the SQL list folderIn. */
	public void getPrivateFolderSQLSub(StringBuffer sb, String user, String folderIn) {
		sb.append(" AND fid = -1 AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE pfid IN ").append(folderIn).append(")");
	}

	/** Search part: the appointments of the private folder that its owner shares. */
	public void getSharedFolderSQL(StringBuffer sb, String folder, String owner) {
		getPrivateFolderSQL(sb, folder, owner, false);
	}

	/** Search part: the appointments any of the members takes part in ("" for none). */
	public StringBuffer getParticipantSQL() {
		StringBuffer sb = new StringBuffer();
		if (members != null)
			sb.append(" AND intfield01 IN (SELECT object_id FROM prg_dates_members WHERE member_uid IN ").append(in(members)).append(")");
		return sb;
	}

	/**
	 * Search part: the appointments that book any of the resources ("" for none), joined with AND
	 * (operator set) or OR.
	 */
	public StringBuffer getResourceSQL(boolean operator) {
		StringBuffer sb = new StringBuffer();
		if (resources != null)
			sb.append(operator ? " AND" : " OR").append(" intfield01 IN (SELECT object_id FROM prg_date_resources WHERE user_right IN ").append(in(resources)).append(")");
		return sb;
	}

	private StringBuffer start() {
		StringBuffer sb = new StringBuffer(select);
		sb.append(" WHERE timestampfield01 < ").append(quote(time(to))).append(" AND timestampfield02 > ").append(quote(time(from)));
		return sb;
	}

	private StringBuffer end(StringBuffer sb) {
		if (order != null)
			sb.append(" ").append(order);
		return sb;
	}

	/** A date alone becomes its midnight; the time zone, when set, is added. */
	private String time(String value) {
		String t = value.trim().indexOf(' ') == -1 ? value.trim() + " 00:00:00" : value.trim();
		return timeZoneOffset == null ? t : t + " " + timeZoneOffset;
	}

	private static String quote(String value) {
		if (value == null)
			return "NULL";
		return "'" + value.replace("'", "''") + "'";
	}

	/** A folder or object id as a number; anything else matches nothing. */
	private static String id(String value) {
		try {
			return String.valueOf(Long.parseLong(value.trim()));
		} catch (RuntimeException e) {
			return "NULL";
		}
	}

	private static String in(HashMap keys) {
		StringBuffer sb = new StringBuffer("(");
		for (Iterator it = keys.keySet().iterator(); it.hasNext();) {
			sb.append(quote(it.next().toString()));
			if (it.hasNext())
				sb.append(", ");
		}
		return sb.append(")").toString();
	}
}
