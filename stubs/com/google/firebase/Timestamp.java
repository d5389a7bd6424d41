package com.google.firebase;

import java.util.Date;

/**
 * STAND-IN for Firebase's Timestamp: a point in time with millisecond precision.
 */
public class Timestamp {

    /**
     * Only milliseconds are kept, unlike Firebase's Timestamp, which holds seconds and
     * nanoseconds.
     */
    private final long millis;

    public Timestamp(Date date) {
        this.millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }
}
