/*
 * Routes the delete page to CalendarDelete and inserts a daily series with one changed occurrence
 * straight into the database. It then sends delete requests over HTTP, first as a non-owner and
 * then as the owner. Each step is checked through the series row's field07, which collects the
 * positions of deleted occurrences, and through the rows left in prg_dates and del_dates.
 */
package com.calralia.groupware;

import static com.calralia.server.GroupwareServer.get;
import static com.calralia.server.GroupwareServer.login;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calralia.server.GroupwareServer;
import com.calralia.thread.ComfireThread;
import com.calralia.thread.ManagementContext;
import com.calralia.thread.nasObject;
import com.calralia.tools.conf.GlobalConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** CalendarDelete on a series of alice's private calendar: one occurrence, a changed one, all. */
class CalendarDeleteTest {

    /**
     * Registered in start: requests whose site ends in calendar/calendar_delete go to a new
     * CalendarDelete, and all others stay with this instance.
     */
    static class Pages extends Management {
        public ManagementContext getInstance() {
            return new Pages();
        }

        public ManagementContext getEventHandler(nasObject no) {
            return no.site.endsWith("calendar/calendar_delete") ? new CalendarDelete() : this;
        }
    }

    private static Connection connect() throws Exception {
        return DriverManager.getConnection(GlobalConfig.getParameter("db_connection"), GlobalConfig.getParameter("db_user"), GlobalConfig.getParameter("db_pass"));
    }

    /**
     * Reads the first column of the first row. The result of rs.next() is not checked, so the
     * query must return a row, which count(*) always does.
     */
    private static String value(String sql) throws Exception {
        try (Connection con = connect()) {
            ResultSet rs = con.createStatement().executeQuery(sql);
            rs.next();
            return rs.getString(1);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        GroupwareServer.start();
        // Must follow server start so the delete page is handled by Pages.
        ComfireThread.registerManagement(new Pages());
    }

    @Test
    void oneOccurrenceOrTheWholeSeriesIsDeleted() throws Exception {
        // series 4000 (first row, daily) with the changed occurrence 4001 at position 5
        try (Connection con = connect()) {
            // fid -1 and group_right s make both rows private to the owner. intfield05 0 marks the
            // master, and field08 lists the changed occurrence's id.
            con.createStatement().execute("INSERT INTO prg_dates (intfield01, intfield02, intfield04, intfield05, field01, field06, field08, timestampfield01, timestampfield02, fid, group_right, user_right, created_from) VALUES "
                    + "(4000, 4000, 0, 0, 'Daily', 'ds|daily|daily_value|1|ds_start|1893456000000|', '4001', '2030-01-01 09:00', '2030-01-31 10:00', -1, 's', 'alice', 'alice'), "
                    + "(4001, 4000, 0, 5, 'Daily, later', 'ds|no|', NULL, '2030-01-05 11:00', '2030-01-05 12:00', -1, 's', 'alice', 'alice')");
            con.createStatement().execute("INSERT INTO prg_dates_members (object_id, member_uid, member_name, pfid, confirm) VALUES "
                    + "(4000, 'alice@calralia.example', 'Alice', -1, 'n'), (4001, 'alice@calralia.example', 'Alice', -1, 'n')");
        }
        // bob is not a member of the series; his delete request leaves field07 NULL.
        String bob = login("bob", "bob-secret");
        get("SITE=calendar/calendar_delete&vkn=4000&SPO_recpos=3&NAS_DELETE=Delete&NAS_ID=" + bob);
        assertEquals(null, value("SELECT field07 FROM prg_dates WHERE intfield01 = 4000"));

        String alice = login("alice", "alice-secret");
        get("SITE=calendar/calendar_delete&vkn=4000&SPO_recpos=3&d=03.01.2030&NAS_DELETE=Delete&NAS_ID=" + alice);
        // The owner's delete of position 3 records "3" in field07.
        assertEquals("3", value("SELECT field07 FROM prg_dates WHERE intfield01 = 4000"));
        get("SITE=calendar/calendar_delete&vkn=4001&SPO_recpos=-1&NAS_DELETE=Delete&NAS_ID=" + alice);
        assertEquals("0", value("SELECT count(*) FROM prg_dates WHERE intfield01 = 4001"));
        assertEquals("3,5", value("SELECT field07 FROM prg_dates WHERE intfield01 = 4000"));

        get("SITE=calendar/calendar_delete&vkn=4000&SPO_recpos=7&spu=a&NAS_DELETE=Delete&NAS_ID=" + alice);
        // spu=a deletes the whole series, meaning every row with intfield02 4000, and one copy of
        // the master goes to del_dates.
        assertEquals("0", value("SELECT count(*) FROM prg_dates WHERE intfield02 = 4000"));
        assertEquals("1", value("SELECT count(*) FROM del_dates WHERE intfield01 = 4000"));
    }
}
