// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment (not served): a fragment that
// renders nothing; once it is started and initialised it hands a StandInYouTubePlayer to the listener, or
// reports SERVICE_MISSING when the host has made the YouTube service unavailable.
package com.google.android.youtube.player;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;
    private boolean initialized;

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        initialized = false;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) deliver();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null && !initialized) deliver();
    }

    private void deliver() {
        initialized = true;
        if (StandInYouTubePlayer.isServiceAvailable()) {
            listener.onInitializationSuccess(this, new StandInYouTubePlayer(), false);
        } else {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }
}
