/*
 * Creates empty appointments and tasks for one request, each carrying the time zone of the
 * session's user. The constructor resolves that zone once, and both create methods hand the same
 * TimeZone to every object they make. Appointment and Task share one base that holds the object
 * id, title, start, end and note; the subclasses only add their own plain fields, and no setter
 * checks its value.
 */
package com.calralia.api;

import com.calralia.thread.nasObject;

import java.util.Date;
import java.util.TimeZone;

/**
 * Creates the API objects of a request: empty appointments and tasks in the time zone of the
 * request's user (session TimeZone; the JVM's zone when the session has none).
 */
public class OXObjectFactory {

    private final TimeZone timeZone;

    public OXObjectFactory(nasObject no) {
        String zone = (String) no.global.get("TimeZone");
        // An unrecognised zone id does not fall back to the JVM zone: TimeZone.getTimeZone returns
        // GMT for it, so only a missing entry gives the default.
        timeZone = zone != null ? TimeZone.getTimeZone(zone) : TimeZone.getDefault();
    }

    public OXAppointment createOXAppointment() {
        return new Appointment(timeZone);
    }

    public OXTask createOXTask() {
        return new Task(timeZone);
    }

    /**
     * Holds exactly what the setters store: the Date objects are kept as passed, so changing one
     * afterwards changes the item. References start as null and the object id as 0.
     */
    private static class CalendarItem implements OXCalendar {
        private final TimeZone timeZone;
        private int objectID;
        private String title;
        private Date start;
        private Date end;
        private String note;

        CalendarItem(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public void setObjectID(int objectID) { this.objectID = objectID; }
        public int getObjectID() { return objectID; }
        public void setTitle(String title) { this.title = title; }
        public String getTitle() { return title; }
        public void setStart(Date start) { this.start = start; }
        public Date getStart() { return start; }
        public void setEnd(Date end) { this.end = end; }
        public Date getEnd() { return end; }
        public void setNote(String note) { this.note = note; }
        public String getNote() { return note; }
        public TimeZone getTimeZone() { return timeZone; }
    }

    private static class Appointment extends CalendarItem implements OXAppointment {
        private String location;
        /**
         * Starts at 0, which is none of the date1..date4 states, until setShownAs is called.
         */
        private int shownAs;
        private boolean fullTime;

        Appointment(TimeZone timeZone) {
            super(timeZone);
        }

        public void setLocation(String location) { this.location = location; }
        public String getLocation() { return location; }
        public void setShownAs(int shownAs) { this.shownAs = shownAs; }
        public int getShownAs() { return shownAs; }
        public void setFullTime(boolean fullTime) { this.fullTime = fullTime; }
        public boolean isFullTime() { return fullTime; }
    }

    private static class Task extends CalendarItem implements OXTask {
        /**
         * Priority, percent complete and status all start at 0, the "not set" value of OXTask.
         */
        private int priority;
        private int percentComplete;
        private int status;

        Task(TimeZone timeZone) {
            super(timeZone);
        }

        public void setPriority(int priority) { this.priority = priority; }
        public int getPriority() { return priority; }
        public void setPercentComplete(int percentComplete) { this.percentComplete = percentComplete; }
        public int getPercentComplete() { return percentComplete; }
        public void setStatus(int status) { this.status = status; }
        public int getStatus() { return status; }
    }
}
