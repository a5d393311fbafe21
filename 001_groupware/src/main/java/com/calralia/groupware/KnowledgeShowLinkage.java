package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLLinkSite;
import com.calralia.tools.RightsHandle;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * The page knowledge/knowledge_show_linkage: the links of one knowledge entry (request vkn), kept
 * in the session's "templinkobject", with edit and delete for users with the modify right; as
 * BookmarksShowLinkage does for bookmarks. A user without the read right on the entry gets the
 * nopriv page, as on knowledge_show.
 */
public class KnowledgeShowLinkage extends Management {
	
	/**
	 * A null value becomes the literal text "null", the same as plain string concatenation would
	 * give; the UTF-8 charset is always supported, so the empty fallback is not reached in
	 * practice.
	 */
	private static String encodeParam(String s) {
		if(s == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(s,"UTF-8");
		} catch (UnsupportedEncodingException uee) {
			return "";
		}
	}
	
	public void onBeforeHtmlLoad(nasObject no) {
		super.onBeforeHtmlLoad(no);
		String vkn = (String)no.user.get("vkn");
		try {
			if(vkn == null || !vkn.matches("\\d+") || !RightsHandle.hasAccess(no.con,"prg_knowledge","prg_knowledge_read",vkn,(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
				no.site = "nopriv";
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting read rights for Knowledge/show linkage.");
			no.site = "nopriv";
			return;
		}
		HashMap h;
		// Both handlers share the same "templinkobject" map in no.global, so linkage state
		// survives between page loads; it is created on first use.
		if(no.global.containsKey("templinkobject")) {
			h = (HashMap)no.global.get("templinkobject");
		} else {
			h = new HashMap();
			no.global.put("templinkobject",h);
		}
		
		HTMLLinkSite hls = new HTMLLinkSite((String)no.user.get("vkn"),"prg_knowledge","field01",no.getUser());
		
		// A true result means the update failed, so its error is shown to the user.
		if(hls.updateTempData(no,h)) {
			addErrorMessage(no,hls.getError());
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		
		
		if(no.name.equals("EDIT_BUTTON")) {
			try {
				// The edit and delete links are built only when the user has the modify right on
				// knowledge entries; otherwise, and on a database error, the placeholder renders empty.
				if(RightsHandle.hasAccess(no.con,"prg_knowledge","prg_knowledge_mod",(String)no.user.get("vkn"),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
					no.value="<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=knowledge/knowledge_new&sessionID="+no.getId()+"&vkn="+encodeParam((String)no.user.get("vkn"))+"&type=edit\"><img src=\""+nasObject.imgDir+"/icons/item_edit.png\" alt=\""+no.getCode("kn018")+"\" title=\""+no.getCode("kn018")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=knowledge/knowledge_delete&sessionID="+no.getId()+"&vkn="+encodeParam((String)no.user.get("vkn"))+"\"><img src=\""+nasObject.imgDir+"/icons/item_delete.png\" alt=\""+no.getCode("kn019")+"\" title=\""+no.getCode("kn019")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
				}else{
					no.value="";
				}
			} catch (SQLException se) {
				System.out.println("Error while getting edit rights for Knowledge/show.");
				no.value="";
			}
		}
		
		if(no.name.equals("rs1.prg_knowledge.field01")) {
			no.value = TagConvert.removeSpecialTags(no.value);
		}
		
		if(no.name.equals("LINKAGE")) {
			HashMap h;
			if(no.global.containsKey("templinkobject")) {
				h = (HashMap)no.global.get("templinkobject");
			} else {
				h = new HashMap();
				no.global.put("templinkobject",h);
			}
			
			HTMLLinkSite hls = new HTMLLinkSite((String)no.user.get("vkn"),"prg_knowledge","field01",no.getUser());
			// The templates are chosen per language under HTMLPATH, for example
			// HTMLPATH/de/linkage/list.htm.
			File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list.htm");
			File act = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list_act.htm");
			
			try {
				hls.putLinkSite(no,h,f,act);
			} catch (IOException ie) {
				System.out.println("Error while sending linkage site.");
			}
			// The linkage site is written out by putLinkSite itself, so the placeholder is cleared
			// even when writing failed.
			no.value = "";
		}
	}
	
}
