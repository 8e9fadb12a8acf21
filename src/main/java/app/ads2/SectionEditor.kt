/*
 * Builds the action sheets and dialogs through which a user edits a board's title or description,
 * deletes a board, deletes every board tied to a topic, or hides a franchise from a section, and
 * sends each change to the server API. Most flows follow the same pattern. A progress dialog is
 * shown, and the API call is wrapped in ObservableUtils.subscribeOnIo and, where the result
 * touches the UI, observeOnMain. The progress dialog is dismissed in doFinally, but only while the
 * activity is resumed. Editing takes two steps: the board is fetched first, so the dialog starts
 * from its current text and the update can carry the board's version. Successful changes are
 * posted on ActivityEvents.eventBus as section add or remove events.
 */
package app.ads2

import android.text.InputType

import androidx.fragment.app.DialogFragment

import dialogs.EditTextDialogFragment
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import dialogs.ProgressDialogFragment

import app.ads.ActionSheet
import app.ads.ViewContextUtils

import app.res.AppStrings
import app.res.ColorRes

import util.AppBundleUtils
import util.ColorUtils
import util.ObservableUtils
import util.StringFormatter

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.ItemDetailNavigator
import flipboard.gui.ToastUtils
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.Section
import flipboard.service.FeedUpdater
import flipboard.service.SectionAddEvent
import flipboard.service.SectionRemoveEvent
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.io.FavoritesRepository
import flipboard.toolbox.usage.UsageEvent

import observers.ErrorHandler

import io.reactivex.Observable

import validation.TextValidator

object SectionEditor {
    @JvmStatic
    fun showBoardEditOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The sheet lists four actions in this order: edit title, edit description, edit sources,
        // delete. Each one is wired to the methods below.
        val adapter = ActionSheet.create(activity)

        // The Boolean passed to showEditBoardDialog selects the field: true edits the title, false
        // (next item) edits the description.
        adapter.addItem(activity.getString(AppStrings.magazine_editing_edit_title), onClick = {
            showEditBoardDialog(activity, section, true, navMethod, navFrom)
        })

        adapter.addItem(activity.getString(titleEditDescription), onClick = {
            showEditBoardDialog(activity, section, false, navMethod, navFrom)
        })
        adapter.addItem(activity.getString(AppStrings.action_sheet_edit_sources), onClick = {
            SectionLauncher(activity, section, navFrom = navFrom).show()
        })
        // The delete item carries a subtitle built from the section title and drawn in the
        // destructive colour. It goes through the confirmation dialog rather than deleting at
        // once.
        adapter.addItem(activity.getString(AppStrings.action_sheet_delete_section), StringFormatter.format(activity.getString(AppStrings.delete_section_subtitle_format), section.title), subtitleColor = ColorUtils.getColor(activity, ColorRes.destructive_color), onClick = {
            showDeleteBoardDialog(section, activity, section.boardId, navMethod, navFrom)
        })
        adapter.show()
        // Logged once when the sheet opens, whichever item the user later picks.
        SectionMenuHelper.logTopicEdit(section, navFrom, section.subsections)

    }

    /** The menu of an editable section: its board's edit options. */
    @JvmStatic
    fun showSectionMenu(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) =
        showBoardEditOptions(activity, section, navMethod, navFrom)

    /**
     * The loading dialog stays up while the board is fetched. doFinally closes it after success or
     * failure, and by then doOnNext has already opened the edit dialog.
     */
    @JvmStatic
    fun showEditBoardDialog(activity: FlipboardActivity, section: Section, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val loadingDialog = ProgressDialogFragment().apply {
            setMessage(AppStrings.loading)
            show(activity, "edit_board")
        }
        val apiClient = FlipboardManager.instance.flapClient.api

        ObservableUtils.observeOnMain(ObservableUtils.subscribeOnIo(apiClient.getBoards(section.boardId)))
                .doOnNext {
                    // first() throws on an empty result list. RxJava routes an exception thrown in
                    // doOnNext to onError, so the doOnError below then shows the update-failed
                    // message.
                    val board = it.results.first()
                    val dialog = EditTextDialogFragment()
                    if (isTitle) {
                        dialog.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                        // A maximum of 140 characters with a visible counter. The validator below
                        // checks the same bound again.
                        dialog.setMaxLength(140)
                        dialog.setCharacterCounterEnabled(true)
                        dialog.setInitialText(board.title)
                        // A title must not be empty and stays within 140 characters
                        dialog.validators.add(object : TextValidator("") {
                            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                                // Repeats the 140 limit set by setMaxLength. isEmpty comes from
                                // the dialog, so an all-blank title is judged by that flag rather
                                // than by length here.
                                return !isEmpty && text.length <= 140
                            }
                        })
                    } else {
                        // Descriptions allow up to eight lines, and no validator is added here, so
                        // this branch has no length or emptiness check of its own.
                        dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                        dialog.setMaxLines(8)
                        dialog.setInitialText(board.description)
                    }
                    showEditTextDialog(dialog, activity, section, board, isTitle, navMethod, navFrom)
                }
                .doOnError { activity.dialogHelper.showError(activity.getString(AppStrings.board_update_failed)) }
                .doFinally {
                    if (activity.isResumed) {
                        loadingDialog.dismiss()
                    }
                }
                .subscribe(ErrorHandler())
    }

    /**
     * Only shows the dialog if the activity is still resumed when the board arrives. Otherwise the
     * edit is dropped without any message.
     */
    private fun showEditTextDialog(editTextDialog: EditTextDialogFragment, activity: FlipboardActivity, section: Section, board: TocSection, isTitle: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        if (activity.isResumed) {
            editTextDialog.setTitleRes(if (isTitle) AppStrings.edit_title_dialog_title else AppStrings.edit_description_dialog_title)
            // The dialog can't be cancelled by touching outside it, so only the OK and Cancel
            // buttons close it. A failed validation on OK leaves it open.
            editTextDialog.setCancelable(false)
            editTextDialog.setPositiveButton(AppStrings.ok_button)
            editTextDialog.setNegativeButton(AppStrings.cancel_button)
            editTextDialog.setListener(object : DialogItemClickListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    val editText = editTextDialog.editText ?: return

                    // Only the edited field is taken from the text box; the other is resent from
                    // the fetched board unchanged. For example, a title edit sends the new title
                    // together with board.description.
                    if (editText.isValid()) {
                        if (isTitle) {
                            saveBoardEdits(activity, section, board, editText.text.toString(), board.description, navMethod, navFrom)
                        } else {
                            saveBoardEdits(activity, section, board, board.title, editText.text.toString(), navMethod, navFrom)
                        }

                        dialog.dismiss()
                    } else {
                        // An invalid entry shakes the text field and skips dismiss, so the user
                        // can correct it in place.
                        AppBundleUtils.createShakeAnimator(editText).start()
                    }
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    dialog.dismiss()
                }

                // Runs for every way the dialog closes, so the keyboard is hidden after both OK
                // and Cancel.
                override fun onDismiss(dialog: DialogFragment) {
                    AppBundleUtils.hideKeyboard(activity)
                }
            })
            editTextDialog.show(activity, "edit_dialog")
        }

    }

    /**
     * The update sends board.version from the earlier fetch alongside the new title and
     * description. The edit event is logged with success 1 or 0 depending on the outcome.
     */
    private fun saveBoardEdits(activity: FlipboardActivity, section: Section, board: TocSection, title: String?, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val loadingDialog = ProgressDialogFragment().apply {
            setMessage(AppStrings.updating_board)
            setListener(object : DialogItemClickListener() {
                // Cancelling closes only the progress dialog; the request's result is still
                // handled by the callbacks below.
                override fun onCancel(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            show(activity, "update_board")
        }
        ObservableUtils.observeOnMain(ObservableUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.updateBoardDetails(
                board.boardId,
                title,
                description,
                board.version)))
                .doOnNext {
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, success = 1)
                    // Posting a SectionAddEvent for the edited section tells listeners on the bus
                    // about the new details. refreshSection then reloads its feed.
                    ActivityEvents.eventBus.post(SectionAddEvent(FlipboardManager.instance.user, section))
                    activity.dialogHelper.showMessage(activity.getString(AppStrings.board_updated))
                    FeedUpdater.refreshSection(section, true, false)
                }
                .doOnError {
                    submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, success = 0)
                    activity.dialogHelper.showError(activity.getString(AppStrings.board_update_failed))
                }
                .doFinally {
                    if (activity.isResumed) {
                        loadingDialog.dismiss()
                    }
                }.subscribe(ErrorHandler())
    }
    
    /**
     * Default for onFavoritesChanged. It ignores both lists, so callers that don't care about
     * favorites can omit the argument.
     */
    private object NoOpFavoritesListener : (List<Section>, List<Section>) -> Unit {
        override fun invoke(p1: List<Section>, p2: List<Section>) {
        }
    }

    /**
     * Shows a confirmation dialog first; nothing is removed until the positive button is pressed.
     * onFavoritesChanged is called only on the path where the board was a favorite.
     */
    @JvmStatic
    fun showDeleteBoardDialog(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String,
                              onFavoritesChanged: (List<Section>, List<Section>) -> Unit = NoOpFavoritesListener) {
        ListDialogFragment().apply {
            setTitle(activity.getString(AppStrings.delete_board_title))
            setMessage(StringFormatter.format(activity.getString(AppStrings.delete_board_message_format), section.title))
            setPositiveButton(AppStrings.delete_button)
            setNegativeButton(AppStrings.cancel_button)
            setListener(object : DialogItemClickListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    super.onPositiveClick(dialog)
                    val loadingDialog = ProgressDialogFragment().apply {
                        setMessage(AppStrings.loading)
                        show(activity, "delete_board_loading")
                    }

                    val repository = FavoritesRepository
                    // A favorited board is removed from the favorites before it is deleted
                    if (repository.containsSection(section)) {
                        val observable = repository.removeFavorite(section, "profile")
                        // bindToLifecycle ties this subscription to the activity, while
                        // deleteBoard's own subscription is not bound this way.
                        ViewContextUtils.bindToLifecycle(
                                ObservableUtils.observeOnMain(ObservableUtils.subscribeOnIo(observable)), activity)
                                .doOnError {
                                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, success = 0)
                                    showGenericError(activity)
                                    if (activity.isResumed) {
                                        loadingDialog.dismiss()
                                    }
                                }
                                .doOnNext {
                                    val userFavorites = it.userFavorites
                                    val userOptOuts = it.userOptOuts

                                    // Success is logged once the favorite is removed, before the
                                    // board deletion itself has finished. The new favorites and
                                    // opt-out lists then go to the caller's callback.
                                    submitMagazineEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, success = 1)
                                    deleteBoard(boardId, activity, section, loadingDialog)
                                    onFavoritesChanged(userFavorites, userOptOuts)
                                }
                                .subscribe(ErrorHandler())
                    } else {
                        // A board that isn't a favorite is deleted directly, and no magazine edit
                        // event is logged on this path.
                        deleteBoard(boardId, activity, section, loadingDialog)
                    }
                }
            })
            show(activity, "delete_board")
        }
    }

    /**
     * Sends a single-element list to deleteBoards. The loading dialog passed in is owned here from
     * now on and is closed in doFinally.
     */
    private fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, loadingDialog: ProgressDialogFragment) {
        val client = FlipboardManager.instance.flapClient.api
        ObservableUtils.observeOnMain(ObservableUtils.subscribeOnIo(client.deleteBoards(listOf(boardId))))
                .doOnNext {
                    // A response with success false is treated like a failed call: no remove event
                    // is posted and a generic error is shown.
                    if (it.success) {
                        ActivityEvents.eventBus.post(SectionRemoveEvent(FlipboardManager.instance.user, section))
                    } else {
                        showGenericError(activity)
                    }
                }
                .doOnError {
                    showGenericError(activity)
                }
                .doFinally {
                    if (activity.isResumed) {
                        loadingDialog.dismiss()
                    }
                }
                .subscribe(ErrorHandler())
    }

    /**
     * Runs with no UI. It collects the user's boards whose root topic matches the given topic and
     * removes the favorites rooted at that topic. Only then does it delete the collected boards
     * and post a remove event for each one.
     */
    @JvmStatic
    fun deleteBoardsForTopic(topicSection: Section, navFrom: String) {
        ObservableUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.userBoards)
                .flatMap {
                    // Boards whose root topic is the given topic
                    val relevantBoards = ArrayList<TocSection>()
                    for (tocSection in it.results) {
                        val rootTopicId = tocSection.rootTopic?.remoteid
                        // Boards without a root topic id are skipped. The comparison uses
                        // Section.idsMatch instead of plain equality.
                        if (rootTopicId != null && Section.idsMatch(rootTopicId, topicSection.remoteId)) {
                            relevantBoards.add(tocSection)
                        }
                    }

                    val repository = FavoritesRepository
                    val topicIds = repository.getSectionsByRootTopic(topicSection.remoteId)
                    // map replaces the removal result with the collected board list, so the next
                    // step receives the same list on both branches. Favorites are removed even
                    // when no board matched.
                    if (topicIds.isNotEmpty()) {
                        ObservableUtils.subscribeOnIo(repository.removeFavorites(topicIds, navFrom))
                                .map { relevantBoards }
                    } else {
                        Observable.just(relevantBoards)
                    }
                }
                .flatMap { relatedBoardsToDelete ->
                    if (relatedBoardsToDelete.isNotEmpty()) {
                        ObservableUtils.observeOnMain(ObservableUtils.subscribeOnIo(
                                FlipboardManager.instance.flapClient.api
                                        .deleteBoards(relatedBoardsToDelete.mapNotNull { it.boardId })))
                                .doOnNext {
                                    if (it.success) {
                                        for (tocSection in relatedBoardsToDelete) {
                                            val activityEvents = FlipboardManager.instance.user
                                            // Each event carries the user and the section the user
                                            // finds for the board's remote id.
                                            ActivityEvents.eventBus.post(SectionRemoveEvent(activityEvents, activityEvents.findSection(tocSection.remoteid)))
                                        }
                                    }
                                }
                    } else {
                        Observable.empty()
                    }
                }
                .subscribe(ErrorHandler())
    }
    
    /**
     * The sheet gets a header only when the item has a reason and the reason text is non-null and
     * not blank. It offers a single action: hiding the franchise.
     */
    @JvmStatic
    fun showHideFranchiseMenu(activity: FlipboardActivity, section: Section, item: FeedItem, featureSectionLink: FeedSectionLink, franchiseTitle: String) {
        val adapter = ActionSheet.create(activity)
        if (item.hasReason()) {
            val reason = ItemDetailNavigator.buildReasonText(activity, item, section, "franchise_opt_out")
            if (reason != null && !reason.isBlank()) {
                adapter.setHeader(reason)
            }
        }

        // Tapping the action shows a confirmation dialog naming the franchise and the section. The
        // server call runs only when its primary OK action is chosen.
        adapter.addItem(StringFormatter.format(activity.resources.getString(AppStrings.hide_franchise_format), franchiseTitle),
                onClick = {
                    val title = activity.resources.getString(AppStrings.franchise_hidden_success_title)
                    val body = StringFormatter.format(activity.resources.getString(AppStrings.franchise_hidden_success_message_format), franchiseTitle, section.title)
                    val dialog = ActionDialog.createFromText(activity, title, body)
                    dialog.setPrimaryAction(AppStrings.ok_button) {
                        // The board is fetched again only for its version, which becomes the third
                        // argument of addBoardExclusion.
                        ObservableUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.getBoards(section.boardId))
                                .flatMap {
                                    val firstBoard = it.results.firstOrNull()
                                    // If the fetch returns no board or a null version, 0 is sent.
                                    // For example, an empty result list gives 0.
                                    val startingIndex = firstBoard?.version ?: 0
                                    FlipboardManager.instance.flapClient.api.addBoardExclusion(section.boardId, featureSectionLink.remoteid, startingIndex)
                                }
                                .let { ObservableUtils.observeOnMain(it) }
                                .doOnNext { FlipboardManager.instance.user.hideItem(item) }
                                .doOnError { ToastUtils(activity).showError(activity.getString(AppStrings.action_failed)) }
                                .subscribe(ErrorHandler())
                    }
                    dialog.setSecondaryAction(AppStrings.dismiss_button)
                    dialog.show()
                })
        adapter.show()
    }

    /** The outcome of a magazine edit sent to the server. */
    interface Callback<T> {
        fun onSuccess(result: T)
        /**
         * Errors are reported as a message string, not as a Throwable.
         */
        fun onError(message: String)
    }
}
