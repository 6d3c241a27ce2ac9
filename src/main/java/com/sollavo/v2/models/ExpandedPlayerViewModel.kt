/*
 * Stands between the activity and ExpandedPlayerRepository. In init it registers itself as the
 * repository's listener, so repository callbacks such as play or onPlayNow set private
 * MutableLiveData that the activity reads through the getter functions. Some LiveData belong to
 * the repository and are handed out directly. The other methods either forward to the repository
 * or copy a repository value into a LiveData when the activity asks. Beyond these LiveData the
 * view model holds no state of its own.
 */
package com.sollavo.v2.models

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.youtube.player.YouTubePlayer
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoClient
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PlayingSongsModel
import com.sollavo.core.models.PrerollModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.SpeechToTextUtil
import com.sollavo.v2.view.MiniPlayerView
import com.bralevio.v2.rc.R

/**
 * The full player's view model: the repository's listener, turning its state and callbacks into the
 * LiveData ExpandedPlayerActivity observes, under the names the activity calls.
 */
class ExpandedPlayerViewModel(private val repository: ExpandedPlayerRepository) : ViewModel(),
        ExpandedPlayerRepository.ExpandedRepositoryListener {

    /**
     * Set only by onModelFetched, to the model's currentSong, which may be null.
     */
    private val song = MutableLiveData<SongModel?>()
    private val pageRefresh = MutableLiveData<Model?>()
    private val homePlayer = MutableLiveData<Boolean>()
    private val favoriteVisibility = MutableLiveData<Boolean>()
    /**
     * First is whether the station is in the favourites, second the drawable id for the button;
     * postFavorite always sets both together.
     */
    private val favoriteStation = MutableLiveData<Pair<Boolean, Int>>()
    /**
     * Holds whatever map setupVideoPlayer builds; its keys are defined by the repository.
     */
    private val videoPlayer = MutableLiveData<Map<Int, Any>>()
    private val download = MutableLiveData<Boolean>()
    /**
     * Set only by onPlayNow, so first is always true there; second is the preroll, possibly null.
     */
    private val playNow = MutableLiveData<Pair<Boolean, PrerollModel?>>()
    private val playShow = MutableLiveData<Boolean>()
    /**
     * Keys image, click and time, set by onCreatePrerollIntent; observers must read them by
     * exactly those strings.
     */
    private val prerollIntent = MutableLiveData<Map<String, Any?>>()
    /**
     * Keys frameUrl and time, set by onCreatePrerollDialog.
     */
    private val prerollDialog = MutableLiveData<Map<String, Any?>>()
    private val soundCloud = MutableLiveData<String?>()
    /**
     * Keys show, isDeepLink and preroll, set by play; show and preroll may be null.
     */
    private val onPlay = MutableLiveData<Map<String, Any?>?>()
    private val start = MutableLiveData<Boolean>()
    private val generic = MutableLiveData<GenericListAdapter?>()
    private val reminder = MutableLiveData<Boolean>()
    /**
     * Copied from the client singleton by checkForValidData, not observed, so it only changes when
     * that method is called again.
     */
    private val clientState = MutableLiveData<SollavoClient.ClientState?>()

    init {
        // Runs before any other method, so callbacks the repository sends from setup onward
        // already reach this view model's LiveData.
        repository.listener = this
    }

    /**
     * The repository's own LiveData, so the activity observes the repository's values directly
     * rather than copies.
     */
    fun getShowContentLiveData(): LiveData<ShowModel> = repository.mShow
    fun getSongLiveData(): LiveData<SongModel?> = song
    fun getPageRefreshLiveData(): LiveData<Model?> = pageRefresh
    fun getHomePlayerLiveData(): LiveData<Boolean> = homePlayer
    fun getFavoriteVisibilityLiveData(): LiveData<Boolean> = favoriteVisibility
    fun getFavoriteStationLiveData(): LiveData<Pair<Boolean, Int>> = favoriteStation
    fun checkPlayerType(): LiveData<MiniPlayerView.PlayerType> = repository.playerType
    fun getVideoPlayerLiveData(): LiveData<Map<Int, Any>> = videoPlayer
    fun getDownloadLiveData(): LiveData<Boolean> = download
    fun getPlayNowLiveData(): LiveData<Pair<Boolean, PrerollModel?>> = playNow
    fun getPlayShowLiveData(): LiveData<Boolean> = playShow
    fun bufferingLiveData(): LiveData<Boolean> = repository.autoplayLiveData
    fun getPrerollIntentLiveData(): LiveData<Map<String, Any?>> = prerollIntent
    fun getPrerollDialogLiveData(): LiveData<Map<String, Any?>> = prerollDialog
    fun getSoundCloudLiveData(): LiveData<String?> = soundCloud
    fun getOnPlayLiveData(): LiveData<Map<String, Any?>?> = onPlay
    fun getStartLiveData(): LiveData<Boolean> = start
    fun checkIsPlayable(): LiveData<Boolean> = repository.isPlayable
    fun getGenericLiveData(): LiveData<GenericListAdapter?> = generic
    fun shouldFinishLiveData(): LiveData<Boolean> = repository.shouldFinish
    fun getDownloadStateLiveData(): LiveData<Int> = repository.previousDownloadState
    fun postClickLiveData(): LiveData<Pair<ShowModel?, Boolean>> = repository.postClick
    fun podcastResultLiveData(): LiveData<String> = repository.podcastResult
    fun toastLiveData(): LiveData<String> = repository.toast
    fun likeStateLiveData(): LiveData<Pair<Rating, Int>> = repository.likeStatus
    fun menuLiveData(): LiveData<Menu> = repository.menu
    fun getReminderLiveData(): LiveData<Boolean> = reminder
    fun getNobeClientLiveData(): LiveData<SollavoClient.ClientState?> = clientState

    // ExpandedRepositoryListener: the repository's callbacks, as the activity's LiveData.
    override fun onCreatePrerollIntent(prerollImage: String?, prerollClick: String?, prerollTime: Int) {
        // Setting value is only allowed on the main thread, so these callbacks must arrive there.
        // A new map is built on each call, so every callback dispatches a value even when the
        // arguments repeat.
        prerollIntent.value = mapOf("image" to prerollImage, "click" to prerollClick, "time" to prerollTime)
    }

    override fun onCreatePrerollDialog(prerollTime: Int, iFrameURL: String?) {
        prerollDialog.value = mapOf("frameUrl" to iFrameURL, "time" to prerollTime)
    }

    override fun play(show: ShowModel?, isFromDeeplink: Boolean, prerollModel: PrerollModel?) {
        onPlay.value = mapOf("show" to show, "isDeepLink" to isFromDeeplink, "preroll" to prerollModel)
    }

    override fun openSCLink(url: String?) {
        soundCloud.value = url
    }

    override fun onPlayShow() {
        playShow.value = true
    }

    override fun onPlayNow(prerollModel: PrerollModel?) {
        // A fresh Pair each call, so every onPlayNow reaches observers as a separate value.
        playNow.value = Pair(true, prerollModel)
    }

    /**
     * Hands the launching intent and any saved state to the repository; a null savedInstance is
     * the usual sign of a first start rather than a restore.
     */
    fun setup(intent: Intent, savedInstance: Bundle?) = repository.setup(intent, savedInstance)

    fun setIsOndemandOnly(onDemandOnly: Boolean) {
        repository.isOnDemandOnly = onDemandOnly
    }

    fun setLastPlayedShow(show: ShowModel?) {
        repository.lastPlayedShow = show
    }

    fun attachDownloadManager(manager: ShowsDownloadManager) {
        repository.downloadManager = manager
    }

    fun setPageSourceValue(source: String) {
        repository.pageSourceValue = source
    }

    fun setupPlaylist() {
        // The adapter comes back from the repository synchronously and is published as is,
        // including null.
        generic.value = repository.setupPlaylist()
    }

    fun checkForAutoPlay() = repository.checkShouldAutoPlay()
    fun handleDownloadStateChanged(intent: Intent) = repository.handleDownloadStateChanged(intent)
    fun bottomSheetExists() = repository.bottomSheetAvailable()
    fun isVideoPlayer() = repository.videoPlayer()

    fun checkFullPlayerHome() {
        // Copies the flag at the moment of the call; later changes in the repository are not seen
        // until this is called again.
        homePlayer.value = repository.isFullPlayerAsHome
    }

    fun isFullPlayerHome() = repository.isFullPlayerAsHome
    fun shouldAttachDescription() = repository.shouldAttachDescription()
    fun getShowAddDate(): CharSequence? = repository.postTime
    fun checkGCM() = repository.checkGCM()

    fun requestFavoritesButtonVisibility() {
        // Publishes whether the favourites action is available for this player as the button's
        // visibility.
        favoriteVisibility.value = repository.isActionAvailable(ExpandedPlayerRepository.PlayerActions.FAVORITES_STATIONS)
    }

    /**
     * Reads the current favourite state and publishes it together with its icon through
     * postFavorite.
     */
    fun checkStationInFavorites() = postFavorite(repository.checkStationInFavorites())

    /** The repository only adds; taking the station out of the favourites is done here. */
    fun onFavoritesActionClick() {
        // true means the click added the station; false means it was already there.
        val added = repository.onFavoritesActionClick()
        // The station removed is the one the data store holds as current.
        if (!added) PreferenceSettings.getInstance().removeStationFromFavorites(SollavoDataStore.getInstance().stationModel)
        postFavorite(added)
    }

    private fun postFavorite(inFavorites: Boolean) {
        Logger.logD("$TAG: station in favorites: $inFavorites")
        // For example, true gives Pair(true, ic_station_favorite) and false gives Pair(false,
        // ic_station_not_favorite).
        favoriteStation.value = Pair(inFavorites, if (inFavorites) R.drawable.ic_station_favorite else R.drawable.ic_station_not_favorite)
    }

    fun manageVideoPlayer() {
        videoPlayer.value = repository.setupVideoPlayer()
    }

    fun getYoutubePlayer(): PlayerYouTubeFrag = repository.youtubePlayer

    fun attachYouTubePlayer(player: YouTubePlayer?, restored: Boolean) {
        // The repository holds the new player, which may be null, before configureYouTubePlayer
        // runs; restored is passed through unchanged.
        repository.mYouTubePlayer = player
        repository.configureYouTubePlayer(restored)
    }

    fun getDownloadErrorMessage() = repository.downloadErrorMessage
    fun addReminder() = repository.addReminder()
    fun reminderAdded() = repository.reminderAdded()
    fun removeReminder() = repository.removeReminder()

    fun onReminderActionClick() {
        // Publishes the Boolean the repository returns for the reminder click.
        reminder.value = repository.onReminderActionClick()
    }

    fun onDownloadActionClick(isRemoved: Boolean = false) {
        // The repository acts first. Then the LiveData gets true for a new download and false for
        // a removal: onDownloadActionClick() posts true, and onDownloadActionClick(true) posts
        // false.
        repository.onDownloadActionClick(isRemoved)
        download.value = !isRemoved
    }

    fun onShareActionClick() = repository.onShareActionClick()
    fun onContactUsActionClick() = repository.onContactUsActionClick()
    fun isShowDownloading() = repository.isShowDownloading
    fun getDownloadDialogTitle() = repository.getDownloadDialogTitle()
    fun getDownloadDialogMessage() = repository.getDownloadDialogMessage()
    fun getDownloadDialogPositive() = repository.getDownloadDialogPositive()
    fun getDownloadDialogNegative() = repository.getDownloadDialogNegative()
    fun getTip() = repository.tip
    fun isCommandAvailable(command: SpeechToTextUtil.Command?) = repository.isCommandAvailable(command)
    fun playingVideo() = repository.playingVideo()

    fun onModelFetched(notificationName: String?, model: Any?) {
        // The repository sees every model first; the song check below then reads its isPlayable
        // and playerType values.
        repository.onModelFetched(notificationName, model)
        // Songs show only on a playable live player, the rule the repository applies to the action bar.
        if (notificationName == "PLAYING_SONGS_NOTIFICATION" && model is PlayingSongsModel && repository.isPlayable.value == true
                && repository.playerType.value === MiniPlayerView.PlayerType.LIVEPLAYER) {
            // Any other notification, or a player that is not a playable live player, leaves song
            // at its last value.
            song.value = model.currentSong
        }
    }

    fun onBackwardTapped() = repository.onBackwardTapped()
    fun onBackwardTapped30() = repository.onBackwardTapped30()
    fun onForwardTapped() = repository.onForwardTapped()
    fun onForwardTapped30() = repository.onForwardTapped30()

    /**
     * updateMiniPlayer defaults to true, so callers pass false only to leave the mini player
     * untouched.
     */
    fun setPlayerState(state: PlaybackService.PlaybackState, updateMiniPlayer: Boolean = true) =
            repository.setPlayerState(state, updateMiniPlayer)

    fun onLikeActionClick() = repository.onLikeActionClick()
    fun onDislikeActionClick() = repository.onDislikeActionClick()
    fun onMoreActionClick() = repository.onMoreActionClick()
    fun onError(reason: YouTubePlayer.ErrorReason?) = repository.onError(reason)
    fun getVideoUrl() = repository.getVideoUrl()
    fun getWebViewRedirectString() = repository.webViewRedirectString

    fun setCurrentPlayer(mini: MiniPlayerView, top: MiniPlayerView, state: PlaybackService.PlaybackState) =
            repository.setMiniPlayer(mini, top, state)

    fun onPause() = repository.onPause()
    fun onResume() = repository.onResume()

    fun onStart() {
        start.value = repository.onStart()
    }

    fun onStop() = repository.onStop()
    fun pauseVideo() = repository.pauseVideo()
    fun playVideo() = repository.playVideo()
    fun stopVideo() = repository.stopVideo()
    fun saveInstance(): Bundle = repository.saveInstance()

    fun checkForValidData() {
        clientState.value = SollavoClient.getInstance().state
    }

    fun handleShowOnExit() = repository.handleShowOnExit()

    fun refreshPage(show: ShowModel?, song: SongModel?, inCurrentShow: Boolean) {
        // Publishes whatever refreshPage builds for the given show and song; a null result is
        // published as well.
        pageRefresh.value = repository.refreshPage(show, song, inCurrentShow)
    }

    fun getDuration(): String? = repository.duration

    companion object {
        private const val TAG = "ExpandedPlayerViewModel"

        @JvmStatic
        fun getVideoIntent(context: Context, url: String, title: String?, summary: String?, allowsLandscape: Boolean,
                           showMenuButton: Boolean, enableBanners: Boolean): Intent =
                ExpandedPlayerRepository.getVideoIntent(context, url, title, summary, allowsLandscape, showMenuButton, enableBanners)
    }
}
