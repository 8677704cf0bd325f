/*
 * Turns a feed's date text into a Date. It strips a leading day name, then tries a fixed list of
 * patterns in order and returns the first one that parses.
 */
package com.mivorio.dev628627.app685498;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates that feeds give: RFC 822 with or without the day name, with or
 * without seconds, a zone name or an offset; ISO 8601; a bare yyyy-MM-dd.
 */
public final class DateParser {
    /**
     * Order matters because parse accepts trailing text: the bare yyyy-MM-dd comes last, or it
     * would match the start of every ISO 8601 value. "…ss.SSSXXX" can follow "…ssXXX" because the
     * shorter pattern fails at the '.'.
     */
    private static final String[] FORMATS = {
            "d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm z",
            "d MMM yy HH:mm:ss z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd"
    };

    /** Null when the text is null or fits none of the formats. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        // The day name ("Tue, ") says nothing the date does not.
        String date = text.trim().replaceFirst("^[A-Za-z]+,\\s*", "");
        for (String pattern : FORMATS) {
            // A new format is made per call, since SimpleDateFormat instances are not thread-safe.
            // Locale.US keeps English month names such as "Jun" readable on any device, and
            // non-lenient parsing rejects "32 Jun".
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(date);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
