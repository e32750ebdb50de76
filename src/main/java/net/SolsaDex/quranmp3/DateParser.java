/*
 * Tries each pattern of FORMATS in order and returns the first parse that succeeds, so the fuller
 * forms win. A text without seconds fails the first pattern and matches the second.
 */
package net.SolsaDex.quranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds carry in pubDate: RFC 822, with or without the day name and the
 * seconds. The zone may be a name ("GMT") or an offset ("+0200").
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm Z",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm Z",
    };

    private DateParser() {
    }

    /**
     * The date, or null when the text is null or in none of the forms.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        for (String format : FORMATS) {
            // A new formatter is made for each try because SimpleDateFormat keeps state between
            // calls. Locale.US lets the English day and month names parse on any device.
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            // With a ParsePosition, parse returns null instead of throwing, and any text after the
            // matched part is ignored.
            Date date = dateFormat.parse(text, new ParsePosition(0));
            if (date != null) {
                return date;
            }
        }
        return null;
    }
}
