package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Holds a sideways-scrolling row inside the vertical home list: a sideways drag stays with the row
 * while the row can still scroll that way, any other drag goes to the outer list.
 */
class NestedScrollableHost @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private var startX = 0f
    private var startY = 0f

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val child = getChildAt(0)
        if (child != null) {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = e.x
                    startY = e.y
                    parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.x - startX
                    parent.requestDisallowInterceptTouchEvent(
                        abs(dx) > abs(e.y - startY) && child.canScrollHorizontally(if (dx < 0) 1 else -1),
                    )
                }
            }
        }
        return super.onInterceptTouchEvent(e)
    }
}
