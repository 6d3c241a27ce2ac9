/*
 * Wraps an Ogury thumbnail ad so it can be loaded, shown centred on screen, and loaded again after
 * each close. setupWithAdsModel must run first: it builds the ad from the model's id, sets its
 * size and margins, and starts a load. showWithRecycler then shows the ad at once, after adDelay
 * seconds, or on a touch release over a recycler. Each show needs the shared lastAdTime to be
 * older than the model's interval, and the page to be floating. The SDK callbacks update isLoading
 * and isAdShown and pass events on to adLoadListener; closing the ad schedules the next show on a
 * Timer and reloads after 500 ms.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.models.OguryAdModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import com.ogury.core.OguryError
import com.ogury.ed.OguryThumbnailAd
import com.ogury.ed.OguryThumbnailAdListener
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own SDK listener and as a coroutine scope, so the delayed show and reload coroutines
 * die together in cancelAll.
 */
class OguryFloatingAd(private val context: Context, private var adLoadListener: AdLifecycleCallback) : OguryAdInterface,
    OguryThumbnailAdListener, CoroutineScope {

    private val TAG = "OGURY_AD"
    /**
     * False when the model has an empty ad id; load and interstitialShown do nothing while it is
     * false.
     */
    var isAvailable = true
    /**
     * Set through setPageAvailable and checked by show each time it runs, not just when a show is
     * scheduled.
     */
    var isFloatingPage = true

    /**
     * Kept so the timer task can show the ad later; cancelAll clears it, after which the task
     * shows nothing.
     */
    private var activity: Activity? = null

    /**
     * Replaced in interstitialShown, because a cancelled java.util.Timer cannot schedule tasks
     * again.
     */
    private var timer = Timer()

    private var isAdShown = false
    private var isLoading = false

    private var adsModel: AdsModel? = null
    /**
     * Read by showWithRecycler, which throws if setupWithAdsModel has not run yet.
     */
    private lateinit var oguryAdModel: OguryAdModel

    private var floatingAd: OguryThumbnailAd? = null

    private var showAfterScroll = false
    private var showWithDelay = false

    /**
     * Sizes are in dp and are passed to both ad.load and the centring maths.
     */
    private var maxAdHeight = 0
    private var maxAdWidth = 0

    private var topMargin = 0
    private var leftMargin = 0

    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main runs the delayed show
     * and reload on the UI thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    // Positions the ad in the center of the screen, in dp
    private fun calculateTopMargins() {
        Logger.logD("$TAG: Calculate Ogury Ad show positions")

        // Example: 2340 px at density 2.625 gives about 891.4 dp, so the centre is 445.7; the
        // large height 121/2 is 60 by integer division, so topMargin rounds 385.7 to 386.
        val deviceWindowHeight = context.resources.displayMetrics.heightPixels / context.resources.displayMetrics.density
        val windowCenter = deviceWindowHeight / 2
        val deviceWindowWidth = context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density
        val windowHorizontalCenter = deviceWindowWidth / 2

        topMargin = (windowCenter - (maxAdHeight / 2)).roundToInt()
        leftMargin = (windowHorizontalCenter - (maxAdWidth / 2)).roundToInt()
    }

    /**
     * Example: lastAdTime 1,000,000 and now 1,025,000 give 25,000 ms, which is not over the 30,000
     * ms default, so this returns false.
     */
    private fun isAdTime(): Boolean {
        val lastInterstitialTime = PreferenceSettings.getInstance().lastAdTime
        val currentTime = System.currentTimeMillis()

        return currentTime - lastInterstitialTime > (adsModel?.timeInterval ?: 30000L)
    }

    private fun setupRecycler(activity: Activity, recycler: RecyclerView) {
        // Runs on every finger release; returning false lets the recycler still scroll. The
        // isAdShown check stops a second show while the ad is on screen.
        recycler.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // Without an ad (no setup yet, or an empty id) nothing is shown.
                if (!isAdShown && floatingAd?.isLoaded == true) {
                    show(activity)
                }
            }
            false
        }
    }

    private fun show(activity: Activity) {
        if (isAdTime() && isFloatingPage) {
            floatingAd?.let { ad ->
                activity.runOnUiThread {
                    if (ad.isLoaded) {
                        Logger.logD("$TAG: Show Ogury Ad ")
                        ad.show(activity, leftMargin, topMargin)
                        // The time is stamped when the show is asked for, not in onAdDisplayed, so
                        // it starts the interval that isAdTime checks.
                        PreferenceSettings.getInstance().lastAdTime = System.currentTimeMillis()
                    } else Logger.logD("$TAG: CANNOT show Ogury ad. Ad is not loaded")
                }
            }
        } else Logger.logD("$TAG: Too early to show Ogury Ad or Page is not floating.")
    }

    fun calculateSize(isLarge: Boolean) {
        Logger.logD("$TAG: Calculate Ogury Ad Size")
        // Large is 216×121 dp and small is 180×101 dp; the margins are worked out again from these
        // sizes.
        maxAdWidth = if (isLarge) 216 else 180
        maxAdHeight = if (isLarge) 121 else 101

        calculateTopMargins()
    }

    override fun cancelAll() {
        Logger.logD("$TAG: Cancel ad. Clear activity and timer")
        activity = null
        // Cancels the SupervisorJob, stopping pending delayed show and reload coroutines, and the
        // show timer.
        cancel()
        timer.cancel()
    }

    override fun getAdType(): InterstitialAdInterface.AdType {
        return InterstitialAdInterface.AdType.OGURY
    }

    /**
     * Schedules one show timeInterval ms from now; onAdClosed calls it, which sets up the next
     * appearance. Nothing happens without a model.
     */
    override fun interstitialShown() {
        if (isAvailable) adsModel?.let {
            Logger.logD("$TAG: Setup Ogury show timer")
            timer.cancel()
            timer.purge()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity?.let { activity -> show(activity) }
                }
            }, it.timeInterval)
        }
    }

    /**
     * Returns false when no ad was created.
     */
    override fun isAdLoaded(): Boolean {
        Logger.logD("$TAG: Is Ogury Ad Loaded ${floatingAd?.isLoaded}")
        return floatingAd?.let {
            when {
                it.isLoaded -> true
                else -> false
            }
        } ?: false
    }

    override fun isAdLoading(): Boolean {
        Logger.logD("$TAG: Is Ogury Ad loading = $isLoading")
        return isLoading
    }

    override fun isAdShowing(): Boolean {
        return isAdShown
    }

    override fun load() {
        // Skips the load while the ad is loaded or on screen, so a reload only starts after it has
        // closed.
        if (isAvailable) floatingAd?.let { ad ->
            when {
                ad.isLoaded || isAdShown -> Logger.logD("$TAG: Ogury Ad is Loaded. Skip Loading")
                else -> {
                    Logger.logD("$TAG: Load Ogury Ad ")
                    isLoading = true
                    ad.load(maxAdWidth, maxAdHeight)
                }
            }
        }
    }

    override fun onAdClicked() {
        // Clicking clears the loading flag and tells the listener; shown state is cleared by
        // onAdClosed.
        isLoading = false
        Logger.logD("$TAG: onAdClicked")
        adLoadListener.onAdClicked()
    }

    override fun onAdClosed() {
        Logger.logD("$TAG: onAdClosed")
        isAdShown = false
        interstitialShown()
        adLoadListener.onAdClosed()
        // Reloads after 500 ms; the isActive check drops the reload if cancelAll ran in the
        // meantime.
        launch {
            delay(500L)
            if (isActive) load()
        }
    }

    override fun onAdDisplayed() {
        isLoading = false
        Logger.logD("$TAG: onAdDisplayed")
        isAdShown = true

        adLoadListener.onAdDisplayed()
    }

    /**
     * The numeric code is passed on as it is, and its name is added only to the message and the
     * log.
     */
    override fun onAdError(oguryError: OguryError) {
        isLoading = false
        Logger.logD("$TAG: onAdError: ${convertErrorToString(oguryError.errorCode)}")
        adLoadListener.onAdFailedToLoad(
            InterstitialAdInterface.AdType.OGURY, oguryError.errorCode, "Error to load the Ogury Ad with code: ${convertErrorToString(oguryError.errorCode)}"
        )
    }

    override fun onAdLoaded() {
        isLoading = false
        Logger.logD("$TAG: onAdLoaded")
        adLoadListener.onAdLoaded()
    }

    override fun setBlackListActivities(values: Array<out Class<out Activity>>) {
        floatingAd?.setBlackListActivities(*values)
    }

    override fun setBlackListFragments(values: Array<out Class<out Fragment>>) {
        floatingAd?.setBlackListFragments(*values)
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    /**
     * Only the flag is stored; show reads it when the ad is about to appear.
     */
    override fun setPageAvailable(isAvailable: Boolean, activity: Activity) {
        isFloatingPage = isAvailable
    }

    override fun setWhiteList(values: Array<out String>) {
        floatingAd?.setWhiteListPackages(*values)
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: Setup Ogury Ad with adsModel ")
        this.adsModel = adsModel
        this.oguryAdModel = adsModel.oguryAdModel

        val oguryAdId = oguryAdModel.oguryAdId
        if (!TextUtils.isEmpty(oguryAdId)) {
            floatingAd = OguryThumbnailAd(context, oguryAdId)
            floatingAd?.setListener(this)
            // The size is always the large one here, set before load so the request uses the final
            // size.
            calculateSize(true)
            // Set before load(), which checks it.
            isAvailable = true
            load()
        } else {
            // With an empty id no ad exists, so isAdLoaded stays false and load does nothing.
            isLoading = false
            isAvailable = false
        }
    }

    /**
     * Returns true when an immediate or delayed show was requested, even if the show is later
     * refused by isAdTime. Returns false for a null activity or for after-scroll mode.
     */
    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        activity?.let { a ->
            this.activity = a
            when {
                // afterScroll with a recycler waits for a touch; afterScroll with no recycler
                // falls back to a timed delay.
                recycler != null && oguryAdModel.afterScroll -> {
                    Logger.logD("$TAG: Show Ogury Ad after scroll")
                    showAfterScroll = true
                    setupRecycler(a, recycler)
                }
                else -> {
                    showAfterScroll = false
                    showWithDelay = oguryAdModel.afterScroll
                }
            }
            if (!showAfterScroll) {
                if (!showWithDelay) {
                    Logger.logD("$TAG: Show Ogury Ad immediately")
                    show(a)
                } else {
                    launch {
                        // adDelay is in seconds; for example 5 becomes 5000 ms.
                        delay(oguryAdModel.adDelay * 1000L)
                        if (isActive) {
                            Logger.logD("$TAG: Show Ogury Ad with delay")
                            show(a)
                        }
                    }
                }
                return true
            } else Logger.logD("Ad Should be displayed after scroll")
        }
        return false
    }

    /**
     * Turns SDK error codes into names for logs and messages; any code not listed becomes
     * "UNKNOWN".
     */
    private fun convertErrorToString(error: Int): String {
        return when (error) {
            0 -> "LOAD_FAILED"
            1 -> "NO_INTERNET_CONNECTION"
            2 -> "AD_DISABLED"
            3 -> "PROFIG_NOT_SYNCED"
            4 -> "AD_EXPIRED"
            5 -> "SDK_INIT_NOT_CALLED"
            6 -> "SDK_INIT_FAILED"
            7 -> "ACTIVITY_IN_BACKGROUND"
            8 -> "ANOTHER_AD_ALREADY_DISPLAYED"
            else -> "UNKNOWN"
        }
    }
}
