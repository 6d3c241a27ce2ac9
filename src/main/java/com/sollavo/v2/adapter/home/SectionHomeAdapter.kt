/*
 * Drives a vertically scrolling home feed: an optional hero at position 0, then for each section a
 * title row followed by a row of tiles that either scrolls sideways or wraps into a grid. setFeeds
 * groups the feed's tiles into sections by type and source, keeping an unfiltered copy that search
 * narrows by tile title. Position math assumes two positions per section, shifted by one when
 * position 0 reports a hero type, and getItemType, getItemsCount and getTilePosition all consult
 * that first position. Hero state (type, image, ratio, current show and playing song) decides
 * which hero layout appears and when the list redraws.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.FeedModel.HeroType
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.LikeView
import com.sollavo.v2.view.NestedScrollableHost
import com.sollavo.v2.view.hero.HeroView
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView
import com.sollavo.v2.viewholder.hero.ScrollHeroViewHolder
import com.bralevio.v2.rc.R

class SectionHomeAdapter(
    var fragmentActivity: FragmentActivity,
    lifecycle: Lifecycle,
) : HomeTilesAdapter<HomeViewHolder>(fragmentActivity, lifecycle) {
    /**
     * The sections currently shown, each paired with its tiles; search and convertToPair replace
     * its contents, while originalItems keeps the full grouping.
     */
    private val items = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    /**
     * The full grouping from the last feed or from the constructor; search always filters from
     * here, so a new query never narrows an earlier result.
     */
    private val originalItems = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    private var mCurrentShow: ShowModel? = null
    private var mPlayingSong: SongModel? = null
    /**
     * Null until a feed sets it; while null, getFeedType does not shift positions for a hero slot.
     */
    private var mHeroType: HeroType? = null
    private var mHeroImage: String? = null
    private var mHeroRatio = 0f
    /**
     * Any non-null list, even an empty one, makes position 0 a TYPE_SCROLL_HERO row.
     */
    private var heroesList: ArrayList<HeroItem>? = null
    private var mListener: HomeTilesAdapter.OnItemClickListener? = null
    /**
     * Holds the hero view of the most recently created hero holder; setAllowAdRequest and
     * removeObserver act on this one view.
     */
    private var heroView: RootHeroView? = null
    private var allowAdRequest = false
    /**
     * Two positions per section, without the hero slot, which getItemsCount adds separately.
     */
    private var totalItemsCount = 0
    private var isTileHasMargins = false
    private var isAdAvailable = false

    init {
        try {
            val featuresModel = SollavoDataStore.getInstance().getFeaturesModel()
            if (featuresModel != null) {
                // Tile margins apply only to the three-column layout, and only when the feature
                // flag asks for them.
                val isStaggered = featuresModel.numOfColumns == 3
                isTileHasMargins = isStaggered && featuresModel.useTileMargin
                isAdAvailable = featuresModel.isExtraAdAvailable()
            }
        } catch (npe: NullPointerException) {
            // If reading the features throws a null pointer, margins fall back on and the extra ad
            // off; a plain null model leaves both flags false.
            npe.printStackTrace()
            isTileHasMargins = true
            isAdAvailable = false
        }
    }

    /**
     * Seeds both lists with the same sections so search can start from them, then counts
     * positions; for example, three sections give six.
     */
    constructor(
        fragmentActivity: FragmentActivity,
        lifecycle: Lifecycle,
        items: ArrayList<Pair<SectionModel, ArrayList<TileModel>>>,
    ) : this(fragmentActivity, lifecycle) {
        this.originalItems.addAll(items)
        this.items.addAll(this.originalItems)
        calculateItemsCount()
    }

    override fun createHolder(
        parent: ViewGroup,
        viewType: Int,
    ): HomeViewHolder {
        Log.d("Timing", "onCreateViewHolder")
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val holder: HomeViewHolder
        when (viewType) {
            TYPE_SHOW, TYPE_SONG -> {
                // Both hero paths work alike: the view takes 30% of the screen height, joins the
                // lifecycle as an observer and is stored in heroView, replacing any earlier one.
                heroView = HeroView(parent.context)
                val height: Int = calculateHeroHeight(parent.context)
                var lp: MarginLayoutParams = MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height,
                )
                heroView?.layoutParams = lp
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.removeCornerRadius()
                lifecycle.addObserver(heroView!!)
                holder = HeroViewHolder(heroView!!)
            }

            TYPE_SECTION -> {
                val view = inflater.inflate(
                    R.layout.spinner_item,
                    parent,
                    false,
                )
                // Only a TextView root gets the black, mixed-case section styling;
                // SectionViewHolder likewise sets text only on a TextView.
                if (view is TextView) {
                    view.setTextColor(ContextCompat.getColor(context, R.color.black))
                    view.isAllCaps = false
                    view.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        context.resources
                            .getDimensionPixelSize(
                                R.dimen.section_text_size,
                            ).toFloat(),
                    )
                }
                val params = MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Equal start and end margins line the title up with the tile rows beneath it.
                params.marginStart =
                    context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                params.marginEnd =
                    context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.layoutParams = params
                Logger.logD("${javaClass.simpleName}: onCreateViewHolder. Created SectionViewHolder")
                holder = SectionViewHolder(view)
            }

            TYPE_SCROLL -> {
                val view = inflater.inflate(
                    R.layout.layout_scroll_tiles,
                    parent,
                    false,
                )
                val lpar: MarginLayoutParams = MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Only the start margin is set here; ScrollableViewHolder sets the end margin for
                // each section when it binds.
                lpar.marginStart =
                    context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.layoutParams = lpar
                holder = ScrollableViewHolder(view)
            }

            TYPE_SCROLL_HERO -> {
                heroView = SectionHeroView(parent.context)
                val height: Int = calculateHeroHeight(parent.context)
                var lp: MarginLayoutParams = MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height,
                )
                heroView?.layoutParams = lp
                heroView?.setAdAvailable(isAdAvailable)
                heroView?.removeCornerRadius()
                lifecycle.addObserver(heroView!!)
                // The click callback opens the current show only under a SHOW hero, and only while
                // the clicked position still reports TYPE_SCROLL_HERO.
                holder = ScrollHeroViewHolder(
                    heroView!!,
                    fragmentActivity,
                    heroesList,
                ) { heroView, position ->
                    if (mListener != null && mHeroType == HeroType.SHOW &&
                        getItemViewType(position) == TYPE_SCROLL_HERO
                    ) {
                        mListener!!.onHeroClick(mCurrentShow, heroView)
                    }
                }
            }

            else -> {
                // Unknown view types fall back to the same tile row as TYPE_SCROLL.
                val view = inflater.inflate(
                    R.layout.layout_scroll_tiles,
                    parent,
                    false,
                )
                val lpar: MarginLayoutParams = MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                lpar.marginStart =
                    context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.layoutParams = lpar
                holder = ScrollableViewHolder(view)
            }
        }
        return holder
    }

    /**
     * Takes 30% of the display height, rounded down by integer division; a screen 2400 px tall
     * gives 720 px.
     */
    private fun calculateHeroHeight(context: Context): Int {
        val displayHeight = context.resources.displayMetrics.heightPixels
        return displayHeight * 30 / 100
    }

    /**
     * Counts two positions per section, a title and a tile row, so four sections give eight.
     */
    private fun calculateItemsCount() {
        var count = 0
        for ((_, value) in items) {
            count += 2
        }
        totalItemsCount = count
    }

    @Synchronized
    private fun convertToPair(
        tilesList: ArrayList<TileModel>,
        sectionsList: ArrayList<SectionModel>,
    ) {
        // Rebuilds from scratch, so sections from an earlier feed never linger.
        if (originalItems.size > 0) {
            originalItems.clear()
        }
        Logger.logD("${javaClass.simpleName}: Started filtering the Tiles model to specific section model")
        sectionsList.forEach { it ->
            val filteredList = ArrayList<TileModel>()
            // With collections, a tile needs both a supported type and a source equal to a
            // collection; tiles come out grouped in collection order, so collections [A, B] with
            // tiles b1 (B) and a1 (A) give a1 and then b1.
            if (it.supportedCollections.size > 0) {
                it.supportedCollections.forEach { collection ->
                    tilesList.forEach { tile ->
                        if (it.supportedTypes.contains(tile.type) && collection == tile.source) {
                            filteredList.add(tile)
                        }
                    }
                }
            } else {
                // With no collections listed, the type alone decides, and the feed's tile order is
                // kept.
                tilesList.forEach { tile ->
                    if (it.supportedTypes.contains(tile.type)) {
                        filteredList.add(tile)
                    }
                }
            }
            // Sections whose filter matches nothing are dropped, so every stored tile list holds
            // at least one tile.
            if (!filteredList.isEmpty()) {
                originalItems.add(Pair(it, filteredList))
            }
            // Links the first hero whose openList equals a tile's source to that tile; with
            // several such tiles the last one wins. This runs inside the section loop, so an empty
            // section list leaves heroes unlinked, and heroesList must be set first, as setFeeds
            // does.
            tilesList.forEach {
                heroesList?.firstOrNull { item -> it.source == item.openList }?.relatedTile = it
            }
        }
        // Any search filter is discarded: the visible list resets to the full grouping.
        items.clear()
        items.addAll(originalItems)
        Logger.logD("${javaClass.simpleName}: Finished filtering the Tiles model to specific section model")
        calculateItemsCount()
    }

    /**
     * Position 0 may be a hero; every other position, and position 0 with no hero configured,
     * follows the two-per-section layout.
     */
    override fun getItemType(position: Int): Int {
        if (position == 0 && (mHeroType != null || heroesList != null)) {
            if (heroesList != null) {
                return TYPE_SCROLL_HERO
            }
            // A SHOW or SONG hero with no show or song to display falls back to TYPE_SECTION, the
            // first section title, which then removes the hero slot from getItemsCount.
            return when (mHeroType) {
                HeroType.SHOW -> if (mCurrentShow != null) {
                    TYPE_SHOW
                } else {
                    TYPE_SECTION
                }

                // An IMAGE hero counts as TYPE_SHOW even without an image; HeroViewHolder then
                // chooses between the image and the show.
                HeroType.IMAGE -> TYPE_SHOW

                HeroType.SONG -> when {
                    mPlayingSong != null -> {
                        TYPE_SONG
                    }

                    mCurrentShow != null -> {
                        TYPE_SHOW
                    }

                    else -> {
                        TYPE_SECTION
                    }
                }

                else -> {
                    TYPE_SECTION
                }
            }
        }
        return getFeedType(position)
    }

    /**
     * Adds one slot only when position 0 reports a hero type (show, song or scrolling hero); for
     * example, three sections under a show hero give 6 + 1 = 7.
     */
    override fun getItemsCount(): Int =
        totalItemsCount + (if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) 1 else 0)

    /**
     * Removes the hero slot from an adapter position; with a hero, position 3 becomes 2, the
     * second section's title.
     */
    override fun getTilePosition(position: Int): Int =
        if (getItemViewType(0) != TYPE_SCROLL && getItemViewType(0) != TYPE_SECTION) position - 1 else position

    /**
     * Position 0 counts as a header when the configured hero has something to show or, failing
     * that, when heroesList holds at least one hero.
     */
    override fun isHeader(position: Int): Boolean {
        if (position == 0 && mHeroType != null) {
            var isHero = when (mHeroType) {
                HeroType.SHOW,
                HeroType.IMAGE,
                ->
                    (
                        mCurrentShow != null || !TextUtils.isEmpty(
                            mHeroImage,
                        )
                    )

                HeroType.SONG -> mPlayingSong != null || mCurrentShow != null
                else -> false
            }
            if (!isHero && heroesList != null) {
                Logger.logD("Check for section header")
                isHero = heroesList!!.isNotEmpty()
            }
            return isHero
        }
        // Other positions count as headers when they report a title row or a tile row.
        return getItemViewType(position) == TYPE_SECTION || getItemViewType(position) == TYPE_SCROLL
    }

    override fun setOnItemClickListener(listener: HomeTilesAdapter.OnItemClickListener) {
        mListener = listener
    }

    /**
     * The worker thread posts the update to the main looper, so the fields change on the main
     * thread, where the list reads them, right before the UI is told to redraw.
     */
    override fun setFeeds(
        feedModel: FeedModel?,
        updateAdapter: Boolean,
    ) {
        Logger.logD("SectionsAdapter: set feeds model: ${feedModel != null}")
        feedModel?.let {
            Thread {
                Handler(Looper.getMainLooper()).post {
                    // heroesList is set before convertToPair so that the rebuild can link tiles to
                    // heroes.
                    this.heroesList = feedModel.heroesList
                    val tilesList = feedModel.tiles
                    val sectionsList = feedModel.sections
                    convertToPair(tilesList, sectionsList)
                    val heroType = feedModel.heroType
                    // The setters run without updateAdapters, so there is at most one full redraw,
                    // at the end, and only when updateAdapter is true.
                    setHeroType(heroType)
                    val heroImage = feedModel.heroImage
                    setHeroImage(heroImage)
                    val heroRatio = feedModel.heroRatio
                    setHeroRatio(heroRatio)
                    if (updateAdapter) {
                        this@SectionHomeAdapter.notifyDataSetChanged()
                    }
                }
            }.start()
        }
    }

    private fun setHeroRatio(
        heroRatio: Float,
        updateAdapters: Boolean = false,
    ) {
        // Uses exact float comparison, so only an identical ratio is skipped.
        if (mHeroRatio == heroRatio) return
        mHeroRatio = heroRatio
        if (updateAdapters) notifyDataSetChanged()
    }

    private fun setHeroImage(
        heroImage: String,
        updateAdapters: Boolean = false,
    ) {
        // A repeated value is ignored; a redraw happens here only when updateAdapters is passed as
        // true.
        if (mHeroImage == null || mHeroImage != heroImage) {
            mHeroImage = heroImage
            if (updateAdapters) notifyDataSetChanged()
        } else {
            return
        }
    }

    private fun setHeroType(
        heroType: HeroType,
        updateAdapters: Boolean = false,
    ) {
        // A repeated hero type is ignored, which keeps the position math unchanged.
        if (mHeroType == null || mHeroType != heroType) {
            mHeroType = heroType
            if (updateAdapters) notifyDataSetChanged()
        } else {
            return
        }
    }

    // Each section takes two positions: its title, then its row of tiles.
    private fun getFeedType(position: Int): Int {
        var feedPosition = position
        // The hero slot is removed only when a hero type is set; then adapter position 1 becomes
        // feed position 0.
        if (mHeroType != null) {
            feedPosition = getTilePosition(feedPosition)
        }
        val size = items.size
        var count = 0
        if (size > 0) {
            // Even feed positions are titles and odd ones are tile rows: feed position 3 passes
            // count 2, then falls below count 4 and returns TYPE_SCROLL, while 4 matches count 4
            // and returns TYPE_SECTION.
            do {
                count += 2
                if (feedPosition == 0 || feedPosition == count) return TYPE_SECTION
                if (feedPosition > count) continue
                return TYPE_SCROLL
            } while (count / 2 < size)
        }
        return TYPE_SCROLL
    }

    /**
     * Maps a position to the pair at index position / 2, so a title and the tile row after it
     * share one pair; position 3 gives items[1]. Positions at or beyond twice the section count
     * give null, as does an empty list.
     */
    private fun getProperItem(position: Int): Any? {
        var count = 0
        val size = items.size
        if (size > 0) {
            do {
                count += 2
                if (position < count) {
                    return items[count / 2 - 1]
                }
            } while (count / 2 < size)
        } else {
            return null
        }
        return null
    }

    /**
     * Only even positions map to a section: 0 reads items[0] before any size check, 2k reads
     * items[k].first, and odd positions give null.
     */
    private fun getSectionItem(position: Int): Any? {
        if (position == 0) {
            return items[0].first
        }
        var count = 0
        val size = items.size
        if (size > 0) {
            do {
                count += 2
                if (position == count) return items[count / 2].first
            } while (count / 2 < size)
        } else {
            return null
        }
        return null
    }

    /**
     * A song equal to the stored one changes nothing; otherwise it is stored, and the list redraws
     * unless a hero type other than SONG is set. Passing null while no song is stored still
     * redraws, since the equality check needs a stored song.
     */
    override fun setPlayingSong(song: SongModel?) {
        Log.d(TAG, "setting current song")
        var isSame = false
        if (mPlayingSong != null && mPlayingSong == song) {
            isSame = true
        }
        if (!isSame) {
            mPlayingSong = song
        }
        if ((mHeroType != null && mHeroType != HeroType.SONG) || isSame) {
            return
        }
        Log.d(TAG, "current song is set")
        notifyDataSetChanged()
    }

    /**
     * Two nulls count as the same show, so clearing an already empty show neither stores nor
     * redraws.
     */
    override fun setCurrentShow(show: ShowModel?) {
        Log.d(TAG, "setting current show")
        var isSame = false
        if (show == mCurrentShow) {
            isSame = true
        }
        if (!isSame) {
            mCurrentShow = show
        }
        // The show is stored even under a SONG hero, because SONG falls back to the show when no
        // song is playing. It redraws there only while no song is playing.
        if ((mHeroType != null && mHeroType == HeroType.SONG && mPlayingSong != null) || isSame) {
            return
        }
        Log.d(TAG, "current show is set")
        notifyDataSetChanged()
    }

    /**
     * Detaches only the hero view currently kept in heroView.
     */
    override fun removeObserver() {
        if (heroView != null) {
            lifecycle.removeObserver(heroView!!)
        }
    }

    /**
     * Binds TYPE_SHOW and TYPE_SONG rows; createHolder builds these from a HeroView, so the cast
     * in init holds.
     */
    inner class HeroViewHolder(itemView: View) : HomeViewHolder(itemView) {
        var heroView: HeroView

        init {
            this.heroView = itemView as HeroView
            this.heroView.needToUseMeasuredDimensions(false)
            // Blur is on only when both the app config flag and the client features flag read
            // false.
            val blurBackground: Boolean =
                !AppConfigDataStore.getInstance().isFullSollavoRadioApp &&
                    !SollavoDataStore.getInstance().getClientFeatures().isStretchedHero()
            this.heroView.setBlurBackground(blurBackground)
        }

        /**
         * Clicks open the show only under a SHOW hero and only while this row reports TYPE_SHOW,
         * so IMAGE and SONG heroes never trigger it.
         */
        override fun handleClick(v: View) {
            if (mListener != null && mHeroType == HeroType.SHOW &&
                getItemViewType(adapterPosition) == TYPE_SHOW
            ) {
                mListener!!.onHeroClick(mCurrentShow, heroView)
            }
        }

        override fun onBindView(position: Int) {
            // The ratio is applied on every bind, so a new feed's ratio shows up at the next
            // redraw.
            heroView.setImageRatio(mHeroRatio)
            when (this.itemViewType) {
                // An image is shown only under an IMAGE hero with a non-empty image; otherwise the
                // row shows the current show with its like control.
                TYPE_SHOW -> if (!TextUtils.isEmpty(mHeroImage) &&
                    mHeroType == HeroType.IMAGE
                ) {
                    heroView.hideLikeView()
                    heroView.setImage(mHeroImage)
                } else {
                    heroView.showLikeView()
                    heroView.setShow(mCurrentShow, LikeView.LikeViewState.HOME)
                }

                TYPE_SONG -> heroView.setSong(mPlayingSong, LikeView.LikeViewState.HOME)
            }
        }
    }

    inner class ScrollableViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun handleClick(v: View) {
        }

        override fun onBindView(position: Int) {
            // Anything other than a section and tile-list pair, including null for positions past
            // the end, leaves the row unchanged.
            val item = getProperItem(position)
            if(item !is Pair<*, *>) return
            val (key, value) = item
            if (value !is ArrayList<*>) return
            val view = this.itemView
            // The row is configured only when the inflated root is a NestedScrollableHost.
            if ((view != null) && (view is NestedScrollableHost)) {
                val scrollTiles =
                    view.findViewById<RecyclerView>(R.id.bottomMenuList)
                scrollTiles.layoutDirection =
                    if (LocaleUtils.getInstance().isRtlLocale) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
                if(key !is SectionModel) return
                val scroll: Boolean = key.scroll
                // A scrolling section is one horizontal row; otherwise it is a vertical grid with
                // at most itemsPerRaw columns. Five tiles with itemsPerRaw 3 give three columns
                // over two rows, and two tiles give two columns.
                val spanCount =
                    if (scroll) 1 else if (value.size > key.itemsPerRaw) key.itemsPerRaw else value.size
                val orientation = if (scroll) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
                val layoutManager: GridLayoutManager = object : GridLayoutManager(
                    context,
                    spanCount,
                    orientation,
                    false,
                ) {
                    // Vertical scrolling is off, so vertical drags are left to the outer list.
                    override fun canScrollHorizontally(): Boolean = true

                    override fun canScrollVertically(): Boolean = false
                }
                // Scrolling rows get no end margin, so their tiles run to the edge; grids get the
                // same margin as the start margin set in createHolder.
                val itemViewLp = view.getLayoutParams() as MarginLayoutParams
                itemViewLp.marginEnd =
                    if (scroll) 0 else context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
                view.setLayoutParams(itemViewLp)
                scrollTiles.layoutManager = layoutManager
                (value as ArrayList<TileModel>).let {
                    // A new ScrollTilesAdapter is made on each bind; mListener must be set before
                    // any tile row binds, or the !! throws.
                    scrollTiles.adapter =
                        ScrollTilesAdapter(
                            context,
                            key,
                            value,
                            mListener!!,
                        )
                }
            }
        }
    }

    inner class SectionViewHolder(homeView: View) : HomeViewHolder(homeView) {
        override fun handleClick(v: View) {
        }

        /**
         * The title comes from getSectionItem, so this needs an even position that maps to a
         * section.
         */
        override fun onBindView(position: Int) {
            if (itemView is TextView) {
                val item = getSectionItem(position)
                val sectionItem = item as SectionModel
                (itemView as TextView).text = sectionItem.title
            }
        }
    }

    /**
     * The flag is stored and passed on to the current hero view, if one exists.
     */
    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
        if (heroView != null) {
            heroView?.setAllowAdRequest(allowAdRequest)
        }
    }

    /**
     * Matches tile titles without regard to case, so "rock" matches "Rock Hits". Sections with no
     * matching tile are dropped, and an empty query restores every section. A later feed replaces
     * the result.
     */
    override fun search(query: String) {
        val isEmpty = TextUtils.isEmpty(query)
        val resultList: ArrayList<Pair<SectionModel, ArrayList<TileModel>>> = ArrayList()
        if (!isEmpty) {
            originalItems.forEach {
                val filteredList =
                    it.second
                        .filter { it.title.contains(query, true) }
                        .toCollection(ArrayList())
                if (!filteredList.isEmpty()) {
                    Logger.logD("Add filtered list for the section")
                    resultList.add(
                        Pair(
                            it.first,
                            ArrayList(filteredList),
                        ),
                    )
                }
            }
        } else {
            resultList.clear()
            resultList.addAll(originalItems)
        }
        items.clear()
        items.addAll(resultList)
        // Positions are recounted before the full redraw, since the number of sections may have
        // changed.
        calculateItemsCount()
        notifyDataSetChanged()
    }

    companion object {
        /**
         * View type codes; only position 0 can hold TYPE_SHOW, TYPE_SONG or TYPE_SCROLL_HERO.
         */
        private const val TYPE_SHOW = 0
        private const val TYPE_SONG = 1
        private const val TYPE_SECTION = 3
        private const val TYPE_SCROLL = 4
        private const val TYPE_SCROLL_HERO = 5
        private val TAG: String = SectionHomeAdapter::class.java.simpleName
    }
}
