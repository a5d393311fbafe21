package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Hashtable;

/**
 * The pages forum/forum (the forums the user may read), forum/forum_archiv (the archived ones),
 * forum/forum_print and forum/forum_archiv_print (the same to print) and forum/forum_abo (the
 * user's subscriptions), whose rows the pages read as rs1: prg_forums, on forum_abo prg_forum_abo
 * with the forum's title. MESSAGES gives the row's forum "(messages/unread)", as ForumShow does per
 * thread; NEW_FORUM links to forum/forum_new for the users ForumNewEdit lets create a forum. The
 * lists and the archive are paged like the pin board's.
 */
public class ForumOverview extends Management {

	public void onBeforeHtmlLoad(nasObject no) {
		no.global.remove("forumdataobject");
		// the read marks are read again in the forum, so that they match the counts of this page
		no.global.remove("forumdataobjectseen");
		super.onBeforeHtmlLoad(no);
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if(no.name.equals("rs1.prg_forums.field01") || no.name.equals("rs1.prg_forums.created_from")
				|| no.name.equals("rs1.prg_forums.changed_from") || no.name.equals("rs1.prg_forum_abo.email")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if(no.name.equals("rs1.prg_forums.creating_date") || no.name.equals("rs1.prg_forums.changing_date")
				|| no.name.equals("rs1.prg_forum_abo.creating_date")) {
			if(no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,false);
				} catch (ParseException pe) {}
			}
		} else if(no.name.equals("MESSAGES")) {
			Hashtable row = (Hashtable)no.user.get("rs1");
			String forum = row == null ? null : (String)row.get("rs1.prg_forums.intfield01");
			no.value = "";
			if(forum != null && forum.matches("\\d+")) {
				try {
					no.value = messageCount(no,Long.parseLong(forum));
				} catch (SQLException se) {
					System.out.println("Error while counting the messages of forum "+forum+".");
				}
			}
		} else if(no.name.equals("NEW_FORUM")) {
			boolean allowed = true;
			String group = GlobalConfig.getParameter("forum_creating_group");
			if(group != null && group.length() > 0) {
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				allowed = ugh.getGroupsForUser((String)no.global.get("NAS_USER")).contains(group);
				ugh.close();
			}
			if(allowed) {
				no.value = "<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_new&sessionID="+no.getId()+"\"><img src=\""+nasObject.imgDir+"/icons/item_new.png\" alt=\""+no.getCode("f001")+"\" title=\""+no.getCode("f001")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
			} else {
				no.value = "";
			}
		}
	}
	
	public void onGetNumberOfResults(nasObject no) {
		super.onGetNumberOfResults(no);
		String site = null;
		if(no.site.endsWith("forum/forum")) {
			site = "forum/forum";
		} else if(no.site.endsWith("forum/forum_archiv")) {
			site = "forum/forum_archiv";
		}
		if(site != null && no.resultSetName.equals("rs1")) {
			NasResultSet nrs = new NasResultSet(no.con);
			try {
				int results = nrs.getResultSetCount(no.SQLstring);
				String[] am = nrs.getSitePosition(results,no.maxRows,no.maxOnSite,no.act);
				String index = "<td class=\"td-title-lc\" width=\"40%\" nowrap>&nbsp;"+no.getCode("pb017")+"&nbsp;"+am[0]+"&nbsp;/&nbsp;"+am[1]+"</td>";
				index += "</td><td width=\"20%\" align=\"center\" class=\"td-title-lc\" nowrap>";
				index += nrs.getHTMLIndexString(results,no.maxRows,no.getUrl()+"?NAS_ID="+no.getId()+"&sessionID="+no.getId(),site,"inMain",no.getLanguage(),no.resultSetName," | ",no.maxOnSite,no.act,nasObject.imgDir+"preview.png",nasObject.imgDir+"next.png");
				no.totalResults = index;
			} catch (SQLException sqle) {
			}
		}
	}
	
	public void onFirstRepeatIsNull(nasObject no) {
		super.onFirstRepeatIsNull(no);
		if(!no.resultSetName.equals("rs1")) {
			return;
		}
		if(no.site.endsWith("forum/forum") || no.site.endsWith("forum/forum_print")) {
			no.onFirstRepeatIsNull = "<tr><td colspan=\"4\">"+no.getCode("f006")+"</td></tr>";
		} else if(no.site.endsWith("forum/forum_archiv") || no.site.endsWith("forum/forum_archiv_print")) {
			no.onFirstRepeatIsNull = "<tr><td colspan=\"4\">"+no.getCode("f007")+"</td></tr>";
		} else if(no.site.endsWith("forum/forum_abo")) {
			no.onFirstRepeatIsNull = "<tr><td colspan=\"3\">"+no.getCode("f045")+"</td></tr>";
		}
	}
	
	/** "(messages/unread)" of the forum: all its messages and those the user has not marked as read. */
	private static String messageCount(nasObject no, long forum) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select count(distinct e.intfield01), count(distinct e.intfield01) - count(distinct s.object_id) from prg_forum_entries e"
				+" left join prg_forum_seen s on s.object_id = e.intfield01 and s.forum_id = e.intfield02 and s.username = ?"
				+" where e.intfield02 = ?");
		ps.setString(1,(String)no.global.get("NAS_USER"));
		ps.setLong(2,forum);
		ResultSet rs = ps.executeQuery();
		rs.next();
		String count = "("+rs.getLong(1)+"/"+rs.getLong(2)+")";
		ps.close();
		return count;
	}
}
