/*
 * Static formatters. Play times come from integer arithmetic in Locale.US, so the digits stay
 * ASCII, while sizes use Android's Formatter with the context's locale.
 */
package net.SolsaDex.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play times ("m:ss", or "h:mm:ss" from one hour on) and download sizes.
 */
public class TimeFormatter {

    public static String formatMillis(int millis) {
        // Milliseconds are truncated, not rounded: 2999 becomes 2 s, shown as 0:02.
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // Example: 3725 s gives 1 h, 2 min and 5 s, so "1:02:05"; 125 s has no hours and gives
        // "2:05".
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * Fills a format with two arguments, the bytes so far and the total, each as a short size
     * ("1.2 MB").
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * Fills a format with one argument, the byte count as a short size.
     */
    public static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts in KiB, so a file of several GB still fits a progress bar's int range.
     */
    public static int toProgressUnits(long bytes) {
        // Truncates: 1,048,576 bytes gives 1024, and 1023 bytes gives 0.
        return (int)(bytes / 1024);
    }
}
