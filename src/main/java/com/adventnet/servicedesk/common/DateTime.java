/*
 * Parses and formats dates with a new SimpleDateFormat on each call, so no formatter is shared
 * between threads. Both directions use the JVM's default time zone.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between dates as text and as milliseconds since the epoch, in the server's time
 * zone.
 */
public class DateTime {

    /**
     * The time of a date given as text in the given pattern (for example "yyyy-MM-dd"); a text
     * that does not match the pattern is refused with IllegalArgumentException.
     */
    public static long dateInLong(String date, String format) {
        if (date == null) {
            throw new IllegalArgumentException("No date given");
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Strict parsing refuses out-of-range parts: a month of 13 under "yyyy-MM-dd" is an error
        // instead of rolling into the next year.
        formatter.setLenient(false);
        try {
            // The text is trimmed first. parse reads from the start of the text and does not
            // require all of it to be used.
            return formatter.parse(date.trim()).getTime();
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Date " + date + " does not match " + format, ex);
        }
    }

    /** The time as text in the given pattern, or null for a null time. */
    public static String longdateToString(Long time, String format) {
        if (time == null) {
            return null;
        }
        // Formatting is lenient by default, which only matters for parsing, so any time can be
        // formatted.
        return new SimpleDateFormat(format).format(new Date(time));
    }
}
