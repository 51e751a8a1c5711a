package com.gallavio.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers.
 */
public class DateUtil {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Parses an ISO 8601 date and time in basic form, "yyyyMMdd'T'HHmmss", or extended form,
     * "yyyy-MM-dd'T'HH:mm:ss", in UTC when it ends with Z and in local time otherwise. A date
     * alone gives midnight.
     *
     * @throws IllegalArgumentException if the text is not such a date
     */
    public static Calendar parseDateTime(String dateTime) {
        String s = dateTime.trim().replace("-", "").replace(":", "");
        boolean utc = s.endsWith("Z");
        if (utc) {
            s = s.substring(0, s.length() - 1);
        }
        int dot = s.indexOf('.');
        if (dot >= 0) {
            s = s.substring(0, dot);
        }
        try {
            Calendar cal = Calendar.getInstance(utc ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
            cal.clear();
            cal.set(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)) - 1,
                    Integer.parseInt(s.substring(6, 8)));
            if (s.length() > 8) {
                if (s.charAt(8) != 'T' || s.length() < 15) {
                    throw new IllegalArgumentException("Invalid date: " + dateTime);
                }
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(9, 11)));
                cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(11, 13)));
                cal.set(Calendar.SECOND, Integer.parseInt(s.substring(13, 15)));
            }
            return cal;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid date: " + dateTime);
        }
    }

    /**
     * @return the number of whole days from one time to the other (negative if to is before)
     */
    public static long getDaysBetweenTimeStamps(long from, long to) {
        return (to - from) / DAY_MILLIS;
    }

    /**
     * @return the date in the long format of the device locale, e.g. "January 12, 2018", or the
     * text itself if it is not a date
     */
    public static String getLongFormatDate(String dateTime) {
        try {
            return DateFormat.getDateInstance(DateFormat.LONG).format(parseDateTime(dateTime).getTime());
        } catch (RuntimeException e) {
            return dateTime;
        }
    }
}
