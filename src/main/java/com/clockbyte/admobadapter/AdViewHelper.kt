/*
 * Fills a native ad layout's headline, body and call-to-action TextViews from a Google or Facebook
 * ad, then hands the views to that ad's SDK so it can track taps and impressions. Both entry
 * points go through bindText, which sets INVISIBLE on an empty field so the field keeps its space
 * in the layout.
 */
package com.clockbyte.admobadapter

import android.view.View
import android.widget.TextView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.bralevio.v2.rc.R

/**
 * Fills the native ad layouts (ad_unified_view_item[_large], facebook_ad_view_item[_large]) from an
 * ad and registers their views with the ad's network. The large layouts add the ad's media.
 */
object AdViewHelper {

    @JvmStatic
    fun bindUnifiedView(view: UnifiedNativeAdView, ad: UnifiedNativeAd?, isLarge: Boolean) {
        // A null Google ad leaves the view as it was, with whatever text it held before.
        if (ad == null) return
        view.headlineView = bindText(view, R.id.adHeadline, ad.headline)
        view.bodyView = bindText(view, R.id.adBody, ad.body)
        view.callToActionView = bindText(view, R.id.adCallToAction, ad.callToAction)
        if (isLarge) view.mediaView = view.findViewById(R.id.adMedia)
        // The asset views are assigned first, so the ad is registered with them already in place.
        view.setNativeAd(ad)
    }

    @JvmStatic
    fun bindFacebookNativeAdView(view: View, ad: NativeAd, isLarge: Boolean) {
        // Only the headline and call-to-action are passed as clickable views; the body text is
        // filled but not made clickable.
        val clickable = listOf(bindText(view, R.id.adHeadline, ad.adHeadline), bindText(view, R.id.adCallToAction, ad.adCallToAction))
        bindText(view, R.id.adBody, ad.adBodyText)
        ad.registerViewForInteraction(view, if (isLarge) view.findViewById<MediaView>(R.id.adMedia) else null, clickable)
    }

    private fun bindText(view: View, id: Int, text: String?): TextView =
        view.findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
}
