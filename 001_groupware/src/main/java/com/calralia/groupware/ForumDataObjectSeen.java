package com.calralia.groupware;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

/**
 * The messages of one forum a user has read ("forumdataobjectseen"), kept in prg_forum_seen
 * (forum_id, object_id, username) and as a set of message id strings.
 */
public class ForumDataObjectSeen {

	private String forumId;
	private String userName;
	private HashSet seen = new HashSet();

	public String getForumId() {
		return forumId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public HashSet getSeenMessages() {
		return seen;
	}

	/** Reads the messages the user has read in the forum; on a database error the set stays as it is. */
	public void initSeenMessages(Connection con) {
		try {
			PreparedStatement ps = con.prepareStatement("select object_id from prg_forum_seen where forum_id = ? and username = ?");
			try {
				ps.setString(1, forumId);
				ps.setString(2, userName);
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next())
						seen.add(rs.getString(1));
				} finally {
					rs.close();
				}
			} finally {
				ps.close();
			}
		} catch (SQLException se) {
			System.out.println("Error while reading the seen messages of forum " + forumId + ": " + se.getMessage());
		}
	}

	/** Marks a message as read, once. */
	public void insertSeenMessage(String messageId, Connection con) throws SQLException {
		if (seen.contains(messageId))
			return;
		PreparedStatement ps = con.prepareStatement("insert into prg_forum_seen (forum_id, object_id, username) values (?, ?, ?)");
		try {
			ps.setString(1, forumId);
			ps.setString(2, messageId);
			ps.setString(3, userName);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		seen.add(messageId);
	}
}
