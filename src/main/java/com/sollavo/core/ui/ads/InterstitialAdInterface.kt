package com.sollavo.core.ui.ads

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel

/**
 * A full-screen or floating ad that AdsManager loads from the client's AdsModel and shows on a screen.
 */
interface InterstitialAdInterface {

    enum class AdType { GOOGLE, FACEBOOK, OGURY }

    fun cancelAll()
    fun getAdType(): AdType
    fun isAdLoaded(): Boolean
    fun isAdLoading(): Boolean
    fun isAdShowing(): Boolean
    fun load()
    fun setListener(adLoadListener: AdLifecycleCallback)
    fun setupWithAdsModel(adsModel: AdsModel)
    fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean
}
