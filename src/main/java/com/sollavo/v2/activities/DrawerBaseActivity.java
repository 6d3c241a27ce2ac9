/*
 * Builds each drawer screen and keeps its drawer list, station header and mini player in step with
 * the data stores. onStart registers the playback, data-store and client listeners, and onStop
 * removes them. While the screen is started, a client load rebuilds the drawer, store
 * notifications refresh the mini player and refreshPage, and playback states reach
 * updateMiniPlayerUI and onPlaybackStateChanged. Playback acts on the show held in
 * PlaybackDataStore, so callers set that show before playing. Subclasses fill in the empty hook
 * methods.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.ActionMenuItem;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoClient;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.PrerollModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.models.StationModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.fragments.MenuItemListener;
import com.sollavo.v2.utils.FullPlayerUtils;
import com.sollavo.v2.utils.SpeechToTextUtil;
import com.sollavo.v2.view.MiniPlayerView;
import com.bralevio.v2.rc.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of the drawer screens: it wraps the screen's layout in the drawer and toolbar, drives the
 * playback service from the mini player and voice commands, and hands the data-store and playback
 * notifications on to the screen.
 */
public abstract class DrawerBaseActivity extends TrackableActivity implements MiniPlayerView.PlayerCallback,
        SpeechToTextUtil.SpeechListener, MenuItemListener, DataStore.ModelsListener {
    private static final String TAG = "DrawerBaseActivity";
    /**
     * onRequestPermissionsResult matches this code, so only this class's own storage request leads
     * to allowReadWriteOperation.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 301;

    protected MiniPlayerView miniPlayerView;
    protected Toolbar toolbar;
    /**
     * When the preroll audio starts, its extras are copied into the PrerollImageActivity intent
     * and the field is then cleared, so the image opens once per preroll.
     */
    protected Intent preRollIntent;
    private DrawerLayout drawerLayout;
    /**
     * Kept in the same order as the titles given to the drawer adapter, so a clicked list position
     * picks the matching page.
     */
    private final List<PageModel> drawerPages = new ArrayList<>();
    // Set by playNow with a preroll: the next PLAYING state is the preroll audio starting
    private boolean prerollPending;

    private final PlaybackServiceHelper.StateListener playbackListener = state -> {
        // Only the first PLAYING state after playNow with a preroll counts. Buffering or other
        // states leave the flag set. The flag is cleared even when no preroll intent is held, and
        // then no image opens.
        if (prerollPending && state == PlaybackService.PlaybackState.PLAYING) {
            prerollPending = false;
            if (preRollIntent != null) {
                Logger.logD(TAG + ": preroll audio started. Show preroll image");
                startActivity(new Intent(this, PrerollImageActivity.class).putExtras(preRollIntent));
                preRollIntent = null;
            }
        }
        // Every state, including the preroll one, goes on to the mini player and then to the
        // subclass hook.
        updateMiniPlayerUI(state);
        onPlaybackStateChanged(state);
    };

    private final SollavoClient.StateListener clientListener = client -> {
        // A loaded client rebuilds the drawer and station header from its fresh features. A failed
        // load is left to the subclass's retry. Other states are ignored.
        if (client.getState() == SollavoClient.ClientState.LOADED) {
            setupDrawer();
            setupStation();
        } else if (client.getState() == SollavoClient.ClientState.FAILED) {
            retryMainModelRequest();
        }
    };

    /**
     * openDrawerPage compares a chosen page with this type, so picking the current screen's page
     * only closes the drawer.
     */
    public abstract PageModel.Type getDrawerItemType();

    /** The screen's layout goes into the drawer's content under the toolbar. */
    @Override
    public void setContentView(int layoutResID) {
        // The base layout must be set first: the screen's inflate into drawer_content and every
        // lookup below need its views.
        super.setContentView(R.layout.drawer_base_activity);
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.drawer_content), true);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(getNavigationResId());
        toolbar.setNavigationOnClickListener(v -> {
            // While the drawer is open, the navigation tap is ignored. Otherwise it is sent
            // through onOptionsItemSelected as a home item, so a subclass that overrides home
            // handling receives it as well.
            if (canHandleBarPress()) {
                onOptionsItemSelected(new ActionMenuItem(this, 0, android.R.id.home, 0, 0, null));
            }
        });
        findViewById(R.id.toolbar_shadow).setVisibility(showShadow() ? View.VISIBLE : View.GONE);
        ((ListView) findViewById(R.id.drawer_list)).setOnItemClickListener((parent, view, position, id) ->
                openDrawerPage(drawerPages.get(position)));
        // Runs with whatever the data store holds now, which may be nothing yet. The client
        // listener runs both again once the client has loaded.
        setupDrawer();
        setupStation();
    }

    // The drawer lists the client's pages that have a screen here
    private void setupDrawer() {
        // Both lists are rebuilt from scratch, so a second call after the client loads does not
        // add pages twice.
        drawerPages.clear();
        List<String> titles = new ArrayList<>();
        ClientFeaturesModel features = SollavoDataStore.getInstance().getClientFeatures();
        // Without client features yet, the drawer shows an empty list.
        if (features != null) {
            for (PageModel page : features.getPagesModel().getPages()) {
                // Only HOME and FULLPLAYERHOME pages get a drawer entry; other page types have no
                // screen here.
                if (page.getType() == PageModel.Type.HOME || page.getType() == PageModel.Type.FULLPLAYERHOME) {
                    drawerPages.add(page);
                    titles.add(page.getTitle());
                }
            }
        }
        ((ListView) findViewById(R.id.drawer_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private void openDrawerPage(PageModel page) {
        Logger.logD(TAG + ": drawer page " + page.getType() + " selected");
        drawerLayout.closeDrawers();
        if (page.getType() == getDrawerItemType()) return;
        // HOME opens HomeActivity and the only other listed type opens the expanded player.
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of that screen forward and drops
        // the screens above it instead of stacking a new one.
        Intent intent = new Intent(this, page.getType() == PageModel.Type.HOME ? HomeActivity.class : ExpandedPlayerActivity.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void setupStation() {
        ((TextView) findViewById(R.id.popupStationName)).setText(SollavoDataStore.getInstance().getCurrentStationName());
        ((SimpleDraweeView) findViewById(R.id.toolbarStationLogo)).setImageURI(AppConfigDataStore.getInstance().getStationLogoUrl());
        // The stations popup exists only in the full radio app
        findViewById(R.id.dropdownImage).setVisibility(AppConfigDataStore.getInstance().isFullSollavoRadioApp() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each registration here is undone in onStop, so only a started screen listens.
        PlaybackServiceHelper.addStateListener(playbackListener);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        SollavoClient.getInstance().addStateListener(clientListener);
        // Brings the mini player up to date, since changes made while the screen was stopped were
        // not delivered to it.
        showPlayed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PlaybackServiceHelper.removeStateListener(playbackListener);
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.PLAYING_SONGS_NOTIFICATION);
        SollavoClient.getInstance().removeStateListener(clientListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu appears only when the subclass allows it and the superclass also returns true.
        return shouldInflateMenu() && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home opens the drawer, whether it comes from the action bar or from the navigation tap
        // built in setContentView.
        if (item.getItemId() == android.R.id.home) {
            openDrawer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onModelFetched(String notificationName, Object model) {
        // Forwards to the public method so that subclasses can override it. For both registered
        // notifications the name and model are not read, and the same refresh runs.
        notifiedModelFetched(notificationName, model);
    }

    @Override
    public void onModelFetchFailed(String notificationName, Throwable error) {
        notifiedModelFetchFailed(notificationName, error);
    }

    /** A new current show or playing song: the mini player and the page follow it. */
    public void notifiedModelFetched(String notificationName, Object model) {
        showPlayed();
        // The page gets the station's current show, the playing song and the live flag, as the
        // mini player shows them.
        refreshPage(SollavoDataStore.getInstance().getCurrentShow(), playingSong(), isLivePlayed());
    }

    public void notifiedModelFetchFailed(String notificationName, Throwable error) {
        // Only logs the failure with its stack trace; the screen stays as it was.
        Logger.logE(TAG + ": " + notificationName + " failed", error);
    }

    /**
     * Empty hook: a subclass redraws its page for the given show, song and live flag.
     */
    public void refreshPage(ShowModel show, SongModel song, boolean isLive) {}

    public void retryMainModelRequest() {}

    public void onPlaybackStateChanged(PlaybackService.PlaybackState playbackState) {}

    public void updateMiniPlayerUI(@NonNull PlaybackService.PlaybackState playbackState) {
        // miniPlayerView stays null unless a subclass assigns it, and then playback states change
        // nothing here.
        if (miniPlayerView == null) return;
        miniPlayerView.setPlaybackState(playbackState);
        showPlayed();
    }

    // The played show, or on the live stream the station's current show and its playing song
    private void showPlayed() {
        if (miniPlayerView == null) return;
        ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
        boolean live = isLivePlayed();
        // On the live stream the mini player shows the station's current show instead of the
        // played one. If no show is played, the live flag is true, so a null played show is never
        // shown.
        miniPlayerView.setPlayed(live ? SollavoDataStore.getInstance().getCurrentShow() : played, playingSong(), live);
    }

    private SongModel playingSong() {
        PlayingSongsModel songs = SollavoDataStore.getInstance().getPlayingSongs();
        return songs == null ? null : songs.getCurrentSong();
    }

    /**
     * The stream counts as live when nothing is played, when the played show equals the station's
     * current show, or when the data store marks the played show as live. The null test runs
     * first, so equals is never called on null.
     */
    private boolean isLivePlayed() {
        ShowModel played = PlaybackDataStore.getInstance().getPlayedShow();
        return played == null || played.equals(SollavoDataStore.getInstance().getCurrentShow())
                || PlaybackDataStore.getInstance().isPlayedShowLive();
    }

    public void setToolbarTitle(String title) {
        // toolbar is set in setContentView, so this must not be called before it.
        toolbar.setTitle(title);
    }

    public boolean canHandleBarPress() {
        // The navigation tap is handled only while the start drawer is closed.
        return !drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public int getNavigationResId() {
        return R.drawable.ic_drawer_black;
    }

    public String getPageSourceValue() {
        // A missing extra gives the string "null" here, not a null reference.
        return String.valueOf(getIntent().getStringExtra("source"));
    }

    public boolean shouldInflateMenu() {
        return true;
    }

    public boolean showShadow() {
        return true;
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public boolean isPlaying() {
        return PlaybackServiceHelper.isPlaying();
    }

    /** An app whose station has no live stream plays on-demand shows only. */
    public boolean isOnDemandOnly() {
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        // A station with neither a stream URL nor a Triton mount is on-demand only. With no
        // station loaded the answer is false.
        return station != null && TextUtils.isEmpty(station.getStreamUrl()) && TextUtils.isEmpty(station.getTritonMount());
    }

    public ShowModel getLatestPlayedShow() {
        return PreferenceSettings.getInstance().getLastPlayedShow();
    }

    public void configureStations(Context context) {
        Logger.logD(TAG + ": configure stations");
        // Restarts loading the client. Its LOADED or FAILED state then reaches clientListener
        // while the screen is started.
        SollavoClient.start(context);
    }

    public void removeFromFavorites(StationModel station) {
        PreferenceSettings.getInstance().removeStationFromFavorites(station);
    }

    // Playback

    /** Plays the played show (the live stream when there is none), after the preroll audio if any. */
    public void playNow(PrerollModel preroll) {
        Logger.logD(TAG + ": play now. With preroll: " + (preroll != null));
        // The flag is set before the play request, so the listener already sees it on the first
        // PLAYING state. A null preroll clears any flag left from an earlier call.
        prerollPending = preroll != null;
        PlaybackServiceHelper.play(this, PlaybackDataStore.getInstance().getPlayedShow(), preroll);
    }

    public void playShow() {
        playNow(null);
    }

    public void play(ShowModel show, boolean fromDeepLink, PrerollModel preroll) {
        Logger.logD(TAG + ": play show. From deep link: " + fromDeepLink);
        // The played show must be stored before playNow reads it back from PlaybackDataStore.
        PlaybackDataStore.getInstance().setPlayedShow(show);
        playNow(preroll);
    }

    /** Makes the show the played one; it starts at once or is only prepared. */
    public void playNextShow(ShowModel show, boolean autoPlay) {
        PlaybackDataStore.getInstance().setPlayedShow(show);
        if (autoPlay) {
            playNow(null);
        } else {
            // Without autoplay the service only prepares the show, and the preroll flag is not
            // touched.
            PlaybackServiceHelper.prepare(this, show);
        }
    }

    // The show of the post step places after the played one in the playlist, null past its ends
    private ShowModel postShow(int step) {
        // Posts without a show are skipped, so steps count shows, not posts.
        List<ShowModel> shows = new ArrayList<>();
        if (FullPlayerUtils.getInstance().getPosts() != null) {
            for (PostModel post : FullPlayerUtils.getInstance().getPosts()) {
                if (post.getShow() != null) shows.add(post.getShow());
            }
        }
        // indexOf gives -1 when the played show is not in the list. A step of 1 then gives index
        // 0, the first show; a step of -1 gives -2, which returns null.
        int index = shows.indexOf(PlaybackDataStore.getInstance().getPlayedShow()) + step;
        return index >= 0 && index < shows.size() ? shows.get(index) : null;
    }

    public void openSCLink(String url) {
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        // The web page is titled with the played show's name, or gets a null title when no show is
        // played.
        startActivity(WebActivity.getWebActivityIntent(this, url, show == null ? null : show.getName(), false, false, false));
    }

    // Mini player

    @Override
    public void onPlayTapped() {
        // A paused stream resumes where it stopped. Any other state starts the played show again
        // through playNow, with no preroll.
        if (PlaybackServiceHelper.getPlaybackState() == PlaybackService.PlaybackState.PAUSED) {
            PlaybackServiceHelper.resume(this);
        } else {
            playShow();
        }
    }

    @Override
    public void onPauseTapped() {
        PlaybackServiceHelper.pause(this);
    }

    @Override
    public void onStopTapped() {
        PlaybackServiceHelper.stop(this, false);
    }

    @Override
    public void onForwardTapped30() {
        // The seek steps are 30000 ms, that is 30 seconds either way.
        PlaybackServiceHelper.seekBy(this, 30000);
    }

    @Override
    public void onBackwardTapped30() {
        PlaybackServiceHelper.seekBy(this, -30000);
    }

    @Override
    public void onForwardTapped() {
        // At the end of the list, or with no posts, there is no next show and nothing happens.
        ShowModel next = postShow(1);
        if (next != null) playNextShow(next, true);
    }

    @Override
    public void onBackwardTapped() {
        ShowModel previous = postShow(-1);
        if (previous != null) playNextShow(previous, true);
    }

    @Override
    public void fastForwarding(float speed, float pitch) {
        // Speed and pitch go straight to the service instance, not through PlaybackServiceHelper.
        PlaybackService.getInstance().setPlayerSpeed(speed, pitch);
    }

    @Override
    public void rewinds(float speed) {
        PlaybackService.getInstance().rewindsPlayback(speed);
    }

    /** Opens the full player of the played show. */
    @Override
    public void onPlayerImagePressed() {
        Intent intent = new Intent(this, ExpandedPlayerActivity.class);
        // The played show, which may be null, is passed to the full player under its extra key.
        intent.putExtra(ExpandedPlayerActivity.SHOW_MODEL_KEY, PlaybackDataStore.getInstance().getPlayedShow());
        startActivity(intent);
    }

    /** Opens the station's click URL. */
    @Override
    public void gameUrlClicked() {
        StationModel station = SollavoDataStore.getInstance().getStationModel();
        // A web page opens only when a station is loaded and it has a click URL. The page title
        // comes from a string resource.
        if (station != null && station.radioClickUrl() != null) {
            startActivity(WebActivity.getWebActivityIntent(this, station.radioClickUrl(),
                    LocaleUtils.getInstance().getString(R.string.player_click_url), false, false, false));
        }
    }

    @Override
    public void closeExpandedPlayer() {
        finish();
    }

    // Voice commands

    public void onVoiceButtonPressed() {
        // This screen is both the context and the listener, so recognised commands come back to
        // the command methods below.
        new SpeechToTextUtil(this, this).start();
    }

    @NonNull
    @Override
    public String getTip() {
        // The tip joins one line per available command (live, stop, open page) after the main tip,
        // matching isCommandAvailable.
        return LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page);
    }

    @Override
    public boolean isCommandAvailable(SpeechToTextUtil.Command command) {
        // Only these three commands are available here. The others are reported unavailable, even
        // though methods below route them.
        return EnumSet.of(SpeechToTextUtil.Command.LIVE, SpeechToTextUtil.Command.STOP,
                SpeechToTextUtil.Command.OPEN_PAGE).contains(command);
    }

    @Override
    public void playLive() {
        PlaybackServiceHelper.playLive(this);
    }

    @Override
    public void pauseCommand() {
        // The voice pause goes the same way as the mini player's pause button.
        onPauseTapped();
    }

    @Override
    public void openPage() {
        // Opening a page by voice opens the drawer, where the user then picks the page.
        openDrawer();
    }

    @Override
    public void closePage() {
        // Closing by voice finishes this screen.
        closeExpandedPlayer();
    }

    @Override
    public void playNext() {
        // Next and previous by voice follow the post list, as the mini player's skip buttons do.
        onForwardTapped();
    }

    @Override
    public void playPrevious() {
        onBackwardTapped();
    }

    @Override
    public void resumePlaying() {
        // Resuming by voice behaves like the play button: it resumes a paused stream and otherwise
        // starts the played show.
        onPlayTapped();
    }

    @Override
    public void bottomOptionItemSelected(@NonNull android.view.MenuItem item) {}

    // Storage permission

    public boolean checkForStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        // The user's answer arrives in onRequestPermissionsResult with this request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
    }

    /** Runs the file operation the permission was asked for. */
    public void allowReadWriteOperation() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is asked for, so only the first result is read. A denial, or empty
        // results from a cancelled request, runs nothing.
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            allowReadWriteOperation();
        }
    }

    public void startActivity(Intent intent, Bundle options, boolean animated, boolean clearTop, boolean newTask) {
        // The flags are added before the start, since the intent is read at that point.
        if (clearTop) intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent, options);
        // The fade replaces the default transition, and it only takes effect when called right
        // after startActivity.
        if (animated) overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
