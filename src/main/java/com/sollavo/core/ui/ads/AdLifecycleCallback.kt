/*
 * Callbacks through which an ad reports loading, clicks, display, impressions, closing and errors;
 * AdsManager implements them.
 */
package com.sollavo.core.ui.ads

interface AdLifecycleCallback {
    fun onAdLoaded()
    fun onAdClicked()
    fun onAdFailedToLoad(adType: InterstitialAdInterface.AdType, errorCode: Int, errMessage: String?)
    fun onAdClosed()
    fun onAdDisplayed()
    fun onAdImpression()
    fun onError(errorCode: Int, errMessage: String?)
}
