/*
 * Tracks the like or dislike rating of one show or song and stores it in shared preferences under
 * a key built from the model. setFavModel loads the stored rating and reports it without a
 * message. changeLikeState changes only the in-memory rating and the toast string. manageLikeState
 * then stores the rating and reports it with a message, so a tap needs these two calls in that
 * order.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import com.bralevio.v2.rc.R;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.Rating;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.SollavoApplication;

// The listener's rating of the current show or song, kept per model
public class LikeDislikeManager {
    private static final String TAG = "LikeDislikeManager";
    private final LikeDislikeManagerListener listener;
    private final SharedPreferences prefs;
    private Model favModel;
    private Rating rating = Rating.IDLE;
    private int resId;

    public interface LikeDislikeManagerListener {
        void onManagedLikeState(Rating mState, boolean withMessage);
    }

    public LikeDislikeManager(LikeDislikeManagerListener listener) {
        this.listener = listener;
        prefs = SollavoApplication.getAppContext().getSharedPreferences("sollavo_ratings", Context.MODE_PRIVATE);
    }

    public Model getFavModel() {
        return favModel;
    }

    // Shows the stored rating of the new model, without a message
    public void setFavModel(Model model) {
        favModel = model;
        // A model with no stored rating starts at IDLE. The stored value is an enum name written
        // by manageLikeState.
        rating = Rating.valueOf(prefs.getString(key(model), Rating.IDLE.name()));
        listener.onManagedLikeState(rating, false);
    }

    // The string of the toast for the last change
    public int getResId() {
        return resId;
    }

    // Tapping the chosen rating again takes it back
    public void changeLikeState(Rating tapped) {
        if (tapped == Rating.LIKE) {
            // Example: from IDLE or DISLIKE, a tap on LIKE gives LIKE, a second tap gives UNLIKE,
            // and a third gives LIKE again.
            rating = rating == Rating.LIKE ? Rating.UNLIKE : Rating.LIKE;
        } else {
            rating = rating == Rating.DISLIKE ? Rating.UNDISLIKE : Rating.DISLIKE;
        }
        // The rating here is one of the four states set just above and never IDLE, so the last
        // branch stands for UNDISLIKE.
        resId = rating == Rating.LIKE ? R.string.rating_like_toast : rating == Rating.DISLIKE ? R.string.rating_dislike_toast
                : rating == Rating.UNLIKE ? R.string.rating_unlike_toast : R.string.rating_undislike_toast;
    }

    public void manageLikeState() {
        Logger.logD(TAG + ": " + rating + " for " + key(favModel));
        // Without a model the rating is still reported but not stored.
        if (favModel != null) prefs.edit().putString(key(favModel), rating.name()).apply();
        listener.onManagedLikeState(rating, true);
    }

    private static String key(Model model) {
        // Shows are keyed by id and name and songs by artist and title. Any other model falls back
        // to its string form, and null gives "null".
        if (model instanceof ShowModel) return "show:" + ((ShowModel) model).getId() + ":" + ((ShowModel) model).getName();
        if (model instanceof SongModel) return "song:" + ((SongModel) model).getArtist() + ":" + ((SongModel) model).getTitle();
        return String.valueOf(model);
    }
}
