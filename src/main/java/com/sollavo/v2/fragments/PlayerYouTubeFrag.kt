/*
 * Wraps the YouTube player fragment so it can be created with a video URL in its arguments and
 * initialised with the app's developer key from string resources.
 */
package com.sollavo.v2.fragments

import android.os.Bundle
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.sollavo.core.utils.Logger
import com.sollavo.v2.SollavoApplication
import com.bralevio.v2.rc.R

/** The full player's YouTube view (placed in youtube_container); init hands the player or the failure to the listener. */
class PlayerYouTubeFrag : YouTubePlayerSupportFragment() {

    fun init(listener: YouTubePlayer.OnInitializedListener) {
        // Within this class the stored URL is read only for this log line; initialize does not
        // receive it.
        Logger.logD("$TAG: initialise YouTube player for ${arguments?.getString(URL_KEY)}")
        initialize(SollavoApplication.getAppContext().getString(R.string.youtube_developer_key), listener)
    }

    companion object {
        private const val TAG = "PlayerYouTubeFrag"
        private const val URL_KEY = "url"

        @JvmStatic
        fun newInstance(url: String): PlayerYouTubeFrag {
            val fragment = PlayerYouTubeFrag()
            // Kept in arguments so the URL survives when the framework recreates the fragment.
            fragment.arguments = Bundle().apply { putString(URL_KEY, url) }
            return fragment
        }
    }
}
