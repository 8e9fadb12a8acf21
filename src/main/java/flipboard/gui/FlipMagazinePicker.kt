/*
 * Builds a vertical list from which the user picks a magazine or community to flip content into.
 * The constructor fills a list of sealed UI items: a header, a create-new row, the user's
 * magazines other than the current section, and three suggested magazines when none remain. It
 * then fetches communities in the background and appends them. The adapter maps each item's type
 * to one of four view holders. Tapping a magazine calls flipInTo, while the create and suggested
 * rows open the magazine creation screen. The init block and the adapter share the items list.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ads.ImageManager
import util.bindTo
import app.ads.ViewContextUtils

import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.Magazine
import flipboard.service.AppPromptManager
import flipboard.service.MagazineVisibility
import flipboard.service.FlipboardManager

import io.reactivex.schedulers.Schedulers

import app.res.R

import reactive.SimpleObserver as ObserverAdapter

import util.ColorUtils
import util.observeOnMain

import java.util.Locale

class FlipMagazinePicker(
    private val activity: FlipboardActivity,
    sectionId: String?,
    private val flipInTo: (Magazine) -> Unit
) {

    /**
     * Declared before contentView because property initializers run in order and contentView's
     * apply block reads this adapter.
     */
    private val adapter = FlipItemAdapter()
    /**
     * The view the caller places in its UI; it shows every row the adapter produces.
     */
    val contentView: RecyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ViewContextUtils.findActivity(this), LinearLayoutManager.VERTICAL, false)
        adapter = this@FlipMagazinePicker.adapter
    }

    /**
     * Read by every adapter callback. It refers to the same mutable list built in init, so
     * communities appended there are visible here before the adapter is notified.
     */
    private var items: List<FlipUiItem> = emptyList()

    /**
     * The type value is what getItemViewType returns, and it selects the holder in
     * onCreateViewHolder.
     */
    private sealed class FlipUiItem(val type: Int) {
        class HeaderItem(val title: String) : FlipUiItem(VIEW_TYPE_HEADER)
        // Rendered as the create-new-magazine row; the section id is forwarded to the creation
        // screen.
        class CurrentSectionItem(val currentSectionId: String?) : FlipUiItem(VIEW_TYPE_MAGAZINE_CREATE)
        // Carries everything the creation screen needs to prefill a suggested magazine: the title,
        // the visibility and the current section.
        class SuggestedMagazineItem(
            @StringRes val titleStringResId: Int,
            @ColorRes val tileColorResId: Int,
            val magazineVisibility: MagazineVisibility,
            val currentSectionId: String?
        ) : FlipUiItem(VIEW_TYPE_SUGGESTED_MAGAZINE)
        class MagazineItem(val magazine: Magazine) : FlipUiItem(VIEW_TYPE_MAGAZINE)
    }

    init {
        val flipUIItems = mutableListOf<FlipUiItem>().apply {
            add(FlipUiItem.HeaderItem(activity.resources.getString(R.string.magazines)))
            add(FlipUiItem.CurrentSectionItem(sectionId))
            val user = FlipboardManager.instance.user
            // Leaves out the magazine whose remoteid equals the current section. For example, if
            // the user's only magazine is the current section, the filtered list is empty.
            val magazines = user.magazines.filter { it.remoteid != sectionId }
            val magazineUiItems = magazines.map { FlipUiItem.MagazineItem(it) }
            addAll(magazineUiItems)
            // Suggestions depend on the filtered list, so in that one-magazine example the three
            // suggestions still appear.
            if (magazines.isEmpty()) {
                add(FlipUiItem.HeaderItem(activity.getString(R.string.suggested_magazines_to_make)))
                add(
                    FlipUiItem.SuggestedMagazineItem(
                        R.string.flipboard_leadership_title,
                        R.color.avatar_tile_green,
                        MagazineVisibility.publicMagazine,
                        sectionId
                    )
                )
                add(
                    FlipUiItem.SuggestedMagazineItem(
                        R.string.music_lovers_title,
                        R.color.avatar_tile_orange,
                        MagazineVisibility.publicMagazine,
                        sectionId
                    )
                )
                add(
                    FlipUiItem.SuggestedMagazineItem(
                        R.string.people_strong_title,
                        R.color.avatar_tile_purple,
                        MagazineVisibility.publicMagazine,
                        sectionId
                    )
                )
            }
        }
        items = flipUIItems
        // The adapter already exists, so the initial rows are shown at once without waiting for
        // the network call below.
        adapter.notifyDataSetChanged()

        // The user's communities are appended below the magazines once they have loaded
        val flipboardManager = FlipboardManager.instance
        // The request for the user's communities runs on the IO scheduler.
        val observable = flipboardManager.flapClient.api.getCommunities(flipboardManager.user.uid)
            .subscribeOn(Schedulers.io())
        // The list is mutated and the adapter notified only after observeOnMain, so those steps
        // happen on the main thread.
        observable.bindTo(contentView).observeOnMain().doOnNext { communitiesList ->
            communitiesList.communities?.let { communities ->
                val communityUiItems = communities.filter { it.remoteid != sectionId }.apply {
                    if (isNotEmpty()) {
                        // The header is added only when at least one community remains, so an
                        // empty result adds no orphan header.
                        flipUIItems += FlipUiItem.HeaderItem(
                            activity.resources.getString(R.string.profile_metric_groups_plural)
                                .uppercase(Locale.getDefault())
                        )
                        // Communities reuse MagazineItem, so they get the same holder and the same
                        // community checks on click.
                        flipUIItems += map { FlipUiItem.MagazineItem(it) }
                    }
                }

                // The adapter is notified only when rows were actually appended.
                if (communityUiItems.isNotEmpty()) {
                    items = flipUIItems
                    adapter.notifyDataSetChanged()
                }
            }
        }.subscribe(ObserverAdapter())
    }

    private inner class FlipItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        /**
         * Any type other than the three listed, including VIEW_TYPE_MAGAZINE, gets a
         * MagazineViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_HEADER -> HeaderViewHolder(parent)
                VIEW_TYPE_MAGAZINE_CREATE -> CreateMagazineViewHolder(parent)
                VIEW_TYPE_SUGGESTED_MAGAZINE -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }

        /**
         * Each cast relies on the holder having been created from the same item's type. A
         * mismatched item would throw ClassCastException.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(items[index] as FlipUiItem.HeaderItem)
                is CreateMagazineViewHolder -> holder.bind(items[index] as FlipUiItem.CurrentSectionItem)
                is SuggestedMagazineViewHolder -> holder.bind(items[index] as FlipUiItem.SuggestedMagazineItem)
                is MagazineViewHolder -> holder.bind(items[index] as FlipUiItem.MagazineItem)
            }
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.magazine_picker_header, parent, false)
    ) {
        private val headerTextView: TextView by bindItemView(R.id.magazine_picker_header)

        fun bindHeader(header: FlipUiItem.HeaderItem) {
            headerTextView.text = header.title
        }
    }

    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.add_menu_item, parent, false)
    ) {
        private val titleTextView: TextView by bindItemView(R.id.title)
        private val descriptionTextView: TextView by bindItemView(R.id.description)
        private val backgroundImageView: ImageView by bindItemView(R.id.add_menu_background)

        /**
         * The click listener is replaced on every bind, so a recycled holder always acts on the
         * magazine it currently shows.
         */
        fun bind(flipUIItem: FlipUiItem.MagazineItem) {
            val context = ViewContextUtils.findActivity(itemView)
            val magazine = flipUIItem.magazine

            titleTextView.text = magazine.title
            // The description shows the visibility value's toString text.
            descriptionTextView.text = magazine.magazineVisibility.toString()
            // The color fills the background until the image request draws over it.
            backgroundImageView.setBackgroundColor(ColorUtils.getColor(context, R.color.primaryLightenedColor))
            ImageManager.createRequestBuilder(context).setImage(magazine.image).into(backgroundImageView)

            itemView.setOnClickListener {
                // Only community feeds are gated. A user who is not logged in gets the sign-in
                // prompt. A user with an unconfirmed email gets the confirmation dialog. Every
                // other case, including all non-community magazines, reaches flipInTo.
                if ("community" == magazine.feedType) {
                    val user = FlipboardManager.instance.user
                    val flipboardAccount = user.getAccount("flipboard")
                    val userService = flipboardAccount?.userService

                    if (!user.isLoggedIn) {
                        AppPromptManager.showSignInPrompt(context, "flip")
                        return@setOnClickListener
                    }

                    // When there is no account for "flipboard" or it has no userService, the email
                    // check is skipped and the flip proceeds.
                    if (userService != null && !userService.confirmedEmail) {
                        AppPromptManager.showEmailConfirmDialog(context, magazine.remoteid, magazine.title,
                            userService.email, "flip","flip_ui")
                        return@setOnClickListener
                    }
                }
                flipInTo(magazine)
            }
        }
    }

    private class CreateMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.add_menu_item, parent, false)
    ) {
        /**
         * Set on each bind and read only when the row is tapped, so the launch uses the latest
         * bound section.
         */
        private var sectionId: String? = null
        private val titleTextView: TextView by bindItemView(R.id.title)
        private val descriptionTextView: TextView by bindItemView(R.id.description)
        private val imageView: ImageView by bindItemView(R.id.add_menu_background)

        /**
         * The icon, colors and texts are the same for every create row, so they are set once per
         * holder rather than on each bind.
         */
        init {
            val activity: FlipboardActivity = ViewContextUtils.findActivity(itemView)
            imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_plus))
            imageView.setColorFilter(ColorUtils.getColor(activity, R.color.items_button_flipboard))
            imageView.setBackgroundResource(R.drawable.panel_background_round)
            titleTextView.text = activity.getString(R.string.create_new_magazine_button)
            descriptionTextView.text = activity.getString(R.string.create_new_magazine_description)

            itemView.setOnClickListener { openCreateMagazine(activity, this) }
        }

        fun bind(magazineCreateItem: FlipUiItem.CurrentSectionItem) {
            sectionId = magazineCreateItem.currentSectionId
        }

        /**
         * Launched with REQUEST_CODE_CREATE_FLIP_MAGAZINE, passing the section the holder was last
         * bound to.
         */
        private fun openCreateMagazine(
            activity: FlipboardActivity,
            holder: CreateMagazineViewHolder
        ) {
            CreateCustomMagazineActivity.Launcher.launch(
                activity,
                CreateCustomMagazineActivity.MagazineType.Magazine,
                false,
                "flip_ui",
                REQUEST_CODE_CREATE_FLIP_MAGAZINE,
                sectionId = holder.sectionId
            )
        }
    }

    private class SuggestedMagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.add_menu_item, parent, false)
    ) {
        /**
         * Cached by bind and read by the click handler, so a tap before any bind would launch with
         * null prefills.
         */
        private var title: String? = null
        private var visibility: MagazineVisibility? = null
        private var sectionId: String? = null
        private val titleTextView: TextView by bindItemView(R.id.title)
        private val descriptionTextView: TextView by bindItemView(R.id.description)
        private val imageView: ImageView by bindItemView(R.id.add_menu_background)

        init {
            // Suggested rows show only a title over a colored tile.
            descriptionTextView.visibility = View.GONE
            itemView.setOnClickListener { openSuggestedMagazine(this) }
        }

        fun bind(suggestedMagazineCreateItem: FlipUiItem.SuggestedMagazineItem) {
            // The tile color is applied as the background resource of the image view.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.tileColorResId)
            title = itemView.context.getString(suggestedMagazineCreateItem.titleStringResId)
            titleTextView.text = title
            visibility = suggestedMagazineCreateItem.magazineVisibility
            sectionId = suggestedMagazineCreateItem.currentSectionId
        }

        /**
         * Opens the creation screen with the cached title and visibility as prefills, plus the
         * current section.
         */
        private fun openSuggestedMagazine(holder: SuggestedMagazineViewHolder) {
            val context: FlipboardActivity = ViewContextUtils.findActivity(holder.itemView)
            CreateCustomMagazineActivity.Launcher.launch(
                context,
                CreateCustomMagazineActivity.MagazineType.Magazine,
                false,
                "flip_ui",
                REQUEST_CODE_CREATE_FLIP_MAGAZINE,
                sectionId = holder.sectionId,
                prefillTitle = holder.title,
                prefillMagazineVisibility = holder.visibility
            )
        }
    }

    /**
     * The four view-type values must stay distinct, because onCreateViewHolder tells rows apart
     * only by these numbers.
     */
    companion object {
        private const val REQUEST_CODE_CREATE_FLIP_MAGAZINE = 2732
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_MAGAZINE_CREATE = 1
        private const val VIEW_TYPE_SUGGESTED_MAGAZINE = 2
        private const val VIEW_TYPE_MAGAZINE = 3
    }
}
