/*
 * Stand-in for the host's scheduler API: a job's first run time and the interval between runs.
 */
package com.atlassian.scheduler.config;

import java.util.Date;

public final class Schedule {

    private final long intervalInMillis;
    private final Date firstRunTime;

    private Schedule(long intervalInMillis, Date firstRunTime) {
        this.intervalInMillis = intervalInMillis;
        this.firstRunTime = firstRunTime;
    }

    public static Schedule forInterval(long intervalInMillis, Date firstRunTime) {
        return new Schedule(intervalInMillis, firstRunTime);
    }

    public long getIntervalInMillis() {
        return intervalInMillis;
    }

    /** Null means now. */
    public Date getFirstRunTime() {
        return firstRunTime;
    }
}
