/*
 * Preroll document; its audio URL is what PlaybackServiceHelper.play hands the service to play
 * before the show.
 */
package com.sollavo.core.models;

public class PrerollModel extends Model {
    private String audioUrl;
    private String iFrameUrl;
    private int duration;
    private String imageUrl;
    private String clickUrl;

    public String getAudioUrl() { return audioUrl; }

    public String getiFrameUrl() { return iFrameUrl; }

    /** Seconds. */
    public int getDuration() { return duration; }

    public String getImageUrl() { return imageUrl; }

    public String getClickUrl() { return clickUrl; }
}
