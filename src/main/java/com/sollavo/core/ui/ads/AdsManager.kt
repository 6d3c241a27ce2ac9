package com.sollavo.core.ui.ads

import android.text.TextUtils
import com.google.android.gms.ads.MobileAds
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.SollavoApplication
import com.sollavo.v2.activities.TrackableActivity
import com.sollavo.v2.common.PreferenceSettings

/**
 * Owns the app's interstitial (of the model's network, with the Facebook interstitial as fallback
 * after a Google failure) and the Ogury floating ad; the screens hand themselves in on resume.
 */
object AdsManager : AdLifecycleCallback {
    private const val TAG = "AdsManager"
    private var mobileAdsInitialized = false
    private var adsModel: AdsModel? = null
    internal var interstitial: InterstitialAdInterface? = null
    internal var floatingAd: OguryAdInterface? = null

    @JvmStatic
    fun muteMobileAd(mute: Boolean) {
        // MobileAds must be initialised before its settings are changed.
        initMobileAds()
        MobileAds.setAppMuted(mute)
    }

    private fun initMobileAds() {
        if (mobileAdsInitialized) return
        MobileAds.initialize(SollavoApplication.getAppContext())
        mobileAdsInitialized = true
    }

    /** Milliseconds between two ads, from the client's ads model. */
    @JvmStatic
    fun getAdTimeInterval(): Long = (adsModel ?: featureAds())?.timeInterval ?: 30000L

    private fun featureAds(): AdsModel? = SollavoDataStore.getInstance().getClientFeatures()?.getFeatureAds()

    private fun initAds() {
        if (interstitial != null) return
        val model = featureAds() ?: return
        Logger.logD("$TAG: initAds(). Network ${model.adNetwork}")
        adsModel = model
        initMobileAds()
        val context = SollavoApplication.getAppContext()
        interstitial = (if (TextUtils.equals("adMob", model.adNetwork)) GoogleInterstitialAd(context, this)
        else FacebookInterstitialAd(context, this)).also { it.setupWithAdsModel(model) }
        floatingAd = OguryFloatingAd(context, this).also { it.setupWithAdsModel(model) }
    }

    /**
     * A screen came to the front: the interstitial is shown once the interval since the last ad
     * passed, else the floating ad where the page allows it.
     */
    fun onScreenResumed(activity: TrackableActivity) {
        initAds()
        val recycler = activity.getScrollView()
        val now = System.currentTimeMillis()
        interstitial?.let {
            if (now - PreferenceSettings.getInstance().lastAdTime > getAdTimeInterval() && it.isAdLoaded()
                && it.showWithRecycler(activity.isPlaying(), activity, recycler)) {
                Logger.logD("$TAG: showInterstitial(). ${it.getAdType()} shown")
                PreferenceSettings.getInstance().lastAdTime = now
                return
            }
            if (!it.isAdLoaded() && !it.isAdLoading()) it.load()
        }
        floatingAd?.let {
            it.setPageAvailable(activity.isFloatingPage(), activity)
            it.showWithRecycler(activity.isPlaying(), activity, recycler)
        }
    }

    /** The main screen is gone: every ad is cancelled, and the next start builds them anew. */
    fun destroy() {
        Logger.logD("$TAG: destroy()")
        interstitial?.cancelAll()
        floatingAd?.cancelAll()
        interstitial = null
        floatingAd = null
    }

    override fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?) {
        Logger.logD("$TAG: $adType failed to load: $errorCode $errMessage")
        val model = adsModel ?: return
        if (adType == InterstitialAdInterface.AdType.GOOGLE && interstitial?.getAdType() == adType
            && !TextUtils.isEmpty(model.facebookInterstitialAd)) {
            Logger.logD("$TAG: requestFacebookInterstitial() as fallback")
            interstitial?.cancelAll()
            interstitial = FacebookInterstitialAd(SollavoApplication.getAppContext(), this, true).also { it.setupWithAdsModel(model) }
        }
    }

    override fun onAdClosed() {
        floatingAd?.interstitialShown()
    }

    override fun onAdLoaded() = Logger.logD("$TAG: ad loaded")
    override fun onAdClicked() = Logger.logD("$TAG: ad clicked")
    override fun onAdDisplayed() = Logger.logD("$TAG: ad displayed")
    override fun onAdImpression() = Logger.logD("$TAG: ad impression")
    override fun onError(errorCode: Int, errMessage: String?) = Logger.logD("$TAG: error $errorCode $errMessage")
}
