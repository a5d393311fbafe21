package com.calralia.tools;

import com.calralia.server.ComfireLogger;
import com.calralia.thread.nasObject;
import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TagFillerAdapter;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.tag.TagConvert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A participant's answer to an appointment or task: the members table (prg_dates_members,
 * prg_tasks_members) holds per object and participant (member_uid, the participant's mail) the
 * answer confirm ('t' accepted, 'f' declined, anything else open) and a comment (reason). The form
 * fields are HTMLConfirmReason (t or f) and HTMLConfirmComment, posted by the button
 * HTMLConfirmSave; the template confirmation/confirmation.htm holds them, with the tags STATUS
 * (the lines of the repeat "status_t", "status_f" or "status_open"), CHECKED_T, CHECKED_F and
 * COMMENT.
 */
public class HTMLConfirmation {

    /** The form for the participant user; "" if user is no participant of the object. */
    public static String getConfirmation(Connection con, File template, String user, String membersTable, String objectId) {
        try {
            String[] answer = answer(con, user, membersTable, objectId);
            if (answer == null)
                return "";
            String confirm = answer[0] == null ? "" : answer[0].toLowerCase();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            TemplateParser tp = new TemplateParser("UTF-8", "UTF-8", template, out);
            tp.readRepeats();
            tp.parse(new TagFillerAdapter() {
                public String replace(String tag) {
                    if (tag.equals("STATUS")) {
                        String status = confirm.equals("t") || confirm.equals("f") ? "status_" + confirm : "status_open";
                        try {
                            for (Iterator it = tp.getRepeat(status).iterator(); it.hasNext();)
                                tp.parse(this, (String) it.next(), null);
                        } catch (IOException e) {
                            ComfireLogger.log("ERROR: Unable to write the confirmation status: " + e, 1);
                        }
                    } else if (tag.equals("CHECKED_T")) {
                        return confirm.equals("t") ? " checked" : "";
                    } else if (tag.equals("CHECKED_F")) {
                        return confirm.equals("f") ? " checked" : "";
                    } else if (tag.equals("COMMENT")) {
                        return TagConvert.removeSpecialTags(answer[1]);
                    }
                    return "";
                }
            });
            tp.close();
            return out.toString(StandardCharsets.UTF_8);
        } catch (SQLException | IOException | NumberFormatException e) {
            ComfireLogger.log("ERROR: Unable to show the confirmation of " + user + " for " + objectId + ": " + e, 1);
            return "";
        }
    }

    /** The button that saves the form, for participants of the object only. */
    public static String getConfirmationButton(nasObject no, String membersTable, String objectId) {
        try {
            if (answer(no.con, no.getPUID(), membersTable, objectId) == null)
                return "";
        } catch (SQLException | NumberFormatException e) {
            ComfireLogger.log("ERROR: Unable to read the confirmation of " + no.getUser() + " for " + objectId + ": " + e, 1);
            return "";
        }
        return "<input type=\"submit\" name=\"HTMLConfirmSave\" value=\"" + TagConvert.removeSpecialTags(no.getCode("confirm_save")) + "\">";
    }

    /** {confirm, reason} of the participant, or null. */
    private static String[] answer(Connection con, String user, String membersTable, String objectId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT confirm, reason FROM " + membersTable + " WHERE object_id = ? AND member_uid = ?")) {
            ps.setLong(1, Long.parseLong(objectId));
            ps.setString(2, user);
            ResultSet rs = ps.executeQuery();
            String[] answer = rs.next() ? new String[] { rs.getString(1), rs.getString(2) } : null;
            rs.close();
            ps.close();
            return answer;
        }
    }

    /**
     * Stores the answer status (t or f) and comment of the participant user; throws if the status
     * is neither or user is no participant of the object.
     */
    public static void storeConfirmation(Connection con, String membersTable, String objectId, String user, String status, String comment) throws SQLException {
        if (!status.equals("t") && !status.equals("f"))
            throw new IllegalArgumentException("Not an answer: " + status);
        int rows;
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + membersTable + " SET confirm = ?, reason = ? WHERE object_id = ? AND member_uid = ?")) {
            ps.setString(1, status);
            ps.setString(2, comment);
            ps.setLong(3, Long.parseLong(objectId));
            ps.setString(4, user);
            rows = ps.executeUpdate();
            ps.close();
        }
        if (rows == 0)
            throw new SQLException(user + " is no participant of " + objectId + " in " + membersTable);
    }

    /**
     * Mails the participants who have not answered yet (one mail, from the user, made from the
     * mail template with the object's row of table as data: rs1.TABLE.COLUMN); the number of
     * participants mailed, 0 on an error.
     */
    public static int rememberForConfirmation(nasObject no, File mailTemplate, String table, String membersTable, String objectId) {
        PreparedStatement ps = null;
        try {
            HashMap recipients = new HashMap();
            ps = no.con.prepareStatement("SELECT member_uid, member_name FROM " + membersTable
                    + " WHERE object_id = ? AND (confirm IS NULL OR lower(confirm) NOT IN ('t', 'f'))");
            ps.setLong(1, Long.parseLong(objectId));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                recipients.put(rs.getString(1), rs.getString(2) != null ? rs.getString(2) : "");
            rs.close();
            ps.close();
            if (recipients.isEmpty())
                return 0;

            HashMap data = new HashMap();
            FormatDate fd = new FormatDate(no.getLanguage().toLowerCase(), no.getLanguage().toUpperCase());
            ps = no.con.prepareStatement("SELECT * FROM " + table + " WHERE intfield01 = ?");
            ps.setLong(1, Long.parseLong(objectId));
            rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value != null)
                        data.put("rs1." + table + "." + md.getColumnLabel(i), value instanceof Timestamp ? fd.formatDateFromPostgres((Timestamp) value, true) : rs.getString(i));
                }
            }
            rs.close();
            ps.close();

            MailHandle mh = new MailHandle();
            mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
            mh.setLanguage(no.getLanguage());
            mh.setFrom(no.getUserEmail());
            mh.setRecipients(recipients);
            mh.setTemplate(mailTemplate);
            mh.setData(data);
            mh.sendMessage();
            return recipients.size();
        } catch (Exception e) {
            ComfireLogger.log("ERROR: Unable to remind the participants of " + objectId + ": " + e, 1);
            return 0;
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (SQLException ignored) {
                }
        }
    }
}
