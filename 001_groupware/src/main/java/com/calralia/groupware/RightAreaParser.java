/*
 * Renders the right-hand search and new-item panels by running an HTML template through
 * TemplateParser with this object as the tag filler, writing to no.out. The two fixed panels read
 * their template from the HTMLPATH property plus the language folder, while parseExternalArea
 * takes any path. replace turns each tag name into text: dedicated tags build option lists, links
 * or defaults from no.global and no.user, and any other tag falls back to a user value, then a
 * global value, then an empty string.
 */
package com.calralia.groupware;

import com.calralia.server.ComfireConfig;
import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;

import java.io.File;
import java.io.IOException;

public class RightAreaParser extends TagFillerAdapter {
    
    
    private nasObject no;
    
    /**
     * Parallel arrays: entry i of search_select_area, search_select_area_rights and
     * search_select_lang describe one search area, so all three must keep the same length and
     * order because replace indexes them together.
     */
    public static String[] search_select_area = {"calendar","contacts","addresses","tasks","projects","documents","knowledge","bookmarks"};
    public static String[] search_select_area_rights = {"data_r","cont_r","addr_r","task_r","proj_r","doc_r","knowl_r","bookm_r"};
    public String[] search_select_lang = {"hty002","hty003","hty011","hty004","hty005","hty006","hty007","hty008"};
   
    public void parseSearchArea() throws IOException {
        // The path is HTMLPATH, then the language, then the file name, so each language needs its
        // own copy of rightSearch.htm.
        File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/rightSearch.htm");
        TemplateParser tp = new TemplateParser("UTF-8","UTF-8",f,no.out);
        tp.parse(this);
        // There is no try/finally, so if parse throws, close is skipped and the IOException
        // reaches the caller.
        tp.close();
    }
    
    public void parseNewItemArea() throws IOException {
        File f = new File(ComfireConfig.properties.getProperty("HTMLPATH")+"/"+no.getLanguage()+"/rightNewItem.htm");
        TemplateParser tp = new TemplateParser("UTF-8","UTF-8",f,no.out);
        tp.parse(this);
        tp.close();
    }
    
    /**
     * Unlike the other two methods, the caller supplies the whole template path, so no language
     * folder is added.
     */
    public void parseExternalArea(String filename) throws IOException {
        File f = new File(filename);
        TemplateParser tp = new TemplateParser("UTF-8","UTF-8",f,no.out);
        tp.parse(this);
        tp.close();
    }
    
    
    /**
     * Tag names are matched exactly, case included; a tag that matches no branch and is in neither
     * map yields an empty string.
     */
    public String replace(String tag) {
        if (tag.equals("search_select")) {
            tag = "";
            // Defaults to contacts when no searchSelected value is stored. Example: with
            // searchSelected set to tasks and the task_r right held, the fourth option is marked
            // selected; if the user lacks the right for the stored area, no option is marked.
            String selected = "contacts";
            if (no.global.containsKey("searchSelected")) selected = (String)no.global.get("searchSelected");
            
            for (int i=0;i<search_select_area.length;i++) {
                // Areas the user has no right for are left out entirely, so the option list may be
                // empty.
                if (no.hasAreaAccess(search_select_area_rights[i])) {
                    if (selected.equals(search_select_area[i])) tag = tag + "<option value=\""+search_select_area[i]+"\" selected>"+no.getCode(search_select_lang[i])+"</option>";
                    else tag = tag + "<option value=\""+search_select_area[i]+"\">"+no.getCode(search_select_lang[i])+"</option>";
                }
                
            }
            
        } else if (tag.equals("SPO_searchSelected")) {
            if (no.global.containsKey("searchSelected")) tag = escapeHtml((String)no.global.get("searchSelected"));
            else tag = "contacts";
            
        } else if (tag.equals("SPO_headerType")) {
            if (no.global.containsKey("headerType")) tag = escapeHtml((String)no.global.get("headerType"));
            else tag = "addresses";
            
        } else if (tag.equals("SPO_LOADSITE")) {
            if (no.global.containsKey("LOADSITE")) tag = escapeHtml(no.global.get("LOADSITE").toString());
            else tag="contacts/contact_list";
            
        } else if (tag.equals("searchpattern")) {
            // A pattern from the user map wins and is copied into no.global unescaped, so later
            // renders without it in the user map still show the last pattern.
            if (no.user.containsKey("searchpattern")) {  
                tag=no.user.get("searchpattern").toString();
                no.global.put("searchpattern",tag);
                tag = escapeHtml(tag);
            }
            else if (no.global.containsKey("searchpattern")) tag = escapeHtml(no.global.get("searchpattern").toString());
            else tag="";
        } else if (tag.equals("netprocess")) {
            tag = no.getUrl();
            
        } else if (tag.equals("newItem_contacts")) {
            // Without the right, one cell spanning two columns replaces the arrow cell and the
            // link cell, so the row keeps the same width.
            if (no.hasAreaAccess("cont_r")) tag = "<td width=\"13\"><img src=\""+no.imgDir+"arrow_right.png\"></td>\n<td><a class=\"new_sub\" href=\"javascript:loadPage('"+no.getUrlWithId()+"&SITE=top&SPO_headerType=addresses','"+no.getUrlWithId()+"&SITE=topArea','"+no.getUrlWithId()+"&SITE=contacts/contact_new','null');\">&nbsp;"+no.getCode("co010")+"</a></td>\n";
            else tag = "<td colspan=\"2\">&nbsp;</td>\n";
            
        } else if (tag.equals("newItem_projects")) {            
            if (no.hasAreaAccess("proj_r")) tag = "<td width=\"13\"><img src=\""+no.imgDir+"arrow_right.png\"></td>\n<td><a class=\"new_sub\" href=\"javascript:loadPage('"+no.getUrlWithId()+"&SITE=top&SPO_headerType=projects','"+no.getUrlWithId()+"&SITE=topArea','"+no.getUrlWithId()+"&SITE=projects/projects_new','null');\">&nbsp;"+no.getCode("pr002")+"</a></td>\n";
            else tag = "<td colspan=\"2\">&nbsp;</td>\n";
            
        } else if (tag.equals("newItem_appointment")) {
            // Only the calendar link adds ac=n to its target site.
            if (no.hasAreaAccess("data_r")) tag = "<td width=\"13\"><img src=\""+no.imgDir+"arrow_right.png\"></td>\n<td><a class=\"new_sub\" href=\"javascript:loadPage('"+no.getUrlWithId()+"&SITE=top&SPO_headerType=calendar','"+no.getUrlWithId()+"&SITE=topArea','"+no.getUrlWithId()+"&SITE=calendar/cal_edit_new&ac=n','null');\">&nbsp;"+no.getCode("ca016")+"</a></td>\n";
            else tag = "<td colspan=\"2\">&nbsp;</td>\n";
            
        } else if (tag.equals("newItem_job")) {
            if (no.hasAreaAccess("task_r")) tag = "<td width=\"13\"><img src=\""+no.imgDir+"arrow_right.png\"></td>\n<td><a class=\"new_sub\" href=\"javascript:loadPage('"+no.getUrlWithId()+"&SITE=top&SPO_headerType=tasks','"+no.getUrlWithId()+"&SITE=topArea','"+no.getUrlWithId()+"&SITE=tasks/tasks_new','null');\">&nbsp;"+no.getCode("ta006")+"</a></td>\n";
            else tag = "<td colspan=\"2\">&nbsp;</td>\n";
            
        } else if (tag.equals("SCHEME")) {
            tag = no.user.get("request_scheme").toString(); 
            
        } else if (tag.equals("HOSTNAME")) {
            if (no.global.containsKey("hostname")) tag = no.global.get("hostname").toString();
            else tag="";
            
        } else if (tag.equals("LANGUAGE")) {
            tag = no.getLanguage();
            
        } else if (tag.equals("MEMBER_IN_GROUPS")) {
            tag = no.getMemberInGroups();
            
        } else if (tag.equals("selected-folder")) {
            // Looks for selected-folder in the user map, then oxfolder_id in the user map, then
            // oxfolder_id in the global map; the global value is written unescaped.
            if (no.user.containsKey("selected-folder")) tag = escapeHtml((String)no.user.get("selected-folder"));
            else if (no.user.containsKey("oxfolder_id")) tag = escapeHtml((String)no.user.get("oxfolder_id"));
            else if (no.global.containsKey("oxfolder_id")) tag = (String)no.global.get("oxfolder_id");
            else tag = "";
            
        } else if (no.user.containsKey(tag)) {
            // In this fallback, an escaped user value takes priority over a global value of the
            // same name.
            tag = escapeHtml((String)no.user.get(tag));
            
        } else if (no.global.containsKey(tag)) {
            tag = (String)no.global.get(tag);
        } else tag = "";
        
        return tag;
        
    }

    /**
     * Replaces the five characters &, <, >, " and ' with entities and copies all others, so a<b"c
     * becomes a&lt;b&quot;c. A null input returns null rather than an empty string.
     */
    private static String escapeHtml(String s) {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public RightAreaParser(nasObject no) {
	this.no = no;
    }
}
