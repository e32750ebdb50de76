package net.SolsaDex.quranmp3;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates podcast feeds carry: RFC 822 (with or without the day name and seconds), ISO
 * 8601 and a bare date or year.
 */
public final class DateParser {

    private static final String[] FORMATS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "EEE, d MMM yyyy HH:mm Z",
            "EEE, d MMM yyyy HH:mm zzz",
            "d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd",
            "yyyy",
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
        text = text.trim();
        // ISO 8601 zones ("Z", "+02:00") in the form SimpleDateFormat's Z reads ("+0000", "+0200").
        String iso = text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String format : FORMATS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
            dateFormat.setLenient(false);
            String candidate = format.startsWith("yyyy-") ? iso : text;
            // The whole text must be read, so "12 Jan 2020" is not taken as the year 12.
            ParsePosition position = new ParsePosition(0);
            Date date = dateFormat.parse(candidate, position);
            if (date != null && position.getIndex() == candidate.length()) {
                return date;
            }
        }
        return null;
    }
}
