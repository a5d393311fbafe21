/*
 * Exercises the template engine end to end. A Management subclass registered with ComfireThread
 * gets the engine's callbacks, and each test fetches one test/ page over HTTP with the session
 * that start opens. The callbacks act only on the nasObject they receive: they change the site,
 * fill redirect values, supply paging and empty-set text, replace a field's value or write raw
 * bytes, and the tests check the effect of each in the returned page.
 */
package com.calralia.thread;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.Management;
import com.calralia.server.GroupwareServer;
import com.calralia.tools.sql.NasResultSet;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The engine with a handler of its own for the test/ pages (this JVM only). */
class ComfireThreadTest {

    /**
     * One login shared by every test; start registers the handler before any test page is fetched.
     */
    private static String id;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new TestPages());
        id = login("alice", "alice-secret");
    }

    static class TestPages extends Management {
        public ManagementContext getInstance() {
            return new TestPages();
        }

        public void onBeforeHtmlLoad(nasObject no) {
            // The handler only fills the redirect values in the user map and switches the site to
            // redirect. The test expects the header, the message, and a link to test/list with
            // &vkn=12 placed before NAS_ID.
            if (no.site.equals("test/redirect")) {
                no.user.put("redirect-header", "Saved");
                no.user.put("redirect-message", "The entry was saved.");
                no.user.put("redirect", "test/list");
                no.user.put("nameValuePair", "&vkn=12");
                no.site = "redirect";
            } else if (no.site.equals("test/forbidden")) {
                // The message is added before the site changes, and the nopriv page lists it; with
                // language EN the site becomes /EN/nopriv.
                addErrorMessage(no, "No right on this entry.");
                no.site = "/" + no.getLanguage() + "/nopriv";
            } else if (no.site.equals("test/binary")) {
                // Setting loadHtml to false keeps a template from being rendered after these
                // bytes, and the test checks that no <html appears in the body.
                no.loadHtml = false;
                try {
                    // Header lines in this form, ending with a blank line, are what the test
                    // expects to get back as HTTP response headers. Content-length 256 matches the
                    // loop below, and the flush sends the headers before the body.
                    no.out.write("Content-type: application/octet-stream\nContent-Disposition: attachment; filename=\"data.bin\"\nContent-length: 256\n\n".getBytes());
                    no.out.flush();
                    // Writes each byte value from 0 to 255 once, so any charset conversion or lost
                    // byte shows up in the array comparison.
                    for (int i = 0; i < 256; i++)
                        no.out.write(i);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /**
         * Builds the paging text for a result set. getResultSetCount counts the rows of the set's
         * SQL, and getSitePosition gives the two numbers printed as page/pages. For example, three
         * rows at two per page give 1/2 on the first page and a link with NAS_ACT_rs1=2.
         */
        public void onGetNumberOfResults(nasObject no) {
            try {
                NasResultSet nrs = new NasResultSet(no.con);
                int results = nrs.getResultSetCount(no.SQLstring);
                String[] position = nrs.getSitePosition(results, no.maxRows, no.maxOnSite, no.act);
                no.totalResults = position[0] + "/" + position[1] + " "
                        + nrs.getHTMLIndexString(results, no.maxRows, no.getUrlWithId(), "test/list", "inMain", "EN", no.resultSetName, " | ", no.maxOnSite, no.act, "prev.png", "next.png");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        public void onFirstRepeatIsNull(nasObject no) {
            // The engine shows this text in place of the rows when a set is empty; the list page's
            // rs2 comes out this way.
            no.onFirstRepeatIsNull = "<tr><td>No entries in " + no.resultSetName + ".</td></tr>";
        }

        /**
         * super runs first so the base handling of every field is kept. Only the field named
         * upload is then overwritten with the text of the file whose path is in
         * NAS_FILE_UPLOAD_NAME.
         */
        public void onAfterNASGetObject(nasObject no) {
            super.onAfterNASGetObject(no);
            if (no.name.equals("upload")) {
                try {
                    no.value = Files.readString(Paths.get((String) no.user.get("NAS_FILE_UPLOAD_NAME")));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Test
    void resultSetsRowsPlaceholdersFragmentsAndPagesAreRendered() throws Exception {
        // With SPO_maxRowSide=2 the first set shows two rows on page 1. The who value carries
        // quotes and an OR clause, and the row assertions below pass only if it does not widen the
        // result set.
        String page = get("SITE=test/list&NAS_ID=" + id + "&SPO_maxRowSide=2&greeting=Hello&who=" + GroupwareServer.encode("x' OR 'a'='a"));
        assertTrue(page.contains("<tr><td>bob</td><td>y</td><td>Alice Adams</td></tr>\n<tr><td>carol</td><td>n</td><td>Alice Adams</td></tr>"), page);
        assertFalse(page.contains("mailadmin</td>") || page.contains("<td>alice</td>"), page);
        assertTrue(page.contains("<p>1/2 <b>1</b> | <a href=\"/servlet/groupware?NAS_ID=" + id + "&sessionID=" + id + "&SITE=test/list&NAS_ACT_rs1=2\" target=\"inMain\">2</a>"), page);
        assertTrue(page.contains("<tr><td>No entries in rs2.</td></tr>"), page);
        assertTrue(page.contains("<p>Hello <b>fragment of alice</b></p>"), page);
        // SPO_maxRowSide is not sent again, yet page 2 is expected to show the remaining row as
        // 2/2, so the page size must carry over in the session.
        String second = get("SITE=test/list&NAS_ID=" + id + "&NAS_ACT_rs1=2");
        assertTrue(second.contains("<p>2/2 ") && second.contains("<td>mailadmin</td>") && !second.contains("<td>bob</td>"), second);
    }

    @Test
    void handlerSwitchesToTheRedirectAndNoPermissionPages() throws Exception {
        String page = get("SITE=test/redirect&NAS_ID=" + id);
        assertTrue(page.contains("<h1>Saved</h1>") && page.contains("<p>The entry was saved.</p>"), page);
        // vkn=12 from nameValuePair lands between SITE and NAS_ID in the redirect link.
        assertTrue(page.contains("/servlet/groupware?SITE=test/list&vkn=12&NAS_ID=" + id), page);
        String denied = get("SITE=test/forbidden&NAS_ID=" + id);
        assertTrue(denied.contains("No permission") && denied.contains("<li>No right on this entry.</li>"), denied);
    }

    @Test
    void uploadedFileReachesTheHandler() throws Exception {
        // The multipart body is written by hand with CRLF line ends and a closing boundary
        // followed by --. NAS_ID and SITE travel as form parts rather than in the URL, which is
        // why request gets an empty query.
        String boundary = "----b0undary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"NAS_ID\"\r\n\r\n" + id + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"SITE\"\r\n\r\ntest/upload\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nMinutes\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"NAS_FILE\"; filename=\"minutes.txt\"\r\nContent-Type: text/plain\r\n\r\n"
                + "Budget approved.\r\n--" + boundary + "--\r\n";
        String page = GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
        // The response must be exactly this one line, built from the file name, content type,
        // title field and the content the handler read.
        assertEquals("name=minutes.txt;type=text/plain;title=Minutes;content=Budget approved.;\n", page);
    }

    @Test
    void binaryPageSendsTheHandlersHeadersAndBytes() throws Exception {
        HttpResponse<byte[]> response = GroupwareServer.sendForBytes(GroupwareServer.request("SITE=test/binary&NAS_ID=" + id));
        byte[] expected = new byte[256];
        for (int i = 0; i < 256; i++)
            expected[i] = (byte) i;
        // The body must be exactly the 256 bytes, so the header lines written first cannot appear
        // in it.
        assertArrayEquals(expected, response.body());
        assertEquals("application/octet-stream", response.headers().firstValue("Content-type").orElse(""));
        assertEquals("attachment; filename=\"data.bin\"", response.headers().firstValue("Content-Disposition").orElse(""));
        // ISO-8859-1 maps each byte to one char, so this search runs on the raw bytes.
        assertFalse(new String(response.body(), StandardCharsets.ISO_8859_1).contains("<html"));
    }
}
