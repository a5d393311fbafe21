/*
 * Sends notification mails through MailHandle and reads them back over IMAP from the mail server
 * on localhost, checking subject, headers, recipients, the HTML body filled from a template, and
 * the iCalendar attachment. A registered test management class routes one site to MailFunc for the
 * new-mail count and another to a handler that mails a task's members from database rows. Also
 * checks the iCalendar text produced for whole-day appointments and for tasks without dates. The
 * server and the registration are set up once for all tests, and the mailboxes are shared.
 */
package com.calralia.tools;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXObjectFactory;
import com.calralia.api.OXTask;
import com.calralia.groupware.MailFunc;
import com.calralia.groupware.Management;
import com.calralia.groupware.ldap.Factory;
import com.calralia.groupware.ldap.UserGroupHandle;
import com.calralia.server.ComfireConfig;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.html.Participants;
import com.calralia.tools.ical.ICal2OXObject;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notification mails through MailHandle into the mail stand-in, and MailFunc's new-mail check. */
class MailHandleTest {

    /**
     * Both ports move by 10 for each step of the test.instance system property (default 0), so
     * instance 2 uses SMTP 13145 and IMAP 13263; the tests only work if the server listens on the
     * same numbers.
     */
    private static final int SMTP = 13125 + 10 * Integer.getInteger("test.instance", 0);
    private static final int IMAP = 13243 + 10 * Integer.getInteger("test.instance", 0);

    @BeforeAll
    static void start() throws Exception {
        // The server must be running and the test pages registered before any request or login
        // below.
        GroupwareServer.start();
        ComfireThread.registerManagement(new TestPages());
    }

    /** test/topName is MailFunc; test/taskdelete mails a task's members as TasksDetailView does before deleting it. */
    static class TestPages extends Management {
        /**
         * Each call hands out a new TestPages object rather than sharing this one.
         */
        public ManagementContext getInstance() {
            return new TestPages();
        }

        public ManagementContext getEventHandler(nasObject no) {
            // Only test/topName is handled by MailFunc; every other site, including
            // test/taskdelete, is handled by this class.
            return no.site.equals("test/topName") ? new MailFunc() : this;
        }

        public void onBeforeHtmlLoad(nasObject no) {
            if (no.site.equals("test/taskdelete")) {
                try {
                    MailHandle mh = new MailHandle();
                    // The SMTP port comes from the global configuration as a string and must parse
                    // as an int.
                    mh.setSmtp(no.getSmtpServer(), Integer.parseInt((String) no.global.get("smtpport")));
                    mh.setLanguage(no.getLanguage());
                    mh.setFrom(no.getUserEmail());
                    // The template is chosen per language from the configured HTML path, so a
                    // missing language directory makes the send fail.
                    mh.setTemplate(new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/" + no.getLanguage() + "/mail/task_delete.htm"));
                    UserGroupHandle ugh = Factory.newUserGroupHandle(no.getLDAP());
                    Participants pc = new Participants();
                    pc.setUserGroupHandle(ugh);
                    // Given the connection, the task table, its member table and the object id
                    // from the vkn request parameter, this fills the template from the stored row
                    // and mails the members, as the second test checks.
                    mh.sendPrefilledMessage(pc, no.con, "prg_tasks", "prg_tasks_members", (String) no.user.get("vkn"));
                    ugh.close();
                } catch (Exception e) {
                    // Checked exceptions are rethrown unchecked so that a failed send is not
                    // silently ignored.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * OXObjectFactory gets a nasObject whose global map carries only the time zone; whole-day
     * dates in the iCal test are computed in this zone.
     */
    private static nasObject berlin() {
        nasObject no = new nasObject();
        no.global = new Hashtable();
        no.global.put("TimeZone", "Europe/Berlin");
        return no;
    }

    /**
     * Logs in with the given user's fixture credentials on the per-instance IMAP port.
     */
    private static Store imap(String user) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", IMAP, user, user + "-secret");
        return store;
    }

    @Test
    void appointmentNotificationArrivesWithItsICalAttachment() throws Exception {
        OXAppointment appointment = new OXObjectFactory(berlin()).createOXAppointment();
        appointment.setObjectID(4711);
        appointment.setTitle("Budget, 2024");
        appointment.setStart(new Date(1717066800000L)); // 2024-05-30 11:00 UTC
        appointment.setEnd(new Date(1717070400000L));
        appointment.setLocation("Room 4");
        // Shown-as 1 is expected as TRANSP:OPAQUE in the attachment.
        appointment.setShownAs(1);

        MailHandle mh = new MailHandle();
        mh.setSmtp("localhost", SMTP);
        mh.setLanguage("EN");
        mh.setFrom("alice@calralia.example");
        // The iCal text of the appointment becomes the second body part with content type
        // text/calendar.
        mh.addAttachment(new StringBuffer(new ICal2OXObject().getICalFromOXAppointment(appointment).getText()), "www.calendar.example/appointment.ics", "text/calendar");
        HashMap recipients = new HashMap();
        recipients.put("carol@calralia.example", "Carol Clark");
        mh.setRecipients(recipients);
        // A custom header is passed through unchanged and checked on the received mail.
        mh.addHeader("X-OX-Remember", "4711,prg_dates_members");
        HashMap data = new HashMap();
        // Keys are template placeholders; the angle brackets must stay raw in the subject and come
        // out HTML-escaped in the body.
        data.put("rs1.prg_dates.field01", "Budget <2024>");
        // Date and time are passed already formatted; the template joins them with a space in one
        // cell.
        data.put("date_start", "05/30/2024");
        data.put("date_start_time", "13:00");
        mh.setData(data);
        mh.setTemplate(new File(GroupwareServer.dir.resolve("html/EN/mail/date_new.htm").toString()));
        // Exactly one mail is expected below, so the recipient's inbox must not receive anything
        // else before this point.
        mh.sendMessage();

        Store store = imap("carol");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        Message[] messages = inbox.getMessages();
        assertEquals(1, messages.length);
        MimeMessage mail = (MimeMessage) messages[0];
        assertEquals("New appointment: Budget <2024>", mail.getSubject());
        assertEquals("4711,prg_dates_members", mail.getHeader("X-OX-Remember")[0]);
        // The map value becomes the display name in the To address.
        assertEquals("Carol Clark <carol@calralia.example>", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        // Adding an attachment makes the content multipart: part 0 is the HTML body, part 1 the
        // calendar file.
        MimeMultipart parts = (MimeMultipart) mail.getContent();
        String body = (String) parts.getBodyPart(0).getContent();
        assertTrue(body.contains("<td>Budget &lt;2024&gt;</td>") && body.contains("<td>05/30/2024 13:00</td>"), body);
        assertTrue(parts.getBodyPart(1).getContentType().toLowerCase().startsWith("text/calendar"), parts.getBodyPart(1).getContentType());
        String ical = new String(parts.getBodyPart(1).getInputStream().readAllBytes(), "UTF-8");
        // Lines end in CRLF, the comma in the summary is backslash-escaped, the UID is built from
        // object id 4711, and the local start and end are written in UTC with a Z suffix.
        for (String line : new String[] { "BEGIN:VEVENT\r\n", "UID:appointment-4711@calralia\r\n", "SUMMARY:Budget\\, 2024\r\n",
                "DTSTART:20240530T110000Z\r\n", "DTEND:20240530T120000Z\r\n", "LOCATION:Room 4\r\n", "TRANSP:OPAQUE\r\n", "END:VEVENT\r\nEND:VCALENDAR" })
            assertTrue(ical.contains(line), line + " in " + ical);
        store.close();
    }

    @Test
    void taskMembersAreMailedWithTheTasksRow() throws Exception {
        // Rows are inserted straight into the database so the handler finds task 9301 with two
        // members; the '&' in field02 must appear as &amp; in the body.
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            // Two statements go in one execute call, which relies on the JDBC driver accepting
            // multiple statements.
            con.createStatement().execute("INSERT INTO prg_tasks (intfield01, field01, field02, timestampfield01) VALUES (9301, 'Report', 'Q3 & Q4', '2024-05-30 13:00');"
                    + "INSERT INTO prg_tasks_members (object_id, member_uid, member_name) VALUES (9301, 'alice@calralia.example', 'Alice Adams'), (9301, 'mailadmin', 'Mail Admin')");
        }
        get("SITE=test/taskdelete&vkn=9301&NAS_ID=" + login("bob", "bob-secret"));
        // Each member receives a mail, and every mail lists both members in To.
        for (String user : new String[] { "alice", "mailadmin" }) {
            Store store = imap(user);
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            MimeMessage mail = (MimeMessage) inbox.getMessages()[0];
            assertEquals("Task deleted: Report", mail.getSubject());
            // The sender is the logged-in user's email, taken from setFrom(no.getUserEmail()) in
            // the handler.
            assertEquals("bob@calralia.example", mail.getFrom()[0].toString());
            String body = (String) mail.getContent();
            assertTrue(body.contains("<td>Q3 &amp; Q4</td>") && body.contains("<td>05/30/2024 13:00</td>"), body);
            assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
            store.close();
        }
    }

    @Test
    void iCalOfWholeDayAppointmentsAndTasks() {
        OXAppointment appointment = new OXObjectFactory(berlin()).createOXAppointment();
        // Midnight local time gives DTSTART 20240530 as a DATE value, and the end one day later
        // gives the exclusive DTEND.
        appointment.setStart(new Date(1717020000000L)); // 2024-05-30 00:00 in Berlin
        appointment.setEnd(new Date(1717106400000L));
        appointment.setFullTime(true);
        // Shown-as 4 is expected as TRANSP:TRANSPARENT.
        appointment.setShownAs(4);
        // The newline and the semicolon must be escaped as \n and \; and the long run of x forces
        // line folding.
        appointment.setNote("line one\nline two; " + "x".repeat(80));
        String ical = new ICal2OXObject().getICalFromOXAppointment(appointment).getText();
        assertTrue(ical.contains("DTSTART;VALUE=DATE:20240530\r\nDTEND;VALUE=DATE:20240531\r\n") && ical.contains("TRANSP:TRANSPARENT"), ical);
        assertTrue(ical.contains("DESCRIPTION:line one\\nline two\\; xxx"), ical);
        // Every physical line stays within 75 characters.
        for (String line : ical.split("\r\n"))
            assertTrue(line.length() <= 75, line);
        // Removing each CRLF followed by a space unfolds the lines and restores the full 80
        // characters.
        assertTrue(ical.replace("\r\n ", "").contains("\\; " + "x".repeat(80) + "\r\n"), ical);

        OXTask task = new OXObjectFactory(berlin()).createOXTask();
        task.setObjectID(12);
        task.setTitle("Report");
        // Priority 3 is expected as iCal PRIORITY:1, and status 2 as IN-PROCESS.
        task.setPriority(3);
        task.setPercentComplete(50);
        task.setStatus(2);
        ical = new ICal2OXObject().getICalFromOXTask(task).getText();
        for (String line : new String[] { "BEGIN:VTODO\r\n", "UID:task-12@calralia\r\n", "SUMMARY:Report\r\n", "PRIORITY:1\r\n", "PERCENT-COMPLETE:50\r\n", "STATUS:IN-PROCESS\r\n" })
            assertTrue(ical.contains(line), line + " in " + ical);
        // A task without start or due date gets neither DTSTART nor DUE.
        assertTrue(!ical.contains("DTSTART") && !ical.contains("DUE"), ical);
    }

    @Test
    void newMailIsCountedForUsersWithWebmail() throws Exception {
        // Two mails go to the same user, so the count checked below is 2.
        for (int i = 0; i < 2; i++) {
            MailHandle mh = new MailHandle();
            mh.setSmtp("localhost", SMTP);
            mh.setFrom("alice@calralia.example");
            mh.addRecipient("bob@calralia.example", "bob@calralia.example");
            mh.setSubject("Forum subscription " + i);
            mh.setText(new StringBuffer("You subscribed."));
            mh.sendMessage();
        }
        String bob = login("bob", "bob-secret");
        String page = get("SITE=test/topName&mail=1&SPO_MO=O1O2&NAS_ID=" + bob);
        // MailFunc reports the count in a mailcount parameter and sets mailstatus to true for this
        // user.
        assertTrue(page.contains("mailcount=2&") && page.contains("var mailstatus = \"true\";"), page);
        String carol = login("carol", "carol-secret");
        // The page for the second logged-in user sets mailstatus to false.
        assertTrue(get("SITE=test/topName&mail=1&NAS_ID=" + carol).contains("var mailstatus = \"false\";"));

        Store store = imap("bob");
        Folder archive = store.getFolder("INBOX").getFolder("Archive");
        // Copying both inbox messages into a subfolder gives 2 in INBOX and 4 including the
        // subfolder.
        archive.create(Folder.HOLDS_MESSAGES);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        archive.appendMessages(inbox.getMessages());
        store.close();
        MailHandle mh = new MailHandle();
        mh.setImap("localhost", IMAP);
        mh.initIMAPConnection("bob", "bob-secret");
        // false counts only INBOX (2); true also counts the subfolder (4).
        assertEquals(2, mh.checkForNewMail(false)[0]);
        assertEquals(4, mh.checkForNewMail(true)[0]);
        mh.closeIMAPConnection();
        // After closeIMAPConnection, isConnectedToIMAP reports false.
        assertTrue(!mh.isConnectedToIMAP());
    }
}
