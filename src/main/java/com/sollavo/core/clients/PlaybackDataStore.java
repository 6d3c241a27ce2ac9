/*
 * Holds the show the player is playing and the one played before it. Through DataStore it notifies
 * PLAYED_SHOW_CHANGED_NOTIFICATION listeners on the main thread whenever the played show changes.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.DateHelper;

/** The show the player plays, and the one it played before. */
public class PlaybackDataStore extends DataStore {
    public static final String PLAYED_SHOW_CHANGED_NOTIFICATION = "PLAYED_SHOW_CHANGED_NOTIFICATION";
    private static PlaybackDataStore instance;
    private ShowModel playedShow;
    private ShowModel previousShow;

    public static synchronized PlaybackDataStore getInstance() {
        if (instance == null) instance = new PlaybackDataStore();
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel show) {
        // Setting an equal show, or null over null, changes nothing, so previousShow keeps its
        // value and no notification fires.
        if (show == null ? playedShow == null : show.equals(playedShow)) return;
        previousShow = playedShow;
        playedShow = show;
        notifyModelFetched(PLAYED_SHOW_CHANGED_NOTIFICATION, show);
    }

    /** A live show is played while it is on air. */
    public boolean isPlayedShowLive() {
        return playedShow != null && playedShow.isLive() && playedShow.getTense() == DateHelper.Tense.ONGOING;
    }

    public void returnPreviousShow() {
        // Swaps back: after playing A and then B, this plays A and makes B the previous show, so a
        // second call returns to B.
        setPlayedShow(previousShow);
    }
}
