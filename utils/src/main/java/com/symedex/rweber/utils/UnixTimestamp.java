/*
 * Works with Unix timestamps in whole seconds. get maps a unit constant to its length in seconds,
 * and add and subtract shift a timestamp by a multiple of that length. The conversions multiply or
 * divide by 1000 to move between seconds and Java milliseconds.
 */
package com.symedex.rweber.utils;

import java.util.Date;

/**
 * Various utilities for dealing with unix timestamps.
 */
public class UnixTimestamp {
    /**
     * Seconds in one day, 86400; the hour, week and year lengths are all derived from it.
     */
    private static final long unix_day = 24 * 60 * 60;

    public static final int UNIX_DAY = 0;
    public static final int UNIX_HOUR = 1;
    public static final int UNIX_WEEK = 2;
    public static final int UNIX_YEAR = 3;

    public static long get(int type) {
        switch (type) {
            case UNIX_DAY:
                return unix_day;
            case UNIX_HOUR:
                return unix_day / 24;
            case UNIX_WEEK:
                return unix_day * 7;
            case UNIX_YEAR:
                // A year is a fixed 365 days, 31536000 seconds, with no leap days.
                return unix_day * 365;
            default:
                // Unknown unit codes give 0 here, and add and subtract then return the timestamp
                // unchanged.
                return 0;
        }
    }

    public static long add(long timestamp, int type) {
        return add(timestamp, 1, type);
    }

    /**
     * Example: add(0, 2, UNIX_HOUR) gives 0 + 3600 * 2 = 7200. A negative amount moves backwards,
     * and an overflowing product wraps without error.
     */
    public static long add(long timestamp, int amount, int type) {
        switch (type) {
            case UNIX_DAY:
                return timestamp + (get(UNIX_DAY) * amount);
            case UNIX_HOUR:
                return timestamp + (get(UNIX_HOUR) * amount);
            case UNIX_WEEK:
                return timestamp + (get(UNIX_WEEK) * amount);
            case UNIX_YEAR:
                return timestamp + (get(UNIX_YEAR) * amount);
            default:
                return timestamp;
        }
    }

    public static long subtract(long timestamp, int type) {
        return subtract(timestamp, 1, type);
    }

    public static long subtract(long timestamp, int amount, int type) {
        switch (type) {
            case UNIX_DAY:
                return timestamp - (get(UNIX_DAY) * amount);
            case UNIX_HOUR:
                return timestamp - (get(UNIX_HOUR) * amount);
            case UNIX_WEEK:
                return timestamp - (get(UNIX_WEEK) * amount);
            case UNIX_YEAR:
                return timestamp - (get(UNIX_YEAR) * amount);
            default:
                return timestamp;
        }
    }

    public static Date getDate(long timestamp) {
        return new Date(unixToJava(timestamp));
    }

    public static long unixToJava(long timestamp) {
        return timestamp * 1000;
    }

    public static long javaToUnix(long timestamp) {
        // Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
        return timestamp / 1000;
    }

    public static long now() {
        return javaToUnix(System.currentTimeMillis());
    }
}
