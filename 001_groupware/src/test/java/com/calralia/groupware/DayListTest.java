/*
 * Checks two static helpers of DayList: overlaps, which decides whether an appointment's span
 * touches a day given by its start and end in milliseconds, and expandArray, which grows an array
 * of calendar objects.
 */
package com.calralia.groupware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DayListTest {

    /**
     * D0 is midnight of day 10 (10 * 86400000 = 864000000 ms) and D1 is the midnight after it, so
     * the day under test is the span from D0 up to D1.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR, D0 = 10 * DAY, D1 = D0 + DAY;

    @Test
    void anAppointmentTouchesTheDaysItOverlaps() {
        assertTrue(DayList.overlaps(D0, D1, D0 + HOUR, D0 + 2 * HOUR));
        assertTrue(DayList.overlaps(D0, D1, D0 - HOUR, D0 + HOUR));
        assertTrue(DayList.overlaps(D0, D1, D0 - DAY, D1 + DAY));
        // An appointment that ends exactly at D0 doesn't count, and one starting at D1 doesn't
        // either, so the day's end is exclusive.
        assertFalse(DayList.overlaps(D0, D1, D0 - HOUR, D0), "ends at the day's midnight");
        assertFalse(DayList.overlaps(D0, D1, D1, D1 + HOUR), "starts at the next midnight");
        // A zero-length appointment at D0 counts but one at D1 doesn't, so the day's start is
        // inclusive and its end exclusive.
        assertTrue(DayList.overlaps(D0, D1, D0, D0), "no duration, at the day's start");
        assertFalse(DayList.overlaps(D0, D1, D1, D1));
    }

    @Test
    void expandArrayKeepsTheObjects() {
        CalendarObject first = new CalendarObject();
        // A one-element array grown with 1 gets length 2, and its first slot holds the same object
        // reference as before.
        CalendarObject[] co = DayList.expandArray(new CalendarObject[] { first }, 1);
        assertEquals(2, co.length);
        assertSame(first, co[0]);
    }
}
