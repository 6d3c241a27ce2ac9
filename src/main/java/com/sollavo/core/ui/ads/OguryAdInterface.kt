package com.sollavo.core.ui.ads

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * The floating (thumbnail) ad: shown on the pages that allow it, again after an interstitial closed.
 */
interface OguryAdInterface : InterstitialAdInterface {
    fun interstitialShown()
    fun setBlackListActivities(values: Array<out Class<out Activity>>)
    fun setBlackListFragments(values: Array<out Class<out Fragment>>)
    fun setPageAvailable(isAvailable: Boolean, activity: Activity)
    fun setWhiteList(values: Array<out String>)
}
