/*
 * Two hooks share the session map "templinkobject" through linkObject. Before the page loads, the
 * handler drops any "forumdataobject" from the session and lets HTMLLinkSite bring that map up to
 * date for the forum in vkn. While the template's placeholders are filled, it escapes the title,
 * builds the button links from rights and ownership looked up in the database, and renders the
 * link list.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLLinkSite;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The page forum/forum_show_linkage: the links of one forum (request vkn), kept in the session's
 * "templinkobject" as BookmarksShowLinkage keeps those of a bookmark, with the buttons of
 * ForumShow: a new message for users with the modify right, edit and delete for the forum's owner.
 */
public class ForumShowLinkage extends Management {
	
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		no.global.remove("forumdataobject");
		
		HTMLLinkSite hls = new HTMLLinkSite((String)no.user.get("vkn"),"prg_forums","field01",no.getUser());
		// A true result is taken as failure, and the link site's error text goes to the page's
		// error messages.
		if(hls.updateTempData(no,linkObject(no))) {
			addErrorMessage(no,hls.getError());
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		String vkn = (String)no.user.get("vkn");
		
		if(no.name.equals("rs1.prg_forums.field01")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if(no.name.equals("EDIT_BUTTON")) {
			no.value = "";
			// A missing or non-numeric vkn leaves the buttons empty. It also keeps Long.parseLong
			// below from throwing.
			if(vkn == null || !vkn.matches("\\d+")) {
				return;
			}
			try {
				// The new-message link needs the modify right (prg_forum_mod), checked against the
				// user and the groups listed in "memberingroups".
				if(RightsHandle.hasAccess(no.con,"prg_forums","prg_forum_mod",vkn,(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
					no.value = "<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_message_new&sessionID="+no.getId()+"&forumid="+vkn+"&initForumMessage=true\"><img src=\""+nasObject.imgDir+"/icons/item_new.png\" alt=\""+no.getCode("f018")+"\" title=\""+no.getCode("f018")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
				}
				PreparedStatement ps = no.con.prepareStatement("select user_right from prg_forums where intfield01 = ?");
				ps.setLong(1,Long.parseLong(vkn));
				ResultSet rs = ps.executeQuery();
				// Edit and delete go to the forum's owner only, so an owner without the modify
				// right still sees these two. A missing forum row shows neither.
				if(rs.next() && no.global.get("NAS_USER").equals(rs.getString(1))) {
					no.value += "<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_new&sessionID="+no.getId()+"&vkn="+vkn+"\"><img src=\""+nasObject.imgDir+"/icons/item_edit.png\" alt=\""+no.getCode("f019")+"\" title=\""+no.getCode("f019")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;"
							+"<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=forum/forum_delete&sessionID="+no.getId()+"&vkn="+vkn+"\"><img src=\""+nasObject.imgDir+"/icons/item_delete.png\" alt=\""+no.getCode("f055")+"\" title=\""+no.getCode("f055")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
				}
				ps.close();
			} catch (SQLException se) {
				System.out.println("Error while checking if User is allowed to edit Forum.");
				// A database error empties the value, so no partly built row of buttons reaches
				// the page.
				no.value = "";
			}
		} else if(no.name.equals("LINKAGE")) {
			HTMLLinkSite hls = new HTMLLinkSite(vkn,"prg_forums","field01",no.getUser());
			// Both templates come from HTMLPATH in the user's language folder; the placeholder's
			// own value is emptied once putLinkSite has used them.
			File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list.htm");
			File act = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list_act.htm");
			try {
				hls.putLinkSite(no,linkObject(no),f,act);
			} catch (IOException ie) {
				System.out.println("Error while sending linkage site.");
			}
			no.value = "";
		}
	}
	
	/** The session's link data, created on first use. */
	private static HashMap linkObject(nasObject no) {
		// Both hooks use this same map, so data updated at load time is what the list shows.
		HashMap h = (HashMap)no.global.get("templinkobject");
		if(h == null) {
			h = new HashMap();
			no.global.put("templinkobject",h);
		}
		return h;
	}
	
}
