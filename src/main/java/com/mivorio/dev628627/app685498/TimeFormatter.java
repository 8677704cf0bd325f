/*
 * Static formatting helpers for times and download sizes. formatTime cuts milliseconds down to
 * whole seconds and passes them on to formatDuration. The byte helpers turn sizes into readable
 * strings with Android's Formatter and place them into a format string the caller supplies.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playing times and download sizes for the screens.
 */
public final class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatTime(int ms) {
        // Integer division truncates, so 999 ms shows as 0:00 and 65000 ms as 1:05.
        return formatDuration(ms / 1000);
    }

    /** Seconds as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(int s) {
        if (s >= 3600) {
            // For 3607 s: 3607/3600 = 1 hour, 3607/60 = 60 and 60 % 60 = 0 minutes, 3607 % 60 = 7
            // seconds, giving 1:00:07; below an hour the minutes are not padded, and Locale.US
            // keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Fills format (downloading_x_of_y_bytesize) with the readable sizes of done and total. */
    public static String formatProgress(Context context, long done, long total, String format) {
        // The format must hold two string placeholders, filled in the order done, then total.
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /** Fills format (downloading_x_bytesize) with the readable size of bytes. */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * A byte count in kilobytes: the download bar's value and maximum go through it alike, and
     * stay within an int.
     */
    public static int scaleBytes(long bytes) {
        // Dividing before the cast keeps large sizes in range: 4294967296 bytes becomes 4194304,
        // and the cast only overflows past about 2 TiB.
        return (int) (bytes / 1024);
    }
}
