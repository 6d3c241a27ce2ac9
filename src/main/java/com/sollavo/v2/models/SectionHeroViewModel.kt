package com.sollavo.v2.models

import android.os.Handler
import android.os.Looper

/** Times the hero carousel: one pending switch at a time, none while stopped. */
class SectionHeroViewModel {
    var isStopped = false
    private val handler = Handler(Looper.getMainLooper())

    fun switchWithDelay(delay: Number, position: Int, onSwitch: (Int) -> Unit) {
        clear()
        handler.postDelayed({ if (!isStopped) onSwitch(position) }, delay.toLong())
    }

    fun clear() {
        handler.removeCallbacksAndMessages(null)
    }
}
