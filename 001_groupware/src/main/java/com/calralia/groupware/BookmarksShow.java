package com.calralia.groupware;

import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLLinkSite;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.sql.NasResultSet;
import com.calralia.tools.tag.TagConvert;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;

/**
 * The page bookmarks/bookmarks_show: one bookmark (request vkn), whose row the page reads from
 * prg_bookmarks as rs1. A user without the read right on it gets the nopriv page. Like
 * BookmarksShowLinkage it keeps the bookmark's links in the session's "templinkobject" and offers
 * edit and delete to users with the modify right. KnowledgeShow does the same for the knowledge
 * base.
 */
public class BookmarksShow extends Management {

	private final String module;
	private final String table;
	private final String code;

	public BookmarksShow() {
		this("bookmarks","prg_bookmarks","bm");
	}

	/** The show page of module: its items in table, texts code018, code019. */
	BookmarksShow(String module, String table, String code) {
		this.module = module;
		this.table = table;
		this.code = code;
	}

	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String)no.user.get("vkn");
		try {
			if(vkn == null || !vkn.matches("\\d+") || !RightsHandle.hasAccess(no.con,table,table+"_read",vkn,(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
				no.site = "nopriv";
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting read rights for "+module+"/show.");
			no.site = "nopriv";
			return;
		}
		
		HashMap h;
		if(no.global.containsKey("templinkobject")) {
			h = (HashMap)no.global.get("templinkobject");
		} else {
			h = new HashMap();
			no.global.put("templinkobject",h);
		}
		HTMLLinkSite hls = new HTMLLinkSite(vkn,table,"field01",no.getUser());
		if(hls.updateTempData(no,h)) {
			addErrorMessage(no,hls.getError());
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		
		if(no.name.equals("EDIT_BUTTON")) {
			try {
				if(RightsHandle.hasAccess(no.con,table,table+"_mod",(String)no.user.get("vkn"),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
					no.value="<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE="+module+"/"+module+"_new&sessionID="+no.getId()+"&vkn="+no.user.get("vkn")+"&type=edit\"><img src=\""+nasObject.imgDir+"/icons/item_edit.png\" alt=\""+no.getCode(code+"018")+"\" title=\""+no.getCode(code+"018")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE="+module+"/"+module+"_delete&sessionID="+no.getId()+"&vkn="+no.user.get("vkn")+"\"><img src=\""+nasObject.imgDir+"/icons/item_delete.png\" alt=\""+no.getCode(code+"019")+"\" title=\""+no.getCode(code+"019")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
				} else {
					no.value="";
				}
			} catch (SQLException se) {
				System.out.println("Error while getting edit rights for "+module+"/show.");
				no.value="";
			}
		} else if(no.name.equals("rs1."+table+".field01") || no.name.equals("rs1."+table+".field02")
				|| no.name.equals("rs1."+table+".created_from") || no.name.equals("rs1."+table+".changed_from")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		} else if(no.name.equals("rs1."+table+".field03")) {
			no.value = TagConvert.replaceTag(TagConvert.removeSpecialTags(no.value),"\n","<br>");
		} else if(no.name.equals("rs1."+table+".creating_date") || no.name.equals("rs1."+table+".changing_date")) {
			if(no.value.length() > 0) {
				try {
					no.value = new FormatDate(no.getLanguage().toLowerCase(),no.getLanguage().toUpperCase()).formatDateFromPostgres(no.value,true);
				} catch (ParseException pe) {}
			}
		} else if(no.name.equals("rs1."+table+".intfield02")) {
			// the id of the folder becomes its path
			try {
				no.value = BookmarksKnowledgeFunctions.getObjectFolderPath(no.value,table+"_folder","",new NasResultSet(no.con));
			} catch (SQLException se) {
				System.out.println("Error while getting directory path in "+module+"/show.");
				no.value = "";
			}
		} else if(no.name.equals("rs1."+table+".user_right")) {
			// the owner's login becomes the name
			if(no.value.length() > 0) {
				UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
				String[] names = ugh.getForeSureName(no.value);
				ugh.close();
				no.value = TagConvert.removeSpecialTags(names[0]+" "+names[1]);
			}
		}
	}
	
}
