/*
 * Document wrapping a single SongModel, the current song.
 */
package com.sollavo.core.models;

public class PlayingSongsModel extends Model {
    private SongModel currentSong;

    public SongModel getCurrentSong() { return currentSong; }
}
