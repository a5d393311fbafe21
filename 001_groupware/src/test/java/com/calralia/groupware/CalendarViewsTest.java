/*
 * Drives the calendar pages end to end through the server helpers. One server is started and two
 * sessions are logged in once. Each test first saves appointments by walking the form pages (new,
 * then optionally recurrence, then action) and then fetches view pages and checks their HTML.
 * Every request carries the session id as NAS_ID, and the month and week pages are reduced to
 * plain text per day by the regex helpers so that assertions compare strings rather than markup.
 * Rows that no page creates are inserted over JDBC. Nothing saved by a test is removed, so later
 * tests see it.
 */
package com.calralia.groupware;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calendar's views and searches as alice and bob use them: appointments are entered through
 * the appointment form's handler (CalendarEdit), then shown by the day, team, week, month, list,
 * print and search pages.
 */
class CalendarViewsTest {

    /**
     * Session ids from login, sent as NAS_ID with every request; they are set once in start and
     * shared by all tests.
     */
    private static String alice, bob;

    @BeforeAll
    static void start() throws Exception {
        // The server has to run before login can return the session ids.
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
    }

    /**
     * The session id is appended after the query, so query must already hold at least one
     * parameter.
     */
    private static String page(String id, String query) throws Exception {
        return get(query + "&NAS_ID=" + id);
    }

    /**
     * The session id goes first, so form must not begin with '&'.
     */
    private static String send(String id, String form) throws Exception {
        return post("NAS_ID=" + id + "&" + form);
    }

    /**
     * Opens its own connection from the configured db parameters and closes it through
     * try-with-resources; used to seed rows such as holidays, folders and memberships.
     */
    private static void sql(String statement) throws Exception {
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            con.createStatement().execute(statement);
        }
    }

    /** An appointment from the form in the chosen folder; a series when ds (the recurrence fields) is given. */
    private static void appointment(String id, String title, String date, String from, String to, String ds) throws Exception {
        // The new-appointment page is requested first, and each later post names a form page as
        // lastSite.
        page(id, "SITE=calendar/cal_edit_new&ac=n");
        // Start and end share one date, so every appointment lies within a single day; the place
        // is written with '+' for its space, and callers may append extra parameters to the end
        // time, as the whole-day ones do with gtz.
        String form = "lastSite=calendar/cal_edit_new&rs1.prg_dates.field01=" + title + "&rs1.prg_dates.field02=Room+4&rs1.prg_dates.field03=date1"
                + "&rs1.prg_dates.group_right=s&date_start=" + date + "&date_end=" + date + "&date_start_time=" + from + "&date_end_time=" + to;
        // For a series the fields are posted to the recurrence page first; the final post then
        // carries only the recurrence fields, with that page as lastSite.
        if (ds != null) {
            send(id, "SITE=calendar/cal_edit_ds&" + form);
            form = "lastSite=calendar/cal_edit_ds&" + ds;
        }
        // The title is the failure message, which shows which appointment was not saved.
        assertTrue(send(id, "SITE=calendar/cal_edit_action&" + form).contains("The appointment was saved."), title);
    }

    /** The text of each day cell of a month or print month page (the first cell of a day number; no tags). */
    private static Map<String, String> month(String html) {
        Map<String, String> days = new LinkedHashMap<>();
        // Group 1 is a day number after '>', optionally closed by a link, followed by <BR> or
        // </BR>; group 2 is the rest of the cell up to the first </td>. For example
        // '>16</a><BR>09:00 Review ...</td>' maps 16 to '09:00 Review ...'.
        Matcher m = Pattern.compile(">(\\d+)(?:</a>)?</?BR>(.*?)</td>").matcher(html);
        // putIfAbsent keeps the first cell found for a number and ignores later cells with the
        // same number.
        while (m.find())
            days.putIfAbsent(m.group(1), text(m.group(2)));
        return days;
    }

    /** The text of each day cell of the week page (its date to text without tags). */
    private static Map<String, String> week(String html) {
        Map<String, String> days = new LinkedHashMap<>();
        // Captures the MM/dd/yyyy date that follows a word and a space in each day heading link.
        Matcher head = Pattern.compile("class=\"calendar-box-link\">\\S+ ([0-9/]+)</a>").matcher(html);
        // Day bodies are cells of height 100 or 50 whose content ends in &nbsp;.
        Matcher cell = Pattern.compile("<td height=\"(?:100|50)\"[^>]*>(.*?)&nbsp;</td>").matcher(html);
        // Pairs the n-th heading with the n-th cell and stops when either runs out, so the page
        // must write headings and cells in the same order.
        while (head.find() && cell.find())
            days.put(head.group(1), text(cell.group(1)));
        return days;
    }

    private static String text(String html) {
        // popup('...') calls are cut first, so their hover text (times and <BR>) does not turn
        // into cell text; then tags become spaces, &nbsp; becomes a space and whitespace runs
        // collapse, e.g. '09:00<BR>10:00&nbsp;Review' gives '09:00 10:00 Review'.
        return html.replaceAll("popup\\('.*?'\\)", "").replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    @Test
    void dayAndTeamViewShowTheDayOfTheFolderAndOfTheChosenPeople() throws Exception {
        appointment(alice, "Kickoff", "03/12/2030", "10:00", "10:45", null);
        // A daily series with step 1 from the 11th to the end date, so it surrounds the single
        // appointment on the 12th.
        appointment(alice, "Standup", "03/11/2030", "09:00", "09:15", "ds=daily&daily_value=1&ds_ends=03/13/2030");

        // Views take the day as d in dd.MM.yyyy form, while forms and headings use MM/dd/yyyy.
        String day = page(alice, "SITE=calendar/calendar&d=12.03.2030");
        assertTrue(day.contains("Tuesday&nbsp;03/12/2030"), day);
        // The row must link to that day's detail page with a numeric vkn, and the place follows in
        // parentheses.
        assertTrue(day.matches("(?s).*>10:00</a></td><td>10:00 - 10:45&nbsp;<a href=\"[^\"]*SITE=calendar/calendar_detail&d=12.03.2030&vkn=\\d+[^\"]*\">Kickoff</a> \\(Room 4\\).*"), day);
        assertTrue(day.contains("SITE=calendar/calendar&d=13.03.2030"), "next day");
        assertFalse(page(alice, "SITE=calendar/calendar&d=13.03.2030").contains("Kickoff"));

        assertTrue(page(alice, "SITE=calendar/team&d=12.03.2030").contains("Please choose the participants to show."));
        // The participant picker is opened first; the next post adds two users and one resource,
        // and the later team requests of this test do not repeat that choice.
        send(alice, "SITE=calendar/team&d=12.03.2030&SPO_expand-participants=Show");
        String team = send(alice, "SITE=calendar/team&d=12.03.2030&ptuser=alice&ptuser=bob&ptresource=room4&ptadd=Add");
        assertTrue(team.contains("room4&nbsp;</td>") && team.contains("Adams, Alice&nbsp;</td>") && team.contains("Baker, Bob&nbsp;</td>"), team);
        // The appointment cell spans two rows and links to the detail page.
        assertTrue(team.matches("(?s).*<td class=\"ca-term-main\" rowspan=\"2\"><a href=\"[^\"]*calendar_detail[^>]*>.*Kickoff&nbsp;\\(Room 4\\).*"), team);
        // the series icon marks the series only
        assertTrue(team.contains("serie_icon.png\" align=\"top\" border=\"0\">&nbsp;Standup") && !team.contains("serie_icon.png\" align=\"top\" border=\"0\">&nbsp;Kickoff"), team);
        String busy = page(alice, "SITE=calendar/team&d=12.03.2030&mpsfsap=checked");
        assertTrue(busy.contains("termin-check-red") && !busy.contains("Kickoff"), busy);
        assertFalse(page(alice, "SITE=calendar/team&d=13.03.2030").contains("Kickoff"));

        // each of one person's whole-day appointments
        appointment(alice, "Fair", "03/04/2031", "00:00", "23:59&gtz=yes", null);
        // Both end times carry gtz=yes, which makes two whole-day appointments on the same day;
        // with only alice chosen, both titles must appear.
        appointment(alice, "Congress", "03/04/2031", "00:00", "23:59&gtz=yes", null);
        String allDay = send(alice, "SITE=calendar/team&d=04.03.2031&ptuser=alice&ptadd=Add");
        assertTrue(allDay.contains("Fair") && allDay.contains("Congress"), allDay);
    }

    @Test
    void weekAndMonthShowAppointmentsHolidaysAndTheirNavigation() throws Exception {
        appointment(alice, "Review", "05/16/2030", "09:00", "10:00", null);
        // A holiday row is seeded directly for the day after the review.
        sql("INSERT INTO sys_holiday (userid, holiday, language, title) VALUES (NULL, '2030-05-17', 'EN', 'Bridge day')");

        String week = page(alice, "SITE=calendar/week&d=16.05.2030");
        Map<String, String> days = week(week);
        assertEquals("09:00 10:00 Review (Room 4)", days.get("05/16/2030"), days.toString());
        assertEquals("Bridge day", days.get("05/17/2030"));
        // A day of the week without entries maps to an empty string rather than being absent.
        assertEquals("", days.get("05/13/2030"));
        // The heading shows week number 20, and the arrows move the date seven days either way.
        assertTrue(week.contains("<b>20&nbsp;2030</b>") && week.contains("SITE=calendar/week&d=09.05.2030") && week.contains("SITE=calendar/week&d=23.05.2030"), week);
        // The selects preselect day and month, and the month option values start at zero (May is
        // 4).
        assertTrue(week.contains("<option value=\"16\" selected>16</option>") && week.contains("<option value=\"4\" selected>May</option>"), "selects");
        assertTrue(week.contains("NAME=\"mpsfsap\"") && week.contains("Show all appointments I take part in"), "magic checkbox");

        String month = page(alice, "SITE=calendar/month&d=16.05.2030");
        // The month arrows keep the day of month and move one month.
        assertTrue(month.contains("<b>May&nbsp;2030</b>") && month.contains("SITE=calendar/month&d=16.04.2030") && month.contains("SITE=calendar/month&d=16.06.2030"), month);
        // The on-screen month shows only the start time and the title, cut off with '...'.
        assertEquals("09:00 Review ...", month(month).get("16"));
        assertEquals("Bridge day", month(month).get("17"));
        // the day, month and year selects: 1 June 2030
        assertTrue(send(alice, "SITE=calendar/month&sd=1&sm=5&sy=2030").contains("<b>June&nbsp;2030</b>"));
    }

    @Test
    void listAndPrintPagesShowTheDayAndTheMonth() throws Exception {
        appointment(alice, "Audit", "07/09/2030", "14:00", "15:30", null);

        String list = page(alice, "SITE=calendar/calendar_list&d=09.07.2030");
        // List rows are time range, linked title and place.
        assertTrue(list.matches("(?s).*<td class=\"td-lc-blu-sm\">14:00 - 15:30</td><td><a href=\"[^\"]*calendar_detail[^\"]*\">Audit</a></td><td>Room 4</td>.*"), list);
        assertTrue(list.contains("SITE=calendar/calendar_list_print_more&d=09.07.2030"));
        assertTrue(page(alice, "SITE=calendar/calendar_list&d=10.07.2030").contains("No appointments found."));

        String print = page(alice, "SITE=calendar/calendar_list_print_more&d=09.07.2030");
        assertTrue(print.contains("<tr><td>14:00 - 15:30</td><td>Audit</td><td>Room 4</td>") && !print.contains("calendar_detail"), print);

        String month = page(alice, "SITE=calendar/calendar_print_month&d=09.07.2030");
        // The printed month has no anchors at all, so the month regex finds the day number
        // directly before <BR>.
        assertTrue(month.contains("<h1>July&nbsp;2030</h1>") && !month.contains("<a "), month);
        // Unlike the on-screen month, the printed cell adds the place.
        assertEquals("14:00 Audit (Room 4)", month(month).get("9"));
    }

    @Test
    void searchesFindTheMatchingAppointmentsPaged() throws Exception {
        // Both appointments belong to bob, two days apart; the lowercase pattern plan matches both
        // titles.
        appointment(bob, "Planning", "09/10/2030", "10:00", "11:00", null);
        appointment(bob, "Planning later", "09/12/2030", "10:00", "11:00", null);

        String found = page(bob, "SITE=calendar/calendar_search&searchpattern=plan");
        assertTrue(found.contains(">Planning</a></td><td>09/10/2030 10:00</td><td>09/10/2030 11:00</td>") && found.contains(">Planning later</a>"), found);
        // Each result links to its folder, here bob's calendar folder 21.
        assertTrue(found.contains("SPO_oxfolder_id=21\">Calendar</a>"), "folder");
        assertTrue(page(bob, "SITE=calendar/calendar_search&searchpattern=nothing+like+this").contains("<tr><td colspan=\"4\">No appointments found.</td></tr>"));
        assertFalse(page(alice, "SITE=calendar/calendar_search&searchpattern=plan").contains("Planning"), "bob's private appointments");
        // An extended search with an empty selected-folder finds none of bob's appointments
        // either.
        assertFalse(send(alice, "SITE=calendar/search&search-button=Search&search-pattern=plan&selected-folder=").contains("Planning"), "the empty folder entry");

        // paged by one row: the title order is descending
        String first = page(bob, "SITE=calendar/calendar_search&searchpattern=plan&SPO_maxRowSide=1");
        // With one row per page, the first page holds only the title that sorts last and links to
        // page 2.
        assertTrue(first.contains(">Planning later</a>") && !first.contains(">Planning</a>") && first.contains("NAS_ACT_rs1=2"), first);
        // The page number alone is enough here; the pattern and row count stay with the session.
        assertTrue(page(bob, "SITE=calendar/calendar_search&NAS_ACT_rs1=2").contains(">Planning</a>"));
        // Sets ten rows per page again, so the later searches of this session show every match.
        send(bob, "SITE=calendar/calendar_search&SPO_maxRowSide=10");

        // extended: text, dates (the end day included), folder, participants
        String form = page(bob, "SITE=calendar/search");
        // The extended form preselects folder 21.
        assertTrue(form.contains("<option value=\"21\" selected>Calendar</option>") && form.contains("name=\"SPO_expand-participants\""), form);
        // Each extended search below appends a folder id and optional dates to this prefix.
        String search = "SITE=calendar/search&search-button=Search&search-pattern=plan&selected-folder=";
        // Begin and end on the same day still find that day's appointment, so the end day counts
        // in full.
        String day = send(bob, search + "21&search-begin=09/12/2030&search-end=09/12/2030");
        assertTrue(day.contains(">Planning later</a>") && !day.contains(">Planning</a>"), day);
        assertTrue(send(bob, search + "00000001&search-begin=09/13/2030").contains("No appointments found."));
        send(bob, "SITE=calendar/search&SPO_expand-participants=Show");
        // Adds alice as a participant filter; the option's value is her mail address.
        assertTrue(send(bob, "SITE=calendar/search&ptuser=alice&ptadd=Add").contains("<option value=\"alice@calralia.example\">Adams, Alice</option>"));
        assertTrue(send(bob, search + "00000001").contains("No appointments found."), "alice takes no part");
        // Removes her by that address and adds bob in one post.
        send(bob, "SITE=calendar/search&ptdeleteuser=alice@calralia.example&ptdelete=Remove&ptuser=bob&ptadd=Add");
        assertTrue(send(bob, search + "00000001").contains(">Planning later</a>"));
        // Asterisks around the pattern are accepted and still match.
        assertTrue(send(bob, "SITE=calendar/search&search-button=Search&search-pattern=*plan*&selected-folder=21").contains(">Planning</a>"), "a pattern with wildcards");
    }

    @Test
    void seriesShowOnTheirDaysButNotOnDeletedOccurrences() throws Exception {
        // Every second day from the 1st, so the occurrences fall on 1, 3, 5 and so on up to 31.
        appointment(alice, "Run", "03/01/2030", "10:00", "11:00", "ds=daily&daily_value=2&ds_ends=03/31/2030");
        // Weekly with two weekday fields set; the expected string below places it on the 4th, 6th,
        // 11th and 13th.
        appointment(alice, "Fixe", "03/04/2030", "10:00", "11:00", "ds=weekly&weekly_value=1&weekly_day_2=2&weekly_day_4=4&ds_ends=03/31/2030");
        appointment(alice, "Report", "03/15/2030", "10:00", "11:00", "ds=monthly&monthly_value_day=15&monthly_value_month=1&ds_ends=12/31/2030");
        // yearly_month uses the same zero-based month numbers as the week page selects, so 11 is
        // December.
        appointment(alice, "Party", "12/24/2030", "10:00", "11:00", "ds=yearly&yearly_value_day=24&yearly_month=11&ds_ends=12/31/2032");

        // the second occurrence of the daily series (3 March) is deleted from the list's link
        Matcher link = Pattern.compile("vkn=(\\d+)&SPO_backurl=calendar/calendar_list&SPO_recpos=2\">Run").matcher(page(alice, "SITE=calendar/calendar_list&d=03.03.2030"));
        // The regex takes the series' vkn from the list link of that day, where SPO_recpos=2 marks
        // the second occurrence.
        assertTrue(link.find());
        // Deleting with the occurrence position removes only that day; the series stays.
        assertTrue(page(alice, "SITE=calendar/calendar_delete&vkn=" + link.group(1) + "&SPO_recpos=2&d=03.03.2030&NAS_DELETE=Delete").contains("The appointment was deleted."));

        Map<String, String> march = month(page(alice, "SITE=calendar/month&d=01.03.2030"));
        StringBuilder seen = new StringBuilder();
        // Builds ' d:titles,' for days 1 to 16 so one assertion checks each day; a day missing
        // from the map would throw a NullPointerException here.
        for (int d = 1; d <= 16; d++) {
            seen.append(" ").append(d).append(":");
            for (String title : new String[] { "Run", "Fixe", "Report" })
                if (march.get(String.valueOf(d)).contains(title))
                    seen.append(title).append(",");
        }
        // Run is missing on the 3rd, which was deleted, and Report appears only on the 15th.
        assertEquals(" 1:Run, 2: 3: 4:Fixe, 5:Run, 6:Fixe, 7:Run, 8: 9:Run, 10: 11:Run,Fixe, 12: 13:Run,Fixe, 14: 15:Run,Report, 16:", seen.toString());

        Map<String, String> week = week(page(alice, "SITE=calendar/week&d=04.03.2030"));
        // endsWith is used because the cell starts with times; the 8th is empty because Run falls
        // on odd days and Fixe on the 4th and 6th.
        assertTrue(week.get("03/04/2030").endsWith("Fixe (Room 4)") && week.get("03/05/2030").endsWith("Run (Room 4)") && week.get("03/08/2030").isEmpty(), week.toString());
        assertTrue(page(alice, "SITE=calendar/calendar_list&d=03.03.2030").contains("No appointments found."));
        // In the day view a series row shows an image right after its time.
        assertTrue(page(alice, "SITE=calendar/calendar&d=05.03.2030").contains("10:00 - 11:00&nbsp;<img"), "the series' time in the day view");
        assertTrue(month(page(alice, "SITE=calendar/month&d=15.04.2030")).get("15").contains("Report"));
        Map<String, String> december = month(page(alice, "SITE=calendar/month&d=01.12.2031"));
        // The next year's December shows Party on the 24th only.
        assertTrue(december.get("24").contains("Party") && !december.get("25").contains("Party"), december.toString());

        // A monthly2 series with -1 for recurrence and day; the assertions below expect it on the
        // last day of each month.
        appointment(alice, "Close", "01/31/2031", "10:00", "11:00", "ds=monthly2&monthly2_reccurency=-1&monthly2_day=-1&monthly2_value_month=1&ds_ends=12/31/2031");
        Map<String, String> april = month(page(alice, "SITE=calendar/month&d=01.04.2031"));
        // April has 30 days, so Close must be on the 30th; the 2nd is checked as a day that is not
        // the last.
        assertTrue(april.get("30").contains("Close") && !april.get("2").contains("Close"), "the last day of each month: " + april);
    }

    @Test
    void appointmentsOfAFolderTheUserMayNotReadAreShownWithoutTheirContents() throws Exception {
        // bob's public calendar folder: the group staff (alice, bob) sees it and reads its own objects only
        sql("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, creating_date, created_from, changing_date, changed_from) VALUES (500, 2, 'Team', 'calendar', 'public', 'bob', 'bob', now(), 'Bob Baker', now(), 'Bob Baker')");
        // Folder 500 gets two rows: bob's with 128 in each of the last four columns, and staff's
        // with 2, 2, 0, 0.
        sql("INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (5000, 500, 'bob', 32768, 128, 128, 128, 128), (5001, 500, 'staff', 512, 2, 2, 0, 0)");
        // New sessions are created after the folder and its permissions exist, and they hide the
        // shared fields inside this test.
        String bob = login("bob", "bob-secret"), alice = login("alice", "alice-secret");
        // Opening folder 500 makes it the chosen folder, so the appointment below is saved there.
        page(bob, "SITE=calendar/calendar&SPO_oxfolder_id=500");
        appointment(bob, "Secret", "11/05/2030", "14:00", "15:00", null);
        assertTrue(week(page(bob, "SITE=calendar/week&d=05.11.2030")).get("11/05/2030").contains("Secret"));

        String week = page(alice, "SITE=calendar/week&d=05.11.2030&SPO_oxfolder_id=500");
        // Alice sees only the slot: the popup keeps the times with empty text, and neither the
        // title nor the owner's name appears.
        assertTrue(week.contains("popup('11/05/2030 14:00 - 11/05/2030 15:00<BR><BR>')") && !week.contains("Secret") && !week.contains("Baker"), week);
        // No folder is given, so this month request and the day request below use the folder
        // chosen in the week request.
        assertEquals("14:00", month(page(alice, "SITE=calendar/month&d=05.11.2030")).get("5"));
        String day = page(alice, "SITE=calendar/calendar&d=05.11.2030");
        assertTrue(day.contains("14:00 - 15:00&nbsp;-") && !day.contains("Secret"), day);
        // Folder 21 is bob's private folder.
        assertTrue(page(alice, "SITE=calendar/week&d=05.11.2030&SPO_oxfolder_id=21").contains("No permission"), "bob's private folder");

        // alice takes part: her own folder shows it with "all appointments I take part in" only
        sql("INSERT INTO prg_dates_members (object_id, member_uid, member_name, confirm) SELECT intfield01, 'alice@calralia.example', 'Adams, Alice', 'n' FROM prg_dates WHERE field01 = 'Secret'");
        // Folder 11 is alice's own; membership alone does not show the appointment there.
        assertFalse(page(alice, "SITE=calendar/week&d=05.11.2030&SPO_oxfolder_id=11").contains("Secret"));
        String all = page(alice, "SITE=calendar/week&d=05.11.2030&mpsfsap=checked");
        assertTrue(all.contains("Secret") && all.contains("VALUE=\"checked\" checked"), all);
    }
}
