/*
 * Drives the appointment pages over HTTP as three logged-in users. Results are checked three ways:
 * in the returned HTML, with direct SQL on prg_dates and its member, right, resource and
 * notification tables, and in each user's IMAP inbox. Most steps depend on the appointment the
 * server holds in the posting session. create opens a fresh new-appointment form before posting,
 * and later posts of the same dialog (member, recurrence, conflict, availability and request
 * pages) keep working on that held appointment until cal_edit_action saves it. The tests share the
 * sessions and the database, so titles are kept distinct and id picks the newest row per title.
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

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The appointment pages (calendar/cal_edit_*, calendar_detail*, calendar_delete) with their real
 * templates, as alice, bob and carol use them; the mails arrive in the stand-in's
 * mailboxes.
 */
class AppointmentPagesTest {

    /**
     * Session ids from login, shared by all tests of the class.
     */
    private static String alice, bob, carol;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        alice = login("alice", "alice-secret");
        bob = login("bob", "bob-secret");
        carol = login("carol", "carol-secret");
    }

    /**
     * Pairs alternate name and value; only values are URL-encoded with encode, and an odd count
     * fails on pairs[i + 1].
     */
    private static String page(String id, String site, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder("NAS_ID=" + id + "&SITE=" + site);
        for (int i = 0; i < pairs.length; i += 2)
            form.append('&').append(pairs[i]).append('=').append(encode(pairs[i + 1]));
        return post(form.toString());
    }

    /** Opens a new appointment and posts its form (a day of the user's format, times HH:mm) to the page next. */
    private static String create(String id, String next, String title, String day, String from, String to, String... more) throws Exception {
        get("SITE=calendar/cal_edit_new&ac=n&NAS_ID=" + id);
        // The preceding get opens a new appointment in the session; the form is then posted
        // straight to the page next.
        return page(id, next, fields(title, day, from, to, more));
    }

    /**
     * Default form of a one-day appointment from the start time to the end time. The pairs in more
     * override a default of the same name or are appended. For example, ("mresponse", "15") finds
     * its name at index 16 and sets index 17, while ("megamoped", "11") is not found and is added
     * at the end.
     */
    private static String[] fields(String title, String day, String from, String to, String... more) {
        String[] form = { "lastSite", "calendar/cal_edit_new", "rs1.prg_dates.field01", title, "rs1.prg_dates.field02", "", "date_start", day,
                "date_start_time", from, "date_end", day, "date_end_time", to, "rs1.prg_dates.field03", "date1", "mresponse", "",
                "mailtomembers", "yes", "rs1.prg_dates.field04", "", "d", "" };
        java.util.List<String> all = new java.util.ArrayList<>(java.util.Arrays.asList(form));
        for (int i = 0; i < more.length; i += 2) {
            int at = all.indexOf(more[i]);
            // Only an even index is a name. A match at an odd index is a value, so the pair is
            // appended rather than overwriting that value.
            if (at >= 0 && at % 2 == 0)
                all.set(at + 1, more[i + 1]);
            else
                all.addAll(java.util.List.of(more[i], more[i + 1]));
        }
        return all.toArray(new String[0]);
    }

    /** The first row of the query, its columns joined by "|"; "" for none. */
    private static String one(String sql) throws Exception {
        // Reads only the first row. A NULL first column becomes "null" through String.valueOf,
        // which is what id returns when no row has the title, because max over no rows still
        // yields one row.
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
                ResultSet rs = con.createStatement().executeQuery(sql)) {
            if (!rs.next())
                return "";
            StringBuilder sb = new StringBuilder(String.valueOf(rs.getString(1)));
            for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                sb.append('|').append(rs.getString(i));
            return sb.toString();
        }
    }

    private static String id(String title) throws Exception {
        // Newest appointment with that title. The title goes into the SQL as is, so it must hold
        // no single quote.
        return one("SELECT max(intfield01) FROM prg_dates WHERE field01 = '" + title + "'");
    }

    /** Subject and content types of each mail in the user's inbox. */
    private static String mails(String user) throws Exception {
        // Connects over IMAP to localhost on the configured port, with the same "<user>-secret"
        // password as login. It opens the inbox read-only, so the mails stay and can be checked
        // again.
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("localhost", Integer.parseInt(GlobalConfig.getParameter("imapport")), user, user + "-secret");
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        StringBuilder sb = new StringBuilder();
        for (Message m : inbox.getMessages()) {
            sb.append(m.getSubject()).append(" [");
            if (m.getContent() instanceof Multipart)
                for (int i = 0; i < ((Multipart) m.getContent()).getCount(); i++) {
                    BodyPart part = ((Multipart) m.getContent()).getBodyPart(i);
                    // Keeps only the media type, lower-cased, followed by a space. A two-part mail
                    // reads "Subject [text/html text/calendar ]", and a mail without parts reads
                    // "Subject []".
                    sb.append(part.getContentType().split(";")[0].toLowerCase()).append(' ');
                }
            sb.append("]\n");
        }
        store.close();
        return sb.toString();
    }

    @Test
    void appointmentIsCreatedCheckedAndEdited() throws Exception {
        String form = get("SITE=calendar/cal_edit_new&ac=n&NAS_ID=" + alice);
        assertTrue(form.contains("<option value=\"11\" selected>Calendar</option>") && form.contains("SITE=calendar/calendar_small&form=cal&field=date_start&")
                && form.contains("SITE=calendar/calendar_small&form=cal&field=date_end&") && form.contains("SITE=categories&form=cal&field=rs1.prg_dates.field09&"), form);
        // Each invalid post (no title, no date, end before start) returns the form with its
        // message, keeping the entered title.
        String page = page(alice, "calendar/cal_edit_action", fields("", "03/03/2031", "10:00", "11:00"));
        assertTrue(page.contains("<li>Please enter a title.</li>") && page.contains("<h1>New appointment</h1>"), page);
        assertTrue(page(alice, "calendar/cal_edit_action", fields("Review", "", "10:00", "11:00")).contains("<li>Please enter a date.</li>"));
        page = page(alice, "calendar/cal_edit_action", fields("Review", "03/03/2031", "10:00", "09:00"));
        assertTrue(page.contains("<li>The end lies before the start.</li>") && page.contains("value=\"Review\""), page);

        page = page(alice, "calendar/cal_edit_action", fields("Review", "03/03/2031", "10:00", "11:00", "rs1.prg_dates.field02", "Room 4",
                "rs1.prg_dates.field04", "Agenda", "mresponse", "15", "megamoped", "11"));
        assertTrue(page.contains("The appointment was saved."), page);
        String review = id("Review");
        // Joins the appointment with its member and notification rows; columns in order are
        // field02, field04, the start in UTC, fid -1, pfid 11 and notification 15.
        assertEquals("Room 4|Agenda|2031-03-03 10:00:00|-1|11|15", one("SELECT field02, field04, timestampfield01 AT TIME ZONE 'UTC', fid, pfid, notification"
                + " FROM prg_dates, prg_dates_members m, prg_date_notification n WHERE intfield01 = " + review + " AND m.object_id = intfield01 AND n.object_id = intfield01"));

        page = get("SITE=calendar/cal_edit_new&vkn=" + review + "&ac=y&NAS_ID=" + alice);
        assertTrue(page.contains("<h1>Edit appointment</h1>") && page.contains("value=\"Room 4\"") && page.contains("<option VALUE=\"10:00\" SELECTED>")
                && page.contains("value=\"15\" selected"), page);
        page(alice, "calendar/cal_edit_action", fields("Review day", "03/04/2031", "10:00", "11:00", "gtz", "yes", "megamoped", "11"));
        assertEquals("Review day|gtz|2031-03-04 00:00:00", one("SELECT field01, field05, timestampfield01 AT TIME ZONE 'UTC' FROM prg_dates WHERE intfield01 = " + review));
        page = get("SITE=calendar/calendar_detail&vkn=" + review + "&NAS_ID=" + alice);
        assertTrue(page.contains("<h1>Review day</h1>") && page.contains("On 03/04/2031 at 00:00") && page.contains("<td>Calendar</td>"), page);
    }

    @Test
    void seriesIsCreatedAndOneOrAllOfItsDatesAreChanged() throws Exception {
        String page = create(alice, "calendar/cal_edit_ds", "Jour fixe", "03/03/2031", "10:00", "11:00");
        // Form days are given month first, while the d parameter of later URLs is day first with
        // dots.
        assertTrue(page.contains("name=\"ds\" value=\"no\" checked") && page.contains("Jour fixe: 03/03/2031 10:00"), page);
        // Each malformed recurrence, posted from cal_edit_ds with an end day, must return the same
        // validation message.
        for (String bad : new String[] { "ds=weekly&weekly_value=0&weekly_day_2=2", "ds=weekly&weekly_value=1", "ds=daily&daily_value=x", "ds=monthly&monthly_value_day=3&monthly_value_month=1000" }) {
            page = post("NAS_ID=" + alice + "&SITE=calendar/cal_edit_action&lastSite=calendar/cal_edit_ds&ds_ends=03/31/2031&" + bad);
            assertTrue(page.contains("<li>Please enter a valid value for the recurrence.</li>"), bad + page);
        }
        page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_ds", "ds", "weekly", "weekly_value", "1", "weekly_day_2", "2", "ds_ends", "03/31/2031");
        String series = id("Jour fixe");
        // Read without AT TIME ZONE, the start carries its offset. intfield05 is 0 on the row that
        // holds the series.
        assertEquals("0|2031-03-03 10:00:00+00", one("SELECT intfield05, timestampfield01 FROM prg_dates WHERE intfield01 = " + series));
        get("SITE=calendar/cal_edit_new&vkn=" + series + "&ac=y&NAS_ID=" + alice);
        page = page(alice, "calendar/cal_edit_ds", "lastSite", "calendar/cal_edit_member");
        assertTrue(page.contains("name=\"ds\" value=\"weekly\" checked") && page.contains("name=\"weekly_day_2\" value=\"2\" checked"), page);

        // the second date alone moves to 14:00; then the whole series gets a new title, still at 10:00
        page = get("SITE=calendar/cal_edit_new&vkn=" + series + "&ac=y&SPO_recpos=2&NAS_ID=" + alice);
        assertTrue(page.contains("value=\"03/10/2031\"") && page.contains("<option VALUE=\"10:00\" SELECTED>") && page.contains("name=\"spu\" value=\"a\""), page);
        page(alice, "calendar/cal_edit_action", fields("Jour fixe moved", "03/10/2031", "14:00", "15:00", "spu", "s", "megamoped", "11"));
        // Saved with spu s, the moved date becomes its own row titled "Jour fixe moved". It shares
        // intfield02 with the series, has intfield05 2 and starts at 14:00.
        assertEquals(one("SELECT intfield02 FROM prg_dates WHERE intfield01 = " + series) + "|2|2031-03-10 14:00:00", one("SELECT intfield02, intfield05, timestampfield01 AT TIME ZONE 'UTC' FROM prg_dates WHERE field01 = 'Jour fixe moved'"));
        get("SITE=calendar/cal_edit_new&vkn=" + series + "&ac=y&SPO_recpos=3&NAS_ID=" + alice);
        page(alice, "calendar/cal_edit_action", fields("Weekly jour fixe", "03/17/2031", "10:00", "11:00", "spu", "a", "megamoped", "11"));
        // Saved with spu a from the third date, the series takes the new title but keeps its first
        // start at 10:00. Two rows share its intfield02: the series and the moved date.
        assertEquals("Weekly jour fixe|2031-03-03 10:00:00+00|2", one("SELECT field01, timestampfield01, (SELECT count(*) FROM prg_dates d WHERE d.intfield02 = prg_dates.intfield02) FROM prg_dates WHERE intfield01 = " + series));
        page = get("SITE=calendar/calendar_detail&vkn=" + series + "&NAS_ID=" + alice);
        assertTrue(page.contains("On 03/03/2031 at 10:00") && page.contains("until&nbsp;03/31/2031"), page);

        String[][] kinds = { { "Daily", "ds=daily&daily_value=2" }, { "Monthly", "ds=monthly&monthly_value_day=15&monthly_value_month=1" }, { "Yearly", "ds=yearly&yearly_value_day=3&yearly_month=2" } };
        for (String[] kind : kinds) {
            create(alice, "calendar/cal_edit_ds", kind[0], "03/03/2031", "08:00", "08:30");
            post("NAS_ID=" + alice + "&SITE=calendar/cal_edit_action&lastSite=calendar/cal_edit_ds&ds_ends=12/31/2031&" + kind[1]);
            // Each kind is stored in field06 as "ds|" followed by its lower-cased name.
            assertTrue(one("SELECT field06 FROM prg_dates WHERE field01 = '" + kind[0] + "'").startsWith("ds|" + kind[0].toLowerCase() + "|"), kind[0]);
        }
    }

    @Test
    void participantsGroupsAndResourcesAreAddedAndRemoved() throws Exception {
        String page = create(alice, "calendar/cal_edit_member", "Workshop", "05/05/2031", "09:00", "12:00");
        assertTrue(page.contains("<option value=\"alice@calralia.example\">Alice Adams</option>"), page);
        page = page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptsearchpattern", "b*", "ptsearch", "Search");
        assertTrue(page.contains("<option value=\"bob\">Baker, Bob</option>") && page.contains("<option value=\"beamer\">beamer</option>"), page);
        page = page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptuser", "bob", "ptresource", "beamer", "ptadd", "Add");
        assertTrue(page.contains("<option value=\"bob@calralia.example\">Baker, Bob</option>") && page.contains("name=\"ptdeleteresource\" multiple size=\"3\" class=\"select-normal\">\n<option value=\"beamer\">"), page);

        page = page(alice, "calendar/cal_edit_member_extended", "lastSite", "calendar/cal_edit_member", "hugsopendir", "staff");
        assertTrue(page.contains("name=\"ptuser\" value=\"bob\"> Baker, Bob") && page.contains("name=\"ptgroup\" value=\"sales\"> sales"), page);
        // The extended page posts the picked group and user back to the member page, which adds
        // both.
        page = page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member_extended", "ptadd", "y", "ptgroup", "sales", "ptuser", "carol");
        assertTrue(page.contains("<option value=\"sales\">sales</option>") && page.contains("carol@calralia.example"), page);
        page = page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptdeleteuser", "carol@calralia.example", "ptdelete", "Remove");
        assertFalse(page.contains("carol@calralia.example"), page);

        assertTrue(page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_member").contains("The appointment was saved."));
        String workshop = id("Workshop");
        // Members are sorted by address, with pfid 11 and 21; the group goes to prg_date_rights
        // and the resource to prg_date_resources.
        assertEquals("alice@calralia.example,bob@calralia.example|11,21|sales|beamer", one("SELECT string_agg(member_uid || '', ',' ORDER BY member_uid), string_agg(pfid::text, ',' ORDER BY member_uid),"
                + " (SELECT string_agg(group_right, ',') FROM prg_date_rights WHERE object_id = " + workshop + "), (SELECT string_agg(user_right, ',') FROM prg_date_resources WHERE object_id = "
                + workshop + ") FROM prg_dates_members WHERE object_id = " + workshop));
        // with a resource it lands in the resource folder (resource_group): shown there and among all a participant takes part in
        assertEquals("7", one("SELECT fid FROM prg_dates WHERE intfield01 = " + workshop));
        assertTrue(get("SITE=calendar/calendar_list&d=05.05.2031&SPO_oxfolder_id=7&NAS_ID=" + login("bob", "bob-secret")).contains(">Workshop</a>"));
        assertTrue(get("SITE=calendar/calendar_list&d=05.05.2031&mpsfsap=checked&NAS_ID=" + bob).contains(">Workshop</a>"));
    }

    @Test
    void conflictsFreeTimesAndNotificationMails() throws Exception {
        create(alice, "calendar/cal_edit_member", "Board", "04/07/2031", "14:00", "15:00");
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptuser", "bob", "ptresource", "beamer", "ptadd", "Add");
        // Board holds bob and the beamer from 14:00 to 15:00, and the later appointments of this
        // test overlap it.
        assertTrue(page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_member").contains("The appointment was saved."));
        assertTrue(mails("bob").contains("New appointment: Board [text/html text/calendar ]"), mails("bob"));

        // bob overlaps: shown, saved only when confirmed; the beamer's overlap can't be confirmed
        create(alice, "calendar/cal_edit_member", "Clash", "04/07/2031", "14:30", "15:30");
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptuser", "bob", "ptadd", "Add");
        // Bob's overlap shows the conflicts page with Board's time and a confirm button; until
        // then nothing is saved, so id returns "null".
        String page = page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_member");
        assertTrue(page.contains("<h1>New appointment: conflicts</h1>") && page.contains("From&nbsp;04/07/2031 14:00&nbsp;until&nbsp;04/07/2031 15:00") && page.contains("VALUE=\"Save anyway\""), page);
        assertEquals("null", id("Clash"));
        assertTrue(page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_conflict", "ignc", "y").contains("The appointment was saved."));
        assertFalse(id("Clash").equals("null"));
        create(alice, "calendar/cal_edit_member", "Beamer clash", "04/07/2031", "14:30", "15:30");
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptresource", "beamer", "ptadd", "Add");
        // Even with ignc set, a resource overlap gives the conflicts page without the button and
        // stores nothing.
        page = page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_conflict", "ignc", "y");
        assertTrue(page.contains("conflicts</h1>") && !page.contains("Save anyway") && id("Beamer clash").equals("null"), page);

        // the free/busy grid of the day: bob red from 14:00 on; a free hour found and taken over
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_conflict", "ptuser", "bob", "ptadd", "Add");
        page = page(alice, "calendar/cal_edit_availability", "lastSite", "calendar/cal_edit_availability", "av_date_start", "04/07/2031", "av_date_start_time", "08:00",
                "av_date_end_time", "18:00", "showparticipants", "yes", "showresources", "yes", "av_check", "Show");
        String bobRow = page.substring(page.indexOf("value=\"bob@calralia.example\""));
        bobRow = bobRow.substring(0, bobRow.indexOf("</tr>"));
        // Bob's row runs from his option value to the next "</tr>". Splitting with limit -1 keeps
        // trailing empty parts, so the number of parts minus one counts the red cells.
        assertEquals(2, bobRow.split("termin-check-red", -1).length - 1, bobRow);
        page = page(alice, "calendar/cal_edit_request", "lastSite", "calendar/cal_edit_request", "rq_date_start", "04/07/2031", "rq_date_start_time", "08:00",
                "rq_date_end", "04/08/2031", "rq_date_end_time", "18:00", "takes", "60", "rq_check", "Search");
        // The 60-minute search over two days must offer time 48 on the first day and not time 56.
        assertTrue(page.contains("requested_date.value='04/07/2031';document.request.requested_time.value='48'") && !page.contains("'04/07/2031';document.request.requested_time.value='56'"), page);
        // Taking that offer (time 48, period 4) returns the new-appointment form set from 12:00 to
        // 13:00.
        page = page(alice, "calendar/cal_edit_request", "lastSite", "calendar/cal_edit_request", "requested_date", "04/07/2031", "requested_time", "48",
                "requested_period", "4", "rq_date_start", "04/07/2031", "rq_date_start_time", "08:00", "rq_date_end", "04/08/2031", "rq_date_end_time", "18:00", "takes", "60");
        assertTrue(page.contains("<h1>New appointment</h1>") && page.contains("<option VALUE=\"12:00\" SELECTED>") && page.contains("<option VALUE=\"13:00\" SELECTED>"), page);
    }

    @Test
    void participantAnswersAndIsRemindedAttachmentsAndLinks() throws Exception {
        create(alice, "calendar/cal_edit_member", "Kickoff", "06/02/2031", "09:00", "10:00");
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptuser", "bob", "ptadd", "Add");
        page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_member");
        String kickoff = id("Kickoff");

        // bob is no member of alice's folder, but a participant: he sees it and answers
        String page = get("SITE=calendar/calendar_detail&vkn=" + kickoff + "&NAS_ID=" + bob);
        // Bob sees the appointment only as a participant, with his answer still Open and a form to
        // answer.
        assertTrue(page.contains("<h1>Kickoff</h1>") && page.contains("Your answer:</td><td>Open") && page.contains("name=\"HTMLConfirmSave\""), page);
        page = page(bob, "calendar/calendar_detail", "vkn", kickoff, "d", "02.06.2031", "HTMLConfirmReason", "f", "HTMLConfirmComment", "Travelling",
                "rs2.prg_date_notification.notification", "30", "HTMLConfirmSave", "Save");
        assertTrue(page.contains("Your answer was saved."), page);
        // The answer is stored on bob's member row, which is keyed by mail address, while his
        // notification row is keyed by login.
        assertEquals("f|Travelling|30", one("SELECT confirm, reason, notification FROM prg_dates_members m, prg_date_notification n WHERE m.object_id = " + kickoff
                + " AND m.member_uid = 'bob@calralia.example' AND n.object_id = m.object_id AND n.member_uid = 'bob'"));
        page = get("SITE=calendar/calendar_detail&vkn=" + kickoff + "&NAS_ID=" + bob);
        assertTrue(page.contains("value=\"f\" checked") && page.contains("value=\"Travelling\"") && page.contains("value=\"30\" selected"), page);
        assertTrue(get("SITE=calendar/calendar_detail&vkn=" + kickoff + "&NAS_ID=" + carol).contains("<h1>No permission</h1>"));

        page = get("SITE=calendar/calendar_detail_member&vkn=" + kickoff + "&SPO_maxRowSide=1&NAS_ID=" + alice);
        // With one row per page, the member list reads "1 / 2" and shows bob's declined answer and
        // reason.
        assertTrue(page.contains("Entries&nbsp;1&nbsp;/&nbsp;2") && page.contains("<td>Baker, Bob</td><td><font class=\"task-status-no\">Declined</font></td><td>Travelling</td>"), page);
        // NAS_ACT_ with the result set name rs2 selects the page, the same parameter the paging
        // links carry.
        assertTrue(get("SITE=calendar/calendar_detail_member&vkn=" + kickoff + "&NAS_ACT_rs2=2&NAS_ID=" + alice).contains("<td>Alice Adams</td><td>Open</td>"));
        assertTrue(page(alice, "calendar/calendar_detail_member", "vkn", kickoff, "d", "02.06.2031", "inform-open-members", "Remind").contains("The reminder was sent"));
        // Only members whose answer is still open get the reminder, so alice gets it and bob, who
        // declined, does not.
        assertTrue(mails("alice").contains("Please confirm: Kickoff") && !mails("bob").contains("Please confirm"), mails("alice"));

        // Builds a multipart/form-data body by hand: four text fields, then the file part, then
        // the closing boundary with its trailing "--".
        String boundary = "b0undary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] f : new String[][] { { "NAS_ID", alice }, { "SITE", "calendar/calendar_detail_attachment" }, { "vkn", kickoff }, { "createAttachment", "Attach" } })
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"agenda.txt\"\r\nContent-Type: text/plain\r\n\r\n1. Budget\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        page = GroupwareServer.send(GroupwareServer.request("").header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
        assertTrue(page.contains("1 attachment(s)") && page.contains(">agenda.txt</a>"), page);
        String attachment = one("SELECT id FROM prg_attachments WHERE object_id = " + kickoff);
        // Downloading the attachment returns its content unchanged.
        assertEquals("1. Budget", get("SITE=attachments/download&attachmentId=" + attachment + "&downloadAction=save&NAS_ID=" + alice));
        page = get("SITE=calendar/calendar_detail_attachment&vkn=" + kickoff + "&deleteAttachment=Delete&deleteAttachmentId=" + attachment + "&NAS_ID=" + alice);
        assertTrue(page.contains("0 attachment(s)") && !page.contains("agenda.txt"), page);

        create(alice, "calendar/cal_edit_action", "Follow-up", "06/09/2031", "09:00", "10:00");
        get("SITE=calendar/calendar_detail_linkage&vkn=" + id("Follow-up") + "&linksRemember=1&NAS_ID=" + alice);
        // The follow-up is remembered first, and then the link is created from Kickoff's link
        // page.
        page = get("SITE=calendar/calendar_detail_linkage&vkn=" + kickoff + "&linksCreate=1&NAS_ID=" + alice);
        assertTrue(page.contains(">Follow-up</a></td><td>Calendar</td>"), page);
    }

    @Test
    void onlyWritersEditAndDeleteAndParticipantsAreTold() throws Exception {
        // A fresh session, so the folder 700 chosen below does not carry over to the shared alice
        // session.
        String alice = login("alice", "alice-secret"); // the folder chosen here stays in this session
        try (Connection con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"))) {
            // Adds public calendar folder 700 under parent 2, with entries for alice and bob.
            // Bob's entry has 0 in owp and odp, and the asserts below expect him to see the
            // appointment but neither edit nor delete it.
            con.createStatement().execute("INSERT INTO oxfolder_tree (fuid, parent, fname, module, type, owner, creator, changing_date) VALUES (700, 2, 'Team', 'calendar', 'public', 'alice', 'alice', now());"
                    + "INSERT INTO oxfolder_permissions (puid, pid, entity, role, fp, orp, owp, odp) VALUES (710, 700, 'alice', 32768, 128, 128, 128, 128), (711, 700, 'bob', 256, 2, 4, 0, 0)");
        }
        get("SITE=calendar/cal_edit_new&ac=n&SPO_oxfolder_id=700&NAS_ID=" + alice);
        page(alice, "calendar/cal_edit_action", fields("Team lunch", "07/01/2031", "12:00", "13:00", "megamoped", "700"));
        String lunch = id("Team lunch");
        assertEquals("700", one("SELECT fid FROM prg_dates WHERE intfield01 = " + lunch));
        String page = get("SITE=calendar/calendar_detail&vkn=" + lunch + "&NAS_ID=" + bob);
        assertTrue(page.contains("<h1>Team lunch</h1>") && !page.contains("SITE=calendar/cal_edit_new&vkn") && !page.contains("SITE=calendar/calendar_delete"), page);
        assertTrue(get("SITE=calendar/cal_edit_new&vkn=" + lunch + "&ac=y&NAS_ID=" + bob).contains("<h1>No permission</h1>"));
        assertTrue(get("SITE=calendar/calendar_delete&vkn=" + lunch + "&NAS_DELETE=Delete&NAS_ID=" + bob).contains("<h1>No permission</h1>"));
        assertEquals("Team lunch", one("SELECT field01 FROM prg_dates WHERE intfield01 = " + lunch));

        create(alice, "calendar/cal_edit_member", "Retro", "07/02/2031", "15:00", "16:00");
        page(alice, "calendar/cal_edit_member", "lastSite", "calendar/cal_edit_member", "ptuser", "bob", "ptadd", "Add");
        page(alice, "calendar/cal_edit_action", "lastSite", "calendar/cal_edit_member");
        String retro = id("Retro");
        page = get("SITE=calendar/calendar_delete&vkn=" + retro + "&d=02.07.2031&NAS_ID=" + alice);
        // A single appointment asks for plain confirmation, without the series choice.
        assertTrue(page.contains("Do you really want to delete this appointment?") && page.contains("<td>07/02/2031 15:00</td>") && !page.contains("the whole series"), page);
        assertTrue(page(alice, "calendar/calendar_delete", "vkn", retro, "d", "02.07.2031", "NAS_DELETE", "Delete").contains("The appointment was deleted."));
        assertEquals("0", one("SELECT count(*) FROM prg_dates WHERE intfield01 = " + retro));
        // Deleting tells the participant by mail.
        assertTrue(mails("bob").contains("Removed from appointment: Retro"), mails("bob"));
    }
}
