/*
 * Renders the bookmark show page's link list and its edit and delete icons, guarded by the
 * bookmark rights tables. onBeforeHtmlLoad runs first: it denies the page unless the user may read
 * the bookmark whose id is in vkn, then refreshes the link data kept in the global map
 * templinkobject. onAfterNASGetObject is then called for each named page object and fills
 * EDIT_BUTTON and LINKAGE, the latter working on that same map.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLLinkSite;
import com.calralia.tools.RightsHandle;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;

public class BookmarksShowLinkage extends Management {
	
	/**
	 * URL-encodes a request value for the generated links; a null value becomes the literal text
	 * null. Every Java platform must support UTF-8, so the empty fallback is not expected to run.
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
		// as on bookmarks_show, only a reader of the bookmark gets its links
		String vkn = (String)no.user.get("vkn");
		try {
			// The id must be all digits before it reaches the rights lookup; a missing or
			// non-numeric id, a failed check or a database error all send the user to nopriv and
			// skip the link data.
			if(vkn == null || !vkn.matches("\\d+") || !RightsHandle.hasAccess(no.con,"prg_bookmarks","prg_bookmarks_read",vkn,(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
				no.site = "nopriv";
				return;
			}
		} catch (SQLException se) {
			System.out.println("Error while getting read rights for Bookmarks/show linkage.");
			no.site = "nopriv";
			return;
		}
		HashMap h;
		// Kept in the global scope, so the LINKAGE object below works on the data prepared here.
		if(no.global.containsKey("templinkobject")) {
			h = (HashMap)no.global.get("templinkobject");
		} else {
			h = new HashMap();
			no.global.put("templinkobject",h);
		}
		
		HTMLLinkSite hls = new HTMLLinkSite((String)no.user.get("vkn"),"prg_bookmarks","field01",no.getUser());
		
		// A true result reports a problem, whose text is added to the page's error messages.
		if(hls.updateTempData(no,h)) {
			addErrorMessage(no,hls.getError());
		}
	}
	
	public void onAfterNASGetObject(nasObject no) {
		super.onAfterNASGetObject(no);
		
		
		if(no.name.equals("EDIT_BUTTON")) {
			try {
				if(RightsHandle.hasAccess(no.con,"prg_bookmarks","prg_bookmarks_mod",(String)no.user.get("vkn"),(String)no.global.get("NAS_USER"),(String)no.global.get("memberingroups"))) {
					// Only users in the modify table see the icons; both links pass the encoded
					// id, and the edit link adds type=edit.
					no.value="<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=bookmarks/bookmarks_new&sessionID="+no.getId()+"&vkn="+encodeParam((String)no.user.get("vkn"))+"&type=edit\"><img src=\""+nasObject.imgDir+"/icons/item_edit.png\" alt=\""+no.getCode("bm018")+"\" title=\""+no.getCode("bm018")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;<a href=\""+no.getUrl()+"?NAS_ID="+no.getId()+"&SITE=bookmarks/bookmarks_delete&sessionID="+no.getId()+"&vkn="+encodeParam((String)no.user.get("vkn"))+"\"><img src=\""+nasObject.imgDir+"/icons/item_delete.png\" alt=\""+no.getCode("bm019")+"\" title=\""+no.getCode("bm019")+"\" border=\"0\"></a>&nbsp;&nbsp;&nbsp;";
				}else{
					no.value="";
				}
			} catch (SQLException se) {
				System.out.println("Error while getting edit rights for Bookmarks/show.");
				no.value="";
			}
		}
		
		if(no.name.equals("LINKAGE")) {
			HashMap h;
			if(no.global.containsKey("templinkobject")) {
				h = (HashMap)no.global.get("templinkobject");
			} else {
				h = new HashMap();
				no.global.put("templinkobject",h);
			}
			
			HTMLLinkSite hls = new HTMLLinkSite((String)no.user.get("vkn"),"prg_bookmarks","field01",no.getUser());
			File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list.htm");
			File act = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/linkage/list_act.htm");
			
			try {
				hls.putLinkSite(no,h,f,act);
			} catch (IOException ie) {
				System.out.println("Error while sending linkage site.");
			}
			// The placeholder's own value is cleared; the list comes from putLinkSite, built from
			// list.htm and list_act.htm in the user's language folder, and a read failure is only
			// logged.
			no.value = "";
		}
	}
	
}
