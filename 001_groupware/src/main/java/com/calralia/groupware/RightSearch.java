/*
 * Adjusts the value of named page objects for the right-hand search frame after the inherited
 * Management handling has run, choosing the branch by no.name.
 */
package com.calralia.groupware;

import com.calralia.thread.nasObject;
import com.calralia.tools.HTMLLinkSite;

import java.util.HashMap;

public class RightSearch extends Management{
    
    public void onAfterNASGetObject(nasObject no) {
        super.onAfterNASGetObject(no);
        
        if (no.name.equals("VERKNUEPFUNGEN")) {
            HashMap h = null;
            // When the link map is absent, an empty one is created and stored in no.global, so
            // later calls reuse the same map.
            if (no.global.containsKey("templinkobject")) h = (HashMap)no.global.get("templinkobject");
            else {
                h = new HashMap();
                no.global.put("templinkobject",h);
            }
            // The row with the link count is built only when the map holds at least one link;
            // otherwise the value is cleared.
            if (HTMLLinkSite.getLinkCount(h) > 0) {
                no.value = "<tr><td width=\"7\" class=\"td-verkn-rot\"><img border=\"0\" src=\""+no.imgDir+"/dummy.png\" width=\"7\" height=\"1\"></td>\n"
                +"<td class=\"td-verkn-rot\">"                
                +"<img src=\""+no.imgDir+"/arrow_right.png\" align=\"center\">&nbsp;"+no.getCode("hls001")+"&nbsp;("+HTMLLinkSite.getLinkCount(h)+")</td>\n"
                +"<td width=\"7\" class=\"td-verkn-rot\">\n"
                +"<img border=\"0\" src=\""+no.imgDir+"/dummy.png\" width=\"7\" height=\"1\"></td></tr>";
            } else no.value = "";
        } else if (no.name.equals("LOADSITE")) {
            if (!no.user.containsKey("LOADSITE")) no.value="contacts/contact_list";
        } else if (no.name.equals("SPO_headerType")) {
            if (no.user.containsKey("SEARCHSITE")) {
                no.value=(String)no.user.get("SEARCHSITE");
                // A SEARCHSITE of contacts maps to the addresses header type, and any other value
                // is used as is. Without SEARCHSITE, the header type is addresses.
                if (no.value.equals("contacts")) no.value = "addresses";
            } else no.value = "addresses";
        }
    }
}
