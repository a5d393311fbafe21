/*
 * Exercises the calendar classes directly, without HTTP. start opens one shared connection and
 * builds a nasObject carrying it and alice's settings. appointment writes appointment rows with
 * their member rows, which the tests then read back through the calendar code. view repeats how a
 * calendar view gathers a user's appointments, expands each series over the range and sorts the
 * result. The holiday and conflict tests hand the same nasObject to CalendarHoliday and
 * CalendarConflict, and rows inserted by one test stay in the shared database.
 */
package com.calralia.groupware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;
import com.calralia.tools.sql.NasResultSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The calendar's rules: series in the views, holidays, conflicts (on the test database). */
class CalendarTest {

    /**
     * view reads these columns by position: 2 the start, 4 the title, 5 whether the row is a
     * series, and 6 to 8 the rule, the deleted positions and the changed occurrences.
     */
    private static final String SELECT = "SELECT intfield01, timestampfield01, timestampfield02, field01, intfield05, field06, field07, field08 FROM prg_dates ";
    /**
     * One connection shared by all tests and by the nasObject below.
     */
    private static Connection con;
    private static nasObject no;

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        con = DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
        // The nasObject handed to the calendar classes: the shared connection, an empty user
        // table, and globals for English, the JVM's default time zone and alice's login and mail.
        no = new nasObject();
        no.con = con;
        no.user = new Hashtable();
        no.global = new Hashtable();
        no.global.put("language", "EN");
        no.global.put("TimeZone", TimeZone.getDefault().getID());
        no.global.put("NAS_USER", "alice");
        no.global.put("NAS_MAIL", "alice@calralia.example");
    }

    /** An appointment (a series master when ds is given) in alice's private folder. */
    private static void appointment(long id, String title, String start, String end, Hashtable ds, String member) throws Exception {
        // The appointment row goes in first, then one member row for the given participant with
        // confirm 'n'.
        PreparedStatement ps = con.prepareStatement("INSERT INTO prg_dates (intfield01, intfield02, intfield04, intfield05, field01, field06, timestampfield01, timestampfield02, fid, group_right) VALUES (?, ?, 0, ?, ?, ?, ?, ?, -1, 's')");
        ps.setLong(1, id);
        // A series row is its own series (intfield02 = id) with intfield05 0; a single appointment
        // leaves both NULL, which view uses to tell them apart.
        ps.setObject(2, ds == null ? null : id);
        ps.setObject(3, ds == null ? null : 0);
        ps.setString(4, title);
        // The series rule is encoded by createDSString from the ds table; a single appointment
        // gets "ds|no|".
        ps.setString(5, ds == null ? "ds|no|" : CalendarRecurringCollection.createDSString(ds, "EN", true));
        ps.setString(6, start);
        ps.setString(7, end);
        ps.executeUpdate();
        // member serves as both uid and name of the participant.
        ps = con.prepareStatement("INSERT INTO prg_dates_members (object_id, member_uid, member_name, pfid, confirm) VALUES (?, ?, ?, -1, 'n')");
        ps.setLong(1, id);
        ps.setString(2, member);
        ps.setString(3, member);
        ps.executeUpdate();
    }

    /**
     * Keys and values alternate, so pairs needs an even length; an odd one throws
     * ArrayIndexOutOfBoundsException on the missing value.
     */
    private static Hashtable ds(String... pairs) {
        Hashtable h = new Hashtable();
        for (int i = 0; i < pairs.length; i += 2)
            h.put(pairs[i], pairs[i + 1]);
        return h;
    }

    /**
     * The appointments of alice from first to last day (both in the database pattern and in the
     * user's), each series expanded as the month view does, as the sorted objects of the view:
     * "date time title".
     */
    private static List<String> view(String first, String next, String firstEN, String lastEN) throws Exception {
        // first and next, in the database pattern, bound the query. firstEN and lastEN, in the
        // user's pattern, bound the series expansion. The loop below also drops any day before
        // first or on or after next.
        CalendarSql csql = new CalendarSql("alice@calralia.example", first, next, false);
        csql.setSelect(SELECT);
        csql.setOrder("ORDER BY timestampfield01 ASC");
        ResultSet rs = new NasResultSet(con).getResultSet(csql.getAllParticipatingAppointments().toString());
        CalendarObject[] co = new CalendarObject[1];
        int coc = 0;
        CalendarBase cb = new CalendarBase();
        while (rs.next()) {
            // Keeps "yyyy-MM-dd HH:mm"; every occurrence reuses this time of day with its own
            // date.
            String start = rs.getString(2).substring(0, 16);
            List<String> days = new ArrayList<>();
            // A NULL intfield05 marks a single appointment, shown on its start day only.
            if (rs.getObject(5) == null) {
                days.add(start.substring(0, 10));
            } else {
                HashMap recurring = new HashMap();
                // Changed occurrences from field08, the rule in field06 and the deleted positions
                // in field07 go to calculateRecurring. It returns a map keyed by day strings in
                // the database pattern, and only the keys are kept.
                recurring.put("changed_exceptions", CalendarRecurringCollection.getChangedExceptions(rs.getString(8), no));
                recurring.put("field06", rs.getString(6));
                recurring.put("field07", rs.getString(7));
                days.addAll(CalendarRecurringCollection.calculateRecurring(recurring, "EN", "field06", "field07", GlobalConfig.getDatePattern("DATABASE"), firstEN, lastEN, 0, true, false).keySet());
            }
            for (String day : days) {
                // the view draws only its own days (the range of calculateRecurring ends a day later)
                if (day.compareTo(first) < 0 || day.compareTo(next) >= 0)
                    continue;
                // Doubles the array when one slot is left, starting from a single slot.
                if (co.length - 1 == coc)
                    co = Arrays.copyOf(co, co.length * 2);
                CalendarObject o = new CalendarObject();
                // Sorting relies on CalendarObject's own ordering of these objects. Thus the
                // Dentist at 08:00 comes before Jour fixe at 10:00 on the same Wednesday, although
                // the Jour fixe row comes first from the query.
                cb.setCalendar(day + " " + start.substring(11), GlobalConfig.getDateTimePattern("DATABASE"));
                o.setStart(cb.getDate().getTime());
                o.setStringBuffer(new StringBuffer(day + " " + start.substring(11) + " " + rs.getString(4)));
                co[coc++] = o;
            }
        }
        rs.close();
        // Only the filled slots 0 to coc are sorted; the rest of the array is null.
        Arrays.sort(co, 0, coc);
        List<String> objects = new ArrayList<>();
        for (int i = 0; i < coc; i++)
            objects.add(co[i].getStringBuffer().toString());
        return objects;
    }

    /**
     * alice's two series and her single appointment appear on their days. bob's series never
     * shows, because alice is not a member of it.
     */
    @Test
    void weeklyAndMonthlySeriesAreExpandedIntoTheWeekAndMonthViews() throws Exception {
        // Mondays and Wednesdays 10:00 from 7 Jan to 31 Mar 2030; the 15th of each month 14:00 in 2030
        appointment(9001, "Jour fixe", "2030-01-07 10:00", "2030-03-31 11:00",
                ds("ds", "weekly", "weekly_value", "1", "weekly_day_2", "2", "weekly_day_4", "4", "date_start", "01/07/2030", "ds_ends", "03/31/2030"), "alice@calralia.example");
        appointment(9002, "Report", "2030-01-15 14:00", "2030-12-15 15:00",
                ds("ds", "monthly", "monthly_value_day", "15", "monthly_value_month", "1", "date_start", "01/15/2030", "ds_ends", "12/31/2030"), "alice@calralia.example");
        appointment(9003, "Dentist", "2030-02-06 08:00", "2030-02-06 09:00", null, "alice@calralia.example");
        appointment(9004, "Bob's series", "2030-01-07 09:00", "2030-03-31 10:00",
                ds("ds", "weekly", "weekly_value", "1", "weekly_day_2", "2", "date_start", "01/07/2030", "ds_ends", "03/31/2030"), "bob@calralia.example");

        // A Monday-to-Sunday week: Jour fixe on Monday and Wednesday with the Dentist between
        // them; the Report on the 15th lies outside this week.
        assertEquals(List.of("2030-02-04 10:00 Jour fixe", "2030-02-06 08:00 Dentist", "2030-02-06 10:00 Jour fixe"),
                view("2030-02-04", "2030-02-11", "02/04/2030", "02/10/2030"));
        assertEquals(List.of("2030-01-14 10:00 Jour fixe", "2030-01-15 14:00 Report", "2030-01-16 10:00 Jour fixe"),
                view("2030-01-14", "2030-01-21", "01/14/2030", "01/20/2030"));

        // the month view of February 2030: 28 January to 3 March
        List<String> month = view("2030-01-28", "2030-03-04", "01/28/2030", "03/03/2030");
        // Twelve entries: five Mondays and five Wednesdays of Jour fixe, the Dentist and one
        // Report. In order they start Monday, Wednesday, Monday, then the Dentist at index 3
        // before that Wednesday's Jour fixe at index 4.
        assertEquals(12, month.size(), month.toString());
        assertEquals("2030-01-28 10:00 Jour fixe", month.get(0));
        assertEquals("2030-02-06 08:00 Dentist", month.get(3));
        assertEquals("2030-02-06 10:00 Jour fixe", month.get(4));
        assertTrue(month.contains("2030-02-15 14:00 Report") && month.contains("2030-02-27 10:00 Jour fixe"), month.toString());
        assertFalse(month.toString().contains("2030-01-15") || month.toString().contains("2030-03-04") || month.toString().contains("Bob"), month.toString());
        // after the weekly series has ended, only the monthly one remains
        assertEquals(List.of("2030-04-15 14:00 Report"), view("2030-04-01", "2030-05-06", "04/01/2030", "05/05/2030"));
    }

    /**
     * sys_holiday rows without a userid apply to everyone in their language; rows with a userid,
     * and usr_holiday rows, apply to that user only.
     */
    @Test
    void holidayIsShownOnItsDate() throws Exception {
        con.createStatement().executeUpdate("INSERT INTO sys_holiday (userid, holiday, language, title) VALUES (NULL, '2030-12-25', 'EN', 'Christmas Day'), (NULL, '2030-12-25', 'DE', 'Weihnachten'), ('bob', '2030-12-24', 'EN', 'Christmas Eve')");
        con.createStatement().executeUpdate("INSERT INTO usr_holiday (userid, holiday, title) VALUES ('alice', '2030-12-27', 'Day off <ski>')");

        // getDayEntry ends the day's title with "<BR>"; a day without a holiday gives "".
        CalendarHoliday day = new CalendarHoliday(no, "2030-12-25", "EN");
        assertEquals("Christmas Day<BR>", day.getDayEntry("alice"));
        assertEquals("", new CalendarHoliday(no, "2030-12-26", "EN").getDayEntry("alice"));

        // For alice from the 23rd to the 31st: the English public holiday and her own day off, so
        // two dates. The German title and bob's eve are left out, and her title comes back
        // HTML-escaped.
        HashMap range = new CalendarHoliday(no).getRangeEntries("alice", "2030-12-23", "2030-12-31");
        assertEquals(2, range.size(), range.toString());
        assertEquals(List.of("Christmas Day"), range.get("2030-12-25"));
        assertEquals(List.of("Day off &lt;ski&gt;"), range.get("2030-12-27"));
        assertEquals(List.of("Christmas Eve"), new CalendarHoliday(no).getRangeEntries("bob", "2030-12-24", "2030-12-24").get("2030-12-24"));

        // getOneDayEntry uses the language and date set beforehand and tells whether the user has
        // a holiday that day: alice's own day off counts for her, not for bob.
        CalendarHoliday check = new CalendarHoliday(no);
        check.setLanguage("EN");
        check.setDateString("2030-12-27");
        assertTrue(check.getOneDayEntry("alice"));
        assertFalse(check.getOneDayEntry("bob"));
    }

    /** A new appointment of the participants on a day from start to end (times as entered). */
    private static CalendarDataObject newAppointment(String day, String start, String end, String... participants) {
        // Members go into the object's member list through addUserEntry; dates and times are given
        // as a user types them (MM/dd/yyyy, HH:mm).
        CalendarDataObject cdo = new CalendarDataObject();
        for (String p : participants)
            cdo.addUserEntry(cdo.getMembers(), p, p);
        cdo.updateData("date_start", day);
        cdo.updateData("date_start_time", start);
        cdo.updateData("date_end", day);
        cdo.updateData("date_end_time", end);
        return cdo;
    }

    private static String conflicts(CalendarDataObject cdo) throws Exception {
        // The first element returned by checkConflicts prints the colliding ids, e.g. "[9101]", or
        // "[]" when there are none.
        return new CalendarConflict(no, cdo).checkConflicts()[0].toString();
    }

    @Test
    void conflictIsFoundForTheSameParticipantOnly() throws Exception {
        appointment(9101, "Review", "2030-05-07 10:00", "2030-05-07 11:00", null, "alice@calralia.example");
        // Tuesdays 15:00 to 16:00 in May 2030
        appointment(9102, "Standup", "2030-05-07 15:00", "2030-05-28 16:00",
                ds("ds", "weekly", "weekly_value", "1", "weekly_day_3", "3", "date_start", "05/07/2030", "ds_ends", "05/28/2030"), "alice@calralia.example");

        // 10:30 to 11:30 overlaps the Review at 10:00 to 11:00. Adding bob changes nothing, and
        // bob alone has no colliding appointment.
        assertEquals("[9101]", conflicts(newAppointment("05/07/2030", "10:30", "11:30", "alice@calralia.example")));
        assertEquals("[9101]", conflicts(newAppointment("05/07/2030", "09:00", "12:00", "bob@calralia.example", "alice@calralia.example")));
        assertEquals("[]", conflicts(newAppointment("05/07/2030", "10:30", "11:30", "bob@calralia.example")));
        // Starting exactly when the Review ends is no conflict, so touching ends do not overlap.
        assertEquals("[]", conflicts(newAppointment("05/07/2030", "11:00", "12:00", "alice@calralia.example")));
        // the series: on a Tuesday of May during the standup, not on a Wednesday, nor an hour before
        assertEquals("[9102]", conflicts(newAppointment("05/21/2030", "15:30", "16:30", "alice@calralia.example")));
        assertEquals("[]", conflicts(newAppointment("05/22/2030", "15:30", "16:30", "alice@calralia.example")));
        // Ending exactly when the standup starts is no conflict either.
        assertEquals("[]", conflicts(newAppointment("05/21/2030", "14:00", "15:00", "alice@calralia.example")));
        // the appointment itself, when it is edited, does not collide with itself
        CalendarDataObject edit = newAppointment("05/07/2030", "10:30", "11:30", "alice@calralia.example");
        // Carrying the stored id in intfield01 makes the check leave that appointment out.
        edit.updateData("rs1.prg_dates.intfield01", "9101");
        assertEquals("[]", conflicts(edit));
        // a declined appointment does not count
        con.createStatement().executeUpdate("UPDATE prg_dates_members SET confirm = 'f' WHERE object_id = 9101");
        // With alice's member row on the Review set to confirm 'f', the same times no longer
        // collide.
        assertEquals("[]", conflicts(newAppointment("05/07/2030", "10:30", "11:30", "alice@calralia.example")));
    }
}
