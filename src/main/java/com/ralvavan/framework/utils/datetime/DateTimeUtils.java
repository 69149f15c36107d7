package com.ralvavan.framework.utils.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * UTC time helpers. Times are in seconds since the epoch (the unit of the server's time).
 */
public class DateTimeUtils {

    /**
     * @return the device's current UTC time, in seconds
     */
    public static long getUTCTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * @param serverTime the server's current time, in seconds
     * @return the offset to add to the device time to get the server time, in seconds
     */
    public static long computeTimeOffset(long serverTime) {
        return serverTime - getUTCTime();
    }

    /**
     * @param offset an offset given by {@link #computeTimeOffset}, in seconds
     * @return the device's current UTC time shifted by the offset, in seconds
     */
    public static long getUTCTimeWithOffset(long offset) {
        return getUTCTime() + offset;
    }

    /**
     * @param time a UTC time, in seconds
     * @return the time as "yyyy-MM-dd HH:mm:ss" UTC, for logs
     */
    public static String debugFormat(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time * 1000L));
    }
}
