/*
 * Works in two phases. onBeforeHtmlLoad drops the cached forum object and validates the forum id.
 * It then checks ownership and either deletes the forum and redirects, or adds the confirmation
 * message. onAfterNASGetObject then formats the forum fields shown as rs1. isOwner and deleteForum
 * both work on the request's connection no.con.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.consolidation.Consolidation;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.tag.TagConvert;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;

/**
 * The page forum/forum_delete: deletes a forum (request vkn) with its messages, the marks of read
 * messages, the subscriptions, its rights and links. Only the forum's owner may, as ForumShow
 * offers the delete button only to him; anyone else gets the nopriv page. Without NAS_DELETE the
 * page asks for confirmation and shows the forum as rs1.
 */
public class ForumDelete extends Management {

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		no.global.remove("forumdataobject");
		String vkn = (String)no.user.get("vkn");
		try {
			// The digit check runs before isOwner, so Long.parseLong there sees only digits. A
			// missing id, a non-numeric one or another user's forum all lead to nopriv.
			if(vkn == null || !vkn.matches("\\d+") || !isOwner(no,vkn)) {
				no.site = "nopriv";
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting the owner of forum "+vkn+" in forum delete.");
			no.site = "nopriv";
			return;
		}
		
		// Only a request carrying NAS_DELETE deletes. Without it, f056 is added and the page is
		// shown as the confirmation prompt.
		if(no.user.containsKey("NAS_DELETE")) {
			try {
				deleteForum(no,vkn);
				// The session's opened threads and read marks refer to the deleted forum, so they
				// are dropped with it.
				no.global.remove("forumdataobjectfolder");
				no.global.remove("forumdataobjectseen");
				no.user.put("redirect-header",no.getCode("f055"));
				no.user.put("redirect-message",no.getCode("f057"));
				no.user.put("redirect","forum/forum");
				no.site = "redirect";
			} catch (SQLException se) {
				System.out.println("Error while deleting forum "+vkn+".");
				System.out.println(se.getMessage());
				// On a database error the page stays forum_delete and shows the f051 message
				// instead of redirecting.
				addErrorMessage(no,no.getCode("f051"));
			}
		} else {
			addErrorMessage(no,no.getCode("f056"));
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		if(no.name.equals("rs1.prg_forums.field01") || no.name.equals("rs1.prg_forums.created_from")
				|| no.name.equals("rs1.prg_forums.changed_from")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if(no.name.equals("rs1.prg_forums.creating_date") || no.name.equals("rs1.prg_forums.changing_date")) {
			// An empty date stays empty, and a value the formatter cannot parse is shown
			// unchanged.
			if(no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,true);
				} catch (ParseException pe) {}
			}
		}
	}
	
	private boolean isOwner(nasObject no, String vkn) throws SQLException {
		PreparedStatement ps = no.con.prepareStatement("select user_right from prg_forums where intfield01 = ?");
		try {
			ps.setLong(1,Long.parseLong(vkn));
			ResultSet rs = ps.executeQuery();
			// Ownership means the forum's user_right equals the session's NAS_USER. A missing
			// forum row gives false.
			return rs.next() && no.global.get("NAS_USER").equals(rs.getString(1));
		} finally {
			ps.close();
		}
	}
	
	private void deleteForum(nasObject no, String vkn) throws SQLException {
		long id = Long.parseLong(vkn);
		Consolidation cons = new Consolidation(no.con);
		// The rights id is fetched before any delete and names the rights rows handled after them.
		String intfield06 = cons.getRightID(vkn,"prg_forums");
		String[] deletes = {
			"delete from prg_forum_entries where intfield02 = ?",
			"delete from prg_forum_seen where forum_id = ?",
			"delete from prg_forum_abo where forum_id = ?",
			"delete from prg_forums where intfield01 = ?"
		};
		// Entries, read marks and subscriptions are deleted before the forum row itself, each with
		// its own statement.
		for(int i = 0; i < deletes.length; i++) {
			PreparedStatement ps = no.con.prepareStatement(deletes[i]);
			try {
				ps.setLong(1,id);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
		}
		// the rights rows go only when no other forum shares them
		if(cons.deleteRights(vkn,intfield06,"prg_forums")) {
			RightsHandle.deleteRights(no.con,"prg_forum_read",intfield06);
			RightsHandle.deleteRights(no.con,"prg_forum_mod",intfield06);
		}
		new DeleteObjects(no).delLinks(vkn);
	}
}
