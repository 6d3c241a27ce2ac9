package com.sollavo.v2.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.ui.ads.AdsManager
import com.sollavo.v2.utils.ConsentUtils

/**
 * Base of every screen: asks for ad consent once per process and lets AdsManager show its ads on
 * the screen, through the hooks the screens override.
 */
abstract class TrackableActivity : AppCompatActivity() {

    abstract fun getScrollView(): RecyclerView?

    open fun isPlaying(): Boolean = false

    open fun isFloatingPage(): Boolean = false

    open fun isMainScreen(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first screen of the process asks for consent before any ad loads.
        if (!consentChecked) {
            consentChecked = true
            ConsentUtils(this).checkConsent()
        }
    }

    override fun onResume() {
        super.onResume()
        AdsManager.onScreenResumed(this)
    }

    override fun onDestroy() {
        if (isMainScreen() && isFinishing) AdsManager.destroy()
        super.onDestroy()
    }

    companion object {
        internal var consentChecked = false
    }
}
