package com.sollavo.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateHelper {
    public enum Tense { PAST, ONGOING, FUTURE }

    /** Where now lies against a show's times: ended, running (start <= now < end) or to come. */
    public static Tense getTense(Calendar start, Calendar end) {
        long now = System.currentTimeMillis();
        if (end.getTimeInMillis() <= now) return Tense.PAST;
        return start.getTimeInMillis() <= now ? Tense.ONGOING : Tense.FUTURE;
    }

    /** The date a post was added, as the player shows it, e.g. "03.05.2024 18:30". */
    public static String getPlayerTime(Calendar calendar) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(calendar.getTime());
    }

    /** A duration as "m:ss", or "h:mm:ss" from one hour on: 125000 gives "2:05". */
    public static String formatMillisToString(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
