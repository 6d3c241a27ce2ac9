package com.sollavo.v2.utils

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Alternates a hero between its content and its ad every SWITCH_DELAY ms on the main looper. The
 * type handed to onSwitch is what was on top: HEROVIEW (now show the ad), then AD (now the hero).
 */
class HeroAdSwitcher(context: Context, private val onSwitch: (TopContainerType) -> Unit) {

    enum class TopContainerType { AD, HEROVIEW }

    private val handler = Handler(Looper.getMainLooper())
    private var onTop = TopContainerType.HEROVIEW
    private var cleared = false

    private val switchTask = object : Runnable {
        override fun run() {
            onSwitch(onTop)
            onTop = if (onTop == TopContainerType.AD) TopContainerType.HEROVIEW else TopContainerType.AD
            handler.postDelayed(this, SWITCH_DELAY)
        }
    }

    init {
        setup(true)
    }

    /** true (re)starts the timer, false pauses it. */
    fun setup(start: Boolean) {
        handler.removeCallbacks(switchTask)
        if (start && !cleared) handler.postDelayed(switchTask, SWITCH_DELAY)
    }

    /** Ends the timer for good. */
    fun clearTimer() {
        cleared = true
        handler.removeCallbacks(switchTask)
    }

    companion object {
        const val SWITCH_DELAY = 5000L
    }
}
