/*
 * Shows a paged list of FeedSectionLink rows in which each row's subhead chooses its look: a
 * shared placeholder marks a loading footer, a marker string marks a follower-count header, and
 * any other value is a plain section link. appendItems removes a trailing footer, inserts new
 * links and re-adds the footer while more items are expected, notifying the RecyclerView of each
 * change. Binding the footer calls the load-more callback, so paging is driven by the footer being
 * bound. The follower count, self-profile flag and user name are read only at bind time, so later
 * setter calls show once the header is bound again.
 */
package app.feed.sections

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.ImageManager
import util.ObservableUtils
import util.StringFormatter
import flipboard.gui.UsernameTextView
import flipboard.gui.ViewUtils
import flipboard.model.FeedSectionLink
import app.res.AppIntegers
import app.res.AppStrings
import app.res.IdRes
import app.res.LayoutRes

/**
 * An [RecyclerView.Adapter] used to show section links.
 */
class SectionLinkAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Placeholder row kept at the end of the list while more items are being loaded
    private val loadingItem: FeedSectionLink
    private val items: MutableList<FeedSectionLink> = mutableListOf()
    var onLoadMore: (() -> Unit)? = null
        private set
    private var currentUserName: String? = "user"
    private var followerCount: Int = 0
    private var isSelfProfile: Boolean = true

    var onItemClick: ((FeedSectionLink) -> Unit)? = null
        private set

    init {
        loadingItem = FeedSectionLink()
        // The marker goes in subhead because getItemViewType reads it there; isShowingEmptyState
        // compares this exact instance by identity.
        loadingItem.subhead = ITEM_TYPE_LOADING
    }

    /**
     * Appends the given list of [FeedSectionLink] to the current items list.
     * @param listToAppend the list of new [FeedSectionLink] to add to the current items list.
     */
    fun appendItems(listToAppend: List<FeedSectionLink>, isLoadingMoreItems: Boolean) {
        // Drop the old footer first so new links land before it rather than after it.
        if (items.isNotEmpty() && items.last() == loadingItem) {
            items.removeLast()
            // After removeLast the size equals the footer's old index: with 5 rows and the footer
            // at 4, the size becomes 4 and notifyItemRemoved(4) is sent.
            notifyItemRemoved(items.size)
        }

        if (listToAppend.isNotEmpty()) {
            // The insert starts at the old end: with 4 links and 3 appended, the range reported is
            // position 4, count 3.
            val currentListSize = items.size
            items.addAll(listToAppend)
            notifyItemRangeInserted(currentListSize, listToAppend.size)
        }

        // The footer comes back only when the caller says more will load, so the final page ends
        // without a footer.
        if (isLoadingMoreItems) {
            items.add(loadingItem)
            notifyItemInserted(items.size - 1)
        }
    }

    fun setOnLoadMoreCallback(callback: (() -> Unit)?) {
        onLoadMore = callback
    }

    val isShowingEmptyState: Boolean
        get() {
            // A list holding only the footer still counts as empty, so a first load in progress
            // reads as the empty state.
            return itemCount == 0 || (itemCount == 1 && items[0] === loadingItem)
        }

    fun setFollowerCount(followerCount: Int) {
        this.followerCount = followerCount
    }

    fun setSelfProfile(isCurrentUserProfile: Boolean) {
        this.isSelfProfile = isCurrentUserProfile
    }

    fun setItemClickListener(onItemClick: ((FeedSectionLink) -> Unit)?) {
        this.onItemClick = onItemClick
    }

    fun setCurrentUserName(userName: String?) {
        this.currentUserName = userName
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Any subhead other than the two markers, including null, gives a section link row.
        return when (item.subhead) {
            ITEM_TYPE_LOADING -> LOADING_ITEM_VIEW_TYPE
            ITEM_TYPE_FOLLOWERS_COUNT -> FOLLOWERS_COUNT_ITEM_VIEW_TYPE
            else -> SECTION_LINK_VIEW_TYPE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            // Each bind of the footer calls onLoadMore again, including when the footer is rebound
            // after scrolling away and back.
            LOADING_ITEM_VIEW_TYPE -> {
                (holder as LoadingViewHolder).runLoadMore()
            }
            FOLLOWERS_COUNT_ITEM_VIEW_TYPE -> {
                (holder as FollowersCountViewHolder).bindCount(
                    currentUserName,
                    isSelfProfile,
                    followerCount
                )
            }
            SECTION_LINK_VIEW_TYPE -> {
                (holder as SectionViewHolder).bind(items[position])
            }
            else -> { /* no-op */
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADING_ITEM_VIEW_TYPE -> LoadingViewHolder(parent)
            // Any view type other than the two special ones falls back to a section link holder.
            FOLLOWERS_COUNT_ITEM_VIEW_TYPE -> FollowersCountViewHolder(parent)
            else -> SectionViewHolder(parent)
        }
    }

    private inner class LoadingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutRes.fragment_sectionpage_loading_footer, parent, false)
    ) {

        /**
         * Yields null when no callback has been set, so binding the footer then does nothing.
         */
        fun runLoadMore(): Unit? {
            return onLoadMore?.invoke()
        }
    }

    private inner class FollowersCountViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutRes.fragment_sectionpage_followers_count, parent, false)
    ) {

        private val followersCountTextView by ViewUtils.bindView<TextView>(this, IdRes.followers_count_text)
        private val selfSingularLabel by ViewUtils.bindString(itemView, AppStrings.follower_count_self_singular)
        private val selfPluralLabel by ViewUtils.bindString(itemView, AppStrings.follower_count_self_plural)
        private val otherSingularLabel by ViewUtils.bindString(itemView, AppStrings.follower_count_other_singular)
        private val otherPluralLabel by ViewUtils.bindString(itemView, AppStrings.follower_count_other_plural)

        fun bindCount(currentUserName: String?, isSelfProfile: Boolean, followerCount: Int) {
            // With self-profile and 1 follower, the singular label is shown unformatted. With
            // self-profile and 3 followers, the plural label is formatted with 3. For another user
            // with 0 followers, the plural label is formatted with 0 and the name.
            followersCountTextView.text = if (isSelfProfile) {
                if (followerCount == 1) {
                    selfSingularLabel
                } else {
                    StringFormatter.format(selfPluralLabel, followerCount)
                }
            } else {
                // A null name falls back to "user", the same default as the adapter field.
                val userName = currentUserName ?: "user"
                if (followerCount == 1) {
                    StringFormatter.format(otherSingularLabel, userName)
                } else {
                    StringFormatter.format(otherPluralLabel, followerCount, userName)
                }
            }
        }
    }

    private inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(LayoutRes.fragment_sectionpage_stream_item, parent, false)
    ) {

        /**
         * Holders are reused, so the last bound link is kept here so that a click reports the row
         * currently shown.
         */
        private var boundLink: FeedSectionLink? = null
        private val titleTextView by ViewUtils.bindView<UsernameTextView>(this, IdRes.titleTextView)
        private val descriptionTextView by ViewUtils.bindView<TextView>(this, IdRes.descriptionTextView)
        private val avatarImageView by ViewUtils.bindView<ImageView>(this, IdRes.avatar_image)

        init {
            // The listener is set once per holder but reads onItemClick at click time, so a later
            // setItemClickListener also reaches holders that already exist.
            itemView.setOnClickListener {
                boundLink?.let { link -> onItemClick?.invoke(link) }
            }
        }

        fun bind(sectionLink: FeedSectionLink) {
            boundLink = sectionLink
            titleTextView.setText(sectionLink.title)
            titleTextView.setVerifiedType(sectionLink.verifiedType)
            ObservableUtils.setText(descriptionTextView, sectionLink.description)

            val context = avatarImageView.context
            // The avatar loads through the disk-cache image pipeline, showing the placeholder
            // until the image arrives.
            ImageManager.diskCacheOf(context)
                .fitCenter()
                .placeholder(AppIntegers.avatar_placeholder)
                .load(sectionLink.image)
                .into(avatarImageView)
        }
    }

    private companion object {

        /**
         * The view types only need to be distinct. The subhead strings below are what
         * getItemViewType maps to them.
         */
        private const val LOADING_ITEM_VIEW_TYPE = 0
        private const val FOLLOWERS_COUNT_ITEM_VIEW_TYPE = 1
        private const val SECTION_LINK_VIEW_TYPE = 2
        private const val ITEM_TYPE_LOADING = "loadingRow"
        private const val ITEM_TYPE_FOLLOWERS_COUNT = "magazineFollowerCount"
    }
}
