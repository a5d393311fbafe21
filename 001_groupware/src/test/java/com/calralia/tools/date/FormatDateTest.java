/*
 * Tests FormatDate for the English locale after loading the groupware configuration. Dates convert
 * both ways between the user-facing month/day/year form and the year-month-day form used with
 * Postgres, and unparsable input fails with ParseException. isDateBefore compares whole days only.
 */
package com.calralia.tools.date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calralia.tools.conf.GlobalConfig;

import java.text.ParseException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormatDateTest {

    @BeforeAll
    static void config() {
        // Loaded once before any FormatDate is built. The path is resolved against the working
        // directory.
        GlobalConfig.loadConf("conf/groupware.properties");
    }

    @Test
    void convertsBothWaysAndRejectsWhatDoesNotParse() throws Exception {
        FormatDate fd = new FormatDate("en", "EN");
        // With the time flag true the given time is kept. With false the time becomes 00:00.
        assertEquals("2024-03-07 14:30", fd.formatDateForPostgres("03/07/2024 14:30", true));
        assertEquals("2024-03-07 00:00", fd.formatDateForPostgres("03/07/2024", false));
        // When reading from Postgres, seconds and their fractions are dropped.
        assertEquals("03/07/2024 14:30", fd.formatDateFromPostgres("2024-03-07 14:30:59.123456", true));
        assertEquals("03/07/2024", fd.formatDateFromPostgres("2024-03-07 14:30:00", false));
        assertEquals("03/07/2024", fd.formatDateFromPostgres("2024-03-07", false));
        // An impossible day such as 02/30, free text, an empty string and null all end as
        // ParseException.
        for (String bad : new String[] { "tomorrow", "02/30/2024", "", null })
            assertThrows(ParseException.class, () -> fd.formatDateForPostgres(bad, false), bad);
        // Asking for a time from a value that has none fails.
        assertThrows(ParseException.class, () -> fd.formatDateFromPostgres("2024-03-07", true));
    }

    @Test
    void aDateIsBeforeTheReferenceOnlyOnAnEarlierDay() throws Exception {
        FormatDate fd = new FormatDate("en", "EN");
        // Only the calendar day counts: 23:59 on the day before is earlier, while 00:01 on the
        // same day is not.
        assertTrue(fd.isDateBefore("03/07/2024", "03/06/2024 23:59"));
        assertFalse(fd.isDateBefore("03/07/2024", "03/07/2024 00:01"));
        assertFalse(fd.isDateBefore("03/07/2024", "04/01/2024"));
    }
}
