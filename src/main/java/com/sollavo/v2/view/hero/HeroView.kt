package com.sollavo.v2.view.hero

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.v2.view.LikeView
import com.bralevio.v2.rc.R

/**
 * Hero banner showing a show, a song or a plain image, with the like buttons. With the blurred
 * background on, the whole image sits over a blurred copy of itself; otherwise it fills the hero.
 */
open class HeroView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RootHeroView(context, attrs) {

    // Assigned in findViews, which runs from the base constructor: no initializers here.
    protected lateinit var heroImage: SimpleDraweeView
    protected lateinit var heroTitle: TextView
    protected lateinit var heroSubtitle: TextView
    private lateinit var heroBackground: SimpleDraweeView
    private lateinit var likeView: LikeView
    private var blurBackground = false
    private var useMeasuredDimensions = true

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {}

    override fun layoutID() = R.layout.layout_hero_view

    override fun findViews(context: Context) {
        heroImage = findViewById(R.id.heroImage)
        heroTitle = findViewById(R.id.heroTitle)
        heroSubtitle = findViewById(R.id.heroSubtitle)
        heroBackground = findViewById(R.id.heroBackground)
        likeView = findViewById(R.id.heroLikeView)
    }

    fun setBlurBackground(blur: Boolean) {
        blurBackground = blur
        heroBackground.visibility = if (blur) View.VISIBLE else View.GONE
        heroImage.hierarchy.setActualImageScaleType(
            if (blur) ScalingUtils.ScaleType.FIT_CENTER else ScalingUtils.ScaleType.CENTER_CROP,
        )
    }

    /** With false the image keeps the ratio given by setImageRatio instead of filling the hero. */
    fun needToUseMeasuredDimensions(use: Boolean) {
        useMeasuredDimensions = use
    }

    fun setImageRatio(ratio: Float) {
        if (useMeasuredDimensions || ratio <= 0f) return
        heroImage.layoutParams.height = LayoutParams.WRAP_CONTENT
        heroImage.aspectRatio = ratio
    }

    fun setImage(url: String?) {
        setTexts(null, null)
        loadImage(url)
    }

    open fun setShow(show: ShowModel?, state: LikeView.LikeViewState) {
        setTexts(show?.name, show?.summary)
        loadImage(show?.imageUrl)
        likeView.setModel(show, state)
    }

    open fun setSong(song: SongModel?, state: LikeView.LikeViewState) {
        setTexts(song?.title, song?.artist)
        loadImage(song?.imageUrl)
        likeView.setModel(song, state)
    }

    fun hideLikeView() {
        likeView.visibility = View.GONE
    }

    fun showLikeView() {
        likeView.visibility = View.VISIBLE
    }

    private fun setTexts(title: String?, subtitle: String?) {
        heroTitle.text = title
        heroSubtitle.text = subtitle
    }

    private fun loadImage(url: String?) {
        heroImage.setImageURI(url)
        if (!blurBackground || url == null) return
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setPostprocessor(IterativeBoxBlurPostProcessor(25))
            .build()
        heroBackground.controller = Fresco.newDraweeControllerBuilder()
            .setImageRequest(request)
            .setOldController(heroBackground.controller)
            .build()
    }
}
