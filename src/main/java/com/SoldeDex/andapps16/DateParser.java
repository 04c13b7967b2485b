/*
 * Tries each pattern in order against the trimmed text and returns the first one that parses, so
 * the order decides which pattern wins. Null text or no match gives null.
 */
package com.SoldeDex.andapps16;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 ("Mon, 01 Jun 2026 08:00:00 +0000"), with or without
 * the day name or seconds, or ISO 8601.
 */
public class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    /** The date, or null when the text is none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            try {
                // A new formatter per try because SimpleDateFormat is not thread-safe; Locale.US
                // keeps English day and month names readable on any device.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // Try the next format.
            }
        }
        return null;
    }
}
