package com.calralia.api;

/**
 * An appointment: a calendar object with a location, a "shown as" state (the last digit of its
 * type date1..date4, where 4 is free time) and the whole-day flag.
 */
public interface OXAppointment extends OXCalendar {

    void setLocation(String location);

    String getLocation();

    void setShownAs(int shownAs);

    int getShownAs();

    void setFullTime(boolean fullTime);

    boolean isFullTime();
}
