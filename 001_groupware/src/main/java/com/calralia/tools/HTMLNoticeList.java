/*
 * Reads the notes of one object with getData and then renders them with putNoticePage; getData has
 * to run first, because the NOTICES tag only walks the notes already held in memory. Each note is
 * kept as a five-string array (id, title, text, author, formatted date) in query order, newest
 * first. The template parser calls replace for page tags and replace(tag, data) for tags inside a
 * repeated row, which falls back to the page tags. A failed read leaves a localized message for
 * getError, while failures during writing are only logged.
 */
package com.calralia.tools;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;

/**
 * The notes (table prg_notes) of an object, shown on its notes page from the template
 * notice/list.htm. A note is seen by its owner (user_right) and, unless it is private
 * (group_right 's'), by everyone who sees the object. Template tags: BUTTONS (the page's buttons),
 * ERRORS, URL (the servlet URL with the session), OBJECT_ID, NOTICES (a repeat "row" per note with
 * NOTE_ID, TITLE, TEXT, CREATED_FROM, DATE; the repeat "empty" when there is none).
 */
public class HTMLNoticeList extends TagFillerAdapter {

    private final String user;
    private final String objectId;
    private final Vector notes = new Vector();
    private String buttons = "";
    private Vector errors = new Vector();
    private String error = "";
    private nasObject no;
    private TemplateParser tp;

    public HTMLNoticeList(String user, String objectId) {
        this.user = user;
        this.objectId = objectId;
    }

    /** Reads the notes the user may see; false on a database error (see getError). */
    public boolean getData(nasObject no) {
        // Clearing first makes a second call replace the earlier result instead of appending to
        // it.
        notes.clear();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // A note passes when the user owns it or its group_right is anything but 's'; the IS
            // NULL test is needed because SQL's <> yields unknown on null, which would hide notes
            // with no group right.
            ps = no.con.prepareStatement("SELECT intfield01, field01, field02, created_from, creating_date FROM prg_notes"
                    + " WHERE sid = ? AND (user_right = ? OR group_right IS NULL OR group_right <> 's') ORDER BY creating_date DESC");
            ps.setString(1, objectId);
            ps.setString(2, user);
            rs = ps.executeQuery();
            FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
            // A null creating_date becomes an empty string rather than going to the formatter; the
            // other columns may stay null.
            while (rs.next())
                notes.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
                        rs.getTimestamp(5) == null ? "" : fd.formatDateFromPostgres(rs.getTimestamp(5), true) });
            rs.close();
            ps.close();
            return true;
        } catch (SQLException e) {
            ComfireLogger.log("ERROR: Unable to read the notes of " + objectId + ": " + e, 1);
            // The message is looked up by code, so getError returns text in the session's
            // language.
            error = no.getCode("hnl001");
            closeQuietly(rs, ps);
            return false;
        }
    }

    /**
     * Each close has its own try, so a failure closing the result set still lets the statement be
     * closed.
     */
    private static void closeQuietly(ResultSet rs, PreparedStatement ps) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException ignored) {
        }
        try {
            if (ps != null)
                ps.close();
        } catch (SQLException ignored) {
        }
    }

    public String getError() {
        return error;
    }

    public void addAdditionalButtons(String html) {
        buttons += html;
    }

    /**
     * The vector is stored by reference, not copied; null is allowed and renders as no error list.
     */
    public void showErrors(Vector messages) {
        errors = messages;
    }

    /** Writes the page to no.out; a template that cannot be read is logged. */
    public void putNoticePage(nasObject no, File template) {
        this.no = no;
        try {
            tp = new TemplateParser("UTF-8", "UTF-8", template, no.out);
            tp.readRepeats();
            tp.parse(this);
            tp.close();
        } catch (IOException e) {
            ComfireLogger.log("ERROR: Unable to write the notes page " + template + ": " + e, 1);
        }
    }

    public String replace(String tag) {
        if (tag.equals("BUTTONS"))
            return buttons;
        if (tag.equals("URL"))
            return no.getUrlWithId();
        if (tag.equals("OBJECT_ID"))
            return TagConvert.removeSpecialTags(objectId);
        if (tag.equals("ERRORS")) {
            if (errors == null || errors.isEmpty())
                return "";
            StringBuffer sb = new StringBuffer("<ul class=\"errors\">");
            for (Iterator it = errors.iterator(); it.hasNext();)
                sb.append("<li>").append(it.next()).append("</li>");
            return sb.append("</ul>").toString();
        }
        if (tag.equals("NOTICES")) {
            try {
                // With no notes the "empty" repeat replaces the rows; the tag itself returns ""
                // because the repeats write directly to the output.
                if (notes.isEmpty())
                    write("empty", null);
                for (int i = 0; i < notes.size(); i++)
                    write("row", (String[]) notes.get(i));
            } catch (IOException e) {
                ComfireLogger.log("ERROR: Unable to write the notes: " + e, 1);
            }
        }
        return "";
    }

    /**
     * Every block of the named repeat is parsed with the note as data, so the row tags are filled
     * by replace(tag, data).
     */
    private void write(String repeat, String[] note) throws IOException {
        for (Iterator it = tp.getRepeat(repeat).iterator(); it.hasNext();)
            tp.parse(this, (String) it.next(), note);
    }

    public String replace(String tag, Object data) {
        String[] note = (String[]) data;
        // The "empty" repeat passes null data, so any tag inside it resolves as a page tag.
        if (note == null)
            return replace(tag);
        if (tag.equals("NOTE_ID"))
            return note[0];
        if (tag.equals("TITLE"))
            return TagConvert.removeSpecialTags(note[1]);
        if (tag.equals("TEXT"))
            return TagConvert.replaceTag(TagConvert.removeSpecialTags(note[2]), "\n", "<br>");
        if (tag.equals("CREATED_FROM"))
            return TagConvert.removeSpecialTags(note[3]);
        if (tag.equals("DATE"))
            return note[4];
        return replace(tag);
    }
}
