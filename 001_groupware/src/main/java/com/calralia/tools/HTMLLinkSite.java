package com.calralia.tools;

import com.calralia.thread.nasObject;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The linkage repository of a session (the HashMap "templinkobject"): objects the user has put
 * aside to link them, keyed "table:id" with the object's title. The request field linkadd puts the
 * page's object (vkn of table) into it, linkremove=<key> takes an entry out. The linkage page is
 * linkage/list.htm while the object is not in the repository, linkage/list_act.htm while it is;
 * tags: URL (the servlet URL with the session), SITE, VKN, KEY (the object's key), COUNT, LINKS (a
 * repeat "row" per entry with ENTRY_TITLE, ENTRY_KEY, ENTRY_SITE, ENTRY_ID; the repeat "empty"
 * when there is none).
 */
public class HTMLLinkSite extends TagFillerAdapter {

    private final String vkn;
    private final String table;
    private final String titleColumn;
    private final String user;
    private String error = "";
    private nasObject no;
    private HashMap links;
    private TemplateParser tp;

    public HTMLLinkSite(String vkn, String table, String titleColumn, String user) {
        this.vkn = vkn;
        this.table = table;
        this.titleColumn = titleColumn;
        this.user = user;
    }

    public static int getLinkCount(HashMap links) {
        return links == null ? 0 : links.size();
    }

    /** Applies linkadd and linkremove of the request; true if the object could not be added. */
    public boolean updateTempData(nasObject no, HashMap links) {
        if (no.user.containsKey("linkremove"))
            links.remove(no.user.get("linkremove"));
        if (!no.user.containsKey("linkadd"))
            return false;
        try (PreparedStatement ps = no.con.prepareStatement("SELECT " + titleColumn + " FROM " + table + " WHERE intfield01 = ?")) {
            ps.setLong(1, Long.parseLong(vkn));
            ResultSet rs = ps.executeQuery();
            boolean found = rs.next();
            if (found)
                links.put(key(), rs.getString(1) != null ? rs.getString(1) : "");
            rs.close();
            ps.close();
            if (found)
                return false;
        } catch (SQLException | NumberFormatException e) {
            System.out.println("Error while adding " + key() + " of " + user + " to the linkage: " + e);
        }
        error = no.getCode("hls002");
        return true;
    }

    public String getError() {
        return error;
    }

    /** Writes the linkage page to no.out. */
    public void putLinkSite(nasObject no, HashMap links, File list, File listAct) throws IOException {
        this.no = no;
        this.links = links;
        tp = new TemplateParser("UTF-8", "UTF-8", links.containsKey(key()) ? listAct : list, no.out);
        try {
            tp.readRepeats();
            tp.parse(this);
        } finally {
            tp.close();
        }
    }

    private String key() {
        return table + ":" + vkn;
    }

    public String replace(String tag) {
        if (tag.equals("URL"))
            return no.getUrlWithId();
        if (tag.equals("SITE"))
            return no.site;
        if (tag.equals("VKN"))
            return encode(vkn);
        if (tag.equals("KEY"))
            return encode(key());
        if (tag.equals("COUNT"))
            return String.valueOf(links.size());
        if (tag.equals("LINKS")) {
            try {
                List keys = new ArrayList(links.keySet());
                Collections.sort(keys);
                if (keys.isEmpty())
                    write("empty", null);
                for (Iterator it = keys.iterator(); it.hasNext();)
                    write("row", (String) it.next());
            } catch (IOException e) {
                System.out.println("Error while writing the linkage: " + e);
            }
        }
        return "";
    }

    private void write(String repeat, String key) throws IOException {
        for (Iterator it = tp.getRepeat(repeat).iterator(); it.hasNext();)
            tp.parse(this, (String) it.next(), key);
    }

    public String replace(String tag, Object data) {
        String key = (String) data;
        if (key == null)
            return replace(tag);
        String entryTable = key.substring(0, key.indexOf(':'));
        // the pages of prg_x are x/x_show, but those of prg_forums forum/forum_show
        String module = entryTable.equals("prg_forums") ? "forum" : entryTable.replaceFirst("^prg_", "");
        if (tag.equals("ENTRY_TITLE"))
            return TagConvert.removeSpecialTags((String) links.get(key));
        if (tag.equals("ENTRY_KEY"))
            return encode(key);
        if (tag.equals("ENTRY_SITE"))
            return module + "/" + module + "_show";
        if (tag.equals("ENTRY_ID"))
            return encode(key.substring(key.indexOf(':') + 1));
        return replace(tag);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
