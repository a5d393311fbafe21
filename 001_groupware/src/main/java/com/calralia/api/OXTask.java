package com.calralia.api;

/**
 * A task: a calendar object with priority (1 low, 2 normal, 3 high), percent complete and status
 * (1 not started, 2 in progress, 3 done); 0 where a value was not set.
 */
public interface OXTask extends OXCalendar {

    void setPriority(int priority);

    int getPriority();

    void setPercentComplete(int percentComplete);

    int getPercentComplete();

    void setStatus(int status);

    int getStatus();
}
