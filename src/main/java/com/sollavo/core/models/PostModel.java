/*
 * Post document linked to a show, with title, summary, image and click URL, and a date kept as
 * text that becomes a Calendar only when asked.
 */
package com.sollavo.core.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PostModel extends Model {
    private ShowModel show;
    private String date;
    private String clickURL;
    private String title;
    private String summary;
    private String imageUrl;

    public ShowModel getShow() { return show; }

    public String getClickURL() { return clickURL; }

    public String getTitle() { return title; }

    public String getSummary() { return summary; }

    public String getImageUrl() { return imageUrl; }

    /** The post's date ("yyyy-MM-dd HH:mm"), or null when it has none. */
    public Calendar getCalendar() {
        if (date == null) return null;
        try {
            Calendar calendar = Calendar.getInstance();
            // A new formatter on each call shares no state between threads; it parses in the
            // device's default time zone.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date));
            return calendar;
        } catch (ParseException e) {
            // A date that does not match the pattern gives null just like a missing one.
            return null;
        }
    }
}
