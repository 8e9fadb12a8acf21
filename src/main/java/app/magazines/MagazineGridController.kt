/*
 * Shows a user's magazines and boards in a RecyclerView grid. The controller works out its column
 * count from the available width and installs a GridLayoutManager whose span lookup stretches
 * header rows across the whole row. setMagazines or setData rebuilds the shared items list and
 * sets ownedMagazines. That flag, together with the author check, decides which tiles can be
 * dragged or brought to front. Drags and menu moves reorder items on the spot and send a
 * moveMagazine request. While the view is attached, section add and remove events refresh or drop
 * board tiles and report the remaining board count. Tile taps go to the ItemActionListener; the
 * action-menu button builds a popup for the kind of item tapped.
 */
package app.magazines

import app.ads2.BoardCustomizePresenter
import app.ads2.showMagazineMenu
import app.ads2.SectionEditor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.gui.GridItemView
import flipboard.gui.GridSpacingDecoration
import flipboard.gui.MenuPopup
import flipboard.gui.bindView
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.ActivityEvents
import flipboard.service.SectionAddEvent
import flipboard.service.SectionRemoveEvent
import flipboard.service.BaseUserService
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.magazines.GridItem.BoardItem
import app.magazines.GridItem.HeaderItem
import app.magazines.GridItem.MagazineItem
import dragdrop.DragReorderCallback
import app.res.R
import observers.ErrorHandler
import util.bindTo
import ui.findActivity
import util.StringFormatter.format
import util.observeOnMain
import util.subscribeOnIo

/**
 * A controller that is responsible for displaying and interacting with a grid of
 * magazines and/or boards for a user.
 */
class MagazineGridController(
    magazineRecyclerView: RecyclerView,
    canReorderItems: Boolean,
    hasActionMenu: Boolean,
    // Called with the remaining number of boards after a board is removed.
    onBoardRemovedListener: ((Int) -> Unit)?,
) {
    /**
     * Receives taps on magazine and board tiles only; dispatchItemAction filters out every other
     * item kind.
     */
    interface ItemActionListener {
        fun onItemAction(item: GridItem)
    }

    /**
     * Recycler adapter that handles reordering.
     */
    private inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragReorderCallback.Listener {

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The returned type is the GridItem's own type value, which both onCreateViewHolder and
         * the span lookup compare against 0.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // View type 0 belongs to header rows
            return if (viewType == 0) {
                HeaderViewHolder(parent)
            } else {
                // One holder class serves both magazine (1) and board (2) rows; GridItemView
                // receives the item itself and renders it.
                ItemViewHolder(parent)
            }
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
        ) {
            if (holder is ItemViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                // The cast holds because only view type 0, which is produced only by HeaderItem,
                // creates a HeaderViewHolder.
                holder.bindHeader(items[position] as HeaderItem)
            }
        }

        override fun onItemSwiped(position: Int) {
            // do nothing
        }

        /**
         * Only the signed-in user's own magazines can be dragged, and only after setData. Headers,
         * boards and other authors' magazines stay fixed.
         */
        override fun isItemDraggable(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isOwnMagazine(items[viewHolder.getAdapterPosition()])
        }

        override fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val draggedPosition = draggedViewHolder.getAdapterPosition()
            val hoverOverPosition = hoverOverViewHolder.getAdapterPosition()
            // Called repeatedly during a drag. Each step pulls the item out and reinserts it at
            // the hover slot, so items always mirrors the screen: dragging B from 1 over 3 turns
            // [A,B,C,D,E] into [A,C,D,B,E].
            items.add(hoverOverPosition, items.removeAt(draggedPosition))
            notifyItemMoved(draggedPosition, hoverOverPosition)
        }

        /**
         * Runs once when the drag ends. The rebind range covers every slot between the start and
         * the drop: moving from 5 to 2 rebinds positions 2 through 5, a count of |5−2|+1 = 4.
         */
        override fun onItemMoveFinished(
            draggedPosition: Int,
            draggedItemViewHolder: RecyclerView.ViewHolder,
            dropPosition: Int,
            dropPositionViewHolder: RecyclerView.ViewHolder
        ) {
            // After the moves, the dragged holder's current adapter position points at the dragged
            // item in items. The cast relies on isItemDraggable admitting only MagazineItems.
            val moveTarget = (items[draggedItemViewHolder.getAdapterPosition()] as MagazineItem).magazine.magazineTarget
            // The item just before the drop slot is the anchor; a drop at 0 sends a null anchor,
            // the same move-to-front request the menu sends.
            val anchorTarget = if (dropPosition == 0) null else (items[dropPosition - 1] as? MagazineItem)?.magazine?.magazineTarget
            // The server call runs on the IO scheduler and errors go to ErrorHandler; items keeps
            // the new order whatever the outcome.
            val mag = FlipboardManager.instance.flapClient.moveMagazine(moveTarget, anchorTarget)
            mag.subscribeOnIo()
                .subscribe(ErrorHandler())
            // What moved is rebound, so each tile knows its new position (and theme).
            notifyItemRangeChanged(minOf(draggedPosition, dropPosition), Math.abs(draggedPosition - dropPosition) + 1)
        }

        /**
         * The tile view is built in code, and the action-menu button is looked up inside it by id.
         */
        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(GridItemView(parent.context)) {
            private val cardView: GridItemView = itemView as GridItemView
            private val actionMenu: View by bindView(R.id.action_menu)
            private lateinit var magazineGridItem: GridItem
            /**
             * Both fields are rewritten on every bind, so the click listeners set once in init
             * always act on the item currently shown.
             */
            private var position = 0

            fun bind(magazineGridItem: GridItem, position: Int) {
                this.magazineGridItem = magazineGridItem
                this.position = position
                // The theme cycles by position. If themeIds() had 4 entries, position 6 would get
                // themeIds()[2], so a tile that moves must be rebound to pick up its new theme.
                val themeId = GridMenuHelper.themeIds()[position % GridMenuHelper.themeIds().size]
                cardView.bindItem(magazineGridItem, ownedMagazines, hasActionMenu, themeId)
            }

            init {
                cardView.setOnClickListener {
                    dispatchItemAction(magazineGridItem)
                }
                // The position passed here is the last bound one; showItemMenu uses it as the
                // index for bring-to-front.
                actionMenu.setOnClickListener { showItemMenu(magazineGridItem, position, actionMenu) }
            }
        }

        /**
         * The layout is inflated against the parent for its layout params but not attached, since
         * RecyclerView attaches holder views itself.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.magazine_grid_header, parent, false)
        ) {
            private val headerTextView: TextView by bindView(R.id.header)

            fun bindHeader(headerRow: HeaderItem) {
                headerTextView.setText(headerRow.title)
            }
        }
    }

    /**
     * When this is null, tile taps do nothing.
     */
    private var listener: ItemActionListener? = null
    private val recyclerView: RecyclerView
    private val hasActionMenu: Boolean
    private val onBoardRemovedListener: ((Int) -> Unit)?
    private val adapter: GridAdapter
    /**
     * The one list behind the adapter, shared by the drag callbacks, the menu and the event
     * handlers. Every change to it is followed by an adapter notify call.
     */
    private val items: MutableList<GridItem>
    /**
     * Set to true by setData and to false by setMagazines; isOwnMagazine requires it.
     */
    private var ownedMagazines = false
    private val activity: FlipboardActivity
    /**
     * Taken from the board list size in setData when that list is non-empty, lowered by one per
     * removed board and never below 0.
     */
    private var boardCount = 0
    private val availableWidth: Int
    private val columnCount: Int

    fun setListener(listener: ItemActionListener?) {
        this.listener = listener
    }

    init {
        adapter = GridAdapter()
        items = ArrayList()
        this.recyclerView = magazineRecyclerView
        this.onBoardRemovedListener = onBoardRemovedListener
        this.hasActionMenu = hasActionMenu
        activity = recyclerView.findActivity()
        // On tablets the grid lives in the left drawer, so the drawer width is used instead of the
        // screen width.
        availableWidth = if (FlipboardManager.instance.isTablet) {
            activity.resources.getDimensionPixelSize(R.dimen.drawer_width_left)
        } else {
            activity.resources.displayMetrics.widthPixels
        }
        val context = recyclerView.context
        // Integer division rounds down: 1080 px of width over a 300 px item size gives 3 columns.
        columnCount = availableWidth / activity.resources.getDimensionPixelSize(R.dimen.categories_item_size_large)
        val layoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addItemDecoration(GridSpacingDecoration(context, columnCount))
        recyclerView.setAdapter(adapter)
        layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Header rows span the whole row
                return if (adapter.getItemViewType(position) == 0) {
                    columnCount
                } else 1
            }
        })
        recyclerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Subscribes on each attach. A removed section drops its board tile, and an added
                // section triggers a fetch of that board's fresh info.
                ActivityEvents.eventBus
                    .events().ofType(BaseUserService::class.java)
                    .bindTo(recyclerView)
                    .observeOnMain()
                    .doOnNext { event: BaseUserService ->
                        if (event is SectionRemoveEvent) {
                            removeBoardItem(event.section)
                        } else if (event is SectionAddEvent) {
                            // An add event whose section is null is ignored.
                            event.section?.let { refreshBoardItem(it) }
                        }
                    }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
        // Drag support is installed only on request; the adapter acts as the DragReorderCallback
        // listener for the move callbacks above.
        if (canReorderItems) {
            val callback = DragReorderCallback(adapter, layoutManager, true)
            val touchHelper = ItemTouchHelper(callback)
            touchHelper.attachToRecyclerView(magazineRecyclerView)
        }
    }

    /**
     * Query the updated info for a board once it is changed (and notify the UI).
     */
    private fun refreshBoardItem(section: Section) {
        // Fetches the board by boardId and keeps only the first result; an empty result list
        // leaves the grid untouched.
        FlipboardManager.instance.flapClient.api
            .getBoards(section.boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response: BoardsResponse ->
                val tocSection = response.results.firstOrNull() ?: return@doOnNext
                var itemToUpdate: GridItem? = null
                for (gridItem in items) {
                    if (gridItem is BoardItem && gridItem.boardInfo.remoteid == section.remoteId) {
                        itemToUpdate = gridItem
                        break
                    }
                }
                // indexOf(null) would give -1, but index is used only when a match was found.
                val index = items.indexOf(itemToUpdate)
                if (itemToUpdate != null) {
                    // Only an existing tile with the same remoteid is replaced, keeping its
                    // position. An add event for a board not yet in the grid adds no tile.
                    items[index] = BoardItem(tocSection)
                    adapter.notifyDataSetChanged()
                }
            }.subscribe(ErrorHandler())
    }

    private fun removeBoardItem(section: Section?) {
        // A null section or a section without a remoteId removes nothing and leaves the count as
        // it is.
        if (section?.remoteId == null) {
            return
        }
        var itemToUpdate: GridItem? = null
        for (gridItem in items) {
            if (gridItem is BoardItem && gridItem.boardInfo.remoteid == section.remoteId) {
                itemToUpdate = gridItem
                break
            }
        }
        if (itemToUpdate != null) {
            items.remove(itemToUpdate)
            adapter.notifyDataSetChanged()
            // The listener gets the count after the removal: with 3 boards, removing one reports
            // 2. If the count is already 0 it stays at 0.
            boardCount = (boardCount - 1).coerceAtLeast(0)
            onBoardRemovedListener?.invoke(boardCount)
        }
    }

    private fun isOwnMagazine(magazineGridItem: GridItem): Boolean {
        // Both the ownedMagazines flag and an author uid equal to the signed-in user's uid are
        // required.
        return ownedMagazines && magazineGridItem is MagazineItem && magazineGridItem.magazine.author.userid == FlipboardManager.instance.user
            .uid
    }

    private fun showItemMenu(gridItem: GridItem, position: Int, anchor: View) {
        val menuPopup = MenuPopup(activity, anchor)
        if (gridItem is MagazineItem) {
            val magazineItem = gridItem.magazine
            // Bring-to-front is offered only for the user's own magazines that are not already
            // first.
            if (isOwnMagazine(gridItem) && position != 0) {
                menuPopup.addItem(R.string.magazine_slot_bring_to_front_message) {
                    // move to front
                    items.add(0, items.removeAt(position))
                    adapter.notifyItemMoved(position, 0)
                    // Every item from 0 up to the old position shifts by one slot, so all of them
                    // are rebound. From position 4 that means a count of 5.
                    adapter.notifyItemRangeChanged(0, position + 1)
                    val mag = FlipboardManager.instance.flapClient
                        .moveMagazine(magazineItem.magazineTarget, null)
                    mag.subscribeOnIo()
                        .subscribe(ErrorHandler())
                }
            }
            val magazineSection = FlipboardManager.instance.user
                .findSection(
                    magazineItem.remoteid,
                    magazineItem.feedType,
                    magazineItem.title,
                    magazineItem.service,
                    magazineItem.image?.largeURL,
                    false
                )
            // Only the magazine's author gets the section refresh and save and the titled entry
            // that opens the magazine menu.
            if (FlipboardManager.instance.user.uid == magazineItem.author.userid) {
                FeedUpdater.refreshSection(magazineSection, false, false)
                magazineSection.save()
                menuPopup.addTitledItem(
                    format(
                        activity.getString(R.string.magazine_context_menu_title_format),
                        magazineItem.title
                    )
                ) {
                    showMagazineMenu(
                        activity,
                        magazineSection,
                        magazineItem,
                        UsageEvent.MethodEventData.overflow_menu,
                        "profile"
                    )
                }
            }
            GridMenuHelper.addSectionItems(
                menuPopup,
                activity,
                magazineSection,
                UsageEvent.MethodEventData.overflow_menu,
                "profile",
                false
            )
        } else if (gridItem is BoardItem) {
            val boardItem = gridItem.boardInfo
            // A board without a boardId gets no entries, yet the popup is still shown below.
            if (boardItem.boardId != null) {
                var actionSection = FlipboardManager.instance.user.findSection(boardItem.remoteid)
                // When the user has no section for this board, one is built from the TocSection
                // and marked with feedType "board".
                if (actionSection == null) {
                    actionSection = Section(boardItem)
                    actionSection.tocSection.feedType = "board"
                }
                val finalActionSection = actionSection
                // Boards without a rootTopic offer edit options; boards with one offer customize
                // instead.
                if (boardItem.rootTopic == null) {
                    menuPopup.addTitledItem(
                        format(
                            activity.getString(R.string.magazine_context_menu_title_format),
                            boardItem.title
                        )
                    ) {
                        SectionEditor.showBoardEditOptions(
                            activity,
                            finalActionSection,
                            UsageEvent.MethodEventData.overflow_menu,
                            "profile"
                        )
                    }
                } else {
                    menuPopup.addItem(R.string.topic_action_customize) {
                        BoardCustomizePresenter.showWithDefaults(
                            activity,
                            finalActionSection,
                            UsageEvent.MethodEventData.overflow_menu,
                            "profile"
                        )
                    }
                }
                GridMenuHelper.addSectionItems(
                    menuPopup,
                    activity,
                    finalActionSection,
                    UsageEvent.MethodEventData.overflow_menu,
                    "profile"
                )
            }
        }
        menuPopup.show()
    }

    private fun dispatchItemAction(gridItem: GridItem) {
        // Only magazines and boards reach the listener, and nothing is sent when no listener is
        // set.
        if (listener != null && (gridItem is MagazineItem || gridItem is BoardItem)) {
            listener!!.onItemAction(gridItem)
        }
    }

    /**
     * If there's a magazine or board in our data with this remoteId, scroll to it so it's visible.
     */
    fun scrollToRemoteId(remoteId: String) {
        // Scrolls to the first magazine or board with a matching remoteid; when nothing matches,
        // the grid does not move.
        for ((index, item) in items.withIndex()) {
            if (item is MagazineItem && item.magazine.remoteid == remoteId) {
                // This is the item we want to scroll to.
                recyclerView.scrollToPosition(index)
                break
            } else if (item is BoardItem && item.boardInfo.remoteid == remoteId) {
                recyclerView.scrollToPosition(index)
                break
            }
        }
    }

    /**
     * Scrolls the grid back to the top.
     */
    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Sets just a list of magazines to display in the grid.
     */
    fun setMagazines(magazineList: List<Magazine>?) {
        // With ownedMagazines false, dragging and bring-to-front are off for every tile. A null
        // list leaves the grid empty.
        ownedMagazines = false
        items.clear()
        magazineList?.forEach {
            items.add(MagazineItem(it))
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears all the existing data and resets it with the magazine and board
     * data passed in. Only used for lists of collections owned by a single user.
     *
     * @param magazineList The magazines owned by the user.
     * @param contributorMagazineList The magazines the user contributes to but doesn't own.
     * @param boardList The boards owned by the user.
     */
    fun setData(magazineList: List<Magazine>, contributorMagazineList: List<Magazine>, boardList: List<TocSection>) {
        ownedMagazines = true
        items.clear()
        magazineList.forEach {
            items.add(MagazineItem(it))
        }
        if (contributorMagazineList.isNotEmpty()) {
            // A section header is added only when rows come before it. With no own magazines, the
            // contributor magazines open the grid without a header.
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.appContext.getString(R.string.contributor_magazines_title)))
            }
            contributorMagazineList.forEach {
                items.add(MagazineItem(it))
            }
        }
        if (boardList.isNotEmpty()) {
            boardCount = boardList.size
            // The boards header follows the same rule: boards alone appear without a header.
            if (items.size > 0) {
                items.add(HeaderItem(FlipboardManager.instance.appContext.getString(R.string.smart_magazines_title)))
            }
            boardList.forEach {
                items.add(BoardItem(it))
            }
        }
        adapter.notifyDataSetChanged()
    }

    /** Fetches the user's magazines again; the grid's owner hears of them and sets them. */
    fun refresh() {
        FlipboardManager.instance.user.fetchMagazines()
    }
}
