/*
 * Schedule entry for one show, parsed as a document and passed between components as a Parcelable.
 * Start and end stay as text and become Calendars on each call, anchored to today shifted by day.
 * getTense compares these two Calendars. Equality and hash use only id, name, stream URL, start,
 * end and day. As a result, the same show reloaded with other descriptions or another played
 * position still matches, which lets PlaybackService skip reloading a show it already holds.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.DateHelper;

import java.util.Calendar;
import java.util.Objects;

/** A show of the station's schedule; start and end are times of day ("HH:mm") of the day that
 *  lies {@code day} days from today (0 today, -1 yesterday). */
public class ShowModel extends Model implements Parcelable {
    private String id;
    private String name;
    private String description;
    private String summary;
    private String imageUrl;
    private String streamUrl;
    private String lawStreamUrl;
    private String downloadURL;
    private String getInTouch;
    private boolean live;
    private boolean endless;
    private boolean premium;
    private String start;
    private String end;
    private int day;
    private int playedPosition;

    public ShowModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field must go in at the
     * same position in both, or every later value is read from the wrong slot.
     */
    protected ShowModel(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        summary = in.readString();
        imageUrl = in.readString();
        streamUrl = in.readString();
        lawStreamUrl = in.readString();
        downloadURL = in.readString();
        getInTouch = in.readString();
        // Booleans travel as ints, 1 for true; any other int reads as false.
        live = in.readInt() == 1;
        endless = in.readInt() == 1;
        premium = in.readInt() == 1;
        start = in.readString();
        end = in.readString();
        day = in.readInt();
        playedPosition = in.readInt();
    }

    /**
     * Also writes playedPosition, which equals and hashCode ignore, so a show parcelled while
     * playing keeps its position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(summary);
        dest.writeString(imageUrl);
        dest.writeString(streamUrl);
        dest.writeString(lawStreamUrl);
        dest.writeString(downloadURL);
        dest.writeString(getInTouch);
        dest.writeInt(live ? 1 : 0);
        dest.writeInt(endless ? 1 : 0);
        dest.writeInt(premium ? 1 : 0);
        dest.writeString(start);
        dest.writeString(end);
        dest.writeInt(day);
        dest.writeInt(playedPosition);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    /**
     * Lets Android rebuild a ShowModel from a parcel through the protected constructor;
     * PlaybackService reads its SHOW_KEY extra through it.
     */
    public static final Creator<ShowModel> CREATOR = new Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    public String getId() { return id; }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public String getSummary() { return summary; }

    public String getImageUrl() { return imageUrl; }

    public String getStreamUrl() { return streamUrl; }

    public String getLawStreamUrl() { return lawStreamUrl; }

    public String getDownloadURL() { return downloadURL; }

    public String getGetInTouch() { return getInTouch; }

    public boolean isLive() { return live; }

    public boolean isEndless() { return endless; }

    public boolean isPremium() { return premium; }

    public int getPlayedPosition() { return playedPosition; }

    /**
     * The only setter; it changes no field used by equals or hashCode, so a show stays findable in
     * hash collections after it.
     */
    public void setPlayedPosition(int playedPosition) { this.playedPosition = playedPosition; }

    /**
     * Each call builds a fresh Calendar from the current clock; null when start is null.
     */
    public Calendar getStartCalendar() { return toCalendar(start); }

    public Calendar getEndCalendar() { return toCalendar(end); }

    /** Null for a show without times. */
    public DateHelper.Tense getTense() {
        // Checking both strings first keeps DateHelper from ever receiving a null Calendar.
        return start == null || end == null ? null : DateHelper.getTense(getStartCalendar(), getEndCalendar());
    }

    private Calendar toCalendar(String time) {
        if (time == null) return null;
        // Expects "HH:mm"; text without a colon throws ArrayIndexOutOfBoundsException and
        // non-digits throw NumberFormatException.
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        // Shifts from now by day days before fixing the clock time: day -1 with "21:30" gives
        // yesterday at 21:30:00.000, and day 0 with "06:00" gives today at 06:00 even when that
        // has passed.
        calendar.add(Calendar.DAY_OF_YEAR, day);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        // Zeroed so that start and end differ only by hour and minute, not by when each call ran.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShowModel)) return false;
        ShowModel that = (ShowModel) o;
        // Descriptions, image, other URLs, flags and playedPosition are left out of equality.
        return day == that.day && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(streamUrl, that.streamUrl) && Objects.equals(start, that.start)
                && Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, keeping the two consistent.
        return Objects.hash(id, name, streamUrl, start, end, day);
    }

    @Override
    public String toString() {
        return "ShowModel{" + id + ", " + name + ", " + start + "-" + end + ", day " + day + "}";
    }
}
