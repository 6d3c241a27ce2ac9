package com.sollavo.v2.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.models.Model
import com.sollavo.core.models.Rating
import com.sollavo.core.utils.LocaleUtils

/** Like and dislike buttons of a hero; the rating is kept by a LikeDislikeManager. */
class LikeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), LikeDislikeManager.LikeDislikeManagerListener {

    enum class LikeViewState { FULL_PLAYER, HOME }

    private val like = ImageView(context)
    private val dislike = ImageView(context)
    private val manager = LikeDislikeManager(this)

    init {
        like.setImageResource(android.R.drawable.arrow_up_float)
        dislike.setImageResource(android.R.drawable.arrow_down_float)
        listOf(like to Rating.LIKE, dislike to Rating.DISLIKE).forEach { (view, rating) ->
            addView(view)
            view.setOnClickListener {
                manager.changeLikeState(rating)
                manager.manageLikeState()
            }
        }
        showState(Rating.IDLE)
    }

    fun setModel(model: Model?, state: LikeViewState) {
        // On the home hero the buttons sit on the image, so they are white; the full player's are black.
        val color = if (state == LikeViewState.HOME) Color.WHITE else Color.BLACK
        like.setColorFilter(color)
        dislike.setColorFilter(color)
        showState(Rating.IDLE)
        model?.let { manager.favModel = it }
    }

    override fun onManagedLikeState(mState: Rating?, withMessage: Boolean) {
        showState(mState)
        if (withMessage && manager.resId > 0) {
            Toast.makeText(context, LocaleUtils.getInstance().getString(manager.resId), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showState(rating: Rating?) {
        like.alpha = if (rating == Rating.LIKE) 1f else 0.5f
        dislike.alpha = if (rating == Rating.DISLIKE) 1f else 0.5f
    }
}
