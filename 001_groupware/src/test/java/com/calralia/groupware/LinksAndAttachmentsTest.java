/*
 * Checks links and attachments of one appointment and two documents through test sites: start
 * inserts fixed rows and registers Pages, which routes a request to CalendarDetail, DocumentsShow
 * or AttachmentsDownload by substring of its site. A link is made in two steps, remembering an
 * object on one page and creating the link on another, and is checked in sys_linkage from both
 * sides. Attachments are uploaded as hand-built multipart bodies and downloaded as bytes, then
 * checked against the appointment's intfield07 counter and the files in the spool directory.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.attachments.AttachmentsDownload;
import com.calralia.groupware.links.LinksDatabase;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Links and attachments of an appointment (CalendarDetail) and a document (DocumentsShow), on
 * test pages of their sites; attachments/download is AttachmentsDownload, as MDT routes it.
 */
class LinksAndAttachmentsTest {

    private static String alice;
    private static String bob;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        // Registered after the server starts, so that requests are dispatched through
        // Pages.getEventHandler.
        ComfireThread.registerManagement(new Pages());
        // Fixed ids: appointment 9001 of alice with right "s" and its counter intfield07 at 0,
        // document 9101 of alice with right "a", and 9111 of bob with right "s".
        sql("INSERT INTO prg_dates (intfield01, field01, created_from, fid, group_right, intfield07) VALUES (9001, 'Kickoff', 'alice', 11, 's', 0);"
                + "INSERT INTO prg_dates_members (object_id, member_uid, member_name, pfid, confirm) VALUES (9001, 'alice@calralia.example', 'Alice Adams', 11, 'n');"
                + "INSERT INTO prg_documents (intfield01, sid, field01, group_right, user_right) VALUES (9101, '0', 'Minutes', 'a', 'alice'), (9111, '0', 'Secret plan', 's', 'bob')");
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
    }

    static class Pages extends Management {
        public ManagementContext getInstance() {
            return new Pages();
        }

        /**
         * Matches by substring, so a test site such as test/calendar/calendar_detail_linkage
         * reaches CalendarDetail; any other site stays with this instance.
         */
        public ManagementContext getEventHandler(nasObject no) {
            if (no.site.indexOf("calendar/calendar_detail") != -1)
                return new CalendarDetail();
            if (no.site.indexOf("documents/document_show") != -1)
                return new DocumentsShow();
            if (no.site.indexOf("attachments/download") != -1)
                return new AttachmentsDownload(no);
            return this;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Runs the string in one execute call, which in start holds several statements separated by
     * semicolons.
     */
    private static void sql(String sql) throws Exception {
        try (Connection con = connect()) {
            con.createStatement().execute(sql);
        }
    }

    /**
     * Reads the first column of the first row as a long; the callers' count queries return exactly
     * one row.
     */
    private static long number(String sql) throws Exception {
        try (Connection con = connect(); ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * GET of the link page of appointment 9001; more adds the action, for example
     * "&linksCreate=1".
     */
    private static String calendarLinks(String id, String more) throws Exception {
        return get("SITE=test/calendar/calendar_detail_linkage&vkn=9001&NAS_ID=" + id + more);
    }

    private static String documentLinks(String id, String more) throws Exception {
        return get("SITE=test/documents/document_show_links&vkn=9101&NAS_ID=" + id + more);
    }

    @Test
    void objectsAreLinkedThroughTheRepositoryAndListedBothWays() throws Exception {
        // Remembering the document puts one object on the session's remembered list.
        assertTrue(documentLinks(alice, "&linksRemember=1").contains("remembered objects (1)"));
        // Creating on the appointment links the remembered document and empties the list, hence
        // "(0)".
        String calendar = calendarLinks(alice, "&linksCreate=1");
        assertTrue(calendar.contains(">Minutes</a></td><td>Documents</td>") && calendar.contains("remembered objects (0)"), calendar);
        // The link back to the document's site is URL-encoded.
        assertTrue(calendar.contains("SITE=documents%2Fdocument_show") && calendar.contains("vkn=9101"), calendar);
        assertTrue(calendar.contains("name=\"linkTarget\" value=\"9101\""), calendar);
        assertEquals(1, number("SELECT count(*) FROM sys_linkage WHERE source_id = 9001 AND target_id = 9101 AND target_module = 'documents'"));
        String document = documentLinks(alice, "");
        // The document page lists the same link from the other side, so one row serves both
        // directions.
        assertTrue(document.contains(">Kickoff</a></td><td>Calendar</td>") && document.contains("vkn=9001"), document);

        // linking again adds no second row; bob may read the document but not the appointment
        documentLinks(alice, "&linksRemember=1");
        calendarLinks(alice, "&linksCreate=1");
        // The query counts rows with 9001 at either end, so a reversed duplicate would also be
        // caught.
        assertEquals(1, number("SELECT count(*) FROM sys_linkage WHERE 9001 IN (source_id, target_id)"));
        // bob cannot read the "s" appointment, so it is left off the document's list for him.
        assertFalse(documentLinks(bob, "").contains("Kickoff"));

        // Deleting by linkTarget removes the link from both listings.
        calendarLinks(alice, "&linksDelete=1&linkTarget=9101");
        assertFalse(calendarLinks(alice, "").contains("Minutes"));
        assertFalse(documentLinks(alice, "").contains("Kickoff"));
    }

    @Test
    void unreadableObjectsAreNeitherLinkedNorListed() throws Exception {
        // A link inserted directly to bob's "s" document is not listed for alice.
        sql("INSERT INTO sys_linkage (source_id, source_module, target_id, target_module) VALUES (9001, 'calendar', 9111, 'documents')");
        assertFalse(calendarLinks(alice, "").contains("Secret plan"));
        // bob remembers his document, but the create on the appointment he cannot read is refused.
        String page = get("SITE=test/documents/document_show_links&vkn=9111&NAS_ID=" + bob + "&linksRemember=1");
        String denied = calendarLinks(bob, "&linksCreate=1");
        // the appointment's pages open only for those who may read it (CalendarDetail)
        assertTrue(denied.contains("No permission"), page + denied);
        assertEquals(1, number("SELECT count(*) FROM sys_linkage WHERE 9001 IN (source_id, target_id)"));
        try (Connection con = connect()) {
            // The method returns how many rows it removed: here only the directly inserted one.
            assertEquals(1, LinksDatabase.deleteLinksForObject(con, 9111));
        }
    }

    /**
     * Text fields first, then the file part with its name and content type, then the closing
     * boundary.
     */
    private static String upload(String id, String name, String type, byte[] content) throws Exception {
        String boundary = "----b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[][] fields = { { "NAS_ID", id }, { "SITE", "test/calendar/calendar_detail_attachment" }, { "vkn", "9001" }, { "SPO_maxRowSide", "10" }, { "createAttachment", "1" } };
        for (String[] field : fields)
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"" + name + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // All parameters travel in the multipart body, so the URL query is empty.
        return GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
    }

    /**
     * Fetches the body as bytes; action "save" or "show" selects the headers checked below.
     */
    private static HttpResponse<byte[]> download(String id, long attachment, String action) throws Exception {
        return GroupwareServer.sendForBytes(GroupwareServer.request("SITE=attachments/download&attachmentId=" + attachment + "&downloadAction=" + action + "&NAS_ID=" + id));
    }

    @Test
    void attachmentIsStoredListedDownloadedAndDeleted() throws Exception {
        // Bytes i*7 cut to 8 bits, e.g. i = 37 gives 259, stored as 3, so a byte-exact round trip
        // is needed.
        byte[] content = new byte[1500];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (i * 7);
        String page = upload(alice, "report.bin", "application/x-report", content);
        // The attachment id is taken from the delete form field of the listed attachment.
        Matcher m = Pattern.compile("name=\"deleteAttachmentId\" value=\"(\\d+)\"").matcher(page);
        assertTrue(m.find() && page.contains(">report.bin</a>") && page.contains("1 attachment(s)"), page);
        long report = Long.parseLong(m.group(1));
        // The appointment's counter rises from 0 to 1 on upload.
        assertEquals(1, number("SELECT intfield07 FROM prg_dates WHERE intfield01 = 9001"));

        HttpResponse<byte[]> saved = download(alice, report, "save");
        assertArrayEquals(content, saved.body());
        // "save" sends a generic type with an attachment disposition carrying the file name;
        // "show" sends the type given at upload.
        assertEquals("application/octet-stream", saved.headers().firstValue("Content-type").orElse(""));
        assertEquals("attachment; filename=\"report.bin\"", saved.headers().firstValue("Content-Disposition").orElse(""));
        HttpResponse<byte[]> shown = download(alice, report, "show");
        assertArrayEquals(content, shown.body());
        assertEquals("application/x-report", shown.headers().firstValue("Content-type").orElse(""));
        // bob cannot read the appointment and gets an empty body.
        assertEquals(0, download(bob, report, "save").body().length);

        upload(alice, "agenda.txt", "text/plain", "1. Budget".getBytes(StandardCharsets.UTF_8));
        String sorted = get("SITE=test/calendar/calendar_detail_attachment&vkn=9001&NAS_ID=" + alice + "&AttachmentsSorting=filename&AttachmentsSortingDirection=descending");
        assertTrue(sorted.indexOf(">report.bin</a>") < sorted.indexOf(">agenda.txt</a>") && sorted.contains("2 attachment(s)"), sorted);
        // The spool holds one file per stored attachment.
        assertEquals(2, Files.list(GroupwareServer.dir.resolve("spool")).count());

        String deleted = get("SITE=test/calendar/calendar_detail_attachment&vkn=9001&NAS_ID=" + alice + "&deleteAttachment=1&deleteAttachmentId=" + report);
        assertTrue(!deleted.contains("report.bin") && deleted.contains(">agenda.txt</a>"), deleted);
        // Deleting one of the two brings the counter, the spool and the download back to one, one
        // and empty.
        assertEquals(1, number("SELECT intfield07 FROM prg_dates WHERE intfield01 = 9001"));
        assertEquals(1, Files.list(GroupwareServer.dir.resolve("spool")).count());
        assertEquals(0, download(alice, report, "save").body().length);
    }
}
