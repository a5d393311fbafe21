/*
 * Builds one MIME mail from the state the setters leave on the instance and sends it over SMTP,
 * and separately counts new mail in an IMAP inbox. sendMessage reads every field at send time:
 * sender, recipients, extra headers and language, then either the plain subject and text or a
 * template filled from data, plus any attachments. sendPrefilledMessage replaces data and
 * recipients with values from two database queries and then calls sendMessage. For mail counting,
 * initIMAPConnection has to run before checkForNewMail, and closeIMAPConnection releases the store
 * they share.
 */
package com.calralia.tools;

import com.calralia.tools.date.FormatDate;
import com.calralia.tools.file.TemplateParser;
import com.calralia.tools.html.Participants;
import com.calralia.tools.tag.TagConvert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Sends the groupware's mails over SMTP and counts new mail over IMAP.
 *
 * A mail is plain text (setSubject, setText) or made from a template (setTemplate, setData): the
 * template's first line is "Subject: ..." and the rest, after an empty line, is the HTML body;
 * {{key}} stands for the value of key in the data, HTML-escaped in the body. Extra headers and
 * attachments go with it. sendMessage sends one mail to all recipients (address -> name); with no
 * recipient nothing is sent.
 */
public class MailHandle {

    private String smtpHost;
    private int smtpPort;
    private String imapHost;
    private int imapPort;
    /**
     * Set by initIMAPConnection and reset to null by closeIMAPConnection; checkForNewMail uses it.
     */
    private Store store;

    private String language = "EN";
    private String from;
    /**
     * Keys are mail addresses and values are full names; sendMessage sends nothing while this is
     * empty.
     */
    private HashMap recipients = new HashMap();
    /**
     * Each element is a String[] of name then value, added to the message in insertion order.
     */
    private Vector headers = new Vector();
    private String subject = "";
    private StringBuffer text = new StringBuffer();
    private File template;
    private Map data = new HashMap();
    /**
     * Each element is an Object[] of content, file name and MIME type, in the order sendMessage
     * attaches them.
     */
    private Vector attachments = new Vector();

    public MailHandle() {
    }

    public void setSmtp(String host, int port) {
        smtpHost = host;
        smtpPort = port;
    }

    public void setImap(String host, int port) {
        imapHost = host;
        imapPort = port;
    }

    /** The language of the mail, sent as its Content-Language. */
    public void setLanguage(String language) {
        this.language = language;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** The recipients: mail address -> full name ("" for none). */
    public void setRecipients(HashMap recipients) {
        // The map is copied, so a later addRecipient changes this copy and not the caller's map.
        this.recipients = new HashMap(recipients);
    }

    public void addRecipient(String address, String name) {
        recipients.put(address, name);
    }

    public void addHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setText(StringBuffer text) {
        this.text = text;
    }

    public void setTemplate(File template) {
        this.template = template;
    }

    /**
     * The map is kept as given, not copied, and fill reads it only when the mail is sent.
     */
    public void setData(HashMap data) {
        this.data = data;
    }

    public void addAttachment(StringBuffer content, String fileName, String mimeType) {
        attachments.add(new Object[] { content, fileName, mimeType });
    }

    public void sendMessage() throws MessagingException, IOException {
        if (recipients.isEmpty())
            return;
        Properties properties = new Properties();
        properties.put("mail.smtp.host", smtpHost);
        properties.put("mail.smtp.port", String.valueOf(smtpPort));
        // A new Session is built on each send from the current SMTP host and port.
        MimeMessage message = new MimeMessage(Session.getInstance(properties));
        message.setFrom(new InternetAddress(from));
        for (Iterator it = recipients.keySet().iterator(); it.hasNext();) {
            String address = (String) it.next();
            String name = (String) recipients.get(address);
            // A null or empty name gives a bare address, and names are encoded as UTF-8.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(address, name != null && name.length() > 0 ? name : null, "UTF-8"));
        }
        for (int i = 0; i < headers.size(); i++) {
            String[] header = (String[]) headers.get(i);
            message.addHeader(header[0], header[1]);
        }
        // For example, the default "EN" is sent as "en".
        message.setContentLanguage(new String[] { language.toLowerCase() });

        String body = text.toString();
        String type = "plain";
        String mailSubject = subject;
        // A template overrides both setSubject and setText, and it switches the body to HTML.
        if (template != null) {
            // CRLF is turned into LF so that the "\n\n" search also finds the separator in
            // templates saved with Windows line endings. The template needs an empty line after
            // the subject line, because indexOf returns -1 without one and substring then throws.
            String mail = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
            int end = mail.indexOf("\n\n");
            // The subject is filled without HTML escaping, so "Subject: Task {{x}}" becomes "Task
            // " followed by the raw value of x.
            mailSubject = fill(mail.substring(0, end).replaceFirst("^Subject:\\s*", ""), false);
            body = fill(mail.substring(end + 2), true);
            type = "html";
        }
        message.setSubject(mailSubject, "UTF-8");
        // Without attachments the body is the whole content. With attachments the body becomes the
        // first part of a multipart and each attachment follows it.
        if (attachments.isEmpty()) {
            message.setText(body, "UTF-8", type);
        } else {
            MimeMultipart parts = new MimeMultipart();
            MimeBodyPart part = new MimeBodyPart();
            part.setText(body, "UTF-8", type);
            parts.addBodyPart(part);
            for (int i = 0; i < attachments.size(); i++) {
                Object[] attachment = (Object[]) attachments.get(i);
                part = new MimeBodyPart();
                // The content is encoded as UTF-8 and its type is labeled accordingly, for example
                // "text/csv; charset=UTF-8".
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(attachment[0].toString().getBytes(StandardCharsets.UTF_8), attachment[2] + "; charset=UTF-8")));
                part.setFileName((String) attachment[1]);
                parts.addBodyPart(part);
            }
            message.setContent(parts);
        }
        Transport.send(message);
    }

    /**
     * Sends the template to the members of an object: the data is the object's row of objTable
     * (intfield01 = objId) as rs1.objTable.column, times in the language's format; the recipients
     * are its rows of membersTable (object_id = objId), each member_uid a mail address or a uid
     * that the participants resolve.
     */
    public void sendPrefilledMessage(Participants participants, Connection con, String objTable, String membersTable, String objId)
            throws SQLException, MessagingException, IOException {
        // Values from earlier setData or addRecipient calls are discarded here.
        data = new HashMap();
        recipients = new HashMap();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = con.prepareStatement("SELECT * FROM " + objTable + " WHERE intfield01 = ?");
            // objId has to parse as a long, otherwise NumberFormatException is thrown before any
            // query runs.
            ps.setLong(1, Long.parseLong(objId));
            rs = ps.executeQuery();
            if (rs.next()) {
                ResultSetMetaData meta = rs.getMetaData();
                FormatDate fd = new FormatDate(language.toLowerCase(), language.toUpperCase());
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value != null)
                        data.put("rs1." + objTable + "." + meta.getColumnLabel(i), value instanceof Timestamp ? fd.formatDateFromPostgres((Timestamp) value, true) : rs.getString(i));
                }
            }
            // The first statement is closed before its variables are reused, because the finally
            // block only closes the last ones.
            rs.close();
            ps.close();
            ps = con.prepareStatement("SELECT member_uid, member_name FROM " + membersTable + " WHERE object_id = ?");
            ps.setLong(1, Long.parseLong(objId));
            rs = ps.executeQuery();
            while (rs.next()) {
                String member = rs.getString(1);
                // A member containing '@' is taken as an address with member_name as its name. Any
                // other member is resolved by participants, which adds the result into recipients.
                if (member.indexOf('@') != -1)
                    recipients.put(member, rs.getString(2));
                else
                    participants.getOrFillMailAndFullName(member, recipients);
            }
        } finally {
            if (rs != null)
                rs.close();
            if (ps != null)
                ps.close();
        }
        // If no member could be resolved, recipients is empty and no mail is sent.
        sendMessage();
    }

    /** The text with each {{key}} replaced by the data's value (a String; else ""), HTML-escaped if html. */
    private String fill(String text, boolean html) {
        // The loop treats even positions as literal text and odd positions as keys to look up in
        // data.
        List parts = TemplateParser.tokens(text);
        StringBuffer filled = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.get(i);
            if (i % 2 == 1) {
                Object value = data != null ? data.get(part) : null;
                // A missing key or a value that isn't a String becomes "".
                part = value instanceof String ? (String) value : "";
                if (html)
                    part = TagConvert.replaceTag(TagConvert.removeSpecialTags(part), "\n", "<br>\n");
            }
            filled.append(part);
        }
        return filled.toString();
    }

    public void initIMAPConnection(String user, String password) throws MessagingException {
        // The store takes its host and port from setImap through connect, not from session
        // properties.
        store = Session.getInstance(new Properties()).getStore("imap");
        store.connect(imapHost, imapPort, user, password);
    }

    public boolean isConnectedToIMAP() {
        // The check is false before any connect and after close.
        return store != null && store.isConnected();
    }

    public void closeIMAPConnection() throws MessagingException {
        store.close();
        store = null;
    }

    /**
     * [0] = the number of new (recent) messages in INBOX, with its subfolders when asked.
     */
    public int[] checkForNewMail(boolean includeSubfolders) throws MessagingException {
        Folder inbox = store.getFolder("INBOX");
        int count = inbox.getNewMessageCount();
        if (includeSubfolders) {
            // "*" lists every level below INBOX, and folders that can only hold other folders are
            // skipped.
            Folder[] folders = inbox.list("*");
            for (int i = 0; i < folders.length; i++)
                if ((folders[i].getType() & Folder.HOLDS_MESSAGES) != 0)
                    count += folders[i].getNewMessageCount();
        }
        // The count is returned as the only element of the array.
        return new int[] { count };
    }
}
