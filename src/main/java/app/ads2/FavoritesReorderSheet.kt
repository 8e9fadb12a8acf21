/*
 * Builds and shows a bottom sheet listing the user's home sections so they can be reordered by
 * dragging, removed, deleted, hidden for good or restored. The list is rebuilt by populate from
 * the initial fetchFavorites result, from FavoritesLoaded updates on the repository stream, and
 * from the results of remove and delete actions. ReorderAdapter reads and mutates the shared items
 * list, and DragReorderCallback drives onItemMove during a drag and onItemMoveFinished at the end,
 * which sends the new position to the repository. Usage events are sent when the sheet opens, when
 * hidden sections first bind, on removal and hide actions, and on dismiss, where favoritesChanged
 * reports whether anything was edited. show() must be called before any row action, because those
 * actions dismiss the lateinit dialog it assigns.
 */
package app.ads2

import android.app.Dialog
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import dialogs.ProgressDialogFragment
import dragdrop.DragReorderCallback
import flipboard.activities.FlipboardActivity
import flipboard.gui.MenuPopup
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesRepository
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo
import usage.AdUsageTracker
import app.ads.ImageManager
import util.bindTo
import app.ads.ViewContextUtils

/**
 * Bottom sheet that lets the user reorder their favorite Sections via drag-to-reorder,
 * and remove, hide or restore sections. Hidden sections are listed under their own title.
 */
class FavoritesReorderSheet(
    private val activity: FlipboardActivity,
    private val navMethod: UsageEvent.MethodEventData,
    private val onItemRemovedDismissListener: (() -> Unit)? = null,
) {
    /**
     * Assigned only in show(); removal, delete and personalize handlers dismiss it, so reaching
     * them before show() would throw UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    /**
     * Inflated without a parent because BottomSheetDialog.setContentView attaches it later; the Rx
     * subscriptions below are bound to this view.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.favorites_reorder_view, null)
    private val countText: TextView = contentView.findViewById(R.id.favorites_reorder_count)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.favorites_reorder_recycler_view)
    /**
     * Backing list for the adapter, ordered as cover stories, then favorites, then an optional
     * hidden-sections title followed by the opt-outs; with 3 favorites and 2 opt-outs it holds 1 +
     * 3 + 1 + 2 = 7 entries and the title sits at index 4.
     */
    private val items = mutableListOf<ListEntry>()
    private val adapter = ReorderAdapter()
    private val touchHelper: ItemTouchHelper
    /**
     * Remote ids of hidden sections whose display_item event was already sent; it is never
     * cleared, so each id is logged at most once for the sheet's lifetime even when populate
     * rebuilds the list.
     */
    private val hiddenUrls = mutableSetOf<String>()
    /**
     * When a removal callback is supplied the sheet runs in a reduced mode: dragging and
     * personalize are turned off, and a successful remove or delete fires the callback and closes
     * the sheet.
     */
    private val hasDismissListener = onItemRemovedDismissListener != null
    /**
     * Set by any remove tap or finished drag and reported as the success value of the edit_home
     * event when the sheet is dismissed.
     */
    private var favoritesChanged = false

    /**
     * Confirmation handler for the remove-from-home dialog; it calls the repository only after the
     * positive button is pressed.
     */
    private inner class RemoveFromHomeAction(
        private val section: Section,
        private val holder: ReorderAdapter.SectionViewHolder,
    ) : DialogItemClickListener() {

        override fun onPositiveClick(dialog: DialogFragment) {
            // The request is tied to the activity holding the row's view; success and failure each
            // log a remove_from_home event, with 1 or 0 as the last argument.
            FavoritesRepository.removeFavorite(section, "carousel")
                .subscribeOnIo()
                .observeOnMain()
                .bindTo(ViewContextUtils.findActivity(holder.itemView))
                .doOnNext { updated -> onRemoved(section, updated) }
                .doOnError { error -> onRemoveError(section, error) }
                .subscribe(ErrorHandler())
        }

        private fun onRemoved(section: Section, updated: FavoritesAndOptOuts) {
            // Destructures into the new favorites and opt-outs so the list can be rebuilt straight
            // from the server result.
            val (favorites, optOuts) = updated
            submitMagazineEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
            populate(favorites, optOuts)
            // The callback runs before the sheet is dismissed, so it fires ahead of the dismiss
            // listener's edit_home event.
            if (hasDismissListener) {
                onItemRemovedDismissListener?.invoke()
                this@FavoritesReorderSheet.dialog.dismiss()
            }
        }

        private fun onRemoveError(section: Section, error: Throwable) {
            submitMagazineEditEvent(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
        }
    }

    /**
     * The updates subscription and the first fetch both call populate, so whichever arrives later
     * decides the list; the touch helper is built last because its callback needs the adapter and
     * layout manager created above.
     */
    init {
        recyclerView.adapter = adapter
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        // Bound to contentView so the subscription follows the sheet's view rather than the
        // activity.
        FavoritesRepository.updates
            .events()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext { handleUpdate(it) }
            .subscribe(ErrorHandler())

        FavoritesRepository.fetchFavorites()
            .subscribeOnIo()
            .observeOnMain()
            .subscribe(object : ErrorHandler<FavoritesAndOptOuts>() {
                override fun onError(e: Throwable) { e.printStackTrace() }
                override fun onNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                    populate(favoritesAndOptOuts.userFavorites, favoritesAndOptOuts.userOptOuts)
                }
            })

        // The third argument is passed as false; drags start only from the handle touch listener
        // in SectionViewHolder.
        val callback = DragReorderCallback(adapter, layoutManager, false)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Only FavoritesLoaded rebuilds the list; every other update type is ignored.
     */
    private fun handleUpdate(update: FavoritesRepository.FavoritesUpdate) {
        when (update) {
            is FavoritesRepository.FavoritesUpdate.FavoritesLoaded -> {
                populate(update.favoritesAndOptOuts.userFavorites, update.favoritesAndOptOuts.userOptOuts)
            }
            else -> {}
        }
    }

    /**
     * Sends one edit_home event per dismissal, recording whether anything changed and the
     * navigation method the sheet was opened with.
     */
    private fun onSheetDismissed(dialog: DialogInterface) {
        val usageEvent = UsageEvent.create(
            UsageEvent.EventAction.edit_home,
            UsageEvent.EventCategory.section,
        )
        usageEvent.set(UsageEvent.CommonEventData.success, if (favoritesChanged) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.target_id, navMethod)
        usageEvent.submit()
    }

    /**
     * Rebuilds the list from scratch and refreshes the whole adapter, discarding any local drag
     * order in favor of the given lists.
     */
    private fun populate(favorites: List<Section>, optOuts: List<Section>) {
        items.clear()
        // Cover stories come from the user's default section rather than from the favorites list
        // and always occupy position 0.
        val coverStories = FlipboardManager.instance.user.defaultSection()
        items.add(ListEntry.SectionListEntry(coverStories, true))
        items += favorites.map { ListEntry.SectionListEntry(it, true) }
        // The title row is added only when there is at least one hidden section, so an empty
        // opt-out list shows no header.
        if (optOuts.isNotEmpty()) {
            items += ListEntry.TitleListEntry(R.string.hidden_sections_title)
            items += optOuts.map { ListEntry.SectionListEntry(it, false) }
        }
        adapter.notifyDataSetChanged()
        val formatString = activity.getString(R.string.reorder_title_format)
        // Dynamic feeds don't count toward the limit; for example 5 favorites of which 1 is a
        // dynamic feed give a count of 4, which is formatted together with the configured maximum.
        val currentCount = favorites.count { !it.meta.dynamicFeed }
        countText.text = StringFormatter.format(formatString, currentCount, AppConfig.getConfig().maxFavoritesCount)
    }

    /**
     * The dialog field is assigned before show() so handlers triggered by the visible sheet can
     * dismiss it.
     */
    fun show() {
        val bottomSheet = BottomSheetDialog(activity)
        bottomSheet.setContentView(contentView)
        bottomSheet.setOnDismissListener { onSheetDismissed(it) }
        dialog = bottomSheet
        bottomSheet.show()
        val enterEvent = UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general,
        )
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
        enterEvent.submit()
    }

    /**
     * Acts both as the RecyclerView adapter and as the DragReorderCallback listener, so every drag
     * change goes straight into items.
     */
    private inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragReorderCallback.Listener {

        override fun getItemCount(): Int = items.size

        /**
         * Type 1 is the hidden-sections title, 2 a favorite row and 3 a hidden row;
         * onCreateViewHolder builds a SectionViewHolder for every type other than 1.
         */
        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            return when (item) {
                is ListEntry.TitleListEntry -> 1
                is ListEntry.SectionListEntry -> if (item.isFavorite) 2 else 3
            }
        }

        /**
         * Dragging is decided per row by the dragEnabled flag that bind sets, so the header and
         * locked rows can't be picked up.
         */
        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return viewHolder is SectionViewHolder && viewHolder.canReorder()
        }

        /**
         * Runs once a drag ends: it shows a progress dialog, marks the sheet as changed and sends
         * the move to the repository.
         */
        override fun onItemMoveFinished(
            fromPosition: Int,
            fromViewHolder: RecyclerView.ViewHolder,
            toPosition: Int,
            toViewHolder: RecyclerView.ViewHolder,
        ) {
            val progressDialog = ProgressDialogFragment()
            progressDialog.setMessage(R.string.loading)
            progressDialog.show(activity, "reordering")
            favoritesChanged = true
            // Only regular favorites take part in the server-side order
            val favorites = items.filterIsInstance<ListEntry.SectionListEntry>()
                .filter { !it.section.meta.dynamicFeed && !it.section.isCoverStories }
            FavoritesRepository.fetchFavoritesRange(favorites.indexOf(items[fromPosition]), favorites.indexOf(items[toPosition]))
                .subscribeOnIo()
                .observeOnMain()
                .doFinally { progressDialog.dismiss() }
                .bindTo(activity)
                .subscribe(MoveFavoriteErrorSubscriber())
        }

        override fun onItemSwiped(position: Int) {}

        /**
         * Called repeatedly while dragging; remove-then-insert moves one entry, e.g. moving
         * position 1 to 3 in [c, A, B, C] gives [c, B, C, A], and notifyItemMoved keeps the
         * adapter in step with items.
         */
        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.bindingAdapterPosition
            val toPosition = targetViewHolder.bindingAdapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 1) {
                HeaderViewHolder(parent)
            } else {
                SectionViewHolder(parent)
            }
        }

        /**
         * The type checks guard against a holder and entry of different kinds; if they don't
         * match, the holder is left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            if (holder is SectionViewHolder && item is ListEntry.SectionListEntry) {
                holder.bind(item.section, item.isFavorite)
            } else if (holder is HeaderViewHolder && item is ListEntry.TitleListEntry) {
                holder.titleView.setText(item.titleRes)
            }
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hidden_sections_title_item, parent, false)
        ) {
            val titleView: TextView = itemView as TextView
        }

        /**
         * One row for any section, favorite or hidden; bind sets every visible state again because
         * holders are recycled between sections.
         */
        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SectionItemView(parent.context)) {
            private val row: SectionItemView
            private var dragEnabled = true

            init {
                row = itemView as SectionItemView
                // Each row gets a fixed height from resources and fills the width.
                val itemHeight = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
                dragEnabled = true
            }

            fun bind(
                section: Section,
                isFavorite: Boolean,
            ) {
                val id = section.remoteId
                // Logs display_item for a hidden section only the first time its id is bound,
                // using hiddenUrls to skip repeats.
                if (!isFavorite && !hiddenUrls.contains(id)) {
                    hiddenUrls.add(id)
                    val usageEvent = AdUsageTracker.createEvent(
                        UsageEvent.EventCategory.general,
                        UsageEvent.EventAction.display_item,
                        section,
                    )
                    usageEvent.set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed,
                    )
                    usageEvent.submit()
                }
                // Only ordinary favorites can be dragged: not cover stories, not dynamic feeds,
                // not hidden sections, and never in callback mode.
                dragEnabled = !section.isCoverStories && !section.meta.dynamicFeed && isFavorite && !hasDismissListener
                row.removeButton.visibility = if (section.isCoverStories) View.GONE else View.VISIBLE
                // A locked row keeps the handle's space (INVISIBLE) so rows stay aligned, except
                // in callback mode, where the handle is removed from layout (GONE).
                row.reorderHandleView.visibility = if (dragEnabled) View.VISIBLE else if (hasDismissListener) View.GONE else View.INVISIBLE
                val showPersonalized = section.isPersonalizable && !section.isReadOnly && !hasDismissListener
                row.titleIconView.visibility = if (showPersonalized) View.VISIBLE else View.GONE
                row.personalizeButton.visibility = if (showPersonalized) View.VISIBLE else View.GONE
                // The same button removes favorites and, with the add icon, restores hidden
                // sections; onRemoveClick picks the action by isFavorite.
                if (isFavorite) {
                    row.removeButton.setImageResource(R.drawable.remove)
                } else {
                    row.removeButton.setImageResource(R.drawable.add)
                }
                row.titleTextView.text = if (section.hasDisplayName) section.displayName else section.title

                // Falls back to the configured default magazine image when the section has no
                // cover image.
                val image = section.coverItem?.availableImage
                if (image != null) {
                    ImageManager.createRequestBuilder(activity)
                        .setImage(image)
                        .centerCrop()
                        .into(row.itemImageView)
                } else {
                    ImageManager.createRequestBuilder(activity)
                        .setUrl(AppConfig.getConfig().defaultMagazineImageURLString)
                        .centerCrop()
                        .into(row.itemImageView)
                }

                // Listeners are reassigned on each bind so their closures capture this row's
                // current section and isFavorite.
                row.personalizeButton.setOnClickListener { view ->
                    onPersonalizeClick(section, view)
                }
                row.removeButton.setOnClickListener { view ->
                    onRemoveClick(isFavorite, section, view)
                }
                row.reorderHandleView.setOnTouchListener { view, event ->
                    onReorderTouch(view, event)
                }
            }

            private fun onPersonalizeClick(section: Section, view: View) {
                // The sheet closes before the customize screen opens.
                dialog.dismiss()
                BoardCustomizePresenter.showWithDefaults(
                    activity,
                    section,
                    UsageEvent.MethodEventData.personalize,
                    "edit_home",
                )
            }

            /**
             * Marks the sheet as changed first, then branches: favorite dynamic feeds offer hide
             * forever, deletable writable favorites get a remove-or-delete menu, other favorites
             * go straight to removal confirmation, and hidden dynamic feeds are restored.
             */
            private fun onRemoveClick(isFavorite: Boolean, section: Section, view: View) {
                favoritesChanged = true
                if (isFavorite) {
                    if (section.meta.dynamicFeed) {
                        AdUsageTracker.createEvent(
                            UsageEvent.EventCategory.general,
                            UsageEvent.EventAction.enter,
                            section,
                        ).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                            submit()
                        }
                        val popup = MenuPopup(activity, view)
                        popup.addItem(R.string.dynamic_hidden_section_removal_alert_title) {
                            activity.createProgressDialogBuilder().show()
                            // A progress dialog is shown before the opt-out request and closed by
                            // onHideForeverDone in doFinally, whether the request succeeds or
                            // fails.
                            FavoritesRepository.fetchOptOut(section)
                                .observeOnMain()
                                .bindTo(contentView)
                                .doFinally { onHideForeverDone() }
                                .subscribe(ErrorHandler())
                            AdUsageTracker.createEvent(
                                UsageEvent.EventCategory.general,
                                UsageEvent.EventAction.tap_action,
                                section,
                            ).apply {
                                set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                                submit()
                            }
                        }
                        popup.show()
                    } else if (section.isDeletable && !section.isReadOnly) {
                        val popup = MenuPopup(activity, view)
                        val removeTitle = activity.getString(R.string.action_sheet_remove_from_home)
                        popup.addTitledItem(removeTitle) { showRemoveSheet(section) }
                        val deleteTitle = activity.getString(R.string.action_sheet_delete_section)
                        popup.addTitledItem(deleteTitle) {
                            // On a successful delete the sheet is rebuilt from the returned lists,
                            // and in callback mode the callback runs and the sheet closes.
                            SectionEditor.showDeleteBoardDialog(
                                section,
                                activity,
                                section.boardId,
                                navMethod,
                                "edit_home",
                            ) { newFavoritesList, newOptOutsList ->
                                populate(newFavoritesList, newOptOutsList)
                                if (hasDismissListener) {
                                    onItemRemovedDismissListener?.invoke()
                                    dialog.dismiss()
                                }
                            }
                        }
                        popup.show()
                    } else {
                        showRemoveSheet(section)
                    }
                } else if (section.meta.dynamicFeed) {
                    AdUsageTracker.createEvent(
                        UsageEvent.EventCategory.general,
                        UsageEvent.EventAction.tap_action,
                        section,
                    ).apply {
                        set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                        submit()
                    }
                    activity.createProgressDialogBuilder().show()
                    // Restores a hidden dynamic feed; the progress dialog shown just above is
                    // closed in doFinally.
                    FavoritesRepository.fetchFavoriteByKey(section)
                        .observeOnMain()
                        .bindTo(contentView)
                        .doFinally { onHideForeverDone() }
                        .subscribe(ErrorHandler())
                }
            }

            private fun onHideForeverDone() {
                activity.dismissProgressDialog()
            }

            /**
             * Shows a confirmation dialog whose positive button hands the removal to
             * RemoveFromHomeAction, with this holder supplying the activity context.
             */
            fun showRemoveSheet(section: Section) {
                val dialog = ListDialogFragment()
                dialog.setTitle(ViewContextUtils.findActivity(itemView).resources.getString(R.string.action_sheet_remove_from_home))
                dialog.setMessage(R.string.remove_personalized_section_alert_title)
                dialog.setPositiveButton(R.string.remove)
                dialog.setListener(RemoveFromHomeAction(section, this))
                dialog.show(ViewContextUtils.findActivity(itemView), "remove_from_home")
            }

            /**
             * Starts a drag as soon as the handle is pressed, with no long press needed; returning
             * false leaves the event unconsumed.
             */
            private fun onReorderTouch(view: View, event: MotionEvent): Boolean {
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(this)
                }
                return false
            }

            fun canReorder(): Boolean = dragEnabled
        }

        /**
         * Only failures are handled: the stack trace is printed and a generic error alert is shown
         * over the activity.
         */
        private inner class MoveFavoriteErrorSubscriber : ErrorHandler<FavoritesAndOptOuts>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
                val dialog = ListDialogFragment()
                dialog.setTitle(R.string.alert)
                dialog.setMessage(R.string.error_sections_unknown)
                dialog.show(activity, "error")
            }
        }
    }
}
