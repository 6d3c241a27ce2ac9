/*
 * One shared instance holds the playlist state. setupList picks the post type from the player type
 * and the source from the activity, registers for posts notifications, and returns an adapter
 * filled with whatever the data store already holds. Each later posts notification re-reads the
 * store for that type and source and pushes the list into the adapter. The listener is shared
 * state that other classes reach through getListener.
 */
package com.sollavo.v2.utils

import android.content.Context
import com.sollavo.core.clients.DataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.DrawerBaseActivity
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.view.MiniPlayerView

/**
 * The full player's playlist: the posts of the screen's page source (videos for the video player, shows
 * otherwise) from SollavoDataStore, listed by a GenericListAdapter that is refilled when they arrive.
 * The listener set here also takes the voice search results (SpeechToTextUtil).
 */
class FullPlayerUtils private constructor() : DataStore.ModelsListener {
    var posts: List<PostModel>? = null
        private set
    private var listener: GenericListAdapter.GenericListListener? = null
    private var adapter: GenericListAdapter? = null
    private var type = PostsModel.Type.SHOWS
    /**
     * The text "null" is the key used when the context is not a DrawerBaseActivity or has no page
     * source.
     */
    private var source = "null"

    fun setListener(listener: GenericListAdapter.GenericListListener?) {
        this.listener = listener
    }

    fun getListener() = listener

    fun setupList(context: Context, listener: GenericListAdapter.GenericListListener,
                  playerType: MiniPlayerView.PlayerType?): GenericListAdapter? {
        this.listener = listener
        type = if (playerType == MiniPlayerView.PlayerType.VIDEOPLAYER) PostsModel.Type.VIDEOS else PostsModel.Type.SHOWS
        source = (context as? DrawerBaseActivity)?.pageSourceValue ?: "null"
        Logger.logD("$TAG: setup list of $type posts for page source $source")
        // Registered before the read, so posts arriving after it still reach onModelFetched.
        SollavoDataStore.getInstance().registerListener(this, SollavoDataStore.POSTS_NOTIFICATION)
        posts = SollavoDataStore.getInstance().getPosts(type, source, false)?.posts
        return GenericListAdapter(posts ?: emptyList(), listener).also { adapter = it }
    }

    override fun onModelFetched(notificationName: String?, model: Any?) {
        // The notification's model is not used. The store is read again for the current type and
        // source, and a missing document leaves the list unchanged.
        val held = SollavoDataStore.getInstance().getPosts(type, source, false)?.posts ?: return
        Logger.logD("$TAG: ${held.size} $type posts arrived")
        posts = held
        adapter?.posts = held
    }

    override fun onModelFetchFailed(notificationName: String?, error: Throwable?) {
        Logger.logD("$TAG: posts failed to load: $error")
    }

    companion object {
        private const val TAG = "FullPlayerUtils"
        /**
         * Created eagerly, so every caller shares the same listener, adapter, type and source.
         */
        private val instance = FullPlayerUtils()

        @JvmStatic
        fun getInstance() = instance
    }
}
