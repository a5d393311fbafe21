package com.calralia.api;

import java.util.Date;
import java.util.TimeZone;

/**
 * An object with a place in the calendar: title, start, end and note, and the time zone of the
 * user it was made for (whole days are days in that zone).
 */
public interface OXCalendar extends OXObject {

    void setTitle(String title);

    String getTitle();

    void setStart(Date start);

    Date getStart();

    void setEnd(Date end);

    Date getEnd();

    void setNote(String note);

    String getNote();

    TimeZone getTimeZone();
}
