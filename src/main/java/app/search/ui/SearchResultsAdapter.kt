/*
 * Shows a mixed list of search results in a RecyclerView: section headers, topic tags, magazines,
 * general results, stories, "see more" rows, and loading, empty and footer rows. The caller
 * supplies SearchListItem lists through setItems, appendItems or insertItemsAt. getItemViewType
 * reads each item's own viewType, onCreateViewHolder turns that number into a holder, and
 * onBindViewHolder casts the item to the class that holder expects. Each holder keeps the item it
 * last bound so its click listener can pass it to the constructor callbacks. Binding the last row,
 * when that row is a story, asks the caller for more results through reachEndOfList.
 */
package app.search.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.ads.ImageManager
import app.ads.ViewContextUtils

import app.res.AppIntegers
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds

import flipboard.gui.FLBusyView
import flipboard.gui.FLMediaView
import flipboard.gui.TopicTagView
import flipboard.gui.UsernameTextView
import flipboard.gui.section.AttributionUtil
import flipboard.gui.section.ItemOpener
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.service.Section

import util.ColorUtils
import util.ObservableUtils
import util.StringFormatter

/**
 * Every click and paging signal leaves the adapter through these callbacks. The adapter itself
 * never fetches results or changes its list in response to a click.
 */
class SearchResultsAdapter(
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClicked: (Int, SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced with a new list on each change rather than changed in place. A list handed to
     * setItems is kept as given.
     */
    private var items = listOf<SearchListItem>()

    /**
     * Builds old items followed by added items and returns the new list. The offset is read before
     * the reassignment. For example, with 10 items and 4 added, rows 10 to 13 are reported as
     * inserted.
     */
    fun appendItems(addedItems: List<SearchListItem>): List<SearchListItem> {
        val offset = itemCount
        items = mutableListOf<SearchListItem>().apply {
            addAll(items)
            addAll(addedItems)
        }

        notifyItemRangeInserted(offset, addedItems.size)
        return items
    }

    /**
     * Replaces the single row at position with moreItems. itemCount still reads the old list
     * inside apply. For example, with 5 items, position 2 and 3 new items, the list is take(2),
     * then the 3 new items, then takeLast(5 - 3 = 2), giving 7 rows. position must be a valid
     * index.
     */
    fun insertItemsAt(moreItems: List<SearchListItem>, position: Int): List<SearchListItem> {
        items = mutableListOf<SearchListItem>().apply {
            addAll(items.take(position))
            addAll(moreItems)
            addAll(items.takeLast(itemCount - (position + 1)))
        }
        // The change is reported as a removal of the replaced row followed by an insertion of the
        // new range starting at the same index.
        notifyItemRemoved(position)
        notifyItemRangeInserted(position, moreItems.size)
        return items
    }

    fun setItems(resultItems: List<SearchListItem>) {
        items = resultItems
        // Gives no per-row animations; every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * Each item's viewType must match one of the numbers in onCreateViewHolder, and the item must
     * be the class that holder's bind casts to. Otherwise the cast in onBindViewHolder throws.
     */
    override fun getItemViewType(position: Int) = items[position].viewType

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // Empty, loading and footer holders fall through here unbound, because their layouts show
        // no item data.
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(item as HeaderItem)
            }
            is MoreViewHolder -> {
                holder.bind(item as MoreItem, position)
            }
            is NavigateMoreViewHolder -> {
                holder.bind(item as NavigateMoreItem)
            }
            is TopicTagViewHolder -> {
                holder.bind(item as TopicTagListItem, position)
            }
            is MagazineViewHolder -> {
                holder.bind(item as MagazineItem, position)
            }
            is StoryViewHolder -> {
                holder.bind(item as StoryItem, position)
            }
            is GeneralViewHolder -> {
                holder.bind(item as GeneralItem, position)
            }
        }
    }

    /**
     * Types 2 and 7 have no entry of their own and reach the general layout, as does any unlisted
     * number.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        0 -> TopicTagViewHolder(parent)
        1 -> MagazineViewHolder(parent)
        3 -> MoreViewHolder(parent)
        4 -> NavigateMoreViewHolder(parent)
        5 -> HeaderViewHolder(parent)
        6 -> EmptyViewHolder(parent)
        8 -> LoadingViewHolder(parent)
        9 -> StoryViewHolder(parent)
        10 -> FooterViewHolder(parent)
        // Any other view type falls back to the general result layout.
        else -> GeneralViewHolder(parent)
    }

    /**
     * The click reports the position stored at the last bind, not the holder's current adapter
     * position.
     */
    private inner class TopicTagViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_topic_tag, parent, false)
    ) {
        private val topicTagView: TopicTagView = itemView.findViewById(IdRes.search_result_topic_tag)
        private var searchResultItem: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                searchResultItem?.let { item ->
                    onItemClicked.invoke(this@TopicTagViewHolder.position, item)
                }
            }
        }

        /**
         * Stores the result and position before showing the title, so a click always refers to the
         * item now on screen.
         */
        fun bind(topicTagItem: TopicTagListItem, position: Int) {
            val item = topicTagItem.searchResult
            this.searchResultItem = item
            this.position = position
            topicTagView.setTopicText(item.title)
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_magazine, parent, false)
    ) {
        private val imageView: FLMediaView = itemView.findViewById(IdRes.search_result_magazine_image_view)
        private val titleView: TextView = itemView.findViewById(IdRes.search_result_magazine_title_text)
        private val authorView: TextView = itemView.findViewById(IdRes.search_result_magazine_author_text)
        private val metricsView: TextView = itemView.findViewById(IdRes.search_result_magazine_metrics_text)
        private var searchResult: SearchResultItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                val item = searchResult
                if (item != null) {
                    onItemClicked.invoke(position, item)
                }
            }
        }

        /**
         * Loads the cover with a magazine placeholder. The author is formatted with the author
         * format string only when it is present and non-empty; otherwise null is passed to
         * setTextOrGone.
         */
        fun bind(magazineItem: MagazineItem, position: Int) {
            val item = magazineItem.searchResult
            this.searchResult = item
            this.position = position
            ImageManager.createRequestBuilder(itemView.context)
                    .placeholderRes(AppIntegers.magazine_placeholder)
                    .setUrl(item.imageURL)
                    .intoMediaView(imageView)
            titleView.text = item.title
            ObservableUtils.setTextOrGone(authorView, item.magazineAuthor?.let { author ->
                if (author.isNotEmpty()) {
                    StringFormatter.format(itemView.context.getString(AppStrings.magazine_author_format), author)
                } else {
                    null
                }
            })
            ObservableUtils.setTextOrGone(metricsView, item.metricsDisplay)
        }
    }

    private class HeaderViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_header, parent, false)
    ) {
        private val titleView: TextView = itemView.findViewById(IdRes.search_result_header_title)
        private val separatorView: View = itemView.findViewById(IdRes.search_result_header_separator)

        fun bind(headerItem: HeaderItem) {
            // Kotlin's uppercase() is locale-invariant, so the header casing does not change with
            // the device language.
            titleView.text = headerItem.title.uppercase()
            separatorView.visibility = if (headerItem.showSeparator) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    }

    /**
     * The click reads adapterPosition at click time rather than the stored position. It does
     * nothing while the holder has no position, for example during a removal.
     */
    private inner class MoreViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_more_item, parent, false)
    ) {
        private val textView: TextView = itemView.findViewById(IdRes.search_result_more_item_text)
        private var moreItem: MoreItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                this@MoreViewHolder.moreItem?.let { seeMoreItem ->
                    val currentPosition = adapterPosition
                    if (currentPosition == RecyclerView.NO_POSITION) return@let
                    // A social row first reports its id and position, then also passes its
                    // navigateUrl on when one exists. Other rows start a search with their query,
                    // id and position.
                    if (seeMoreItem.isSocial) {
                        seeMoreSocial.invoke(seeMoreItem.id, currentPosition)
                        seeMoreItem.navigateUrl?.let { url -> onSocialMoreItemClicked.invoke(url) }
                    } else {
                        seeMoreSearch(seeMoreItem.query, seeMoreItem.id, currentPosition)
                    }

                }
            }
        }

        fun bind(moreItem: MoreItem, position: Int) {
            this.moreItem = moreItem
            this.position = position
            // Social rows show their text as is, while others wrap it in the "see more" format
            // string.
            textView.text = when (moreItem.isSocial) {
                true -> moreItem.text
                else -> StringFormatter.format(itemView.context.resources.getString(AppStrings.search_see_more_format), moreItem.text)
            }
        }
    }

    /**
     * Uses the same layout as MoreViewHolder, but a click only passes the row's url to
     * seeMoreNavigate.
     */
    private inner class NavigateMoreViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_more_item, parent, false)
    ) {
        private val textView: TextView = itemView.findViewById(IdRes.search_result_more_item_text)
        private var moreItem: NavigateMoreItem? = null

        init {
            itemView.setOnClickListener {
                this@NavigateMoreViewHolder.moreItem?.let { seeMoreItem ->
                    seeMoreNavigate(seeMoreItem.url)
                }
            }
        }

        fun bind(moreItem: NavigateMoreItem) {
            this.moreItem = moreItem
            textView.text = StringFormatter.format(itemView.context.resources.getString(AppStrings.search_see_more_format), moreItem.text)
        }
    }

    /**
     * The spinner is tinted and made visible once, when the holder is created, since the row has
     * no data to bind.
     */
    private class LoadingViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_loading, parent, false)
    ) {
        init {
            itemView.findViewById<FLBusyView>(IdRes.search_result_loading_spinner).apply {
                indeterminateDrawable.colorFilter = ColorUtils.colorFilter(parent.context, BackgroundResources.loading_indicator_color)
                visibility = View.VISIBLE
            }
        }
    }

    private class EmptyViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_empty, parent, false)
    )

    private class FooterViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_footer, parent, false))

    /**
     * The click hands over the bound GeneralItem's searchResult together with the position stored
     * at bind time.
     */
    private inner class GeneralViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_general, parent, false)
    ) {
        private val imageView: FLMediaView = itemView.findViewById(IdRes.search_result_general_image_view)
        private val titleView: UsernameTextView = itemView.findViewById(IdRes.search_result_general_title_text)
        private val subtitleView: TextView = itemView.findViewById(IdRes.search_result_general_subtitle_text)
        private var generalItem: GeneralItem? = null
        private var position: Int = 0

        init {
            itemView.setOnClickListener {
                generalItem?.let { general ->
                    onItemClicked.invoke(position, general.searchResult)
                }
            }
        }

        fun bind(generalItem: GeneralItem, position: Int) {
            this.generalItem = generalItem
            this.position = position
            val item = generalItem.searchResult
            // The image size is set on every bind because a recycled holder may move between
            // favicon and non-favicon results.
            val size = itemView.context.resources.getDimensionPixelSize(
                    if (item.isFavicon) {
                        DimenRes.favicon_size
                    } else {
                        DimenRes.general_image_size
                    }
            )
            imageView.layoutParams = imageView.layoutParams.apply {
                width = size
                height = size
            }
            // Without a URL, the placeholder is set directly. This keeps a recycled view from
            // showing the previous result's image.
            if (item.imageURL != null) {
                ImageManager.createRequestBuilder(itemView.context)
                        .placeholderRes(AppIntegers.search_result_placeholder)
                        .setUrl(item.imageURL)
                        .intoMediaView(imageView)
            } else {
                imageView.getOrCreateImageView().setImageResource(AppIntegers.search_result_placeholder)
            }
            titleView.text = item.title
            titleView.setVerifiedType(item.verifiedType)
            ObservableUtils.setTextOrGone(subtitleView, item.description)
        }
    }

    private inner class StoryViewHolder(parent: ViewGroup)
        : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(ResourceIds.search_result_story, parent, false)
    ) {
        private val imageView: FLMediaView = itemView.findViewById(IdRes.search_result_story_image_view)
        private val titleView: TextView = itemView.findViewById(IdRes.search_result_story_title_text)
        private val attributionView: TextView = itemView.findViewById(IdRes.search_result_story_attribution_text)
        private var postItem: PostItem<FeedItem>? = null
        private var section: Section? = null

        /**
         * A click opens the post only after both the post and its section have been bound. It tags
         * the open with the "main_search" source and anchors it to this row.
         */
        init {
            itemView.setOnClickListener {
                postItem?.let { item ->
                    section?.let { section ->
                        ItemOpener.open(
                                item,
                                section,
                                0,
                                activity = ViewContextUtils.getActivity(itemView),
                                launchedByRemote = false,
                                anchorView = itemView,
                                source = "main_search"
                        )
                    }
                }
            }
        }

        /**
         * The section is set before the attribution is built from it. The postItem is stored
         * before its legacy item is read for the attribution text.
         */
        fun bind(storyItem: StoryItem, position: Int) {
            section = storyItem.section
            val item = storyItem.postItem
            titleView.text = item.title
            // When the post has no images, no request is made and the image view is cleared.
            val image = item.legacyItem.availableImage
            if (image != null) {
                ImageManager.createRequestBuilder(itemView.context)
                        .setImage(image)
                        .intoMediaView(imageView)
            } else {
                // Clearing the drawable keeps a recycled holder from showing an image from an
                // earlier story.
                imageView.getOrCreateImageView().setImageDrawable(null)
            }
            postItem = item
            val linkEnabledColor = ObservableUtils.resolveColor(itemView.context, ColorRes.link_enabled_color)
            val attributionText = AttributionUtil.buildAttribution(itemView.context, section, postItem?.legacyItem, linkEnabledColor, true, false, false)
            ObservableUtils.setTextOrGone(attributionView, attributionText)
            // Only story rows trigger paging. If the last row is another type, reachEndOfList is
            // not called from binding.
            if (position == items.size - 1) {
                // Posting defers the callback until after the current bind and layout pass.
                // RecyclerView rejects adapter changes made during that pass, and the callback may
                // add items.
                itemView.post {
                    reachEndOfList.invoke()
                }
            }
        }
    }
}
