/*
 * Static front for playback: each request becomes an intent with an action and extras, then goes
 * straight into the running service's handle or through startService. The service reports through
 * setState. Screens read the stored state or register to hear each change.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;

import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Sends the screens' requests to the playback service and tells them its state
public class PlaybackServiceHelper {
    /**
     * Copy-on-write, so setState iterates a snapshot and a listener may remove itself during its
     * callback.
     */
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Static, so it outlives the service; INITIAL until the first report.
     */
    private static PlaybackService.PlaybackState state = PlaybackService.PlaybackState.INITIAL;
    /**
     * Set by send on every request and by setLastAction; nothing here reads it.
     */
    private static String lastAction;

    public interface StateListener {
        void onPlaybackStateChanged(PlaybackService.PlaybackState s);
    }

    public static void addStateListener(StateListener listener) {
        // A listener added twice still gets one callback per change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread, in registration order.
     */
    static void setState(PlaybackService.PlaybackState newState) {
        state = newState;
        for (StateListener listener : listeners) listener.onPlaybackStateChanged(newState);
    }

    public static PlaybackService.PlaybackState getPlaybackState() {
        return state;
    }

    public static boolean isPlaying() {
        return state == PlaybackService.PlaybackState.PLAYING;
    }

    public static boolean isBuffering() {
        return state == PlaybackService.PlaybackState.LOADING;
    }

    public static void setLastAction(String action) {
        lastAction = action;
    }

    public static String getLastAction() {
        return lastAction;
    }

    // The preroll's audio, when it has one, plays before the show
    public static void play(Context context, ShowModel show, PrerollModel preroll) {
        // A null preroll or one without audio sends no preroll URL, so the show plays directly.
        send(context, intent(context, PlaybackService.ACTION_PLAY).putExtra(PlaybackService.SHOW_KEY, show)
                .putExtra(PlaybackService.PREROLL_AUDIO_KEY, preroll == null ? null : preroll.getAudioUrl()));
    }

    public static void playLive(Context context) {
        send(context, intent(context, PlaybackService.ACTION_PLAY_LIVE));
    }

    // Loads the show without starting it
    public static void prepare(Context context, ShowModel show) {
        send(context, intent(context, PlaybackService.ACTION_PREPARE).putExtra(PlaybackService.SHOW_KEY, show));
    }

    public static void pause(Context context) {
        send(context, intent(context, PlaybackService.ACTION_PAUSE));
    }

    public static void resume(Context context) {
        send(context, intent(context, PlaybackService.ACTION_RESUME));
    }

    public static void seekBy(Context context, int ms) {
        // The offset is relative to the current position; negative values seek back.
        send(context, intent(context, PlaybackService.ACTION_SEEK).putExtra(PlaybackService.SEEK_KEY, ms));
    }

    public static void stop(Context context, boolean clearShow) {
        // Keeps the live provisioning.
        stop(context, clearShow, false);
    }

    // clearStream also drops the live stream's provisioning, so the next live play requests it again
    public static void stop(Context context, boolean clearShow, boolean clearStream) {
        send(context, intent(context, PlaybackService.ACTION_STOP).putExtra(PlaybackService.CLEAR_SHOW_KEY, clearShow)
                .putExtra(PlaybackService.CLEAR_STREAM_KEY, clearStream));
    }

    private static Intent intent(Context context, String action) {
        return new Intent(context, PlaybackService.class).setAction(action);
    }

    // A running service gets the request at once; else starting it delivers the request
    private static void send(Context context, Intent intent) {
        lastAction = intent.getAction();
        PlaybackService service = PlaybackService.getInstance();
        if (service != null) {
            // Runs synchronously on the caller's thread.
            service.handle(intent);
        } else {
            // The service handles this intent in onStartCommand, after onCreate has published the
            // instance.
            context.startService(intent);
        }
    }
}
