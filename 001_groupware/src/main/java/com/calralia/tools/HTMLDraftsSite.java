package com.calralia.tools;

import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The drafts of a user in a module ("bookmarks", "calendar_view", "pin_board", ...): saved
 * selections of participants (members) and of read and write rights, each with a title, a
 * description and a flag for the user's default draft, kept in the table usr_drafts (the maps
 * serialized). The drafts page (drafts/site.htm, written by putSite) lists them with a radio
 * button hdsid and the buttons hdsload and hdsdelete, and has the fields hdsvkn (the draft shown),
 * hdsdrafttitle, hdsdraftdesc, hdsdraftdef and the buttons hdssave (save into the draft shown, or
 * as a new one) and hdssavenew. The select of makeChoiceSelect (hdschoice) picks a draft on a
 * module's new page.
 */
public class HTMLDraftsSite {

    private String module;
    private String login;
    private FormatDate formatDate;
    private String plusButton;

    public HTMLDraftsSite(String module, String login) {
        this.module = module;
        this.login = login;
    }

    public void setFormatDate(FormatDate formatDate) {
        this.formatDate = formatDate;
    }

    /** URL of the image shown at the form for a new draft. */
    public void setPlusButton(String imageUrl) {
        this.plusButton = imageUrl;
    }

    /** The draft to load from the drafts page (hdsload with hdsid); -1 for none. */
    public long hasToLoadDraft(Hashtable user) {
        if (!user.containsKey("hdsload"))
            return -1;
        return existing((String) user.get("hdsid"));
    }

    /** The draft chosen in the select of makeChoiceSelect: -1 none chosen, 0 "no draft", else its id. */
    public long hasUserSelectedDraft(Hashtable user) {
        String choice = (String) user.get("hdschoice");
        if ("0".equals(choice))
            return 0;
        return existing(choice);
    }

    /** The user's default draft of the module; -1 for none. */
    public long hasUserDefaultDraft(Hashtable user) {
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("SELECT id FROM usr_drafts WHERE login = ? AND module = ? AND default_draft")) {
            ps.setString(1, login);
            ps.setString(2, module);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getLong(1) : -1;
        } catch (SQLException e) {
            System.out.println("Error while reading the default draft of " + login + ": " + e);
            return -1;
        }
    }

    public HashMap getMemberFromDraft(long id) {
        return read(id, "members");
    }

    public HashMap getReadFromDraft(long id) {
        return read(id, "read_right");
    }

    public HashMap getWriteFromDraft(long id) {
        return read(id, "write_right");
    }

    /**
     * Saves the maps as the posted draft: hdssavenew as a new draft, hdssave into the draft hdsvkn
     * (as a new one if there is none), with the posted title, description and default flag; the
     * draft saved becomes hdsvkn. Without a save button nothing happens. False if the draft was
     * not saved (no title, or a database error).
     */
    public boolean updateData(Hashtable user, HashMap members, HashMap read, HashMap write) {
        boolean saveNew = user.containsKey("hdssavenew");
        if (!saveNew && !user.containsKey("hdssave"))
            return true;
        String title = (String) user.get("hdsdrafttitle");
        if (title == null || title.trim().length() == 0)
            return false;
        String description = (String) user.get("hdsdraftdesc");
        boolean isDefault = user.get("hdsdraftdef") != null;
        long id = saveNew ? -1 : existing((String) user.get("hdsvkn"));
        try (Connection con = connect()) {
            if (isDefault) {
                PreparedStatement ps = con.prepareStatement("UPDATE usr_drafts SET default_draft = false WHERE login = ? AND module = ?");
                ps.setString(1, login);
                ps.setString(2, module);
                ps.executeUpdate();
                ps.close();
            }
            PreparedStatement ps;
            if (id == -1) {
                try (PreparedStatement next = con.prepareStatement("SELECT nextval('serial_id')")) {
                    ResultSet rs = next.executeQuery();
                    rs.next();
                    id = rs.getLong(1);
                }
                ps = con.prepareStatement("INSERT INTO usr_drafts (title, description, default_draft, members, read_right, write_right, changing_date, id, login, module) VALUES (?, ?, ?, ?, ?, ?, now(), ?, ?, ?)");
            } else {
                ps = con.prepareStatement("UPDATE usr_drafts SET title = ?, description = ?, default_draft = ?, members = ?, read_right = ?, write_right = ?, changing_date = now() WHERE id = ? AND login = ? AND module = ?");
            }
            ps.setString(1, title.trim());
            ps.setString(2, description);
            ps.setBoolean(3, isDefault);
            ps.setBytes(4, serialize(members));
            ps.setBytes(5, serialize(read));
            ps.setBytes(6, serialize(write));
            ps.setLong(7, id);
            ps.setString(8, login);
            ps.setString(9, module);
            ps.executeUpdate();
            ps.close();
            user.put("hdsvkn", String.valueOf(id));
            return true;
        } catch (SQLException | IOException e) {
            System.out.println("Error while saving a draft of " + login + ": " + e);
            return false;
        }
    }

    /** Removes every draft of a user. */
    public static void deleteDrafts(String login) {
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("DELETE FROM usr_drafts WHERE login = ?")) {
            ps.setString(1, login);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.out.println("Error while deleting the drafts of " + login + ": " + e);
        }
    }

    /**
     * The select (hdschoice) of a module's new page: an empty first option (no choice), the
     * option "no draft" (0) and the user's drafts by title; choosing one submits the form. The
     * request (user) is not read.
     */
    public String makeChoiceSelect(Hashtable user, String noDraftText) {
        StringBuffer sb = new StringBuffer();
        sb.append("<select name=\"hdschoice\" onChange=\"this.form.submit();\">\n");
        sb.append("<option value=\"\" selected></option>\n");
        sb.append("<option value=\"0\">").append(TagConvert.removeSpecialTags(noDraftText)).append("</option>\n");
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("SELECT id, title FROM usr_drafts WHERE login = ? AND module = ? ORDER BY title")) {
            ps.setString(1, login);
            ps.setString(2, module);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                sb.append("<option value=\"").append(rs.getLong(1)).append("\">").append(TagConvert.removeSpecialTags(rs.getString(2))).append("</option>\n");
        } catch (SQLException e) {
            System.out.println("Error while listing the drafts of " + login + ": " + e);
        }
        sb.append("</select>");
        return sb.toString();
    }

    /**
     * Writes the drafts page to out: first deletes the draft hdsid if hdsdelete was posted. The
     * template may hold {{drafts}} (one {{repeat draft}} block per draft with {{id}}, {{title}},
     * {{description}}, {{date}}, {{default}} and {{checked}} for the draft shown; the block
     * {{repeat nodrafts}} once if there is none), {{hdsvkn}}, {{hdsdrafttitle}}, {{hdsdraftdesc}},
     * {{hdsdraftdef}} (the draft shown, or the posted values) and {{plus}} (the plus image).
     */
    public void putSite(Hashtable user, File template, OutputStream out) {
        long delete = user.containsKey("hdsdelete") ? existing((String) user.get("hdsid")) : -1;
        if (delete != -1) {
            try (Connection con = connect();
                 PreparedStatement ps = con.prepareStatement("DELETE FROM usr_drafts WHERE id = ?")) {
                ps.setLong(1, delete);
                ps.executeUpdate();
            } catch (SQLException e) {
                System.out.println("Error while deleting a draft of " + login + ": " + e);
            }
        }
        long shown = hasToLoadDraft(user);
        if (shown == -1)
            shown = existing((String) user.get("hdsvkn"));
        final Map fields = new HashMap();
        fields.put("hdsdrafttitle", user.get("hdsdrafttitle"));
        fields.put("hdsdraftdesc", user.get("hdsdraftdesc"));
        fields.put("hdsdraftdef", user.get("hdsdraftdef") != null ? " checked" : "");
        fields.put("hdsvkn", "");
        try (Connection con = connect()) {
            PreparedStatement ps = con.prepareStatement("SELECT id, title, description, default_draft, changing_date FROM usr_drafts WHERE login = ? AND module = ? ORDER BY title");
            ps.setString(1, login);
            ps.setString(2, module);
            ResultSet rs = ps.executeQuery();
            final List drafts = new ArrayList();
            while (rs.next()) {
                Map row = new HashMap();
                row.put("id", String.valueOf(rs.getLong(1)));
                row.put("title", TagConvert.removeSpecialTags(rs.getString(2)));
                row.put("description", TagConvert.removeSpecialTags(rs.getString(3)));
                row.put("default", rs.getBoolean(4) ? "*" : "");
                Timestamp date = rs.getTimestamp(5);
                row.put("date", date == null ? "" : formatDate != null ? formatDate.formatDateFromPostgres(date, true) : date.toString());
                row.put("checked", rs.getLong(1) == shown ? " checked" : "");
                drafts.add(row);
                if (rs.getLong(1) == shown) {
                    fields.put("hdsvkn", String.valueOf(shown));
                    fields.put("hdsdrafttitle", rs.getString(2));
                    fields.put("hdsdraftdesc", rs.getString(3));
                    fields.put("hdsdraftdef", rs.getBoolean(4) ? " checked" : "");
                }
            }
            ps.close();
            final TemplateParser tp = new TemplateParser("UTF-8", "UTF-8", template, out);
            tp.readRepeats();
            tp.parse(new TagFillerAdapter() {
                public String replace(String tag) {
                    if (tag.equals("drafts")) {
                        try {
                            if (drafts.isEmpty())
                                put("nodrafts", new HashMap());
                            for (int i = 0; i < drafts.size(); i++)
                                put("draft", (Map) drafts.get(i));
                        } catch (IOException e) {
                            System.out.println("Error while writing the drafts: " + e);
                        }
                        return "";
                    } else if (tag.equals("plus")) {
                        return plusButton != null ? "<img src=\"" + plusButton + "\" border=\"0\" align=\"absmiddle\">" : "";
                    } else if (tag.equals("hdsdraftdef")) {
                        return (String) fields.get(tag);
                    }
                    return TagConvert.removeSpecialTags((String) fields.get(tag));
                }

                public String replace(String tag, Object data) {
                    Object text = ((Map) data).get(tag);
                    return text != null ? (String) text : "";
                }

                private void put(String repeat, Map row) throws IOException {
                    for (Object line : tp.getRepeat(repeat))
                        tp.parse(this, (String) line, row);
                }
            });
            tp.close();
        } catch (SQLException | IOException e) {
            System.out.println("Error while writing the drafts page: " + e);
        }
    }

    /** The id if it names a draft of the user in the module, else -1. */
    private long existing(String id) {
        if (id == null)
            return -1;
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("SELECT id FROM usr_drafts WHERE id = ? AND login = ? AND module = ?")) {
            ps.setLong(1, Long.parseLong(id.trim()));
            ps.setString(2, login);
            ps.setString(3, module);
            return ps.executeQuery().next() ? Long.parseLong(id.trim()) : -1;
        } catch (NumberFormatException | SQLException e) {
            return -1;
        }
    }

    /** A map of the draft; an empty map if the draft holds none or is not the user's. */
    private HashMap read(long id, String column) {
        try (Connection con = connect();
             PreparedStatement ps = con.prepareStatement("SELECT " + column + " FROM usr_drafts WHERE id = ? AND login = ? AND module = ?")) {
            ps.setLong(1, id);
            ps.setString(2, login);
            ps.setString(3, module);
            ResultSet rs = ps.executeQuery();
            byte[] data = rs.next() ? rs.getBytes(1) : null;
            if (data != null) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
                    return (HashMap) in.readObject();
                }
            }
        } catch (SQLException | IOException | ClassNotFoundException e) {
            System.out.println("Error while reading draft " + id + " of " + login + ": " + e);
        }
        return new HashMap();
    }

    private static byte[] serialize(HashMap map) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(map != null ? map : new HashMap());
        }
        return bytes.toByteArray();
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"),
                GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }
}
