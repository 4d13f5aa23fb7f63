/*
 * Parses and formats the server's time strings with SimpleDateFormat in Locale.CHINA and the
 * default time zone. A new formatter is built for each call.
 */
package com.alranex.android.geek.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting for the server's "yyyy-MM-dd HH:mm:ss" times.
 */
public class TimeUtil {

    /** "MM-dd HH:mm" (no year) in milliseconds, for comparing two such times; 0 if unparsable. */
    public static long dateToLongB(String date) {
        try {
            // Without a year in the pattern the year defaults to 1970, so "03-05 08:30" and "03-05
            // 09:00" are 30 minutes apart and can be compared. The parse may throw for null input.
            return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** A "yyyy-MM-dd HH:mm:ss" time as a Date, or null if unparsable. */
    public static Date parseDate(String date) {
        try {
            // Parsing succeeds on a matching prefix, and any text after it is ignored.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A "yyyy-MM-dd HH:mm:ss" time for display, "yyyy-MM-dd HH:mm"; unparsable text is returned
     * as it is ("" for null).
     */
    public static String parseString(String date) {
        // Skipped for null, which is handled below.
        Date parsed = date == null ? null : parseDate(date);
        if (parsed == null) {
            return date == null ? "" : date;
        }
        // For example, "2020-03-05 08:30:15" is shown as "2020-03-05 08:30", with the seconds
        // dropped.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(parsed);
    }
}
