/*
 * Owns at most one MediaPlayer at a time and moves it between preroll, show and live sources as
 * request intents arrive through handle. Each load releases the old player and prepares the new
 * source asynchronously; onPrepared, onCompletion and onError then choose the next step. Live
 * provisioning is fetched on a background executor and kept for reuse. Every state change goes to
 * PlaybackServiceHelper, and a show's position is saved under its stream URL on pause, switch and
 * stop.
 */
package com.sollavo.core.player;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonRequest;
import com.sollavo.v2.triton.TritonStreamModel;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Plays a show's stream, the station's live stream (Triton when the station has a mount) and a preroll
public class PlaybackService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "PlaybackService";
    /**
     * Action and extra constants shared with PlaybackServiceHelper, which builds the intents.
     */
    static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    static final String ACTION_PLAY_LIVE = "com.sollavo.core.player.action.PLAY_LIVE";
    static final String ACTION_PREPARE = "com.sollavo.core.player.action.PREPARE";
    static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    static final String ACTION_RESUME = "com.sollavo.core.player.action.RESUME";
    static final String ACTION_SEEK = "com.sollavo.core.player.action.SEEK";
    static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";
    static final String SHOW_KEY = "SHOW_KEY";
    static final String PREROLL_AUDIO_KEY = "PREROLL_AUDIO_KEY";
    static final String SEEK_KEY = "SEEK_KEY";
    static final String CLEAR_SHOW_KEY = "CLEAR_SHOW_KEY";
    static final String CLEAR_STREAM_KEY = "CLEAR_STREAM_KEY";
    /**
     * Period of each rewind step in ms, also multiplied by the speed to get each jump back.
     */
    private static final int REWIND_STEP_MS = 500;

    public enum PlaybackState { INITIAL, LOADING, PLAYING, PAUSED, STOPPED }

    /**
     * Set in onCreate and cleared in onDestroy; while set, PlaybackServiceHelper calls handle
     * directly.
     */
    private static PlaybackService instance;
    /**
     * Process-wide and true by default; false lets play reuse a matching prepared show and makes
     * onPrepared restore its saved position.
     */
    private static boolean shouldReload = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so provisioning fetches run one after another.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private MediaPlayer player;
    private String url;
    /**
     * True only from onPrepared until the next releasePlayer; player getters check it first.
     */
    private boolean prepared;
    private boolean startWhenPrepared;
    private ShowModel show;
    /**
     * Preroll source: completion or error moves on to the show, and no position is saved for it.
     */
    private boolean playingPreroll;
    // The live stream's provisioning, kept so that a stopped live stream plays again without a new request
    private TritonStreamModel triton;
    /**
     * Provisioned source: errors try the next mount instead of stopping, and no position is saved
     * or restored.
     */
    private boolean tritonStream;
    /**
     * Reapplied at every start because each load creates a new MediaPlayer; only set on API 23 and
     * above.
     */
    private PlaybackParams params;
    private float rewindSpeed;

    /**
     * Each step jumps back speed × 500 ms while playback moves about 500 ms forward: at speed 2
     * from 10000 it seeks to 9000, plays to about 9500, then seeks to 8500, a net 500 ms back per
     * step, never below 0.
     */
    private final Runnable rewindStep = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once rewinding is off or playback is paused, stopped or released.
            if (rewindSpeed <= 0 || !isPlaying()) return;
            player.seekTo(Math.max(0, player.getCurrentPosition() - (int) (rewindSpeed * REWIND_STEP_MS)));
            handler.postDelayed(this, REWIND_STEP_MS);
        }
    };

    public static PlaybackService getInstance() {
        return instance;
    }

    // False: a request to play the show already loaded goes on from where it is instead of loading it again
    public static void setShouldReload(boolean reload) {
        shouldReload = reload;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handle(intent);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the player before dropping the instance, then reports STOPPED so listeners do
        // not keep a stale state.
        releasePlayer();
        executor.shutdownNow();
        instance = null;
        setState(PlaybackState.STOPPED);
        super.onDestroy();
    }

    void handle(Intent intent) {
        Logger.logD(TAG + ": " + intent.getAction());
        switch (intent.getAction()) {
            case ACTION_PLAY:
            case ACTION_PREPARE:
                // PLAY and PREPARE share one path; only PLAY starts playback once prepared.
                play(intent.getParcelableExtra(SHOW_KEY), intent.getStringExtra(PREROLL_AUDIO_KEY),
                        ACTION_PLAY.equals(intent.getAction()));
                break;
            case ACTION_PLAY_LIVE:
                // playLive sets neither flag itself, so a live request drops any pending preroll
                // and always starts.
                startWhenPrepared = true;
                playingPreroll = false;
                playLive();
                break;
            case ACTION_PAUSE:
                pause();
                break;
            case ACTION_RESUME:
                resume();
                break;
            case ACTION_SEEK:
                // SEEK_KEY is an offset: at 30000 with -15000 it seeks to 15000; ignored while
                // nothing is prepared.
                if (prepared) seekTo(player.getCurrentPosition() + intent.getIntExtra(SEEK_KEY, 0));
                break;
            case ACTION_STOP:
                stop(intent.getBooleanExtra(CLEAR_SHOW_KEY, false), intent.getBooleanExtra(CLEAR_STREAM_KEY, false));
                break;
        }
    }

    private void play(ShowModel show, String prerollAudio, boolean start) {
        // Same show, prepared, no preroll, reloading off: the player is kept; PLAY resumes it and
        // PREPARE changes nothing.
        if (!shouldReload && prepared && !playingPreroll && show != null && show.equals(this.show)) {
            if (start) resume();
            return;
        }
        setShow(show);
        startWhenPrepared = start;
        // A null or empty preroll URL means none; otherwise the show waits for the preroll to
        // complete or fail.
        playingPreroll = !TextUtils.isEmpty(prerollAudio);
        if (playingPreroll) {
            load(prerollAudio, false);
        } else {
            playShow();
        }
    }

    // No show, or an endless live show, is the station's live stream
    private void playShow() {
        if (show == null || show.isLive() && show.isEndless()) {
            playLive();
        } else {
            load(show.getStreamUrl(), false);
        }
    }

    private void playLive() {
        // setShow saves the previous show's position before the data store's current show,
        // possibly null, takes its place.
        ShowModel current = SollavoDataStore.getInstance().getCurrentShow();
        setShow(current);
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        String mount = station == null ? null : station.getTritonMount();
        if (TextUtils.isEmpty(mount)) {
            // Without a mount: the station URL, else the current show's URL, else null, which load
            // turns into STOPPED.
            load(station != null && !TextUtils.isEmpty(station.getStreamUrl()) ? station.getStreamUrl()
                    : current == null ? null : current.getStreamUrl(), false);
        } else if (triton != null) {
            playTriton();
        } else {
            // Released first so the old source stops; the result check below expects LOADING to
            // still hold.
            releasePlayer();
            setState(PlaybackState.LOADING);
            executor.execute(() -> {
                try {
                    TritonStreamModel model = TritonRequest.fetch(mount);
                    handler.post(() -> {
                        // Not when stopped or another source was loaded meanwhile
                        if (player != null || !PlaybackServiceHelper.isBuffering()) return;
                        triton = model;
                        playTriton();
                    });
                } catch (IOException e) {
                    Logger.logE(TAG + ": no provisioning for " + mount, e);
                    handler.post(() -> setState(PlaybackState.STOPPED));
                }
            });
        }
    }

    // Plays the URL the model gives; a mount point outside 2xx gives none, so the next one is asked for
    private void playTriton() {
        String stream = triton.getStreamUrl();
        // Ends on a non-empty URL or once getMountPoint returns null.
        while (stream.isEmpty() && triton.getMountPoint() != null) {
            triton.setStreamFailed();
            stream = triton.getStreamUrl();
        }
        if (stream.isEmpty()) {
            Logger.logE(TAG + ": no Triton stream left");
            // Clearing the stream drops the exhausted provisioning, so the next live request
            // fetches anew.
            stop(false, true);
            return;
        }
        load(stream, true);
    }

    private void setShow(ShowModel show) {
        // Compared by reference, so handing over the same object again saves nothing.
        if (this.show != null && this.show != show) saveLatestPlayedStation();
        this.show = show;
        // A null show is not passed on; only stop with clearShow resets the played show.
        if (show != null) PlaybackDataStore.getInstance().setPlayedShow(show);
    }

    private void load(String source, boolean fromTriton) {
        releasePlayer();
        // Set even for an empty source, so the flag matches the last load request.
        tritonStream = fromTriton;
        if (TextUtils.isEmpty(source)) {
            Logger.logE(TAG + ": nothing to play");
            setState(PlaybackState.STOPPED);
            return;
        }
        Logger.logD(TAG + ": load " + source);
        url = source;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.LOADING);
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            Logger.logE(TAG + ": cannot open " + source, e);
            // A source that cannot be opened takes the same recovery path as a playback error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // The saved position is keyed by stream URL, the same key saveLatestPlayedStation writes.
        if (!playingPreroll && !tritonStream && show != null && !shouldReload) {
            mp.seekTo(PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl()));
        }
        if (startWhenPrepared) {
            start();
        } else {
            setState(PlaybackState.PAUSED);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playingPreroll) {
            Logger.logD(TAG + ": preroll finished, play the show");
            // Cleared before playShow so the show's own load saves and restores positions.
            playingPreroll = false;
            playShow();
            return;
        }
        // Marked finished under its stream URL; the stop keeps both show and provisioning.
        if (show != null) PreferenceSettings.getInstance().setShowFinished(show.getStreamUrl(), true);
        stop(false, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.logE(TAG + ": player error " + what + "/" + extra + " on " + url);
        if (tritonStream) {
            triton.setStreamFailed();
            playTriton();
        } else if (playingPreroll) {
            // A failed preroll counts as finished, so the show still plays.
            onCompletion(mp);
        } else {
            stop(false, false);
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void start() {
        if (params != null) player.setPlaybackParams(params);
        player.start();
        setState(PlaybackState.PLAYING);
    }

    private void pause() {
        if (!isPlaying()) return;
        rewindSpeed = 0;
        player.pause();
        saveLatestPlayedStation();
        setState(PlaybackState.PAUSED);
    }

    private void resume() {
        if (prepared) {
            start();
        } else if (player == null) {
            // With no player, prepared is false, so play cannot take its reuse shortcut.
            play(show, null, true);
        } else {
            startWhenPrepared = true;
        }
    }

    // Within the show; a live stream has no duration
    private void seekTo(int position) {
        int duration = player.getDuration();
        // Target 65000 with duration 60000 gives 60000, and -3000 gives 0; a duration of 0 or less
        // keeps only the lower bound.
        player.seekTo(Math.max(0, duration > 0 ? Math.min(position, duration) : position));
    }

    private void stop(boolean clearShow, boolean clearStream) {
        // Must come before the release, while the player still reports its position.
        saveLatestPlayedStation();
        releasePlayer();
        if (clearStream && triton != null) {
            triton.clear();
            triton = null;
        }
        if (clearShow) {
            show = null;
            PlaybackDataStore.getInstance().setPlayedShow(null);
        }
        setState(PlaybackState.STOPPED);
    }

    private void releasePlayer() {
        // Zeroing the speed makes any pending rewind step return without touching a released
        // player.
        rewindSpeed = 0;
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private void setState(PlaybackState state) {
        Logger.logD(TAG + ": state " + state);
        PlaybackServiceHelper.setState(state);
    }

    public void setPlayerSpeed(float speed, float pitch) {
        Logger.logD(TAG + ": speed " + speed + ", pitch " + pitch);
        // Below API 23 the request is ignored and params stays null, so start never calls
        // setPlaybackParams there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        params = new PlaybackParams().setSpeed(speed).setPitch(pitch);
        // Applied now only while playing, since a non-zero speed would start a paused player;
        // start applies it later.
        if (isPlaying()) player.setPlaybackParams(params);
    }

    // Steps back while playing, speed times the time passed, until paused or called with 0
    public void rewindsPlayback(float speed) {
        rewindSpeed = speed;
        // Removing the pending step keeps a single chain running.
        handler.removeCallbacks(rewindStep);
        handler.postDelayed(rewindStep, REWIND_STEP_MS);
    }

    // The player and the source it plays now
    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Not cleared on release, so after a stop it still returns the last loaded source.
     */
    public String getUrl() {
        return url;
    }

    public boolean isPaused() {
        return PlaybackServiceHelper.getPlaybackState() == PlaybackState.PAUSED;
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    // Keeps the position reached in the played show, to go on from it later
    public void saveLatestPlayedStation() {
        // The position and duration are stored under the show's stream URL.
        if (prepared && !playingPreroll && !tritonStream && show != null) {
            PreferenceSettings.getInstance().saveShowPosition(show.getStreamUrl(), player.getCurrentPosition(), player.getDuration());
        }
    }
}
