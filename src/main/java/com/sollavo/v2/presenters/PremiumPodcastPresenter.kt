package com.sollavo.v2.presenters

import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.utils.Logger

/**
 * Hands the premium podcasts screen the podcasts (show posts) of its list source, now when the data
 * store holds them, else once they are fetched.
 */
class PremiumPodcastPresenter(
    private val listSource: String?,
    private val onPodcasts: (List<PostModel>) -> Unit
) : DataStore.ModelsListener {

    fun start() {
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.POSTS_NOTIFICATION)
        SollavoDataStore.getInstance().getPosts(PostsModel.Type.SHOWS, listSource, false)?.let { onPodcasts(it.posts.orEmpty()) }
    }

    fun stop() {
        SollavoDataStore.getInstance().unregisterListener(this, SollavoDataStore.POSTS_NOTIFICATION)
    }

    override fun onModelFetched(notificationName: String?, model: Any?) {
        // Posts of every source share the notification: only this source's document is taken.
        val posts = SollavoDataStore.getInstance().getPosts(PostsModel.Type.SHOWS, listSource, false)
        if (posts != null && posts === model) onPodcasts(posts.posts.orEmpty())
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("$TAG: podcasts of $listSource failed: ${error?.message}")
    }

    companion object {
        private const val TAG = "PremiumPodcastPresenter"
        const val PREMIUM_TITLE_KEY = "PremiumPodcastPresenter.PREMIUM_TITLE_KEY"
        const val PREMIUM_DESCRIPTION_KEY = "PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY"
        const val PREMIUM_IMAGE_KEY = "PremiumPodcastPresenter.PREMIUM_IMAGE_KEY"
        const val PREMIUM_LIST_SOURCE_KEY = "PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY"
        const val PREMIUM_SKU_NAME_KEY = "PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY"
    }
}
