package com.calralia.tools.ical;

import com.calralia.api.OXAppointment;
import com.calralia.api.OXCalendar;
import com.calralia.api.OXTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Turns the API's appointments and tasks into iCalendar: a VEVENT or a VTODO in a VCALENDAR.
 * Times are written in UTC; the days of a whole-day appointment are the days in the
 * appointment's time zone, its end day exclusive (as the groupware stores it). An appointment
 * shown as free (4) is transparent. Values that were not set are left out.
 */
public class ICal2OXObject {

    public ICal getICalFromOXAppointment(OXAppointment appointment) {
        ICal ical = begin();
        ical.addLine("BEGIN", "VEVENT");
        common(ical, appointment, "appointment");
        if (appointment.isFullTime()) {
            date(ical, "DTSTART;VALUE=DATE", appointment.getStart(), "yyyyMMdd", appointment.getTimeZone());
            date(ical, "DTEND;VALUE=DATE", appointment.getEnd(), "yyyyMMdd", appointment.getTimeZone());
        } else {
            date(ical, "DTSTART", appointment.getStart(), UTC, GMT);
            date(ical, "DTEND", appointment.getEnd(), UTC, GMT);
        }
        text(ical, "LOCATION", appointment.getLocation());
        ical.addLine("TRANSP", appointment.getShownAs() == 4 ? "TRANSPARENT" : "OPAQUE");
        ical.addLine("END", "VEVENT");
        ical.addLine("END", "VCALENDAR");
        return ical;
    }

    public ICal getICalFromOXTask(OXTask task) {
        ICal ical = begin();
        ical.addLine("BEGIN", "VTODO");
        common(ical, task, "task");
        date(ical, "DTSTART", task.getStart(), UTC, GMT);
        date(ical, "DUE", task.getEnd(), UTC, GMT);
        if (task.getPriority() >= 1 && task.getPriority() <= 3)
            ical.addLine("PRIORITY", PRIORITIES[task.getPriority()]);
        ical.addLine("PERCENT-COMPLETE", String.valueOf(task.getPercentComplete()));
        if (task.getStatus() >= 1 && task.getStatus() <= 3)
            ical.addLine("STATUS", STATES[task.getStatus()]);
        ical.addLine("END", "VTODO");
        ical.addLine("END", "VCALENDAR");
        return ical;
    }

    private static final String UTC = "yyyyMMdd'T'HHmmss'Z'";
    private static final TimeZone GMT = TimeZone.getTimeZone("UTC");
    /** iCalendar priority of the groupware's 1 (low), 2 (normal), 3 (high). */
    private static final String[] PRIORITIES = { null, "9", "5", "1" };
    /** iCalendar status of the groupware's 1 (not started), 2 (in progress), 3 (done). */
    private static final String[] STATES = { null, "NEEDS-ACTION", "IN-PROCESS", "COMPLETED" };

    private static ICal begin() {
        ICal ical = new ICal();
        ical.addLine("BEGIN", "VCALENDAR");
        ical.addLine("VERSION", "2.0");
        ical.addLine("PRODID", "-//Calralia//Groupware//EN");
        ical.addLine("METHOD", "PUBLISH");
        return ical;
    }

    private static void common(ICal ical, OXCalendar object, String kind) {
        ical.addLine("UID", kind + "-" + object.getObjectID() + "@calralia");
        date(ical, "DTSTAMP", new Date(), UTC, GMT);
        text(ical, "SUMMARY", object.getTitle());
        text(ical, "DESCRIPTION", object.getNote());
    }

    private static void date(ICal ical, String name, Date date, String pattern, TimeZone zone) {
        if (date == null)
            return;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(zone);
        ical.addLine(name, format.format(date));
    }

    /** A TEXT value: backslash, semicolon, comma and line breaks escaped. */
    private static void text(ICal ical, String name, String value) {
        if (value == null || value.length() == 0)
            return;
        ical.addLine(name, value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n"));
    }
}
