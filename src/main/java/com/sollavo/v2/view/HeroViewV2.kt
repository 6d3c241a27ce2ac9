package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.facebook.drawee.drawable.ScalingUtils
import com.sollavo.v2.view.hero.HeroView
import com.bralevio.v2.rc.R

/** The full player's hero: the show's cover, whose texts the description page can take over. */
class HeroViewV2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : HeroView(context, attrs) {

    fun setShowInfoVisibility(visible: Boolean) {
        heroTitle.visibility = if (visible) View.VISIBLE else View.GONE
        heroSubtitle.visibility = heroTitle.visibility
    }

    /** The whole cover is shown, over the album placeholder until it loads. */
    fun configureHeroImage() {
        heroImage.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        heroImage.hierarchy.setPlaceholderImage(R.drawable.album_cover_placeholder, ScalingUtils.ScaleType.FIT_CENTER)
    }
}
