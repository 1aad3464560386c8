package net.elnolor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Issue dates are "yyyy-MM-dd" (issue folder names, the RSS issue date, deep links). Times are
 * "yyyy-MM-dd HH:mm:ss". Both use the device's time zone.
 */
public final class DateHelpers {

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instances.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setLenient(false);
            return format;
        }
    };

    private static final ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private DateHelpers() {
    }

    /**
     * Null for null or unparsable text. Only the leading date is read, so "2024-03-01T10:00:00+0000"
     * gives 2024-03-01.
     */
    public static Date dateFromString(String s) {
        if (s == null)
            return null;
        try {
            return dateFormat.get().parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date d) {
        return dateFormat.get().format(d);
    }

    /**
     * The current time.
     */
    public static String timeToString() {
        return timeToString(new Date());
    }

    public static String timeToString(Date d) {
        return timeFormat.get().format(d);
    }

    public static String timeToString(long millis) {
        return timeToString(new Date(millis));
    }

    /**
     * The issue date as milliseconds since the epoch (statistics field ISSUEDATE_MS).
     */
    public static String dateToStringForStatistic(Date d) {
        return String.valueOf(d.getTime());
    }
}
