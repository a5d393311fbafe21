/*
 * End-to-end tests of the pages around the main area, sent to a started groupware server through
 * the static get, post and login helpers. get and post return the response body, and login returns
 * a session id that is passed as NAS_ID. Tests seed rows with sql when needed and assert on
 * fragments of the returned HTML. Much of what is checked is state the server keeps between
 * requests of one session, such as the chosen area, closed blocks, the search pattern and open
 * folders. Some of it is settings that survive into a new login of the same user. The fixture
 * users differ in rights: carol lacks calendar and mail, which several tests rely on.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.MailHandle;
import com.calralia.tools.conf.GlobalConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pages around the main area: frame set, top frame, name bar, right area, portal, notes, small calendar, logout. */
class FrameTest {

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
    }

    /** Runs the statements; the first column of the last one's first row, if it is a query. */
    static String sql(String statements) throws Exception {
        // Each call opens its own connection, and try-with-resources closes it, so statements
        // commit independently of the server's own connections.
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            Statement st = con.createStatement();
            // Returns null when execute reports no result set, as for the INSERT batches below,
            // and also when a query finds no row.
            if (!st.execute(statements))
                return null;
            ResultSet rs = st.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void loginOpensTheFrameSetAndLogoutEndsTheSession() throws Exception {
        // Posting the credentials with SITE=frame both logs in and returns the frame set. Each
        // frame must point to its own SITE, and the main frame must open the portal.
        String frame = post("SITE=frame&NAS_USER=alice&NAS_PWD=alice-secret");
        for (String f : new String[] { "name=\"inTop\" src=\"/servlet/groupware?SITE=top&", "name=\"inTopArea\" src=\"/servlet/groupware?SITE=topArea&",
                "name=\"inTopName\" src=\"/servlet/groupware?SITE=topName&mail=1&", "name=\"inMain\" src=\"/servlet/groupware?SITE=portal/portal&",
                "name=\"inRight\" src=\"/servlet/groupware?SITE=rightArea&" })
            assertTrue(frame.contains(f), f + " in " + frame);
        // The session id is taken from the frame page as 32 lowercase hex characters.
        Matcher m = Pattern.compile("NAS_ID=([0-9a-f]{32})").matcher(frame);
        assertTrue(m.find());
        String top = get("SITE=top&NAS_ID=" + m.group(1));
        // group(1) captures the whole query string of the logout link, including
        // NAS_END_SESSION=TRUE, so that it can be requested as is.
        Matcher logout = Pattern.compile("href=\"/servlet/groupware\\?([^\"]*NAS_END_SESSION=TRUE)\" target=\"_top\"").matcher(top);
        assertTrue(logout.find(), top);
        // Following the logout link shows the login form, and the old session id afterwards leads
        // to the login form too, which proves the session has ended.
        assertTrue(get(logout.group(1)).contains("name=\"NAS_PWD\""));
        assertTrue(get("SITE=top&NAS_ID=" + m.group(1)).contains("name=\"NAS_PWD\""));
    }

    @Test
    void topShowsTheAreasOfTheUsersRightsAndClearsTheAreaState() throws Exception {
        String alice = login("alice", "alice-secret");
        String top = get("SITE=top&SPO_headerType=calendar&NAS_ID=" + alice);
        // With SPO_headerType=calendar, only the calendar button is drawn in its _on image, and
        // every other area of alice's is _off.
        for (String area : new String[] { "portal_off", "calendar_on", "addresses_off", "tasks_off", "projects_off", "documents_off", "knowledge_off", "bookmarks_off", "forum_off", "pinboard_off", "email_off" })
            assertTrue(top.contains("/top/EN/" + area + ".png"), area);
        assertTrue(top.contains("'/servlet/groupware?SITE=calendar/calendar&NAS_ID=" + alice) && top.contains(">Pin board</a>"), top);
        // carol's top frame has neither calendar nor mail, which matches her rights, but it still
        // offers tasks and the forum.
        String carol = login("carol", "carol-secret");
        top = get("SITE=top&NAS_ID=" + carol);
        assertFalse(top.contains("calendar") || top.contains("email_off"), top);
        assertTrue(top.contains("tasks_off.png") && top.contains(">Forum</a>"), top);

        // the folder a folder link chose (oxfolder_id) stays for changeFolderArea=f only
        assertTrue(get("SITE=topArea&SPO_headerType=calendar&SPO_oxfolder_id=11&NAS_ID=" + alice).contains("<b>Calendar</b> Calendar\n"));
        get("SITE=top&changeFolderArea=f&NAS_ID=" + alice);
        // Because the previous top request carried changeFolderArea=f, the folder name chosen with
        // SPO_oxfolder_id=11 is still shown.
        assertTrue(get("SITE=topArea&NAS_ID=" + alice).contains("<b>Calendar</b> Calendar\n"));
        get("SITE=top&NAS_ID=" + alice);
        // A top request without changeFolderArea clears the remembered folder, leaving the name
        // after the area title empty.
        assertTrue(get("SITE=topArea&NAS_ID=" + alice).contains("<b>Calendar</b> \n"));
        assertTrue(get("SITE=topArea&SPO_headerType=pinboard&NAS_ID=" + alice).contains("<b>Pin board</b>"));
    }

    @Test
    void nameBarCountsNewMailOfUsersWithWebmail() throws Exception {
        String alice = login("alice", "alice-secret");
        // Before any mail arrives, the bar shows alice's full name, mailstatus is false and no
        // popup is opened.
        String bar = get("SITE=topName&mail=1&SPO_MO=O1O2&NAS_ID=" + alice);
        assertTrue(bar.contains("Alice Adams") && bar.contains("var mailstatus = \"false\";") && !bar.contains("openPopUp('"), bar);
        // The bar reloads itself every 300 seconds through a meta refresh, with mail=1 kept so
        // that the count is checked again.
        assertTrue(bar.contains("content=\"300; URL=/servlet/groupware?SITE=topName&mail=1&NAS_ID=" + alice), bar);
        // One mail from bob is sent to alice through the configured SMTP port, so that the next
        // bar counts exactly one new message.
        MailHandle mh = new MailHandle();
        mh.setSmtp("localhost", Integer.parseInt(GlobalConfig.getParameter("smtpport")));
        mh.setFrom("bob@calralia.example");
        mh.addRecipient("alice@calralia.example", "alice@calralia.example");
        mh.setSubject("Lunch");
        mh.setText(new StringBuffer("At noon?"));
        mh.sendMessage();
        bar = get("SITE=topName&mail=1&NAS_ID=" + alice);
        assertTrue(bar.contains("SITE=mail/newmail&mailcount=1&") && bar.contains("var mailstatus = \"true\";"), bar);
        assertTrue(get("SITE=mail/newmail&mailcount=1&NAS_ID=" + alice).contains("New mail"));
    }

    @Test
    void rightAreaShowsItsBlocksInOrderAndRemembersOpenAndClosed() throws Exception {
        // Adds one external block whose content comes from a file. Its {{NAS_USER}} placeholder
        // must be filled with the viewer's name, which appears as "Intranet of bob". The
        // properties file is changed in place, reloaded and not restored afterwards.
        Path element = GroupwareServer.dir.resolve("links.htm");
        Files.writeString(element, "<td>Intranet of {{NAS_USER}}</td>");
        Path config = GroupwareServer.dir.resolve("groupware.properties");
        Files.writeString(config, Files.readString(config) + "externalLinks.count=1\nexternal1.EN=Links\nexternal1.content_src=" + element + "\nexternal1.open=y\n");
        GlobalConfig.loadConf(config.toString());
        String bob = login("bob", "bob-secret");
        String page = get("SITE=rightArea&NAS_ID=" + bob);
        // at advances to each match, and indexOf(block, at) > at demands that each fragment start
        // strictly after the previous one. This fixes the block order Calendar, Tasks, Search, New
        // item, Folders, Links.
        int at = 0;
        for (String block : new String[] { ">&nbsp;Calendar<", "SITE=calendar/week", ">&nbsp;Tasks<", "No open tasks.", ">&nbsp;Search<", "<option value=\"calendar\">",
                ">&nbsp;New item<", "SITE=calendar/cal_edit_new&ac=n", "SITE=tasks/tasks_new", "SITE=contacts/contact_new", "SITE=projects/projects_new",
                ">&nbsp;Folders<", "Private folders", ">&nbsp;Links<", "Intranet of bob" }) {
            assertTrue(page.indexOf(block, at) > at, block + " after " + at + " in " + page);
            at = page.indexOf(block, at);
        }
        // closing a block: it stays closed, also in the next session (usr_settings)
        page = get("SITE=rightArea&SPO_rightArea_TASKS=OFF&AreaChanged_TASKS=OFF&AHS=t&NAS_ID=" + bob);
        // A closed block drops its content and offers an ON link to reopen it.
        assertTrue(page.contains("SPO_rightArea_TASKS=ON&AreaChanged_TASKS=ON") && !page.contains("No open tasks."), page);
        // The block stays closed on a later request that carries no parameters.
        assertFalse(get("SITE=rightArea&NAS_ID=" + bob).contains("No open tasks."));
        get("SITE=rightArea&SPO_rightArea_FOLDER=OFF&AreaChanged=OFF&AHS=t&NAS_ID=" + bob);
        // A new login of bob is a fresh session, yet tasks and folders still offer ON links and
        // the calendar still offers OFF, so the open and closed state comes from stored settings.
        page = get("SITE=rightArea&NAS_ID=" + login("bob", "bob-secret"));
        assertTrue(page.contains("SPO_rightArea_TASKS=ON&") && page.contains("SPO_rightArea_FOLDER=ON&") && page.contains("SPO_rightArea_CALENDAR=OFF&"), page);
        get("SITE=rightArea&SPO_rightArea_TASKS=ON&AreaChanged_TASKS=ON&AHS=t&NAS_ID=" + bob);
        // Reopening tasks is stored as well, while the folder block stays closed.
        page = get("SITE=rightArea&NAS_ID=" + login("bob", "bob-secret"));
        assertTrue(page.contains("No open tasks.") && !page.contains("Private folders"), page);

        // carol: no calendar right, so neither the calendar search nor a new appointment
        page = get("SITE=rightArea&NAS_ID=" + login("carol", "carol-secret"));
        // carol may search and create tasks, but without the calendar right she gets neither the
        // calendar search option nor a new appointment link.
        assertTrue(page.contains("<option value=\"tasks\">") && page.contains("SITE=tasks/tasks_new"), page);
        assertFalse(page.contains("<option value=\"calendar\">") || page.contains("cal_edit_new"), page);
    }

    @Test
    void rightSearchSendsTheSearchToTheChosenModule() throws Exception {
        String alice = login("alice", "alice-secret");
        String page = get("SITE=rightArea&NAS_ID=" + alice);
        // Before any search, contacts is the selected module, and the form's hidden SITE points to
        // the contact list.
        assertTrue(page.contains("<input type=\"hidden\" name=\"SITE\" value=\"contacts/contact_list\">") && page.contains("<option value=\"contacts\" selected>"), page);
        // what the form sends for the module tasks, then the right area it reloads
        get("SITE=tasks/tasks_list&searchpattern=Report&SPO_searchSelected=tasks&SPO_LOADSITE=tasks/tasks_list&NAS_ID=" + alice);
        // The tasks module chosen by the previous request is remembered. %22 decodes to a quote,
        // which is echoed back as &quot; in the form field.
        page = get("SITE=rightArea&AHS=t&searchpattern=Re%22port&NAS_ID=" + alice);
        assertTrue(page.contains("<option value=\"tasks\" selected>") && page.contains("name=\"SITE\" value=\"tasks/tasks_list\"")
                && page.contains("name=\"searchpattern\" value=\"Re&quot;port\""), page);
        // The pattern stays in the session and shows up again without being passed.
        assertTrue(get("SITE=rightArea&NAS_ID=" + alice).contains("value=\"Re&quot;port\""));
        // closing the search drops the pattern
        get("SITE=rightArea&SPO_rightArea_SEARCH=OFF&NAS_ID=" + alice);
        // Turning the search block off discards the pattern, so it is gone when the block is
        // turned on again.
        assertFalse(get("SITE=rightArea&SPO_rightArea_SEARCH=ON&NAS_ID=" + alice).contains("Re&quot;port"));
    }

    @Test
    void folderTreeOpensClosesRenamesAndMovesFolders() throws Exception {
        // Two private folders of alice, 951 (calendar) and 952 (task), are placed under parent 1,
        // each with a permission row for alice.
        sql("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator) VALUES (951, 1, 'Team', 'calendar', 'private', 'alice', 'alice'), (952, 1, 'Old', 'task', 'private', 'alice', 'alice');"
                + "INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (951, 951, 'alice', 32768, 128, 128, 128, 128), (952, 952, 'alice', 32768, 128, 128, 128, 128)");
        String alice = login("alice", "alice-secret");
        String page = get("SITE=rightArea&NAS_ID=" + alice);
        // At first the tree is closed: there is a link to open folder 1, and folder 951 is not
        // listed.
        assertTrue(page.contains("&openoxfolder=1#1") && !page.contains("loadArea('calendar','951'"), page);
        page = get("SITE=rightArea&openoxfolder=1&NAS_ID=" + alice);
        // Opening folder 1 lists 951 with a loadArea call of module, id, site and name, and the
        // next plain request still shows it open.
        assertTrue(page.contains("&closeoxfolder=1#1") && page.contains("loadArea('calendar','951','calendar/calendar','Team')"), page);
        assertTrue(get("SITE=rightArea&NAS_ID=" + alice).contains("loadArea('calendar','951'"));
        // The move target list offers folder 951 and the parent folder 1.
        assertTrue(page.contains("<option value=\"951\">Team</option>") && page.contains("<option value=\"1\">private</option>"), page);

        // The new name R&D <team> is sent URL-encoded. It must appear HTML-escaped both in the
        // tree and in the target list.
        page = post("SITE=rightArea&SPO_rightArea_FOLDER=ON&folderid=951&fname=R%26D+%3Cteam%3E&renamefolder=Rename&NAS_ID=" + alice);
        assertTrue(page.contains("var error='The folder was renamed.'") && page.contains(">R&amp;D &lt;team&gt;</a>") && page.contains("<option value=\"951\">R&amp;D &lt;team&gt;</option>"), page);
        assertTrue(get("SITE=topArea&SPO_oxfolder_id=951&NAS_ID=" + alice).contains(" R&amp;D &lt;team&gt;\n"));
        // Moving 952 under 951 succeeds, and the tree opens at the new parent 951.
        page = post("SITE=rightArea&SPO_rightArea_FOLDER=ON&action=move&sourcefolder=952&folderid=951&NAS_ID=" + alice);
        assertTrue(page.contains("var error='The folder was moved.'") && page.contains("&openoxfolder=951#951"), page);
        // Moving 951 under its own child 952 is refused.
        page = post("SITE=rightArea&SPO_rightArea_FOLDER=ON&action=move&sourcefolder=951&folderid=952&NAS_ID=" + alice);
        assertTrue(page.contains("var error='The folder cannot be moved there.'"), page);
        page = get("SITE=rightArea&closeoxfolder=1&NAS_ID=" + alice);
        assertTrue(page.contains("&openoxfolder=1#1") && !page.contains("loadArea('calendar','951'"), page);
        // bob's rename of alice's folder must not take effect. The query at the end checks that
        // the name is unchanged and that 952 still has 951 as its parent.
        post("SITE=rightArea&SPO_rightArea_FOLDER=ON&folderid=951&fname=Mine&renamefolder=Rename&NAS_ID=" + login("bob", "bob-secret"));
        assertEquals("R&D <team> 951", sql("SELECT fname || ' ' || (SELECT parent FROM oxfolder_tree WHERE fuid = 952) FROM oxfolder_tree WHERE fuid = 951"));
    }

    @Test
    void portalShowsNewDocumentsAndThePinBoardNoticesForTheFrontPage() throws Exception {
        // 9601 is a new document readable by all and 9603 is one 20 days old. 9605 is marked 's'
        // and owned by bob. Of the notices, only 9611 asks to be shown on the front page.
        sql("INSERT INTO prg_documents (intfield01, sid, intfield02, field01, group_right, user_right, creating_date) VALUES (9601, '0', 9602, 'Budget', 'a', 'bob', now()),"
                + " (9603, '0', 9604, 'Old minutes', 'a', 'bob', now() - interval '20 days'), (9605, '0', 9606, 'Salaries', 's', 'bob', now());"
                + "INSERT INTO prg_documents_files (intfield01, sid, intfield02, field01, field05, creating_date) VALUES (9602, '9601', 1, 'B', 'b.txt', now()),"
                + " (9604, '9603', 1, 'O', 'o.txt', now() - interval '20 days'), (9606, '9605', 1, 'S', 's.txt', now());"
                + "INSERT INTO prg_pin_board (intfield01, field01, field02, field03, group_right, user_right) VALUES (9611, 'Lunch', 'Friday', 'DisplayInFront', 'a', 'bob'),"
                + " (9612, 'Parking', 'Closed', 'notDisplayInFront', 'a', 'bob')");
        String alice = login("alice", "alice-secret");
        String page = get("SITE=portal/portal&NAS_ID=" + alice);
        assertTrue(page.contains("SITE=documents/document_show&vkn=9601\">Budget</a>") && page.contains("SITE=pin_board/pin_board_show&vkn=9611\"><b>Lunch</b>"), page);
        // The default period leaves out the 20-day-old document. alice does not see bob's 's'
        // document, and the notice not marked for the front page is missing too.
        assertFalse(page.contains("Old minutes") || page.contains("Salaries") || page.contains("Parking"), page);
        // SPO_sDays=30 widens the period so that the older document appears.
        assertTrue(get("SITE=portal/portal&SPO_sDays=30&NAS_ID=" + alice).contains(">Old minutes</a>"));
        assertTrue(get("SITE=categories&NAS_ID=" + alice).contains("name=\"categories\""));
    }

    @Test
    void notesOfAnObjectAreWrittenChangedAndDeletedByTheirOwner() throws Exception {
        // Task 9701 belongs to alice, so notes can be attached to it.
        sql("INSERT INTO prg_tasks (intfield01, field01, user_right) VALUES (9701, 'Report', 'alice')");
        String alice = login("alice", "alice-secret");
        String form = get("SITE=notice/notice_new&sid=9701&NAS_ID=" + alice);
        assertTrue(form.contains("name=\"sid\" value=\"9701\"") && form.contains("name=\"NAS_INSERT\""), form);
        // A title of '+' decodes to a single space, which counts as no title.
        assertTrue(post("SITE=notice/notice_new&sid=9701&rs1.prg_notes.field01=+&NAS_INSERT=Save&NAS_ID=" + alice).contains("<li>Please enter a title.</li>"));
        // A saved note leads back to the task's notes, and the title's <bob> must later show
        // escaped in the edit form.
        String page = post("SITE=notice/notice_new&sid=9701&rs1.prg_notes.field01=Call+%3Cbob%3E&rs1.prg_notes.field02=Soon&rs1.prg_notes.group_right=s&NAS_INSERT=Save&NAS_ID=" + alice);
        assertTrue(page.contains("SITE=tasks/tasks_show_notice&vkn=9701&"), page);
        // The note's id is looked up by its fields, because the page does not return it.
        String vkn = sql("SELECT intfield01 FROM prg_notes WHERE sid = '9701' AND user_right = 'alice' AND group_right = 's' AND field02 = 'Soon'");
        form = get("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&NAS_ID=" + alice);
        assertTrue(form.contains("value=\"Call &lt;bob&gt;\"") && form.contains("title=\"s\"") && form.contains("name=\"NAS_DELETE\""), form);
        String bob = login("bob", "bob-secret");
        // bob may neither edit alice's note nor open a new note for a non-numeric sid.
        assertTrue(get("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&NAS_ID=" + bob).contains("No permission"));
        assertTrue(get("SITE=notice/notice_new&sid=x&NAS_ID=" + bob).contains("No permission"));
        post("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&rs1.prg_notes.field01=Call+Bob&rs1.prg_notes.group_right=a&NAS_UPDATE=Save&NAS_ID=" + alice);
        assertTrue(get("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&NAS_ID=" + alice).contains("value=\"Call Bob\""));
        assertTrue(post("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&NAS_DELETE=Delete&NAS_ID=" + alice).contains("The note was deleted."));
        // After deletion, the note's edit page answers with No permission.
        assertTrue(get("SITE=notice/notice_edit&sid=9701&vkn=" + vkn + "&NAS_ID=" + alice).contains("No permission"));
    }

    @Test
    void smallCalendarPicksADayAndJumpsBetweenMonths() throws Exception {
        String alice = login("alice", "alice-secret");
        String page = get("SITE=calendar/calendar_small&form=edit&field=start&d=03/15/2026&NAS_ID=" + alice);
        // With form and field given, a day click writes the date as MM/dd/yyyy into the opener's
        // field instead of loading a page. For example, the 31st becomes '03/31/2026'.
        assertTrue(page.contains(">March&nbsp;2026") && !page.contains("loadPage") && page.contains("opener.document.forms['edit'].elements['start'].value='03/31/2026'"), page);
        // The month arrows go to the first day of the previous and next month, and they keep form
        // and field.
        assertTrue(page.contains("SITE=calendar/calendar_small&d=02/01/2026&form=edit&field=start\"") && page.contains("SITE=calendar/calendar_small&d=04/01/2026&form=edit&field=start\""), page);
        assertTrue(get("SITE=calendar/calendar_small&form=edit&field=start&d=04/01/2026&NAS_ID=" + alice).contains(">April&nbsp;2026"));
        // the right area's navigation calendar: two months, arrows jump two months, days open the day view
        page = get("SITE=rightArea&d=03/15/2026&NAS_ID=" + alice);
        // The navigation calendar shows two months, March and April, and its arrows jump two
        // months at a time, to 01/01 and 05/01.
        assertTrue(page.contains(">March</a>&nbsp;2026") && page.contains(">April</a>&nbsp;2026") && page.contains("SITE=rightArea&d=01/01/2026&") && page.contains("SITE=rightArea&d=05/01/2026&"), page);
        // Day links open the calendar with the date written as dd.MM.yyyy, unlike the picker's
        // MM/dd/yyyy.
        assertTrue(page.contains("SITE=calendar/calendar&NAS_ID=" + alice + "&d=15.03.2026'"), page);
    }
}
