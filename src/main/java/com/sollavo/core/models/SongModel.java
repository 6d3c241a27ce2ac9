/*
 * Read-only song document: title, artist, summary and image URL; PlayingSongsModel holds one as
 * the current song.
 */
package com.sollavo.core.models;

public class SongModel extends Model {
    private String title;
    private String artist;
    private String summary;
    private String imageUrl;

    public String getTitle() { return title; }

    public String getArtist() { return artist; }

    public String getSummary() { return summary; }

    public String getImageUrl() { return imageUrl; }
}
