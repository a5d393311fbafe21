/*
 * Drives the pin board pages through HTTP GET and POST calls against a server started once, then
 * checks the returned HTML and, over JDBC, the rows in prg_pin_board and its rights tables. Each
 * test seeds or creates notices with fixed ids or titles and reads them back, so all tests share
 * one database and the rows one test leaves stay visible to the others. Multi-page flows depend on
 * order: a form is posted with lastSite and a target SITE, the server keeps the form's values
 * between pages, and only the final post carries NAS_INSERT, NAS_UPDATE or NAS_DELETE.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.encode;
import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static com.calralia.server.GroupwareServer.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pin board pages as a browser uses them: lists and print views, the new-notice form with its
 * rights and drafts pages, editing, showing and deleting. pin_board_creating_group is staff
 * (alice, bob); carol is in no group.
 */
class PinboardPagesTest {

    /**
     * Session ids from login, sent as NAS_ID on every request; the three users differ in rights,
     * so each check picks whose view it tests.
     */
    private static String alice, bob, carol;

    /**
     * Runs once for the class: the server must be up before the logins, and the session ids are
     * then reused by every test.
     */
    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    /**
     * A new JDBC connection built from the db_connection, db_user and db_pass parameters; callers
     * close it with try-with-resources.
     */
    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Flattens a result into one string: every column of every row, in order, joined by "|" with
     * no marker between rows, so two rows of one column "a" and "b" give "a|b" and no rows give
     * "". A SQL NULL is appended as the text "null".
     */
    private static String query(String sql) throws Exception {
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            StringBuilder sb = new StringBuilder();
            while (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(i));
            return sb.toString();
        }
    }

    /**
     * Today shifted by whole days, as MM/dd/yyyy, the format the form's date fields show; the long
     * literal keeps the product from overflowing int, and day(-1) is yesterday at the current time
     * of day.
     */
    private static String day(int fromToday) {
        return new SimpleDateFormat("MM/dd/yyyy").format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
    }

    /** The fields of the notice form; title, text, from and until days, right type, front page flag. */
    private static String form(String id, String page, String title, String text, int from, int until, String right, String front) {
        // A from of 99 sends an empty first day, which the validation test relies on; any other
        // from and until is a day offset through day(). Title and text are URL-encoded while right
        // and front go as given, and hdschoice is left empty so a caller can splice a draft id
        // into it.
        return "NAS_ID=" + id + "&lastSite=pin_board/" + page + "&hdschoice=&rs1.prg_pin_board.field01=" + encode(title)
                + "&rs1.prg_pin_board.field02=" + encode(text) + "&rs1.prg_pin_board.field03=" + front
                + "&rs1.prg_pin_board.timestampfield01=" + encode(from == 99 ? "" : day(from))
                + "&rs1.prg_pin_board.timestampfield02=" + encode(day(until)) + "&rs1.prg_pin_board.group_right=" + right;
    }

    /**
     * Checks which notices each list shows: current readable ones in the list and print view,
     * expired ones in the archive, paging by ten, and the empty messages.
     */
    @Test
    void listsShowTheReadableNoticesCurrentOrArchived() throws Exception {
        try (Connection con = connect()) {
            // Three notices by bob: 3001 runs from yesterday to tomorrow and is readable by all
            // (a), 3002 ended yesterday, and 3003 is current but restricted (s) to its user_right
            // bob.
            con.createStatement().execute("INSERT INTO prg_pin_board (intfield01, field01, field02, timestampfield01, timestampfield02, group_right, user_right, intfield06, created_from) VALUES "
                    + "(3001, 'Canteen <closed>', 'Monday\nand Tuesday', now() - interval '1 day', now() + interval '1 day', 'a', 'bob', 0, 'Bob Baker'), "
                    + "(3002, 'Old fair', 'gone', now() - interval '9 days', now() - interval '1 day', 'a', 'bob', 0, 'Bob Baker'), "
                    + "(3003, 'Private note', 'mine', now(), now() + interval '2 days', 's', 'bob', 0, 'Bob Baker')");
        }
        String list = get("SITE=pin_board/pin_board&NAS_ID=" + alice);
        assertTrue(list.contains("SITE=pin_board/pin_board_show&vkn=3001"), list);
        // The title comes back HTML-escaped, the newline in the text becomes <BR>, and both dates
        // appear in the day() format.
        assertTrue(list.contains(">Canteen &lt;closed&gt;</a></td><td>Monday<BR>and Tuesday</td><td>" + day(-1) + "</td><td>" + day(1) + "</td><td>Bob Baker</td>"), list);
        assertTrue(list.contains("&nbsp;Entries&nbsp;1&nbsp;/&nbsp;1") && list.contains("SITE=pin_board/pin_board_new"), list);
        assertFalse(list.contains("Old fair") || list.contains("Private note"), list);
        // user_right bob lets bob see his own restricted notice.
        assertTrue(get("SITE=pin_board/pin_board&NAS_ID=" + bob).contains("Private note"));
        String print = get("SITE=pin_board/pin_board_print&NAS_ID=" + alice);
        assertTrue(print.contains("<td>Canteen &lt;closed&gt;</td>") && !print.contains("Old fair"), print);

        String archive = get("SITE=pin_board/pin_board_archiv&NAS_ID=" + alice);
        // Only the expired 3002 is archived; the current 3001 must not appear.
        assertTrue(archive.contains("vkn=3002&") && archive.contains(">Old fair</a>") && !archive.contains("Canteen"), archive);
        assertTrue(get("SITE=pin_board/pin_board_archiv_print&NAS_ID=" + alice).contains("<td>Old fair</td>"));

        // ten a page
        try (Connection con = connect()) {
            // generate_series(3010, 3020) is inclusive, so eleven more notices restricted to bob;
            // with 3001 and 3003 bob has thirteen current ones, ten on page one and three on page
            // two.
            con.createStatement().execute("INSERT INTO prg_pin_board (intfield01, field01, timestampfield01, timestampfield02, group_right, user_right, intfield06) "
                    + "SELECT i, 'Note ' || i, now(), now() + interval '1 day', 's', 'bob', 0 FROM generate_series(3010, 3020) i");
        }
        list = get("SITE=pin_board/pin_board&NAS_ID=" + bob);
        assertTrue(list.contains("&nbsp;Entries&nbsp;1&nbsp;/&nbsp;2") && list.contains("&SITE=pin_board/pin_board&NAS_ACT_rs1=2\""), list);
        // Splitting on the show link gives one piece more than its occurrences, so ten means
        // exactly one full page.
        assertEquals(10, list.split("SITE=pin_board/pin_board_show").length - 1);
        assertTrue(get("SITE=pin_board/pin_board&NAS_ACT_rs1=2&NAS_ID=" + bob).contains("&nbsp;Entries&nbsp;2&nbsp;/&nbsp;2"));

        // carol may not create: no link to the new page
        assertFalse(get("SITE=pin_board/pin_board&NAS_ID=" + carol).contains("pin_board_new"));
        try (Connection con = connect()) {
            // Restricts every row in the table, not only this test's, so carol, who owns none and
            // is in no group, sees nothing.
            con.createStatement().execute("UPDATE prg_pin_board SET group_right = 's'");
        }
        assertTrue(get("SITE=pin_board/pin_board&NAS_ID=" + carol).contains("<td colspan=\"6\">No notices.</td>"));
        // The archive print view has its own empty message in a four-column table, against the
        // list's six.
        assertTrue(get("SITE=pin_board/pin_board_archiv_print&NAS_ID=" + carol).contains("<td colspan=\"4\">No archived notices.</td>"));
    }

    /**
     * Builds a notice over several pages: read rights, a saved draft of them, that draft loaded
     * into a later notice, and the stored rights.
     */
    @Test
    void aNewNoticeGetsItsRightsFromTheRightsPagesAndDrafts() throws Exception {
        // A second login gives this test its own session for alice, apart from the static one.
        String id = login("alice", "alice-secret");
        String page = get("SITE=pin_board/pin_board_new&NAS_ID=" + id);
        assertTrue(page.contains("name=\"rs1.prg_pin_board.timestampfield01\" value=\"" + day(0) + "\""), page);
        assertTrue(page.contains("value=\"DisplayInFront\"") && page.contains("alice@calralia.example"), page);
        // to the read rights: staff may read
        String notice = form(id, "pin_board_new", "Staff party", "Friday", 0, 5, "a", "DisplayInFront");
        // Posting with lastSite pin_board_new and SITE readright moves to the read rights page;
        // with right a it reports that everyone may read.
        page = post(notice + "&SITE=pin_board/pin_board_new_readright&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("<p>Everyone may read</p>"), page);
        String read = "NAS_ID=" + id + "&lastSite=pin_board/pin_board_new_readright&rs1.prg_pin_board.group_right=g&hugssearchpattern=";
        // Choosing right g and adding the staff group lists staff among the selected readers.
        page = post(read + "&hugsgroup=staff&hugsgroupstoselected=Add&SITE=pin_board/pin_board_new_readright");
        assertTrue(page.contains("<p>Selected users and groups may read</p>") && page.contains("<option value=\"staff\">staff</option>"), page);
        // saved as a draft, which a later notice loads
        page = post(read + "&SITE=pin_board/pin_board_new_drafts&SITE=pin_board/pin_board_new_readright");
        page = post("NAS_ID=" + id + "&lastSite=pin_board/pin_board_new_drafts&rs1.prg_pin_board.group_right=g&hdsvkn=&hdsdrafttitle=Staff&hdsdraftdesc=&hdssave=Save&SITE=pin_board/pin_board_new_drafts");
        assertTrue(page.contains("<td>Staff</td>"), page);
        // The draft's id, later offered as an option on the new form and sent back as hdschoice.
        String draft = query("SELECT id FROM usr_drafts WHERE login = 'alice' AND module = 'pin_board'");
        // Back on the new form, the title posted before leaving it is still filled in.
        page = post("NAS_ID=" + id + "&lastSite=pin_board/pin_board_new_drafts&rs1.prg_pin_board.group_right=g&SITE=pin_board/pin_board_new&SITE=pin_board/pin_board_new_drafts");
        assertTrue(page.contains("value=\"Staff party\"") && page.contains("<option value=\"" + draft + "\">Staff</option>"), page);
        assertTrue(post(notice.replace("group_right=a", "group_right=g") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new").contains("The notice was created."));
        assertEquals("DisplayInFront|g|alice|Alice Adams", query("SELECT field03, group_right, user_right, created_from FROM prg_pin_board WHERE field01 = 'Staff party'"));
        // Read rights join on intfield06, not on the notice id intfield01.
        assertEquals("staff", query("SELECT r.group_right FROM prg_pin_board_read r JOIN prg_pin_board p ON r.object_id = p.intfield06 WHERE p.field01 = 'Staff party'"));
        // bob, in staff, sees the notice on the portal; carol, in no group, does not.
        assertTrue(get("SITE=portal/portal&NAS_ID=" + bob).contains("Staff party"));
        assertFalse(get("SITE=portal/portal&NAS_ID=" + carol).contains("Staff party"));

        get("SITE=pin_board/pin_board_new&NAS_ID=" + id);
        // Loading the draft through hdschoice makes the page's script preselect the g radio
        // button, though the form itself sent a.
        page = post(form(id, "pin_board_new", "From draft", "x", 0, 1, "a", "notDisplayInFront").replace("hdschoice=", "hdschoice=" + draft) + "&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("r.value == \"g\""), page);
        post(form(id, "pin_board_new", "From draft", "x", 0, 1, "g", "notDisplayInFront") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        // The notice saved after loading the draft gets the draft's staff reader.
        assertEquals("g|staff", query("SELECT p.group_right, r.group_right FROM prg_pin_board p JOIN prg_pin_board_read r ON r.object_id = p.intfield06 WHERE p.field01 = 'From draft'"));

        // everyone, the form's default
        get("SITE=pin_board/pin_board_new&NAS_ID=" + id);
        post(form(id, "pin_board_new", "For all", "x", 0, 1, "a", "notDisplayInFront") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        assertEquals("a", query("SELECT group_right FROM prg_pin_board WHERE field01 = 'For all'"));
        assertTrue(get("SITE=pin_board/pin_board&NAS_ID=" + carol).contains("For all"));
    }

    /**
     * Validation messages, the first and last day order, and who may create or use the front page
     * flag; refused forms save nothing.
     */
    @Test
    void aNoticeLacksNothingEndsAfterItStartsAndOnlyTheCreatingGroupMakesOne() throws Exception {
        String id = login("alice", "alice-secret");
        get("SITE=pin_board/pin_board_new&NAS_ID=" + id);
        // Empty title and text plus from 99 for an empty first day give all three messages, in
        // this order.
        String page = post(form(id, "pin_board_new", "", "", 99, 1, "a", "notDisplayInFront") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("<li>Please enter a title.</li><li>Please enter a text.</li><li>Please enter the first day to show the notice.</li>"), page);
        // From three days ahead until two days ahead: the last day falls before the first, and the
        // new form is shown again.
        page = post(form(id, "pin_board_new", "Late", "x", 3, 2, "a", "notDisplayInFront") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("<li>The last day lies before the first day.</li>") && page.contains("<h1>New notice</h1>"), page);
        // Swaps the encoded last day for 13/45/2026 (slashes as %2F), a month and day out of
        // range.
        page = post(form(id, "pin_board_new", "Bad", "x", 0, 2, "a", "notDisplayInFront").replace(encode(day(2)), "13%2F45%2F2026") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("<li>The last day is not a valid date.</li>"), page);
        // None of the refused notices reached the table; the empty-title one would match field01 =
        // ''.
        assertEquals("", query("SELECT field01 FROM prg_pin_board WHERE field01 IN ('Late', 'Bad') OR field01 = ''"));

        // bob may not show notices on the start page; carol is not in staff
        String bobs = get("SITE=pin_board/pin_board_new&NAS_ID=" + bob);
        // bob may create but not use the front page, so the flag becomes a fixed hidden
        // notDisplayInFront.
        assertTrue(bobs.contains("You have no permission to show notices on the start page.<input type=\"hidden\" name=\"rs1.prg_pin_board.field03\" value=\"notDisplayInFront\">"), bobs);
        assertTrue(get("SITE=pin_board/pin_board_new&NAS_ID=" + carol).contains("You have no permission to create notices."));
        // The refusal holds for a direct POST too, not only for the form page.
        page = post(form(carol, "pin_board_new", "Carols", "x", 0, 1, "a", "notDisplayInFront") + "&NAS_INSERT=Save&SITE=pin_board/pin_board_new");
        assertTrue(page.contains("You have no permission to create notices."), page);
        assertEquals("", query("SELECT field01 FROM prg_pin_board WHERE field01 = 'Carols'"));
    }

    /**
     * Read and write rights are separate: a reader sees the notice but no edit link and is refused
     * on edit and delete, while a writer edits, opens the write rights and deletes.
     */
    @Test
    void editShowAndDeleteTakeTheWriteRight() throws Exception {
        try (Connection con = connect()) {
            // Notice 3101 with right g: group users may read it and group sales may write it, both
            // keyed by intfield06 = 3101.
            con.createStatement().execute("INSERT INTO prg_pin_board (intfield01, field01, field02, field03, timestampfield01, timestampfield02, group_right, user_right, intfield06, created_from) VALUES "
                    + "(3101, 'Sales day', 'at nine', 'notDisplayInFront', now(), now() + interval '3 days', 'g', 'alice', 3101, 'Alice Adams')");
            con.createStatement().execute("INSERT INTO prg_pin_board_read (object_id, group_right) VALUES (3101, 'users')");
            con.createStatement().execute("INSERT INTO prg_pin_board_mod (object_id, group_right) VALUES (3101, 'sales')");
        }
        // bob gets the edit link; carol reads the notice but gets none.
        String show = get("SITE=pin_board/pin_board_show&vkn=3101&NAS_ID=" + bob);
        assertTrue(show.contains("<h2>Sales day</h2>") && show.contains("SITE=pin_board/pin_board_edit"), show);
        show = get("SITE=pin_board/pin_board_show&vkn=3101&NAS_ID=" + carol);
        assertTrue(show.contains("<h2>Sales day</h2>") && !show.contains("SITE=pin_board/pin_board_edit"), show);

        // carol reads but may not write
        assertTrue(get("SITE=pin_board/pin_board_edit&vkn=3101&NAS_ID=" + carol).contains("<h1>No permission</h1>"));
        post(form(carol, "pin_board_edit", "Carols", "x", 0, 1, "g", "notDisplayInFront") + "&uniqueID=3101&META_INFO=pin_board_upd.md&NAS_UPDATE=Save&SITE=pin_board/pin_board_edit");
        // carol's delete is refused with its own message.
        assertTrue(post("NAS_ID=" + carol + "&SITE=pin_board/pin_board_delete&vkn=3101&NAS_DELETE=Delete").contains("You have no permission to delete this notice."));

        String edit = get("SITE=pin_board/pin_board_edit&vkn=3101&NAS_ID=" + bob);
        assertTrue(edit.contains("name=\"rs1.prg_pin_board.field01\" value=\"Sales day\"") && edit.contains("name=\"uniqueID\" value=\"3101\""), edit);
        // Update fields: uniqueID names the notice, META_INFO the update description, and
        // changed_from is posted with the change.
        String change = form(bob, "pin_board_edit", "Sales week", "all week", 0, 6, "g", "notDisplayInFront")
                + "&uniqueID=3101&META_INFO=pin_board_upd.md&rs1.prg_pin_board.changing_date=now()&rs1.prg_pin_board.changed_from=" + encode("Bob Baker");
        // The write rights page lists the stored sales writer as selected.
        String rights = post(change + "&SITE=pin_board/pin_board_edit_writeright&SITE=pin_board/pin_board_edit");
        assertTrue(rights.contains("<p>Selected users and groups may write</p>") && rights.contains("<option value=\"sales\">sales</option>"), rights);
        // Returns from the write rights page to the edit form, keeping right g.
        post("NAS_ID=" + bob + "&uniqueID=3101&lastSite=pin_board/pin_board_edit_writeright&rs1.prg_pin_board.group_right=g&hugssearchpattern=&hugsowner=&SITE=pin_board/pin_board_edit");
        assertTrue(post(change + "&NAS_UPDATE=Save&SITE=pin_board/pin_board_edit").contains("The notice was updated."));
        assertEquals("Sales week|all week|g|Bob Baker", query("SELECT field01, field02, group_right, changed_from FROM prg_pin_board WHERE intfield01 = 3101"));
        assertTrue(get("SITE=pin_board/pin_board_show&vkn=3101&NAS_ID=" + carol).contains("<h2>Sales week</h2>"));

        // The delete page first shows a form with a NAS_DELETE button; only the post carrying
        // NAS_DELETE removes the row.
        assertTrue(get("SITE=pin_board/pin_board_delete&vkn=3101&NAS_ID=" + bob).contains("<input type=\"submit\" name=\"NAS_DELETE\""));
        assertTrue(post("NAS_ID=" + bob + "&SITE=pin_board/pin_board_delete&vkn=3101&NAS_DELETE=Delete").contains("The notice was deleted."));
        assertEquals("0", query("SELECT count(*) FROM prg_pin_board WHERE intfield01 = 3101"));
    }
}
