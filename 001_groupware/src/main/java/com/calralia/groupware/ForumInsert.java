package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads the forum "vkn" and its read and write rights (prg_forum_read, prg_forum_mod under the
 * forum's rights id intfield06) into a ForumDataObject, and works out the right type (group_right)
 * that the chosen rights amount to.
 */
public class ForumInsert {

	/** Title, right type and archive flag of the forum "vkn" as "rs1.prg_forums.*". */
	public void putDataInFdo(nasObject no, ForumDataObject fdo, String allGroupName) {
		try {
			PreparedStatement ps = no.con.prepareStatement("select field01, group_right, archiv from prg_forums where intfield01 = ?");
			ps.setLong(1, Long.parseLong((String) no.user.get("vkn")));
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				fdo.updateData("rs1.prg_forums.field01", rs.getString(1));
				fdo.updateData("rs1.prg_forums.group_right", rs.getString(2));
				fdo.updateData("rs1.prg_forums.archiv", rs.getString(3));
			}
			rs.close();
			ps.close();
		} catch (SQLException se) {
			System.out.println("Error while reading forum " + no.user.get("vkn") + ": " + se.getMessage());
		} catch (NumberFormatException nfe) {
			System.out.println("Error while reading forum: no valid vkn.");
		}
	}

	/**
	 * Selects the stored rights in the forum's read and write maps: a row with neither group nor
	 * user, or the right type "a", stands for the "all" group.
	 */
	public void putRightsInFdo(nasObject no, ForumDataObject fdo, String allGroupName) {
		try {
			PreparedStatement ps = no.con.prepareStatement("select group_right, intfield06 from prg_forums where intfield01 = ?");
			ps.setLong(1, Long.parseLong((String) no.user.get("vkn")));
			ResultSet rs = ps.executeQuery();
			String groupRight = null;
			String rightId = null;
			if (rs.next()) {
				groupRight = rs.getString(1);
				rightId = rs.getString(2);
			}
			rs.close();
			ps.close();
			if ("a".equals(groupRight)) {
				fdo.addGroupEntry(fdo.getLeserechte(), allGroupName);
				fdo.addGroupEntry(fdo.getSchreibrechte(), allGroupName);
			} else if (rightId != null) {
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				try {
					readRights(no, ugh, "prg_forum_read", rightId, fdo.getLeserechte(), fdo, allGroupName);
					readRights(no, ugh, "prg_forum_mod", rightId, fdo.getSchreibrechte(), fdo, allGroupName);
				} finally {
					ugh.close();
				}
			}
		} catch (SQLException se) {
			System.out.println("Error while reading the rights of forum " + no.user.get("vkn") + ": " + se.getMessage());
		} catch (NumberFormatException nfe) {
			System.out.println("Error while reading forum rights: no valid vkn.");
		}
	}

	private void readRights(nasObject no, UserGroupHandle ugh, String table, String rightId, HashMap rights, ForumDataObject fdo, String allGroupName) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select group_right, user_right from " + table + " where object_id = ?");
		ps.setLong(1, Long.parseLong(rightId));
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			String group = rs.getString(1);
			String user = rs.getString(2);
			if (group != null) {
				fdo.addGroupEntry(rights, group);
			} else if (user != null) {
				String[] fs = ugh.getForeSureName(user);
				BookmarksDataObject.users(rights).put(user, fs[0].length() > 0 ? fs[1] + ", " + fs[0] : fs[1]);
			} else {
				fdo.addGroupEntry(rights, allGroupName);
			}
		}
		rs.close();
		ps.close();
	}

	/**
	 * "a" when everyone may read and write (the form's right type "a", for which ForumNewEdit
	 * empties both maps, or the "all" group in both maps), "s" when nobody is chosen in either map
	 * (only the owner), else "g".
	 */
	public String getCorrectType(nasObject no, ForumDataObject fdo, String allGroupName) {
		if ("a".equals(no.user.get("rs1.prg_forums.group_right")))
			return "a";
		HashSet readGroups = BookmarksDataObject.groups(fdo.getLeserechte());
		HashSet writeGroups = BookmarksDataObject.groups(fdo.getSchreibrechte());
		if (readGroups.contains(allGroupName) && writeGroups.contains(allGroupName))
			return "a";
		if (readGroups.isEmpty() && BookmarksDataObject.users(fdo.getLeserechte()).isEmpty()
				&& writeGroups.isEmpty() && BookmarksDataObject.users(fdo.getSchreibrechte()).isEmpty())
			return "s";
		return "g";
	}
}
