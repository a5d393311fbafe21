/*
 * Drives note lists, object linkage, participant confirmation and the group and user selection
 * widget through real page requests, the way the page handlers call them. A test page extending
 * RightSearch first updates the linkage and stores or reminds confirmations in onBeforeHtmlLoad,
 * then fills the NOTICE, LINKAGE, CONFIRM and CONFIRM_BUTTON template objects in
 * onAfterNASGetObject; the test/selection site goes to TasksSelectionDrafts. Fixture rows are
 * inserted once before all tests, so a stored confirmation answer remains for later requests.
 * Assertions cut named sections out of the returned page by tag name.
 */
package com.calralia.tools;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.groupware.RightSearch;
import com.calralia.groupware.TasksSelectionDrafts;
import com.calralia.server.ComfireConfig;
import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notes, linkage, confirmation and magic select on a test page, the way the handlers call them. */
class PageHelpersTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        ComfireThread.registerManagement(new Page());
        // Object 501 gets three notes: a public one by the first user, a private ('s') one by the
        // second user and a public one by the second user; task 701 has two members with confirm
        // 'n' and one with 't'.
        sql("INSERT INTO prg_notes (intfield01, sid, field01, field02, user_right, group_right, created_from) VALUES"
                + " (1, '501', 'Agenda <1>', 'a\nb', 'alice', 'p', 'alice'), (2, '501', 'Secret', 'x', 'bob', 's', 'bob'), (3, '501', 'Minutes', 'm', 'bob', 'p', 'bob');"
                + "INSERT INTO prg_bookmarks (intfield01, field01) VALUES (601, 'Docs');"
                + "INSERT INTO prg_tasks (intfield01, field01) VALUES (701, 'Report');"
                + "INSERT INTO prg_tasks_members (object_id, member_uid, member_name, confirm) VALUES (701, 'alice@calralia.example', 'Alice Adams', 'n'),"
                + " (701, 'carol@calralia.example', 'Carol Clark', 'n'), (701, 'bob@calralia.example', 'Bob Brown', 't')");
    }

    private static Connection connect() throws Exception {
        // Uses the same configured database as the server, so inserted rows are visible to the
        // page handlers.
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    private static void sql(String sql) throws Exception {
        try (Connection con = connect()) {
            con.createStatement().execute(sql);
        }
    }

    /** The test page: what DocumentsShow, BookmarksShowLinkage and TasksDetailView do; test/selection is TasksSelectionDrafts. */
    static class Page extends RightSearch {
        public ManagementContext getInstance() {
            return new Page();
        }

        public ManagementContext getEventHandler(nasObject no) {
            return no.site.equals("test/selection") ? new TasksSelectionDrafts() : this;
        }

        /**
         * The link set lives in the global map under templinkobject and is created on first use,
         * so a later request in the same session still sees it; the link-then-remove test relies
         * on that.
         */
        private HashMap links(nasObject no) {
            if (!no.global.containsKey("templinkobject"))
                no.global.put("templinkobject", new HashMap());
            return (HashMap) no.global.get("templinkobject");
        }

        public void onBeforeHtmlLoad(nasObject no) {
            // RightSearch's own handling runs first, before the test's additions.
            super.onBeforeHtmlLoad(no);
            // A true result means the update failed, as with the unknown object 999, and adds an
            // error message to the page.
            if (new HTMLLinkSite((String) no.user.get("vkn"), "prg_bookmarks", "field01", no.getUser()).updateTempData(no, links(no)))
                addErrorMessage(no, "linkage error");
            // Request parameters show up in no.user; an invalid reason makes storeConfirmation
            // throw, which is shown as "not stored".
            if (no.user.containsKey("HTMLConfirmSave")) {
                try {
                    HTMLConfirmation.storeConfirmation(no.con, "prg_tasks_members", "701", no.getPUID(), (String) no.user.get("HTMLConfirmReason"), (String) no.user.get("HTMLConfirmComment"));
                } catch (Exception e) {
                    addErrorMessage(no, "not stored");
                }
            }
            if (no.user.containsKey("inform-open-members"))
                no.user.put("reminded", String.valueOf(HTMLConfirmation.rememberForConfirmation(no, template("mail/task_remember.htm"), "prg_tasks", "prg_tasks_members", "701")));
        }

        private static File template(String name) {
            // All templates are taken from the English directory regardless of the user's
            // language.
            return new File(ComfireConfig.properties.getProperty("HTMLPATH") + "/EN/" + name);
        }

        public void onAfterNASGetObject(nasObject no) {
            super.onAfterNASGetObject(no);
            // The note list is only rendered when the request carries a notes object id.
            if (no.name.equals("NOTICE") && no.user.containsKey("notes")) {
                HTMLNoticeList hnl = new HTMLNoticeList(no.getUser(), (String) no.user.get("notes"));
                hnl.getData(no);
                hnl.addAdditionalButtons("[buttons]");
                hnl.putNoticePage(no, template("notice/list.htm"));
            } else if (no.name.equals("LINKAGE") && no.user.containsKey("vkn")) {
                try {
                    new HTMLLinkSite((String) no.user.get("vkn"), "prg_bookmarks", "field01", no.getUser()).putLinkSite(no, links(no), template("linkage/list.htm"), template("linkage/list_act.htm"));
                } catch (java.io.IOException e) {
                    no.value = e.toString();
                }
            } else if (no.name.equals("CONFIRM")) {
                // The confirmation panel is built for the current user's PUID; for a user who is
                // not a member of task 701 it is empty.
                no.value = HTMLConfirmation.getConfirmation(no.con, template("confirmation/confirmation.htm"), no.getPUID(), "prg_tasks_members", "701");
            } else if (no.name.equals("CONFIRM_BUTTON")) {
                no.value = HTMLConfirmation.getConfirmationButton(no, "prg_tasks_members", "701");
            }
        }
    }

    private static String section(String page, String name) {
        // Returns the text between <name> and </name>; the +2 skips the angle brackets, so for
        // "count" the start is the opening index plus 7. If either tag is missing, indexOf gives
        // -1 and substring throws.
        return page.substring(page.indexOf("<" + name + ">") + name.length() + 2, page.indexOf("</" + name + ">"));
    }

    @Test
    void notesOfAnObjectShowOwnAndPublicOnes() throws Exception {
        String id = login("alice", "alice-secret");
        // The first user sees their own public note and the other user's public note but not the
        // private one; the title is HTML-escaped and its newline becomes <br>.
        String page = get("SITE=test/helpers&NAS_ID=" + id + "&notes=501");
        assertTrue(page.contains("[buttons]") && page.contains("SITE=notice/notice_new&sid=501"), page);
        assertTrue(page.contains(">Agenda &lt;1&gt;</a></td><td>a<br>b</td><td>alice</td>") && page.contains(">Minutes</a>"), page);
        assertFalse(page.contains("Secret") || page.contains("No notes."), page);
        // The owner of the private note does see it.
        assertTrue(get("SITE=test/helpers&NAS_ID=" + login("bob", "bob-secret") + "&notes=501").contains("Secret"));
        // An object without notes shows the empty-list text.
        assertTrue(get("SITE=test/helpers&NAS_ID=" + id + "&notes=502").contains("No notes."));
    }

    @Test
    void anObjectIsPutIntoTheLinkageAndTakenOut() throws Exception {
        String id = login("bob", "bob-secret");
        // linkadd puts bookmark 601 into the linkage, so both the list and the count show one
        // entry.
        String page = get("SITE=test/helpers&NAS_ID=" + id + "&vkn=601&linkadd=1");
        assertTrue(section(page, "linkage").contains("This entry is in the links (1)") && page.contains("SITE=bookmarks/bookmarks_show&vkn=601\">Docs</a>"), page);
        assertTrue(section(page, "count").contains("&nbsp;(1)</td>"), page);
        // An unknown object gives the error message and leaves the linkage at one entry.
        page = get("SITE=test/helpers&NAS_ID=" + id + "&vkn=999&linkadd=1");
        assertTrue(page.contains("<li>linkage error</li>") && section(page, "linkage").contains("Put this entry into the links (1)"), page);
        // linkremove takes a table:id key, with the colon URL-encoded; after removing it the count
        // section is empty.
        page = get("SITE=test/helpers&NAS_ID=" + id + "&vkn=601&linkremove=prg_bookmarks%3A601");
        assertTrue(page.contains("No links.") && section(page, "count").isEmpty(), page);
    }

    @Test
    void participantAnswersAndTheOpenOnesAreReminded() throws Exception {
        String id = login("alice", "alice-secret");
        String page = section(get("SITE=test/helpers&NAS_ID=" + id), "confirm");
        // An unanswered member sees the Open status and a save form.
        assertTrue(page.contains("<td>Open\n</td>") && page.contains("name=\"HTMLConfirmSave\""), page);
        page = get("SITE=test/helpers&NAS_ID=" + id + "&HTMLConfirmSave=1&HTMLConfirmReason=x&HTMLConfirmComment=busy");
        // Reason x is rejected, so nothing is stored.
        assertTrue(page.contains("<li>not stored</li>"), page);
        // Reason f is shown as Declined and pre-checked, and the comment comes back HTML-escaped
        // in the input value.
        page = section(get("SITE=test/helpers&NAS_ID=" + id + "&HTMLConfirmSave=1&HTMLConfirmReason=f&HTMLConfirmComment=busy+%3Ctoday%3E"), "confirm");
        assertTrue(page.contains("Declined") && page.contains("value=\"f\" checked") && page.contains("value=\"busy &lt;today&gt;\""), page);
        // A user who is not a member of task 701 gets an empty section.
        assertEquals("", section(get("SITE=test/helpers&NAS_ID=" + login("mailadmin", "mailadmin-secret")), "confirm"));

        get("SITE=test/helpers&NAS_ID=" + id + "&inform-open-members=1");
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery("SELECT confirm, reason FROM prg_tasks_members WHERE member_uid = 'alice@calralia.example'");
            assertTrue(rs.next());
            assertEquals("f", rs.getString(1));
        }
        Store store = Session.getInstance(new Properties()).getStore("imap");
        // Same per-instance IMAP port formula as in MailHandleTest.
        store.connect("localhost", 13243 + 10 * Integer.getInteger("test.instance", 0), "carol", "carol-secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        // The newest message is checked, since earlier tests may have left mail in this inbox.
        assertEquals("Please confirm: Report", inbox.getMessages()[inbox.getMessageCount() - 1].getSubject());
        store.close();
    }

    @Test
    void magicSelectMovesGroupsAndUsersBetweenItsLists() throws Exception {
        String id = login("alice", "alice-secret");
        // The add parameters move group staff and user carol into the chosen list, which already
        // holds the logged-in user; staff must be listed before that user.
        String page = get("SITE=test/selection&NAS_ID=" + id + "&TASKS_add0=g:staff&TASKS_add1=u:carol");
        String chosen = page.substring(page.indexOf("name=\"TASKS_remove\""));
        String rest = page.substring(page.indexOf("name=\"TASKS_add\""), page.indexOf("name=\"TASKS_remove\""));
        assertTrue(chosen.indexOf("\"g:staff\"") < chosen.indexOf("\"u:alice\"") && chosen.contains("<option value=\"u:carol\">Clark, Carol</option>"), chosen);
        // Moved entries leave the available list, while the others stay in it.
        assertTrue(rest.contains("\"u:bob\"") && rest.contains("\"g:sales\"") && !rest.contains("\"u:carol\"") && !rest.contains("\"g:staff\""), rest);
        // Removing carol returns that user to the available list, and staff stays chosen from the
        // previous request.
        page = get("SITE=test/selection&NAS_ID=" + id + "&TASKS_remove=u:carol");
        chosen = page.substring(page.indexOf("name=\"TASKS_remove\""));
        assertTrue(chosen.contains("\"g:staff\"") && !chosen.contains("\"u:carol\""), chosen);
    }
}
