package com.calralia.groupware;

import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.tools.MailHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Mails the news of a forum entry to whoever asked for it: the subscribers of the forum
 * (prg_forum_abo) and the authors of the entry and the entries above it in its thread that gave
 * their address for replies (prg_forum_entries.field03). Each gets a mail of their own, with the
 * header X-SLOX-Notification.
 */
public class ForumInform {

	private Connection con;
	private String messageId;
	private String forumId;
	private StringBuffer subject = new StringBuffer();
	private StringBuffer text = new StringBuffer();
	private String header = "";
	/** login -&gt; mail address */
	private HashMap addresses = new HashMap();

	public ForumInform(Connection con) {
		this.con = con;
	}

	/** The entry the news is about, or the one a new entry answers; null for a new thread. */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public void setForumId(String forumId) {
		this.forumId = forumId;
	}

	public void setMailSubject(StringBuffer subject) {
		this.subject = subject;
	}

	public void setMailText(StringBuffer text) {
		this.text = text;
	}

	/** The value of the header X-SLOX-Notification. */
	public void setMailHeader(String header) {
		this.header = header;
	}

	/** Reads the addresses of the forum's subscribers and of the thread's authors. */
	public void initAdresses() throws SQLException {
		PreparedStatement ps = con.prepareStatement("select user_right, email from prg_forum_abo where forum_id = ?");
		ps.setString(1, forumId);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
			add(rs.getString(1), rs.getString(2));
		rs.close();
		ps.close();
		long id;
		try {
			id = Long.parseLong(messageId);
		} catch (RuntimeException re) {
			return;
		}
		ps = con.prepareStatement("select user_right, field03, intfield03 from prg_forum_entries where intfield01 = ?");
		rs = null;
		try {
			// up the thread, at most one step per entry, so a loop cannot hang the page
			for (int depth = 0; depth < 10000; depth++) {
				ps.setLong(1, id);
				rs = ps.executeQuery();
				if (!rs.next()) {
					rs.close();
					break;
				}
				add(rs.getString(1), rs.getString(2));
				id = rs.getLong(3);
				boolean top = rs.wasNull();
				rs.close();
				if (top)
					break;
			}
		} finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
	}

	private void add(String login, String address) {
		if (login != null && address != null && address.trim().length() > 0)
			addresses.put(login, address.trim());
	}

	/** The author does not get a mail about their own entry. */
	public void removePrivateMail(String login) {
		addresses.remove(login);
	}

	/**
	 * Sends the mails over the SMTP server; a mail that can't be sent is reported and the others
	 * still go.
	 */
	public void runInforming(UserGroupHandle ugh, String from, String smtpServer, int smtpPort, String language) {
		HashSet sent = new HashSet();
		for (Iterator it = addresses.keySet().iterator(); it.hasNext();) {
			String login = (String) it.next();
			String address = (String) addresses.get(login);
			if (!sent.add(address))
				continue;
			String[] fs = ugh.getForeSureName(login);
			try {
				MailHandle mh = new MailHandle();
				mh.setSmtp(smtpServer, smtpPort);
				mh.setLanguage(language);
				mh.addHeader("X-SLOX-Notification", header);
				mh.setFrom(from);
				mh.addRecipient(address, (fs[0] + " " + fs[1]).trim());
				mh.setSubject(subject.toString());
				mh.setText(text);
				mh.sendMessage();
			} catch (Exception e) {
				System.out.println("Error while informing " + address + " about forum " + forumId + ": " + e.getMessage());
			}
		}
	}
}
