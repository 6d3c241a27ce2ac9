/*
 * Backs the expanded player screen: it reads the launching Intent, picks the show to display,
 * classifies the player as video, live or post, and starts playback, possibly after a preroll
 * request. It also tracks download, reminder, like and favourite state and builds the actions
 * menu. For YouTube videos it moves through the VIDEOS post list. Results reach the screen through
 * the read-only LiveData properties and the ExpandedRepositoryListener callbacks, while
 * MiniPlayerView instances are driven directly. The expected order is setup(intent, state), then
 * setMiniPlayer, then checkShouldAutoPlay, with onStart/onStop registering and releasing
 * listeners, the download manager and the YouTube player. Most state lives in private flags that
 * setup and setPlayerType compute and that later action and menu checks read.
 */
package com.sollavo.v2.presenters.repository

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.models.Model
import com.sollavo.core.models.PageModel
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.requests.ModelRequest
import com.sollavo.core.requests.OnPlayRequest
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.DateHelper
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ExpandedPlayerActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.ActionBarListener
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.utils.LinkChecker
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.KissActionBar
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R
import java.util.EnumSet
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Implements four listener interfaces, so other components call back into it: data-store
 * notifications arrive in onModelFetched, schedule results in
 * onScheduleLoaded/onScheduleLoadFailed, playlist taps in onItemClick, and like results in
 * onManagedLikeState. The context is also used as a YouTube listener and cast to AppCompatActivity
 * when it has those types.
 */
class ExpandedPlayerRepository(private val _context: Context, private val clientFeatureModel: ClientFeaturesModel?)
    : DataStore.ModelsListener,
        RemindersManager.Listener,
        GenericListAdapter.GenericListListener,
        LikeDislikeManager.LikeDislikeManagerListener {

    /**
     * Filled by prepareMenu, which onStart calls. onMoreActionClick reads it, so calling that
     * method before onStart throws UninitializedPropertyAccessException.
     */
    lateinit var actionsMenu: Menu

    /**
     * Stored by handleIntent. Whether it is null selects the fresh-start or restore path in
     * checkShouldAutoPlay, and onModelFetched clears it to force the fresh-start path.
     */
    var savedInstanceState: Bundle? = null
    var listener: ExpandedRepositoryListener? = null
    private var isContinuous: Boolean = false
    /**
     * Set in setup from the page configuration, then narrowed in handleIntent by the intent's
     * CAN_BE_USED_AS_HOME flag. It is true only when both agree.
     */
    var isFullPlayerAsHome = false
    var isOnDemandOnly = false
    private var speedExists = false
    var percentProgress: Int = 0
    var downloadErrorMessage: String? = null
    var postTime: String? = null
    /**
     * Intent flag that defaults to true; getVideoIntent sets it to false. handleShowOnExit stops
     * playback when the configuration lists a full-player home page but this flag is false and the
     * show is not live.
     */
    private var reallyUseFull = true
    private var isEndless: Boolean = false
    private var isFromDeepLink: Boolean = false
    private var isLoggedIn = false
    private var isSubscribedIn = false
    /**
     * Computed in getValidShow; isActionAvailable(VOICE) and the speech_recognition menu item read
     * its negation.
     */
    private var isVoiceDisabled = false
    /**
     * Assigned together with topPlayer in setMiniPlayer. setPlayerState and onStart/onStop check
     * only player's initialization and assume topPlayer was set alongside it.
     */
    lateinit var player: MiniPlayerView
    private lateinit var topPlayer: MiniPlayerView
    lateinit var downloadManager: ShowsDownloadManager
    /**
     * Set from outside this class. onError and onStop release it and reset it to null, so every
     * use goes through a null check or a try/catch.
     */
    var mYouTubePlayer: YouTubePlayer? = null
    private lateinit var intent: Intent
    /**
     * Comes from the URL_KEY extra, and a non-empty value makes this a video player. Playlist taps
     * and forward/backward navigation replace it with the chosen post's clickURL, and onPause and
     * the video controls use it as the key for saved positions.
     */
    private var videoUrl: String? = ""
    private lateinit var actionBarListener: ActionBarListener
    private lateinit var likeDislikeManager: LikeDislikeManager
    /**
     * False only when the SHAREDNAME extra equals "hero"; a missing extra gives true.
     * checkShouldAutoPlay autoplays only when this and isAutoPlay are both true.
     */
    private var shouldStartPlay: Boolean = false
    /**
     * Makes checkShouldAutoPlay do its work only once per repository instance; later calls just
     * log.
     */
    private var didCheckAutoplay: Boolean = false
    private var isAutoPlay: Boolean = false
    private var sharedName: String? = ""
    private var isVideoPlayer: Boolean = false
    private val _isPlayable = MutableLiveData<Boolean>()
    private val _shouldFinish = MutableLiveData<Boolean>()
    private val _previousDownloadState = MutableLiveData<Int>()
    private val _mShow = MutableLiveData<ShowModel>()
    var lastPlayedShow: ShowModel? = null
    /**
     * Reloaded from PreferenceSettings before each comparison in invokePlay, so the stored
     * preference, not this field, carries the time across sessions.
     */
    private var mLastPrerollRequestTime: Long = 0
    /**
     * Last state passed to setMiniPlayer or setPlayerState. setMiniPlayer replays it to both mini
     * players after they are attached.
     */
    private var playbackState: PlaybackService.PlaybackState = PlaybackService.PlaybackState.INITIAL
    /**
     * Set by reminderAdded and onScheduleLoaded and cleared by removeReminder. onMoreActionClick
     * reads it to choose the reminder icon.
     */
    private var isReminderAdded = false
    private var remindersExists = false
    private val _reminderExistsLiveData = MutableLiveData<Boolean>()
    private var contactUsExists = false
    private var downloadUrlExists = false
    /**
     * Captured by onDownloadActionClick when a download starts. setDownloadState stores it as the
     * show's bitmap once the downloaded state arrives.
     */
    private var downloadedShowBmp: Bitmap? = null
    /**
     * First: the tapped post's show. Second: true when the show may play, meaning the user is
     * logged in and subscribed or the show is not premium.
     */
    private val _postClickLiveData = MutableLiveData<Pair<ShowModel?, Boolean>>()
    private val _podcastResultLiveData = MutableLiveData<String>()
    private val _toastLiveData = MutableLiveData<String>()
    private val _playerTypeLiveData = MutableLiveData<MiniPlayerView.PlayerType>()
    /**
     * Rating plus a message resource id, where -1 means no message should be shown.
     */
    private val _likeStatusLiveData = MutableLiveData<Pair<Rating, Int>>()
    private val _menuLiveData = MutableLiveData<Menu>()
    private val _autoplayLiveData = MutableLiveData<Boolean>()
    val isPlayable: LiveData<Boolean>
        get() = _isPlayable
    val shouldFinish: LiveData<Boolean>
        get() = _shouldFinish
    val previousDownloadState: LiveData<Int>
        get() = _previousDownloadState
    val mShow: LiveData<ShowModel>
        get() = _mShow
    val reminderExists: LiveData<Boolean>
        get() = _reminderExistsLiveData
    val postClick: LiveData<Pair<ShowModel?, Boolean>>
        get() = _postClickLiveData
    val podcastResult: LiveData<String>
        get() = _podcastResultLiveData
    val toast: LiveData<String>
        get() = _toastLiveData
    /**
     * Exposes the same LiveData object as isPlayable.
     */
    val playableLiveData: LiveData<Boolean>
        get() = isPlayable
    val playerType: LiveData<MiniPlayerView.PlayerType>
        get() = _playerTypeLiveData
    val likeStatus: LiveData<Pair<Rating, Int>>
        get() = _likeStatusLiveData
    val menu: LiveData<Menu>
        get() = _menuLiveData
    val autoplayLiveData: LiveData<Boolean>
        get() = _autoplayLiveData

    /**
     * lazy caches the first result, including null. If no service instance exists on first access,
     * this stays null for the repository's lifetime, and isPlaying and duration then report false
     * and 0.
     */
    private val mPlaybackService: PlaybackService? by lazy { PlaybackService.getInstance() }

    /**
     * Status 1 is the value setDownloadState logs as DOWNLOADING. Needs downloadManager to be
     * initialized.
     */
    val isShowDownloading: Boolean
        get() {
            Logger.logD("ExpandedRepository : check if show downloading")
            if (_mShow.value == null) return false
            val status = downloadManager.getStatus(_mShow.value!!)
            return status == 1
        }

    enum class PlayerActions {
        SHARE,
        CONTACT_US,
        VOICE,
        DOWNLOAD,
        REMINDER,
        SPEED,
        FAVORITES_STATIONS
    }

    /**
     * Clamps the target to [0, duration] before seeking. Example: at 20 000 ms with second = -30,
     * 20 000 - 30 000 = -10 000, which clamps to 0. Any exception from the YouTube player is
     * printed and swallowed, so a released player makes this a no-op.
     */
    private fun calculateSeekPosition(second: Int) {
        try {
            if (mYouTubePlayer != null) {
                var seekMillis = mYouTubePlayer!!.currentTimeMillis + second * 1000
                if (seekMillis < 0) {
                    seekMillis = 0
                } else if (seekMillis > mYouTubePlayer!!.durationMillis) {
                    seekMillis = mYouTubePlayer!!.durationMillis
                }
                mYouTubePlayer!!.seekToMillis(seekMillis)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // When downloads are limited to Wi-Fi, a connected Wi-Fi network is required
    private fun checkDownloadAvailable(): Boolean {
        if (PreferenceSettings.getInstance().downloadViaWifi) {
            val connManager = _context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21+, the first network whose capabilities report Wi-Fi transport decides
                // the result from its connected state. If no Wi-Fi network is listed, the result
                // is false.
                for (network in connManager.allNetworks) {
                    val networkInfo = connManager.getNetworkInfo(network)
                    if (connManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                        return networkInfo?.isConnected ?: false
                    }
                }
                return false
            }
            // Pre-Lollipop path, which asks for the Wi-Fi network type directly. A null
            // NetworkInfo counts as not connected.
            return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false
        }
        return true
    }

    private fun checkForChecker(): Boolean {
        return false
    }

    /**
     * The !! turns a null clientFeatureModel into a NullPointerException, so every caller needs
     * the model to be present. setDownloadState and refreshDownloadState call this first.
     */
    private fun isDownloadAvailable(anyStation: Boolean): Boolean {
        return clientFeatureModel?.isDownloadsEnabled(anyStation)!!
    }

    /**
     * In on-demand-only mode, returns the played position saved with the last played show.
     * Otherwise returns the position saved under the played show's stream URL. It returns 0 when
     * no show is found or the played show is live and endless, and checkShouldAutoPlay treats 0 as
     * nothing to resume.
     */
    private fun getStoredPosition(): Int {
        Logger.logD("ExpandedRepository : get last stored position")
        if (isOnDemandOnly) {
            val lastPlayedShow = PreferenceSettings.getInstance().lastPlayedShow
            if (lastPlayedShow != null) {
                return lastPlayedShow.playedPosition
            }
        } else {
            val show = PlaybackDataStore.getInstance().playedShow
            if (show != null && !(show.isLive && show.isEndless)) {
                return PreferenceSettings.getInstance().getShowPosition(show.streamUrl)
            }
        }
        return 0
    }

    /**
     * The argument is the show taken from the intent. Only when it is null does the method fall
     * back, first to the played show and then, in on-demand mode, to lastPlayedShow (whose !!
     * throws if that is null as well), otherwise to the data store's current show. It then derives
     * the action flags and passes the chosen show to the action bar and the like manager.
     */
    private fun getValidShow(mSelectedShow: ShowModel?) {
        Logger.logD("ExpandedRepository : Try to get valid show to play")
        if (mSelectedShow == null) {
            Logger.logD("ExpandedRepository: Show is null, try to get the played show")
            _mShow.value = PlaybackDataStore.getInstance().playedShow
            Logger.logD("ExpandedRepository: Show exists " + (_mShow.value != null))
            if (_mShow.value == null) {
                if (isOnDemandOnly) {
                    _mShow.value = lastPlayedShow!!
                } else {
                    _mShow.value = SollavoDataStore.getInstance().currentShow
                    Logger.logD("ExpandedRepository: Show still null, try to get the current show. Show exists " + (_mShow.value != null))
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Show is not null: ${_mShow.value}")
        }
        // These flags feed isActionAvailable for DOWNLOAD and CONTACT_US.
        downloadUrlExists = _mShow.value != null && !TextUtils.isEmpty(_mShow.value?.downloadURL)
        contactUsExists = _mShow.value != null && _mShow.value?.getInTouch != null
        // Example: voice enabled in the features, an audio player and no connection gives (true &&
        // true && false) = false, so voice is disabled. A null clientFeatureModel counts as voice
        // enabled.
        isVoiceDisabled = !((clientFeatureModel == null || clientFeatureModel.isVoiceEnabled)
                && _playerTypeLiveData.value !== MiniPlayerView.PlayerType.VIDEOPLAYER
                && ConnectionListener.getInstance().checkConnection())
        actionBarListener.setShow(_mShow.value)
        if (mShow.value != null) likeDislikeManager.favModel = mShow.value!!
    }

    /**
     * Reads every extra the screen uses, then resolves the show, so setup must run before anything
     * that reads those flags. Missing boolean extras fall back to the defaults given here; for
     * example, ISPLAYABLE defaults to true.
     */
    private fun handleIntent(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : Handle Intent")
        this.intent = intent
        _mShow.value = intent.getParcelableExtra("com.sollavo.activities.expanded.SHOW_MODEL_KEY")
        videoUrl = intent.getStringExtra(URL_KEY)
        isVideoPlayer = !TextUtils.isEmpty(videoUrl)
        reallyUseFull = intent.getBooleanExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", true)
        // Uses the value setup computed just before, so the result is true only when the page
        // configuration and the intent both allow full-player-as-home.
        isFullPlayerAsHome = isFullPlayerAsHome && reallyUseFull
        _isPlayable.value = intent.getBooleanExtra("com.sollavo.activities.expanded.ISPLAYABLE", true)
        isContinuous = intent.getBooleanExtra("continuousPlay", false)
        _shouldFinish.value = intent.getBooleanExtra("com.sollavo.activities.expanded.CLOSE_OPENED_ACTIVITY", false)
        isEndless = intent.getBooleanExtra("com.sollavo.activities.expanded.ENDLESS", false)
        isFromDeepLink = intent.getBooleanExtra("com.sollavo.activities.expanded.FROMDEEPLINK", false)

        sharedName = intent.getStringExtra("com.sollavo.activities.expanded.SHAREDNAME")
        shouldStartPlay = !(sharedName != null && sharedName == "hero")

        isAutoPlay = intent.getBooleanExtra("com.sollavo.activities.expanded.AUTOPLAY", false)
        isLoggedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_LOGGEDIN_KEY", false)
        isSubscribedIn = intent.getBooleanExtra("com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY", false)
        postTime = intent.getStringExtra("com.sollavo.activities.expanded.ADD DATE")

        // Runs after all extras are read because getValidShow uses isOnDemandOnly, lastPlayedShow
        // and the listeners that setup created.
        getValidShow(_mShow.value)
        this.savedInstanceState = savedInstanceState
    }

    /**
     * Starts playback of the selected show. A show already playing is left alone and only flagged
     * for reload; otherwise the current playback is stopped and the show's tense decides between
     * the preroll or direct-play path and live playback.
     */
    private fun invokePlay() {
        Logger.logD("ExpandedRepository : Check is should auto play")
        // Show equality uses the model's equals. When it matches and the service is playing,
        // setShouldReload(true) is set and nothing restarts.
        if (_mShow.value != null && _mShow.value == PlaybackDataStore.getInstance().playedShow && PlaybackServiceHelper.isPlaying()) {
            PlaybackService.setShouldReload(true)
            Log.d(TAG, "Current played show is the same as selected. Exit from auto play.")
            return
        }
        // Stops any current playback before the new start. autoplayLiveData is then posted with
        // postValue, so observers receive it asynchronously.
        PlaybackServiceHelper.stop(_context, true, true)

        _autoplayLiveData.postValue(true)

        val features = SollavoDataStore.getInstance().clientFeatures
        // With no selected show, the tense defaults to ONGOING, which leads to the live branch
        // when isEndless is true.
        val timestamp = if (_mShow.value != null) _mShow.value?.tense else DateHelper.Tense.ONGOING
        // Past shows, or any show that is not endless, go through the preroll/direct-play path. An
        // endless show reaches playLive only if its tense is ONGOING; other tenses fall through
        // and do nothing.
        if (timestamp === DateHelper.Tense.PAST || !isEndless) {
            if (features != null && features.shouldWaitForPreRoll()) {
                val currentPrerollTime = System.currentTimeMillis()
                val adInterval = AdsManager.getAdTimeInterval()
                val onPlayRequest: ModelRequest = OnPlayRequest()

                // A missing service counts as paused, which blocks the preroll request.
                val isPaused = if (mPlaybackService == null) true else mPlaybackService!!.isPaused
                mLastPrerollRequestTime = PreferenceSettings.getInstance().previousPrerollTime
                // A preroll is requested only when more time than the ad interval has passed since
                // the stored previous preroll time. Example: interval 60 000, previous 0 and now
                // 100 000 gives 100 000 > 60 000, so the handler is attached and the time is
                // stored. At exactly 60 000 the strict comparison fails and the show plays
                // directly.
                if (currentPrerollTime - mLastPrerollRequestTime > adInterval && !isPaused) {
                    onPlayRequest.setHandler(getOnPlayHandler())
                    if (isPlaying) mPlaybackService?.saveLatestPlayedStation()
                    PlaybackDataStore.getInstance().playedShow = _mShow.value
                    PreferenceSettings.getInstance().previousPrerollTime = currentPrerollTime
                } else {
                    playWithSoundCloudCheck(timestamp!!)
                }
                // Sent on both branches. Only the first attaches the handler that reacts to the
                // preroll response.
                onPlayRequest.send()
            } else {
                playWithSoundCloudCheck(timestamp!!)
            }
        } else if (timestamp === DateHelper.Tense.ONGOING) {
            Log.d(TAG, "play live")
            PlaybackServiceHelper.playLive(_context)
        }
    }

    /**
     * Builds the voice dialog hint from four localized strings. The cases match
     * isCommandAvailable: full-player home, no show or a live endless show, a show playing, or a
     * show paused. The hint therefore names the commands that method accepts.
     */
    val tip: String
        get() {
            Logger.logD("ExpandedRepository: Get tip for voice recognition dialog")
            val playing = isPlaying
            val tip: String
            if (isFullPlayerAsHome) {
                tip = (LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                        + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_open_page))
            } else {
                val show = PlaybackDataStore.getInstance().playedShow
                if (show == null || show.isEndless && show.isLive) {
                    tip = (LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_live)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
                } else if (playing) {
                    tip = (LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_stop)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
                } else {
                    tip = (LocaleUtils.getInstance().getString(R.string.voice_dialog_main_tip)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_show)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_resume)
                            + LocaleUtils.getInstance().getString(R.string.voice_dialog_tip_close_page))
                }
            }
            return tip
        }

    val isFullSollavoRadio: Boolean
        get() = AppConfigDataStore.getInstance().isFullSollavoRadioApp

    /**
     * Looks for a FULLPLAYERHOME page first in the constructor's client features, then in the
     * stored page features. A missing model, pagesModel or page list on either side just skips
     * that source.
     */
    private fun isFullPlayerHome(): Boolean {
        Logger.logD("ExpandedRepository : check is Full player as home")
        val type = PageModel.Type.FULLPLAYERHOME
        val clientFeatures = clientFeatureModel
        val pageFeatures = SollavoDataStore.getInstance().pageFeatures
        val clientPagesExist = clientFeatures != null && clientFeatures.pagesModel != null && clientFeatures.pagesModel!!.pages != null
        val storedPagesExist = pageFeatures != null && pageFeatures.pagesModel != null && pageFeatures.pagesModel!!.pages != null
        if (clientPagesExist && searchForFullPlayerType(clientFeatures!!.pagesModel!!.pages, type)) return true
        return storedPagesExist && searchForFullPlayerType(pageFeatures!!.pagesModel!!.pages, type)
    }

    /**
     * True when the selected show is live and endless, or when the data store reports the played
     * show as live.
     */
    private val isLiveShow: Boolean
        get() {
            val show = _mShow.value
            val isLive = (show != null && show.isLive && show.isEndless) || PlaybackDataStore.getInstance().isPlayedShowLive
            Logger.logD("ExpandedRepository: check if show Live: $isLive")
            return isLive
        }

    /**
     * Reports false whenever the service instance is null, even if PlaybackServiceHelper reports
     * playing. Buffering counts as playing.
     */
    private val isPlaying: Boolean
        get() = mPlaybackService != null && (mPlaybackService!!.isPlaying
                || PlaybackServiceHelper.isPlaying()
                || PlaybackServiceHelper.isBuffering())

    /**
     * Reminders are offered only when a SCHEDULE tab page exists and a REMINDERS page also exists.
     * Either missing, or a null clientFeatureModel or pagesModel, gives false.
     */
    private fun isRemindersPageExists(): Boolean {
        Logger.logD("ExpandedRepository : Check if reminder page exists")
        if (clientFeatureModel != null) {
            val pages = clientFeatureModel.pagesModel
            if (pages != null) {
                var tabsExists = false
                for (model in pages.tabPages) {
                    if (model.type === PageModel.Type.SCHEDULE) {
                        tabsExists = true
                        break
                    }
                }
                if (tabsExists) {
                    for (model in pages.pages) {
                        if (model.type === PageModel.Type.REMINDERS) {
                            return true
                        }
                    }
                }
                return false
            }
        }
        return false
    }

    /**
     * The choice between video and playlist depends on videoUrl, while the id is cut from the url
     * argument, so callers pass videoUrl itself. Example: "...watch?v=abc123" has no "list=", so
     * the id after the last "v=" is "abc123". A URL containing "list=" loads the playlist id that
     * follows it. An empty argument first sets videoUrl to the default URL.
     */
    private fun loadYoutubeUrl(url: String?) {
        Logger.logD("ExpandedRepository : Load YouTube video")
        if (TextUtils.isEmpty(url)) {
            videoUrl = DEFAULT_YOUTUBE_URL
        }
        if (videoUrl != null && videoUrl!!.lastIndexOf("list=") == -1) {
            val videoId = url?.substring(url.lastIndexOf("v=") + 2)
            mYouTubePlayer?.loadVideo(videoId)
        } else {
            val playlistId = url?.substring(url.lastIndexOf("list=") + 5)
            mYouTubePlayer?.loadPlaylist(playlistId)
        }
    }

    /**
     * Stops playback first so the file is not in use, then removes the download and republishes
     * the status the manager reports afterwards with zero progress and an empty message.
     */
    private fun onRemoveDownloadTapped() {
        Logger.logD("ExpandedRepository : on remove downloaded pressed")
        if (isPlaying) {
            PlaybackServiceHelper.stop(_context, false)
        }
        downloadManager.remove(_mShow.value)
        setDownloadState(downloadManager.getStatus(_mShow.value),
                0.0f,
                "")
    }

    /**
     * The timestamp argument is the show's tense from invokePlay. With isSCInWebView set, a past
     * show with a non-empty lawStreamUrl is recorded as the played show and handed to
     * listener.openSCLink instead of being played here.
     */
    private fun playWithSoundCloudCheck(timestamp: DateHelper.Tense) {
        Logger.logD("ExpandedRepository : try to play with SC check")
        val features = SollavoDataStore.getInstance().clientFeatures

        // Plays directly when checkForChecker() is false. When it returns true, LinkChecker
        // validates the stream URL first: a valid link plays, an invalid one opens lawStreamUrl.
        if (!features.isSCInWebView) {
            if (checkForChecker()) {
                LinkChecker(_mShow.value?.streamUrl, object : LinkChecker.ResponseListener {
                    override fun valid() {
                        play(_mShow.value, isFromDeepLink, null)
                    }

                    override fun invalid() {
                        if (listener != null) {
                            listener!!.openSCLink(_mShow.value?.lawStreamUrl)
                        }
                    }
                }).execute()
            } else {
                play(_mShow.value, isFromDeepLink, null)
            }
        } else {
            if (timestamp === DateHelper.Tense.PAST
                    && !TextUtils.isEmpty(_mShow.value?.lawStreamUrl)) {
                PlaybackDataStore.getInstance().playedShow = _mShow.value
                if (listener != null) {
                    listener!!.openSCLink(_mShow.value?.lawStreamUrl)
                }
            } else {
                play(_mShow.value, isFromDeepLink, null)
            }
        }
    }

    /**
     * PopupMenu needs an anchor view, so a detached View built on the context serves only to
     * obtain and inflate a Menu. That Menu is kept in actionsMenu and later published through
     * menu.
     */
    private fun prepareMenu() {
        Logger.logD("ExpandedRepository: Prepare bottom sheet menu")
        val popup = PopupMenu(_context, View(_context))
        actionsMenu = popup.menu
        popup.menuInflater.inflate(R.menu.player_sheet_menu, actionsMenu)
    }

    /**
     * Progress is asked for only while the status is 1, the downloading state; any other status
     * publishes 0 progress. A null message leaves downloadErrorMessage cleared.
     */
    private fun refreshDownloadState() {
        Logger.logD("ExpandedRepository: Refresh download state")
        if (!isDownloadAvailable(false)) {
            return
        }
        val status = downloadManager.getStatus(_mShow.value)
        setDownloadState(status,
                if (status == 1)
                    downloadManager.getProgress(_mShow.value) else 0.0f,
                null)
    }

    /**
     * Resets postTime to "" and scans the cached posts for ones whose show has the same stream
     * URL. Because the loop never breaks, the last matching post with a calendar sets postTime; a
     * match without a calendar is skipped.
     */
    private fun searchForData(show: ShowModel) {
        postTime = ""
        val models = FullPlayerUtils.getInstance().posts
        if (models != null) {
            for (model in models) {
                if (model.show != null && TextUtils.equals(model.show.streamUrl, show.streamUrl)) {
                    val postDate = model.calendar ?: continue
                    postTime = DateHelper.getPlayerTime(postDate)
                }
            }
        }
    }

    /**
     * Returns true on the first page of the given type; a null or empty list gives false.
     */
    private fun searchForFullPlayerType(pages: List<PageModel>?, type: PageModel.Type): Boolean {
        if (pages != null && !pages.isEmpty()) {
            for (model in pages) {
                if (model.type === type) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Maps the manager's numeric status to side effects, using the meanings the logs give: 3
     * failure, 2 downloaded, 1 downloading, 0 unknown. It does nothing when downloads are
     * disabled. Other values skip the when block but are still published.
     */
    private fun setDownloadState(state: Int, progress: Float, message: String?) {
        if (!isDownloadAvailable(false)) {
            return
        }
        Logger.logD("ExpandedRepository : set Download state")
        downloadErrorMessage = message
        when (state) {
            3 -> {
                Logger.logD("ExpandedRepository : FAILURE")
                _previousDownloadState.value = 0
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
            2 -> {
                Logger.logD("ExpandedRepository : DOWNLOADED")
                if (downloadedShowBmp != null) {
                    // Stores the bitmap captured when the download was requested, keyed by the
                    // stream URL of the show the action bar holds.
                    PreferenceSettings.getInstance().writeShowBitmap(actionBarListener.show.streamUrl, downloadedShowBmp)
                }
            }
            1 -> {
                // Example: progress 0.456 becomes 45.6 and rounds to 46. percentProgress changes
                // only while downloading.
                percentProgress = (progress * 100).roundToInt()
                Logger.logD("ExpandedRepository : DOWNLOADING")
            }
            0 -> {
                Logger.logD("ExpandedRepository : UNKNOWN")
                PreferenceSettings.getInstance().readShowBitmap("", true)
            }
        }
        // Runs after every branch, so observers end up with the incoming state; for a failure the
        // 0 set above is replaced by 3 here.
        _previousDownloadState.value = state
    }

    /**
     * Chooses VIDEOPLAYER, LIVEPLAYER or POSTPLAYER and sets speedExists and remindersExists to
     * match. It then starts the work that type needs and pushes the type to both mini players. It
     * must run after player and topPlayer are assigned, which setMiniPlayer guarantees.
     */
    private fun setPlayerType() {
        Logger.logD("ExpandedRepository : set correct player type")
        if (isVideoPlayer) {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.VIDEOPLAYER
            speedExists = false
            remindersExists = speedExists
        } else if (_mShow.value != null) {
            val playingShow = SollavoDataStore.getInstance().currentShow
            val isSame = if (playingShow == null) false else TextUtils.equals(_mShow.value?.streamUrl, playingShow.streamUrl)
            // Inside this branch _mShow.value is non-null, so the second operand reduces to
            // isSame. The show counts as live when it is both endless and live, or when its stream
            // URL equals the data store's current show. Example: a non-endless show with the
            // current show's URL gives LIVEPLAYER.
            val isLive = _mShow.value?.isEndless!! && _mShow.value?.isLive!! || !(!isSame && (_mShow.value != null || !isFullPlayerAsHome))
            _playerTypeLiveData.value = if (isLive) {
                speedExists = false
                remindersExists = isRemindersPageExists()
                MiniPlayerView.PlayerType.LIVEPLAYER
            } else {
                speedExists = true
                remindersExists = false
                MiniPlayerView.PlayerType.POSTPLAYER
            }
        } else {
            _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
        }
        Logger.logD("ExpandedRepository: Current player type is " + _playerTypeLiveData.value)
        // A post player with a past show refreshes its download state; a live player with a
        // reminders page loads the schedule, whose result arrives in onScheduleLoaded or
        // onScheduleLoadFailed.
        when {
            _playerTypeLiveData.value === MiniPlayerView.PlayerType.POSTPLAYER -> {
                if (isDownloadAvailable(false) && _mShow.value != null && _mShow.value?.tense === DateHelper.Tense.PAST) refreshDownloadState()
            }
            _playerTypeLiveData.value === MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists() -> {
                Logger.logD("ExpandedRepository : load scheduled")
                RemindersManager.getInstance().loadSchedule()
            }
        }
        player.setPlayerType(_playerTypeLiveData.value)
        topPlayer.setPlayerType(_playerTypeLiveData.value)
    }

    /**
     * For a show flagged not playable by the intent, both mini players are set up with
     * setupScheduledShow(false). The !! needs handleIntent to have set _isPlayable.
     */
    private fun setupMiniPlayer() {
        Logger.logD("ExpandedRepository : setup MiniPlayer")
        if (!_isPlayable.value!!) {
            player.setupScheduledShow(false)
            topPlayer.setupScheduledShow(false)
        }
    }

    private fun storeLastPlayerState(playbackState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository: Store last playback state: $playbackState")
        this.playbackState = playbackState
    }

    /**
     * Needs a selected show, since its name is read with !!. Returns whatever scheduleReminder
     * reports; isReminderAdded is set separately through reminderAdded.
     */
    fun addReminder(): Boolean {
        Logger.logD("ExpandedRepository: Add reminder for show: " + _mShow.value)
        AnalyticsHelper.reminderStateAction(_mShow.value!!.name, true)
        return RemindersManager.getInstance().scheduleReminder(_mShow.value, false)
    }

    fun bottomSheetAvailable(): Boolean {
        val available = clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable
        Logger.logD("ExpandedRepository: Check if bottom sheet playlist available: $available")
        return available
    }

    /**
     * Casts the context to AppCompatActivity, so this throws ClassCastException for any other
     * context. Without client features, null ids are passed.
     */
    fun checkGCM() {
        val register = GcmRegisterUtils(_context as AppCompatActivity)
        if (clientFeatureModel != null) {
            register.checkGcm(clientFeatureModel.pushRegId, clientFeatureModel.pushSenderId)
        } else {
            register.checkGcm(null, null)
        }
    }

    /**
     * On a fresh start it autoplays when both isAutoPlay and shouldStartPlay hold. Otherwise a
     * stored position above 0 only clears the reload flag. After a restore, it prepares the show
     * only if the saved PLAYED_POST_SHOW value, written by saveInstance, matches the current
     * show's stream URL; otherwise the player type falls back to LIVEPLAYER.
     */
    fun checkShouldAutoPlay() {
        if (!didCheckAutoplay) {
            Logger.logD("ExpandedRepository : Check should auto play")
            didCheckAutoplay = true
            if (savedInstanceState == null) {
                if (isAutoPlay && shouldStartPlay) {
                    PlaybackService.setShouldReload(true)
                    Logger.logD("ExpandedRepository: should start autoplay selected show")
                    invokePlay()
                } else if (getStoredPosition() > 0) {
                    PlaybackService.setShouldReload(false)
                }
            } else {
                Log.d(ExpandedPlayerRepository.TAG, "Data in savedInstanceStat exists")
                val postIdUrl = savedInstanceState?.getString("com.sollavo.activities.expanded.PLAYED_POST_SHOW", "")
                val streamUrl = _mShow.value?.streamUrl ?: ""
                // Both strings must be non-empty and equal. For example, a bundle saved while no
                // post player was active has no key, and the default "" sends this to the
                // LIVEPLAYER branch.
                if (!TextUtils.isEmpty(postIdUrl) && !TextUtils.isEmpty(streamUrl)
                        && TextUtils.equals(postIdUrl, streamUrl)) {
                    PlaybackDataStore.getInstance().playedShow = _mShow.value
                    PlaybackServiceHelper.prepare(_context, _mShow.value)
                    Logger.logD("ExpandedRepository: Prepare show to play after restore")
                } else {
                    Logger.logD("ExpandedSETUP: PlayerRepository. check for autoplay. Set player to LIVE")
                    _playerTypeLiveData.value = MiniPlayerView.PlayerType.LIVEPLAYER
                }
            }
        } else {
            Logger.logD("ExpandedRepository: Already did check for autoplay")
        }
    }

    fun checkStationInFavorites(): Boolean {
        Logger.logD("ExpandedRepository : Check station in favorites")
        return PreferenceSettings.getInstance().checkStationInFavorites(SollavoDataStore.getInstance().getStationModel())
    }

    /**
     * Only contexts that implement the YouTube listener interfaces receive player events. Both
     * mini players are bound to the player. When the player was restored, loading is skipped so
     * the restored video is kept.
     */
    fun configureYouTubePlayer(wasRestored: Boolean) {
        Logger.logD("ExpandedRepository : setup YouTube player")
        mYouTubePlayer?.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
        if (_context is YouTubePlayer.PlaybackEventListener) {
            mYouTubePlayer?.setPlaybackEventListener(_context)
        }
        if (_context is YouTubePlayer.PlayerStateChangeListener) {
            mYouTubePlayer?.setPlayerStateChangeListener(_context)
        }
        player.joinToYouTube(mYouTubePlayer)
        topPlayer.joinToYouTube(mYouTubePlayer)
        if (TextUtils.isEmpty(videoUrl)) {
            videoUrl = DEFAULT_YOUTUBE_URL
        }
        if (!wasRestored) {
            loadYoutubeUrl(videoUrl)
        }
    }

    fun getDownloadDialogMessage(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_message)
    }

    fun getDownloadDialogNegative(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_negative)
    }

    fun getDownloadDialogPositive(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_positive)
    }

    fun getDownloadDialogTitle(): String {
        return LocaleUtils.getInstance().getString(R.string.download_dialog_title)
    }

    /**
     * Uses the playback service's duration for audio and the YouTube duration for video. Values of
     * 1000 or less give "", so a player that has not loaded yet (duration 0) shows no time.
     */
    val duration: String
        get() {
            var length = 0
            if (_playerTypeLiveData.value !== MiniPlayerView.PlayerType.VIDEOPLAYER) {
                if (mPlaybackService != null) {
                    length = mPlaybackService!!.duration
                }
            } else if (mYouTubePlayer != null) {
                length = mYouTubePlayer!!.durationMillis
            }
            Logger.logD("ExpandedRepository: get duration of the playback: $length")
            return if (length > 1000) DateHelper.formatMillisToString(length.toLong()) else ""
        }

    /**
     * Preroll response routing. An audio preroll plays now and, when both an image and a click URL
     * exist, also asks for the preroll intent. An iframe preroll with a positive duration opens
     * the dialog; with a zero duration the show plays now without the model. Anything else,
     * including a failure, falls back to onPlayShow.
     */
    private fun getOnPlayHandler(): ModelRequest.ResponseHandler {
        return object : ModelRequest.ResponseHandler {

            override fun onSuccess(request: ModelRequest, model: Model) {
                val preRollModel = model as PrerollModel
                val prerollAudioUrl = preRollModel.audioUrl
                val prerollIFrame = preRollModel.getiFrameUrl()

                if (!TextUtils.isEmpty(prerollAudioUrl)) {
                    listener?.onPlayNow(preRollModel)
                    val prerollTime = preRollModel.duration
                    Log.d("Preroll", "Preroll success response. Duration is $prerollTime seconds")
                    val prerollImage = preRollModel.imageUrl
                    val prerollClick = preRollModel.clickUrl
                    if (prerollImage != null && prerollClick != null) {
                        listener?.onCreatePrerollIntent(prerollImage, prerollClick, prerollTime)
                    }
                } else if (!TextUtils.isEmpty(prerollIFrame)) {
                    try {
                        val prerollTime = preRollModel.duration
                        if (prerollTime > 0) {
                            listener?.onCreatePrerollDialog(prerollTime, prerollIFrame)
                        } else {
                            listener?.onPlayNow(null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        listener?.onPlayShow()
                    }

                } else {
                    listener?.onPlayShow()
                }
            }

            override fun onFailure(request: ModelRequest, error: Throwable, content: String) {
                Log.d("Preroll", "Failure getting the the preroll ad")
                listener?.onPlayShow()
            }
        }
    }

    /**
     * Reads the intent saved by handleIntent, so setup must run first. The title is null when the
     * intent has no TITLE_KEY.
     */
    fun getVideoUrl() = Pair(videoUrl, intent.getStringExtra(TITLE_KEY))

    val webViewRedirectString: String
        get() = LocaleUtils.getInstance().getString(R.string.redirect_to_webview)

    /**
     * videoUrl!! throws when the intent gave no URL and configureYouTubePlayer has not yet put in
     * the default.
     */
    val youtubePlayer: PlayerYouTubeFrag
        get() = PlayerYouTubeFrag.newInstance(videoUrl!!)

    /**
     * Filters broadcasts by show id. A missing id (Long.MIN_VALUE) is accepted, and an id
     * belonging to another show is ignored. Missing status and progress default to 0, which
     * setDownloadState logs as UNKNOWN.
     */
    fun handleDownloadStateChanged(intent: Intent) {
        Logger.logD("ExpandedRepository: Handle download state changed")
        val showId = intent.getLongExtra(ShowsDownloadManager.ID_KEY, Long.MIN_VALUE)
        if (showId != Long.MIN_VALUE && showId != downloadManager.identifier(_mShow.value)) {
            return
        }
        val status = intent.getIntExtra(ShowsDownloadManager.STATUS_KEY,
                0)
        val progress = intent.getFloatExtra(ShowsDownloadManager.PROGRESS_KEY,
                0.0f)
        val message = intent.getStringExtra("MESSAGE_KEY")
        setDownloadState(status, progress, message)
    }

    /**
     * Stops the service on leaving the screen when nothing is playing or buffering and the last
     * action was not PLAY. Notification-opened sessions and on-demand mode pass false as the
     * second argument, and the other path passes true, which its log describes as clearing the
     * show. Otherwise, when a full-player home page is configured but this screen was not used as
     * home and the show isn't live, it stops with true.
     */
    fun handleShowOnExit() {
        Logger.logD("ExpandedRepository : Handle show on exit")
        if (!PlaybackServiceHelper.isPlaying() && !PlaybackServiceHelper.isBuffering()
                && !TextUtils.equals(PlaybackServiceHelper.getLastAction(), "com.sollavo.core.player.action.PLAY")) {

            Logger.logE("ERROR: ExpandedPlayerActivity will stop service")

            if (!isOnDemandOnly) {
                if (PreferenceSettings.getInstance().openedFromNotification) {
                    PlaybackServiceHelper.stop(_context, false)
                    PreferenceSettings.getInstance().openedFromNotification = false
                    Logger.logD("ExpandedRepository : Stop playback. because it was opened from notification.")
                } else {
                    PlaybackServiceHelper.stop(_context, true)
                    Logger.logD("ExpandedRepository : Stop playback. because it was NOT opened from notification. Clear show")
                }
            } else {
                PlaybackServiceHelper.stop(_context, false)
                Logger.logD("ExpandedRepository : Stop playback. Because it's on demand only.")
            }
        } else if (isFullPlayerHome() && !reallyUseFull && !isLiveShow) {
            Logger.logD("ExpandedRepository : Stop playback, because isFullPlayerAsHome: " + isFullPlayerHome()
                    + " and really not use full: "
                    + !reallyUseFull
                    + " and not is live "
                    + !isLiveShow)
            PlaybackServiceHelper.stop(_context, true)
        }
    }

    /**
     * SHARE and FAVORITES_STATIONS fall into the else branch and are always reported as available.
     * The other answers come from flags that getValidShow and setPlayerType set.
     */
    fun isActionAvailable(action: PlayerActions): Boolean {
        var enabled = true
        when (action) {
            ExpandedPlayerRepository.PlayerActions.CONTACT_US -> enabled = contactUsExists
            ExpandedPlayerRepository.PlayerActions.REMINDER -> enabled = remindersExists
            ExpandedPlayerRepository.PlayerActions.VOICE -> enabled = !isVoiceDisabled
            ExpandedPlayerRepository.PlayerActions.DOWNLOAD -> enabled = downloadUrlExists
            ExpandedPlayerRepository.PlayerActions.SPEED -> enabled = speedExists
            else -> {
            }
        }
        return enabled
    }

    /**
     * Accepts the same command sets that tip describes: LIVE, STOP and OPEN_PAGE for a full-player
     * home; LIVE, STOP and CLOSE_PAGE with no show or a live endless one; NEXT, PREVIOUS, STOP and
     * CLOSE_PAGE while playing; and RESUME instead of STOP when paused. A null command matches
     * none.
     */
    fun isCommandAvailable(command: SpeechToTextUtil.Command?): Boolean {
        Logger.logD("ExpandedRepository: check if command " + command + " available")
        val enabled: Boolean
        if (isFullPlayerAsHome) {
            enabled = EnumSet.of(SpeechToTextUtil.Command.LIVE,
                    SpeechToTextUtil.Command.STOP,
                    SpeechToTextUtil.Command.OPEN_PAGE).contains(command)
        } else {//check if a show already playing
            val show = PlaybackDataStore.getInstance().playedShow
            if (show == null || show.isEndless && show.isLive) {//no show
                enabled = EnumSet.of(SpeechToTextUtil.Command.LIVE,
                        SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
            } else if (isPlaying) {//show playing
                enabled = EnumSet.of(SpeechToTextUtil.Command.NEXT,
                        SpeechToTextUtil.Command.PREVIOUS,
                        SpeechToTextUtil.Command.STOP,
                        SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
            } else {
                enabled = EnumSet.of(SpeechToTextUtil.Command.NEXT,
                        SpeechToTextUtil.Command.PREVIOUS,
                        SpeechToTextUtil.Command.RESUME,
                        SpeechToTextUtil.Command.CLOSE_PAGE).contains(command)
            }
        }
        return enabled
    }

    /**
     * Called from onDownloadActionClick to capture artwork for a download. The request asks the
     * pipeline for a 70×70 resize and reads the data source's result right away, without waiting.
     * Whenever no decoded bitmap is available, including with no show, an empty URL or an
     * exception, the placeholder drawable is returned.
     */
    fun loadImage(): Bitmap {
        Logger.logD("ExpandedRepository: Load image")
        if (_mShow.value != null) {
            val show = _mShow.value
            val url = show?.imageUrl
            if (!TextUtils.isEmpty(url)) {
                val request =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setResizeOptions(ResizeOptions(70, 70))
                                .build()
                val imagePipeline = Fresco.getImagePipeline()
                val dataSource = imagePipeline.fetchDecodedImage(request, _context)
                try {
                    // Fresco's getResult returns only what the data source holds at that moment,
                    // so an image that is not yet decoded gives null here.
                    val result = dataSource.result
                    if (result != null) {
                        // The reference is closed after use, so a copy of the bitmap is returned:
                        // the pipeline may reuse its own once no reference holds it.
                        result.use {
                            val image = result.get()
                            if (image is CloseableBitmap) {
                                return image.underlyingBitmap.copy(Bitmap.Config.ARGB_8888, false)
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    dataSource.close()
                }

            }
        }
        val drawable = _context.resources.getDrawable(R.drawable.album_cover_placeholder)
        return drawable.toBitmap()
    }

    /**
     * Page source key passed to getPosts for the VIDEOS list in setupVideoPlayer and the
     * forward/backward handlers.
     */
    var pageSourceValue = "null"

    /**
     * Within the first 10 s of a video, loads the previous post in the VIDEOS list. Later in the
     * video, it restarts the current one from 0 and loads nothing. Any failure, including a null
     * YouTube player, is printed and ignored.
     */
    fun onBackwardTapped() {
        Logger.logD("ExpandedRepository: on backward tapped")
        try {
            var preSearchPost: PostModel? = null
            val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            if (posts != null) {
                val models = posts.posts
                var curr = 0
                try {
                    curr = mYouTubePlayer!!.currentTimeMillis
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                if (curr < 10000) {
                    var index = -1
                    // The loop keeps the last visited post. Example with posts [A, B, C] and B
                    // playing: index reaches 1 at B, drops to 0, and A is chosen. With A playing,
                    // index becomes -1 and A itself stays selected. With no match, the last post C
                    // is chosen.
                    for (model in models) {
                        index++
                        preSearchPost = model
                        if (model!!.clickURL == videoUrl) {
                            index--
                            break
                        }
                    }
                    if (index >= 0) {
                        preSearchPost = models[index]
                    }
                } else {
                    try {
                        mYouTubePlayer!!.seekToMillis(0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            // Loads the chosen post only while a YouTube player exists, and shows its title and
            // summary on both mini players.
            if (preSearchPost != null) {
                Logger.logD("ExpandedRepository: Previous video exists. Try to play it")
                try {
                    if (mYouTubePlayer != null) {
                        videoUrl = preSearchPost.clickURL
                        mYouTubePlayer!!.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(preSearchPost.title, preSearchPost.summary)
                        topPlayer.setPlayed(preSearchPost.title, preSearchPost.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun onBackwardTapped30() {
        Logger.logD("ExpandedRepository: On backward 30 tapped")
        calculateSeekPosition(-30)
    }

    fun onContactUsActionClick() {
        Log.d("ExpandedRepository", "Contact us tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.GetInTouch, null)
    }

    /**
     * changeLikeState then manageLikeState. The result comes back through onManagedLikeState into
     * likeStatus.
     */
    fun onDislikeActionClick() {
        Logger.logD("ExpandedRepository: On dislike action click")
        likeDislikeManager.changeLikeState(Rating.DISLIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * Captures the cover bitmap before starting the download so setDownloadState can store it when
     * the state reaches downloaded.
     */
    fun onDownloadActionClick(isRemoved: Boolean) {
        if (!isRemoved) {
            Logger.logD("ExpandedRepository : on player download pressed")
            downloadedShowBmp = loadImage()
            actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Download, null)
        } else {
            onRemoveDownloadTapped()
        }
    }

    /**
     * Only NOT_PLAYABLE is handled: the player is released, cleared and detached from both mini
     * players, and other error reasons are ignored.
     */
    fun onError(errorReason: YouTubePlayer.ErrorReason?) {
        Logger.logD("ExpandedRepository: YouTube player on Error")
        if (errorReason == YouTubePlayer.ErrorReason.NOT_PLAYABLE) {
            if (mYouTubePlayer != null) {
                mYouTubePlayer!!.release()
            }
            mYouTubePlayer = null
            player.joinToYouTube(null)
            topPlayer.joinToYouTube(null)
            Log.d("ExpandedRepository", "YouTube video play Error. Video not playable. Try to open video in Web")
        }
    }

    /**
     * Adds the station only when it is not already a favourite, and returns true only in that
     * case. For a station already in favourites this method records the remove analytics event and
     * returns false.
     */
    fun onFavoritesActionClick(): Boolean {
        var isAdded = false
        if (!checkStationInFavorites()) {

            PreferenceSettings.getInstance().addStationToFavorites(SollavoDataStore.getInstance().getStationModel())
            Logger.logD("ExpandedRepository: on add station to favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick(ACTION_FAVORITE_ADD)

            isAdded = true
        } else {
            Logger.logD("ExpandedRepository: on remove station from favorites button pressed")
            AnalyticsHelper.fullPlayerActionClick(ACTION_FAVORITE_REMOVE)
            isAdded = false
        }
        return isAdded
    }

    /**
     * Loads the post after the current video. Any failure, including a null YouTube player, is
     * printed and ignored.
     */
    fun onForwardTapped() {
        Logger.logD("ExpandedRepository: On Forward tapped")
        try {
            var nextSearchPost: PostModel? = null
            val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
            if (posts != null) {
                val models = posts.posts
                var index = -1
                var position = -1
                // Example with posts [A, B, C] and B playing: index becomes 1, then 2, and C
                // loads. With C playing, index 3 is out of range, so C stays selected and reloads.
                // With no match, index goes from -1 to 0 and A loads.
                for (model in models) {
                    position++
                    nextSearchPost = model
                    if (model!!.clickURL == videoUrl) {
                        index = position
                        break
                    }
                }
                index++
                if (index < models.size) {
                    nextSearchPost = models[index]
                }
            }
            if (nextSearchPost != null) {
                try {
                    Logger.logD("ExpandedRepository: Next video exists. try tp play it")
                    if (mYouTubePlayer != null) {
                        videoUrl = nextSearchPost.clickURL
                        mYouTubePlayer!!.pause()
                        loadYoutubeUrl(videoUrl)
                        player.setPlayed(nextSearchPost.title, nextSearchPost.summary)
                        topPlayer.setPlayed(nextSearchPost.title, nextSearchPost.summary)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun onForwardTapped30() {
        Logger.logD("ExpandedRepository: on forward 30 tapped")
        calculateSeekPosition(30)
    }

    /**
     * Every tap publishes postClick. Only in video mode does the tap also switch the YouTube
     * player to the post's clickURL.
     */
    override fun onItemClick(model: Model?, view: View?, position: Int) {
        Logger.logD("ExpandedRepository: On full player playlist item pressed")
        val post = model as PostModel

        val shouldPlay = post.show != null && post.show.isPremium
        // Example: a premium show with a logged-in user who is not subscribed gives (true &&
        // false) || false = false. A post without a show counts as non-premium, so it gives true.
        _postClickLiveData.value = Pair(post.show, isLoggedIn && isSubscribedIn || !shouldPlay)

        if (_playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER) {
            try {
                if (mYouTubePlayer != null) {
                    videoUrl = post.clickURL
                    mYouTubePlayer!!.pause()
                    loadYoutubeUrl(videoUrl)
                    player.setPlayed(post.title, post.summary)
                    topPlayer.setPlayed(post.title, post.summary)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The position-only overload of the list listener is left empty; taps are handled by the
     * overload that also receives the view.
     */
    override fun onItemClick(model: Model?, position: Int) {}

    fun onLikeActionClick() {
        Logger.logD("ExpandedRepository: On like action click")
        likeDislikeManager.changeLikeState(Rating.LIKE)
        likeDislikeManager.manageLikeState()
    }

    /**
     * The state's !! throws on a null rating. The message id is taken from likeDislikeManager only
     * when withMessage is true.
     */
    override fun onManagedLikeState(mState: Rating?, withMessage: Boolean) {
        Logger.logD("ExpandedRepository: On Manage Like state")
        _likeStatusLiveData.value = Pair(mState!!, if (withMessage) likeDislikeManager.resId else -1)
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("ExpandedRepository: On model fetched failed for notification: $notificationName")
    }

    /**
     * Handles three notifications. A changed played show updates postTime and the selected show. A
     * changed current show matters only in full-player-home mode, and re-runs the autoplay check
     * when nothing is playing. Song updates reach the action bar only for a playable live player.
     * Notifications carrying the show already selected are ignored.
     */
    override fun onModelFetched(notificationName: String?, model: Any?) {
        if (notificationName == PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION && model != null
                && _mShow.value != model
        ) {
            searchForData(model as ShowModel)
            _mShow.value = model
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : PLAYED_SHOW_CHANGED_NOTIFICATION. Show changed.")
        }
        if (notificationName == "CURRENT_SHOW_NOTIFICATION" && isFullPlayerAsHome
                && model != null
                && _mShow.value != model
        ) {
            Logger.logD("ExpandedRepository: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Show changed.")
            _mShow.value = model as ShowModel
            if (!isPlaying) {
                Logger.logD("ExpandedSETUP: notifiedModelFetched. Notification : CURRENT_SHOW_NOTIFICATION. Check autoplay")
                // Clearing the bundle routes checkShouldAutoPlay to its fresh-start branch, though
                // that branch still runs only if the check has not yet happened.
                savedInstanceState = null
                checkShouldAutoPlay()
            }

        }
        if (notificationName == "PLAYING_SONGS_NOTIFICATION" && model != null
                && _isPlayable.value!!
                && _playerTypeLiveData.value === MiniPlayerView.PlayerType.LIVEPLAYER) {
            actionBarListener.setSong((model as PlayingSongsModel).currentSong)
        }
    }

    /**
     * Adjusts the visibility of the menu items built by prepareMenu, then publishes the menu.
     * Download entries appear only when downloads are enabled, the Wi-Fi rule passes and the
     * player is a post player; one entry shows depending on whether the status is 2 (downloaded).
     * The checks after that only hide items, so a later check can hide what an earlier one showed.
     */
    fun onMoreActionClick() {
        Logger.logD("ExpandedRepository: On more action click")
        if (isDownloadAvailable(false) && checkDownloadAvailable() && _playerTypeLiveData.value === MiniPlayerView.PlayerType.POSTPLAYER) {
            if (downloadManager.getStatus(mShow.value) == 2) {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = true
                Logger.logD("ExpandedRepository: Download available. Show Downloaded. Display 'remove downloaded' action")
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = true
                actionsMenu.findItem(R.id.actionRemoveDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download available. Display Download action")
            }
        } else {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            Logger.logD("ExpandedRepository: Download not available. Hide this action")
        }
        // Outside on-demand-only mode, a show without a download URL, or no show at all, hides the
        // download action whatever was decided above.
        if (!isOnDemandOnly) {
            if (mShow.value != null) {
                if (TextUtils.isEmpty(mShow.value?.downloadURL)) {
                    actionsMenu.findItem(R.id.actionDownload).isVisible = false
                    Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
                }
            } else {
                actionsMenu.findItem(R.id.actionDownload).isVisible = false
                Logger.logD("ExpandedRepository: Download URL is empty. Hide Download action")
            }
        }
        // The reminder icon reflects isReminderAdded, which onScheduleLoaded fills once the
        // schedule has loaded.
        if (_playerTypeLiveData.value === MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            if (isReminderAdded) {
                Logger.logD("ExpandedRepository: Reminder available and added ")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_reminder_added)
            } else {
                Logger.logD("ExpandedRepository: Reminder is Available and NOT added")
                actionsMenu.findItem(R.id.actionReminder).setIcon(R.drawable.ic_alarm_white)
            }
        } else {
            actionsMenu.findItem(R.id.actionReminder).isVisible = false
            Logger.logD("ExpandedRepository: Reminder not available. Hide Reminder action")
        }
        if (_playerTypeLiveData.value === MiniPlayerView.PlayerType.LIVEPLAYER || _playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER) {
            actionsMenu.findItem(R.id.actionPlayerSpeed).isVisible = false
            Logger.logD("ExpandedRepository: Player type is Video or Live. Remove the speed button")
        }
        // With no connection, download, share and contact actions are hidden regardless of the
        // earlier checks.
        if (!ConnectionListener.getInstance().checkConnection()) {
            actionsMenu.findItem(R.id.actionDownload).isVisible = false
            actionsMenu.findItem(R.id.actionShare).isVisible = false
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: No Internet connection")
        }
        if (mShow.value != null) {
            if (mShow.value?.getInTouch == null) {
                actionsMenu.findItem(R.id.actionContactUs).isVisible = false
                Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
            }
        } else {
            actionsMenu.findItem(R.id.actionContactUs).isVisible = false
            Logger.logD("ExpandedRepository: Action Contact us not available. Hide it")
        }
        if (isVoiceDisabled) {
            actionsMenu.findItem(R.id.speech_recognition).isVisible = false
            Logger.logD("ExpandedRepository: Voice not available. Hide this action")
        }
        _menuLiveData.value = actionsMenu
    }

    /**
     * Saves the YouTube position under videoUrl only in video mode. The video counts as finished
     * when the current time equals the duration.
     */
    fun onPause() {
        Logger.logD("ExpandedRepository : onPause")
        try {
            if (_playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER) {
                if (mYouTubePlayer != null) {
                    PreferenceSettings.getInstance().saveShowPosition(videoUrl,
                            mYouTubePlayer!!.currentTimeMillis, mYouTubePlayer!!.durationMillis)

                    PreferenceSettings.getInstance().setShowFinished(videoUrl,
                            mYouTubePlayer!!.currentTimeMillis == mYouTubePlayer!!.durationMillis)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun onReminderActionClick(): Boolean {
        return RemindersManager.getInstance().hasReminder(mShow.value)
    }

    /**
     * Once shouldFinish is true it stays true and is published again. Otherwise the screen should
     * finish only when there is no show, the player is not a video player and the screen is not
     * the full-player home. Example: no show, an audio player and not home gives true.
     */
    fun onResume() {
        Logger.logD("ExpandedRepository : onResume()")
        if (_shouldFinish.value == true) {
            _shouldFinish.value = true
        } else {
            _shouldFinish.value = !(_mShow.value != null ||
                    _playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER ||
                    isFullPlayerAsHome)
        }
    }

    override fun onScheduleLoadFailed() {
        Logger.logD("ExpandedRepository: On scheduled loading failed")
        _toastLiveData.value = LocaleUtils.getInstance().getString(R.string.connection_error_message)
    }

    override fun onScheduleLoaded() {
        GlobalScope.launch(Dispatchers.Main) {
            Logger.logD("ExpandedRepository: On scheduled list loaded ")
            // Runs on the main thread, where the menu and the reminder actions read and write
            // isReminderAdded.
            isReminderAdded = RemindersManager.getInstance().hasReminder(_mShow.value)
        }
    }

    fun onShareActionClick() {
        Log.d("ExpandedRepository", "Share show tapped")
        actionBarListener.onActionTapped(KissActionBar.ActionBarItemType.Share, null)
    }

    /**
     * Registers for played-show changes, the download manager and schedule results, builds the
     * menu and starts volume monitoring. The return value is false in full-player-home mode (which
     * also records a successful tab load); otherwise it is whether client features report player
     * items. A failing download manager registration is printed and ignored.
     */
    fun onStart(): Boolean {
        Logger.logD("ExpandedRepository : onStart()")
        PlaybackDataStore.getInstance().registerListener(this, PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        try {
            Logger.logD("ExpandedRepository : try to register download manager")
            downloadManager.register()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        RemindersManager.getInstance().setOnScheduleReadyListener(this)

        prepareMenu()

        if (::player.isInitialized)
            player.volumeMonitoring(true)

        return if (isFullPlayerAsHome) {
            PreferenceSettings.getInstance().setSuccessLoadTabActivity(true)
            false
        } else {
            (clientFeatureModel != null && clientFeatureModel.isPlayerItemsAvailable)
        }
    }

    /**
     * Undoes onStart's registrations and releases the YouTube player. For a non-playable show, a
     * played show with an empty stream URL is replaced by the previous one.
     */
    fun onStop() {
        Logger.logD("ExpandedRepository : onStop()")
        FullPlayerUtils.getInstance().setListener(null)
        RemindersManager.getInstance().setOnScheduleReadyListener(null)
        PlaybackDataStore.getInstance().unregisterListener(this,
                PlaybackDataStore.PLAYED_SHOW_CHANGED_NOTIFICATION)

        if (::player.isInitialized)
            player.volumeMonitoring(false)

        if (!_isPlayable.value!!) {
            if (PlaybackDataStore.getInstance().playedShow != null && TextUtils.isEmpty(PlaybackDataStore.getInstance().playedShow!!.streamUrl)) {
                PlaybackDataStore.getInstance().returnPreviousShow()
            }
        }
        try {
            if (mYouTubePlayer != null) {
                Logger.logD("ExpandedRepository : release YouTube player")
                mYouTubePlayer!!.release()
                mYouTubePlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (_playerTypeLiveData.value === MiniPlayerView.PlayerType.LIVEPLAYER && isRemindersPageExists()) {
            RemindersManager.getInstance().unregisterScheduleListener()
            Logger.logD("ExpandedRepository : unregister schedule listener")
        }

        try {

            Logger.logD("ExpandedRepository : Release download manager")
            // Any download of the selected show that has not reached status 2 (downloaded) is
            // removed before the manager is released, so an unfinished download does not outlive
            // the screen.
            if (_mShow.value != null && downloadManager.getStatus(_mShow.value) != 2) {
                downloadManager.remove(_mShow.value)
            }
            downloadManager.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Saves the position and finished flag under videoUrl, then pauses. stopVideo performs the
     * same steps.
     */
    fun pauseVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl,
                        mYouTubePlayer!!.currentTimeMillis,
                        mYouTubePlayer!!.durationMillis)

                PreferenceSettings.getInstance().setShowFinished(videoUrl,
                        mYouTubePlayer!!.currentTimeMillis == mYouTubePlayer!!.durationMillis)

                mYouTubePlayer!!.pause()
                Logger.logD("ExpandedRepository : YouTube player. Pause video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Nothing plays when no listener is set; the actual start happens in the listener.
     */
    protected fun play(show: ShowModel?, fromDeeplink: Boolean, prerollModel: PrerollModel?) {
        Logger.logD("ExpandedRepository: Play called")
        if (listener != null) {
            listener!!.play(show, fromDeeplink, prerollModel)
        }
    }

    fun playVideo() {
        try {
            if (mYouTubePlayer != null) {
                mYouTubePlayer!!.play()
                Logger.logD("ExpandedRepository : YouTube player. Play video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Errors from the YouTube player are swallowed and reported as not playing.
     */
    fun playingVideo(): Boolean {
        var isPlaying = false
        try{
        Log.d(TAG, "Check if Youtube playing now")
            if (mYouTubePlayer != null) {
              isPlaying = mYouTubePlayer!!.isPlaying
            }}catch (e:Exception){
               e.printStackTrace()
        }

        return isPlaying
    }

    /**
     * Picks the model that the action bar and the like manager should follow, and returns it. When
     * the screen is in the current show, playable and not a post player, a song wins, then the
     * selected show. With neither, topPlayer gets the update and null is returned. Every other
     * case uses the selected show. Returns null early when no show is selected.
     */
    fun refreshPage(show: ShowModel?, song: SongModel?, inCurrentShow: Boolean): Model? {
        Logger.logD("ExpandedRepository : refresh page called")
        if (_mShow.value == null) {
            return null
        }
        if (inCurrentShow
                && _isPlayable.value!!
                && _playerTypeLiveData.value !== MiniPlayerView.PlayerType.POSTPLAYER) {
            //only if player type not post player
            if (song != null) {
                actionBarListener.setSong(song)
                likeDislikeManager.favModel = song
                Logger.logD("ExpandedRepository : set song model for like manager and actionBar")
                return song
            }
            if (show != null) {
                actionBarListener.setShow(_mShow.value)
                likeDislikeManager.favModel = mShow.value!!
                Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
                return _mShow.value
            } else {
                topPlayer.setPlayed(show, song, inCurrentShow)
            }
        } else {
            actionBarListener.setShow(_mShow.value)
            likeDislikeManager.favModel = mShow.value!!
            Logger.logD("ExpandedRepository : set current show model for like manager and actionBar")
            return _mShow.value
        }
        return null
    }

    fun reminderAdded() {
        isReminderAdded = true
    }

    fun removeReminder() {
        Logger.logD("ExpandedRepository: Remove reminder for show: " + _mShow.value)
        AnalyticsHelper.reminderStateAction(_mShow.value!!.name, false)
        RemindersManager.getInstance().removeReminders(_mShow.value)
        isReminderAdded = false
    }

    /**
     * Writes the post show's stream URL only for a post player with a selected show.
     * checkShouldAutoPlay compares this value after a restore.
     */
    fun saveInstance(): Bundle {
        val outState = Bundle()
        if (this._playerTypeLiveData.value === MiniPlayerView.PlayerType.POSTPLAYER && _mShow.value != null) {
            val playedShowId = _mShow.value?.streamUrl
            outState.putString("com.sollavo.activities.expanded.PLAYED_POST_SHOW", playedShowId)
        }
        return outState
    }

    /**
     * setup must have run, since setupMiniPlayer reads _isPlayable with !!. Both players are
     * assigned before setPlayerType runs, because setPlayerType pushes the type to both of them.
     */
    fun setMiniPlayer(miniPlayer: MiniPlayerView, topPlayer: MiniPlayerView,
                      playbackState: PlaybackService.PlaybackState) {
        Logger.logD("ExpandedRepository : set MiniPlayer along with topPlayer in bottom sheet")
        storeLastPlayerState(playbackState)
        this.player = miniPlayer
        this.topPlayer = topPlayer
        setPlayerType()
        setupMiniPlayer()
        Logger.logD("ExpandedRepository: Setup expanded player. Configure miniPlayer. Set is continuous: $isContinuous")
        player.setContinuousPlay(isContinuous)
        player.setSeekControlsVisibility()
        player.setPlaybackState(this.playbackState)
        topPlayer.setContinuousPlay(isContinuous)
        topPlayer.setSeekControlsVisibility()
        topPlayer.setPlaybackState(this.playbackState)
    }

    /**
     * Always stores the state. It reaches the players only after setMiniPlayer has attached them;
     * the mini player is skipped when updateMiniPlayer is false, while topPlayer is always
     * updated.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState,
                       updateMiniPlayer: Boolean) {
        storeLastPlayerState(state)
        if (::player.isInitialized) {
            if (updateMiniPlayer) {
                player.setPlaybackState(state)
            }
            topPlayer.setPlaybackState(state)
        }
    }

    override fun setPodcastsResult(message: String?) {
        _podcastResultLiveData.value = message
    }

    /**
     * The order matters: isFullPlayerAsHome must be set before handleIntent narrows it, and the
     * action bar listener and like manager must exist before getValidShow uses them.
     */
    fun setup(intent: Intent, savedInstanceState: Bundle?) {
        Logger.logD("ExpandedRepository : setup")
        isFullPlayerAsHome = isFullPlayerHome()
        actionBarListener = ActionBarListener(_context)
        likeDislikeManager = LikeDislikeManager(this)
        handleIntent(intent, savedInstanceState)
    }

    /**
     * Builds the playlist adapter for the current player type, with this repository as the tap
     * listener.
     */
    fun setupPlaylist(): GenericListAdapter? {
        Logger.logD("ExpandedRepository : setup playlist")
        return FullPlayerUtils.getInstance().setupList(_context, this,
                _playerTypeLiveData.value)
    }

    /**
     * Puts the intent's title and summary on both mini players and returns them by numeric key: 0
     * is the landscape flag, 1 the title and 2 the summary. A missing title or summary becomes "".
     */
    @SuppressLint("UseSparseArrays")
    fun setupVideoPlayer(): Map<Int, Any> {
        Logger.logD("ExpandedRepository : setup video player")
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.VIDEOS, pageSourceValue, false)
        val isLandscapeMode = intent.getBooleanExtra(ALLOW_LANDSCAPE_KEY, false)
        val name = intent.getStringExtra(TITLE_KEY)
        val summary = intent.getStringExtra(SUMMARY_KEY)
        player.setPlayed(name, summary)
        topPlayer.setPlayed(name, summary)
        Logger.logD("ExpandedRepository: Set player params: title = $name and subtitle = summary")
        val map = HashMap<Int, Any>()
        map[0] = isLandscapeMode
        map[1] = name ?: ""
        map[2] = summary ?: ""
        return map
    }

    /**
     * Uses the description, trimmed, when it is non-null, and falls back to the summary only when
     * the description is null. Example: a description of "   " trims to "" and gives false even
     * when a summary exists.
     */
    fun shouldAttachDescription(): Boolean {
        var should = false
        if (_mShow.value != null) {
            var descrip = _mShow.value!!.description
            if (descrip != null) descrip = descrip.trim() else {
                descrip = _mShow.value!!.summary
                descrip = descrip?.trim() ?: ""
            }
            should = !TextUtils.isEmpty(descrip)
        }
        Logger.logD("ExpandedRepository: Should Attach description to player: $should")
        return should
    }

    override fun showToast(message: String?) {
        _toastLiveData.value = message
    }

    fun stopVideo() {
        try {
            if (mYouTubePlayer != null) {
                PreferenceSettings.getInstance().saveShowPosition(videoUrl,
                        mYouTubePlayer!!.currentTimeMillis,
                        mYouTubePlayer!!.durationMillis)

                PreferenceSettings.getInstance().setShowFinished(videoUrl,
                        mYouTubePlayer!!.currentTimeMillis == mYouTubePlayer!!.durationMillis)

                mYouTubePlayer!!.pause()
                Logger.logD("ExpandedRepository : YouTube player. Stop video")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun videoPlayer(): Boolean {
        return _playerTypeLiveData.value === MiniPlayerView.PlayerType.VIDEOPLAYER
    }

    /**
     * Callbacks the screen implements. The preroll handler uses the first two and
     * onPlayShow/onPlayNow; play and openSCLink come from the direct-play and link paths.
     */
    interface ExpandedRepositoryListener {
        fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int)

        fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?)

        fun play(show: ShowModel?, isFromDeeplink: Boolean, prerollModel: PrerollModel?)

        fun openSCLink(url: String?)

        fun onPlayShow()

        fun onPlayNow(prerollModel: PrerollModel?)
    }

    companion object {
        private const val SETUP_TAG = "ExpandedSETUP"
        private const val TAG = "ExpandedRepository"
        private const val ACTION_FAVORITE_ADD = "add_station_to_favorites"
        private const val ACTION_FAVORITE_REMOVE = "remove_station_from_favorites"
        private const val DEFAULT_YOUTUBE_URL = "https://www.youtube.com/watch?v=Wji-BZ0oCwg"
        /**
         * Intent keys shared between getVideoIntent and the readers in handleIntent,
         * setupVideoPlayer and getVideoUrl.
         */
        const val URL_KEY = "com.sollavo.activities.expanded.WEB_URL_KEY"
        const val ALLOW_LANDSCAPE_KEY = "com.sollavo.activities.expanded.ALLOW_LANDSCAPE_KEY"
        const val TITLE_KEY = "com.sollavo.activities.expanded.WEB_TITLE_KEY"
        const val SUMMARY_KEY = "com.sollavo.activities.expanded.WEB_SUMMARY_KEY"
        const val SHOW_MENU_BUTTON_KEY = "com.sollavo.activities.expanded.SHOW_MENU_BUTTON_KEY"

        /**
         * Builds the intent for a video session. The non-empty url makes handleIntent treat the
         * screen as a video player, and CAN_BE_USED_AS_HOME is set to false so the screen is never
         * treated as the full-player home. Title and summary are added only when non-null.
         */
        @JvmStatic
        fun getVideoIntent(context: Context, url: String, title: String?, summary: String?,
                                    allowsLandscape: Boolean, showMenuButton: Boolean, enableBanner: Boolean): Intent {
            val intent = Intent(context, ExpandedPlayerActivity::class.java)
            intent.putExtra(ALLOW_LANDSCAPE_KEY, allowsLandscape)
            intent.putExtra(URL_KEY, url)
            intent.putExtra(SHOW_MENU_BUTTON_KEY, showMenuButton)
            intent.putExtra("com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME", false)
            if (title != null) {
                intent.putExtra(TITLE_KEY, title)
            }
            if (summary != null) {
                intent.putExtra(SUMMARY_KEY, summary)
            }
            intent.putExtra("KissBaseActivity.Enable_Banners_Key", enableBanner)
            return intent
        }
    }

}
