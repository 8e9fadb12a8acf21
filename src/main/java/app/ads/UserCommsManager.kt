/*
 * Loads user communication items from the API, caches them by id and shows each one as an edu
 * sheet, full-screen edu, dialog, tooltip, toast or snackbar, chosen by its type and display
 * style, logging usage enter and exit events around each one. Public prompt methods ask for an
 * item by id through loadAndShow, which delivers it on the main thread to showItem. Button presses
 * go through handleAction, which marks sequence tips or opens a link and then calls the caller's
 * result callback. The singleton shares the item cache, the set of pending tip ids, full-screen
 * callbacks, and the section saved by showTopicAddedPrompt, which the later topic tips need before
 * they show anything.
 */
package app.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.ads2.runWithLoadingDialog
import app.res.AppStrings
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.EduFullScreenActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialog
import flipboard.gui.PopoverWindow
import flipboard.gui.board.HomeCarouselActivity
import flipboard.io.FavoritesRepository
import flipboard.model.FeedSectionLink
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsResponse
import flipboard.model.UserCommsType
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import bus.EventBus
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.Observable
import util.ColorUtils
import util.ObservableUtils
import util.StringFormatter
import flipboard.service.getTitle

object UserCommsManager {
    /**
     * Set only by showTopicAddedPrompt once its item loads. showPersonalizeTip, showAddedToHomeTip
     * and onCarouselPageSelected read it to decide whether to show and to fill in the tip title.
     */
    private var currentSection: Section? = null
    /**
     * Receives a tip id each time markTipSeen adds it to activeTipIds. A repeat call while the id
     * is still pending posts nothing.
     */
    val seenIds = EventBus<String>()
    /**
     * Keyed by item id and filled only for FULL_SCREEN items shown with a listener. accept invokes
     * the entry; nothing here removes it, so showing the same id again replaces it.
     */
    private val actionCallbacks = mutableMapOf<String, (FlipboardActivity, String?) -> Unit>()

    /**
     * Filled by fetchUserComms, initFromStorage and fetchItem. loadItem, dismiss and accept read
     * it.
     */
    private val cachedItems = mutableMapOf<String, UserCommsItem>()
    /**
     * Tip ids made pending by markTipSeen. showItem clears an id once its item is displayed, and
     * the prompt methods only show a tip whose id is present.
     */
    private val activeTipIds = mutableSetOf<String>()

    @Synchronized private fun removePendingTip(userCommId: String) {
        activeTipIds.remove(userCommId)
    }

    /**
     * Later entries with a repeated id overwrite earlier ones, and ids missing from the response
     * keep their old cached item.
     */
    private fun cacheItems(response: UserCommsResponse) {
        response.results.forEach {
            cachedItems[it.id] = it
        }
    }

    /**
     * Returns null for a null or empty template, otherwise substitutes text into it. For example,
     * "Add %s" with "Tech" gives "Add Tech". A template without a placeholder comes back
     * unchanged, because String.format ignores extra arguments.
     */
    private fun formatText(stringToFormat: String?, text: String): String? {
        return if (stringToFormat.isNullOrEmpty()) {
            null
        } else {
            String.format(stringToFormat, text)
        }
    }

    /**
     * The display style is only recorded when the item has one, and the item id goes into
     * item_type.
     */
    private fun submitEnterEvent(userCommsItem: UserCommsItem) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
        userCommsItem.displayStyleType?.let {
            event.set(UsageEvent.CommonEventData.display_style, it.toString())
        }
        event.set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
        event.submit()
    }

    /**
     * target_id is set to accept only when actionTaken is true, and page_num is set only when a
     * page count is given.
     */
    fun submitExitEvent(userCommsItem: UserCommsItem, actionTaken: Boolean, pagesSeen: Int? = null) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
        event.set(UsageEvent.CommonEventData.type, userCommsItem.type.toString())
        userCommsItem.displayStyleType?.let {
            event.set(UsageEvent.CommonEventData.display_style, it.toString())
        }
        event.set(UsageEvent.CommonEventData.item_type, userCommsItem.id)
        if (actionTaken) event.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
        if (pagesSeen != null) event.set(UsageEvent.CommonEventData.page_num, pagesSeen)
        event.submit()
    }

    /**
     * Dispatches on item type and then on display style. eduItemId defaults to the accept action's
     * value and reaches handleAction as its deepLink. title and description can be overridden by
     * callers that format the item's templates.
     */
    private fun showItem(
        item: UserCommsItem,
        activity: Activity,
        view: View? = null,
        eduItemId: String? = item.acceptButtonAction?.value,
        title: String? = item.title,
        description: CharSequence? = item.description,
        actionResult: ((String?, Int?) -> Unit)? = null,
        onShown: (() -> Unit)? = null,
        actionListener: ((FlipboardActivity, String?) -> Unit)? = null
    ) {
        // If it's showing then it's not 'pending'
        removePendingTip(item.id)
        // Set by the accept handlers and read by the dismiss handlers, so the exit event records
        // whether accept ran before the item closed.
        var actionTaken = false
        when (item.type) {
            UserCommsType.EDU -> {
                when (item.displayStyleType) {
                    UserCommsDisplayType.SLIDE_UP_SHEET -> {
                        var builder = ActionDialog.createFromText(activity, title, description)
                                .setOnDismiss { submitExitEvent(item, actionTaken) }

                        if (!item.closeButtonTitle.isNullOrEmpty()) {
                            builder = builder.setSecondaryActionText(item.closeButtonTitle)
                        }

                        // The primary button is added only when there is both a title and an
                        // action to run.
                        if (!item.acceptButtonTitle.isNullOrEmpty() && item.acceptButtonAction != null) {
                            builder = builder.setPrimaryActionText(item.acceptButtonTitle) {
                                handleAction(activity, item.acceptButtonAction, eduItemId, DialogInterface.BUTTON_POSITIVE, actionResult)
                                actionTaken = true
                            }
                        }

                        builder.show()
                        onShown?.invoke()
                        submitEnterEvent(item)
                    }
                    UserCommsDisplayType.FULL_SCREEN -> {
                        if (actionListener != null) {
                            // Stored so that accept can hand the full-screen result back to the
                            // caller. This branch submits no exit event; dismiss or accept does
                            // that later.
                            actionCallbacks[item.id] = actionListener
                        }
                        // Passes only the first page, or null when the item has no pages. The page
                        // order comes from UserCommsConfig for this id.
                        EduFullScreenActivity.start(
                                activity,
                                item.id,
                                item.pages?.firstOrNull(),
                                UserCommsConfig.getItemOrder(item.id),
                                item.acceptButtonTitle ?: ""
                        )
                        onShown?.invoke()
                        submitEnterEvent(item)
                    }
                    else -> {
                        // Unsupported styles show nothing and submit no enter event, but the tip
                        // has already been removed from the pending set.
                        CrashReporter.logNonFatal(IllegalStateException("Given display style not supported: ${item.displayStyleType}"))
                    }
                }
            }
            UserCommsType.DIALOG -> {
                // A dialog needs a title; without one a non-fatal error is logged instead.
                title?.let {
                    val alertDialog = MaterialAlertDialogBuilder(activity).setTitle(it)
                            .setMessage(description)
                            .setPositiveButton(item.acceptButtonTitle) { _, buttonIdx ->
                                handleAction(activity, item.acceptButtonAction, eduItemId, buttonIdx, actionResult)
                                actionTaken = true
                            }
                            .setNegativeButton(item.closeButtonTitle) { _, _ -> submitExitEvent(item, actionTaken) }
                            .setOnDismissListener { submitExitEvent(item, actionTaken) }
                            .show()
                    onShown?.invoke()
                    submitEnterEvent(item)
                    // Making the message view link-clickable lets anchors in an HTML description
                    // open, as in showToxicWarning. The lookup runs after show(), when the
                    // dialog's views exist.
                    alertDialog?.findViewById<View>(android.R.id.message)?.let { messageView ->
                        if (messageView is TextView) {
                            messageView.movementMethod = LinkMovementMethod.getInstance()
                        }
                    }
                } ?: CrashReporter.logNonFatal(IllegalStateException("Tried to show a dialog without a title: ${item.id}"))
            }
            UserCommsType.TOOLTIP -> {
                // A tooltip needs both an anchor view and a title; otherwise a non-fatal error is
                // logged.
                if (view == null || title == null) {
                    CrashReporter.logNonFatal(IllegalStateException("Tried to show a tooltip without an anchor view or " +
                            "a title: ${item.id}"))
                } else {
                    // Uses the accept title when there is an accept action. Otherwise it uses the
                    // close title, which falls back to an empty string.
                    val buttonTitle = if (item.acceptButtonAction != null) item.acceptButtonTitle else item.closeButtonTitle
                            ?: ""
                    // Any dismissal counts as action taken and runs the accept action.
                    // handleAction gets no deep link here, so a URL action opens nothing while a
                    // SEQUENCE action still marks its next tip.
                    val popoverWindow = PopoverWindow(
                            context = activity,
                            anchorView = view,
                            orientation = item.orientation ?: PopoverWindow.Orientation.VERTICAL,
                            darkeningPaintColor = ColorUtils.getColor(activity, android.R.color.transparent),
                            hintText = title,
                            closeText = buttonTitle,
                            useHintStyle = item.displayStyleType == UserCommsDisplayType.HINT,
                            onDismissListener = {
                                submitExitEvent(item, true)
                                handleAction(activity, item.acceptButtonAction, actionCallback = actionResult)
                            }
                    )
                    // Touches outside the popover or on its anchor both close it, which triggers
                    // the dismiss listener above.
                    popoverWindow.setOutsideTouchable(true)
                    popoverWindow.closeOnAnchorTouch = true
                    // Showing is posted to the main thread, so onShown and the enter event run
                    // after the popover appears.
                    FlipboardManager.instance.runOnMain {
                        popoverWindow.show()
                        onShown?.invoke()
                        submitEnterEvent(item)
                    }
                }
            }
            UserCommsType.DIRECT_RESPONSE -> when (item.displayStyleType) {
                UserCommsDisplayType.TOAST -> {
                    // Toasts submit no exit event and never invoke onShown.
                    Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
                    submitEnterEvent(item)
                }
                UserCommsDisplayType.SNACKBAR -> {
                    if (title.isNullOrEmpty() || view == null) {
                        CrashReporter.logNonFatal(IllegalStateException("Tried to show a snackbar without an anchor view or " +
                                "a title: ${item.id}"))
                    } else {
                        // The snackbar length comes from item.duration.
                        Snackbar.make(view, title, item.duration)
                                .setAction(item.acceptButtonTitle) {
                                    // BUTTON_NEUTRAL marks a snackbar action in the which argument
                                    // given to actionResult.
                                    handleAction(activity, item.acceptButtonAction, eduItemId, DialogInterface.BUTTON_NEUTRAL, actionResult)
                                    actionTaken = true
                                }
                                .addCallback(object : Snackbar.Callback() {
                                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                                        super.onDismissed(transientBottomBar, event)
                                        submitExitEvent(item, actionTaken)
                                    }
                                })
                                .show()
                        onShown?.invoke()
                        submitEnterEvent(item)
                    }
                }
                else -> {
                    CrashReporter.logNonFatal(IllegalStateException("Given display style ${item.displayStyleType} not supported for ${item.id}"))
                }
            }
        }
    }

    /**
     * Records an exit without action for a cached id; an unknown id does nothing.
     */
    @Synchronized fun dismiss(userCommId: String) {
        cachedItems[userCommId]?.let {
            submitExitEvent(it, false)
        }
    }

    /**
     * The exit event needs a cached item, but the stored callback runs regardless, receiving the
     * activity and value passed in.
     */
    @Synchronized fun accept(userCommId: String, callingActivity: FlipboardActivity, value: String?) {
        cachedItems[userCommId]?.let {
            submitExitEvent(it, true)
        }
        actionCallbacks[userCommId]?.invoke(callingActivity, value)
    }

    /**
     * A null id is ignored. The id is added to activeTipIds, which makes the prompts that check
     * that set eligible, and posted on seenIds only if it was not already pending.
     */
    @Synchronized fun markTipSeen(tipId: String?) {
        tipId?.let {
            if (!activeTipIds.contains(tipId)) {
                activeTipIds.add(tipId)
                seenIds.post(tipId)
            }
        }
    }

    /**
     * On a cache hit the cached item is emitted right away, while a background fetch refreshes the
     * cache for the next call. On a miss the fetched item is returned.
     */
    private fun loadItem(userCommsId: String): Observable<UserCommsItem> {
        val cachedItem = cachedItems[userCommsId]
        return if (cachedItem != null) {
            val cached = Observable.just(cachedItem)
            // re-warm the cache
            fetchItem(userCommsId).subscribe(ErrorHandler())
            cached
        } else {
            fetchItem(userCommsId)
        }
    }

    private fun fetchItem(userCommsId: String): Observable<UserCommsItem> {
        // Runs the request on the IO scheduler and keeps the result whose id matches. If none
        // matches, first throws NoSuchElementException, which reaches subscribers as an error.
        return ObservableUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.getEduUsersById(userCommsId).map { it.results.first { item -> item.id == userCommsId } })
                .doOnNext {
                    cacheFetchedItem(userCommsId, it)
                }
    }

    private fun cacheFetchedItem(userCommsId: String, item: UserCommsItem) {
        cachedItems[userCommsId] = item
    }

    /**
     * SEQUENCE actions mark their value as a pending tip. URL actions open deepLink with
     * navFrom=snackbar appended, so "a/b" becomes "a/b?navFrom=snackbar", and do nothing when
     * deepLink is null. The callback runs for every action type, including a null action, with the
     * action value and the button index.
     */
    private fun handleAction(activity: Activity, action: UserCommsAction?, deepLink: String? = null, which: Int? = null, actionCallback: ((String?, Int?) -> Unit)? = null) {
        when (action?.type) {
            UserCommsActionType.SEQUENCE -> action?.value?.let { markTipSeen(it) }
            UserCommsActionType.URL -> if (deepLink != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                val url = Uri.parse(deepLink).buildUpon()
                        .appendQueryParameter("navFrom", "snackbar")
                        .build()
                intent.data = url
                activity.startActivity(intent)
            }
            else -> {}
        }
        actionCallback?.invoke(action?.value, which)
    }

    private fun loadAndShow(userCommsId: String, onError: ((Throwable) -> Unit)? = null, onItem: (UserCommsItem) -> Unit) {
        // Results are observed on the main thread because onItem builds views. An error goes to
        // onError and then to ErrorHandler.
        ObservableUtils.observeOnMain(loadItem(userCommsId))
                .doOnNext { onItem(it) }
                .doOnError { onError?.invoke(it) }
                .subscribe(ErrorHandler())
    }

    /**
     * Does nothing when the config disables the API. Otherwise fetched items are merged into the
     * cache.
     */
    fun fetchUserComms() {
        val appConfig = AppConfig.getConfig()
        if (!appConfig.disableUserCommsApi) {
            ObservableUtils.subscribeOnIo(FlipboardManager.instance.flapClient.api.eduUsers)
                    .doOnNext { cacheItems(it) }
                    .subscribe(ErrorHandler())
        }
    }

    fun showAddToHomePrompt(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Without a section title there is nothing to fill the templates with, so no prompt is
        // shown.
        val title = followedTopicSection.getTitle() ?: return
        loadAndShow("add_magazine_to_home") { item ->
            showItem(item,
                    activity,
                    title = formatText(item.title, title),
                    description = formatText(item.description, title),
                    actionResult = { _, _ ->
                        val followOb = FavoritesRepository.addFavorite(followedTopicSection, navFrom)
                        followOb.runWithLoadingDialog(
                                activity,
                                navFrom,
                                followedTopicSection,
                                UsageEvent.EventDataType.add_to_home,
                                UsageEvent.MethodEventData.personalize,
                                navFrom,
                                false
                        )
                        if (followedTopicSection.isTopic) {
                            // After a topic is added, the follow-up prompt is chained. Non-topic
                            // sections followed from the follow button instead mark the follow tab
                            // tip.
                            showTopicAddedPrompt(activity, followedTopicSection, navFrom)
                        } else if (navFrom == "follow_button") {
                            markTipSeen("follow_tab_tip_id")
                        }
                    }
            )
        }
    }

    /**
     * The accept action's value is a template filled with the author's remote id to make the deep
     * link. The title is filled with the author's name, and the prompt is shown only when both
     * results are non-blank. After the action runs, a confirmation snackbar follows.
     */
    fun showLikeFeedbackPrompt(activity: FlipboardActivity, anchorView: View, authorSectionLink: FeedSectionLink) {
        loadAndShow("like_feedback_snackbar") { item ->
            val eduItemId = item.acceptButtonAction?.value?.let {
                formatText(it, authorSectionLink.remoteid ?: "")
            }
            val text = formatText(item.title, authorSectionLink.title ?: "")

            if (!eduItemId.isNullOrBlank() && !text.isNullOrBlank()) {
                showItem(item, activity, anchorView, eduItemId, text, actionResult = { _, _ ->
                    DebugLog.showSnackbar(anchorView, StringFormatter.format(activity.getString(AppStrings.likeFeedbackSent), authorSectionLink.title), Snackbar.LENGTH_SHORT)
                })
            }
        }
    }

    fun showPersonalizePrompt(activity: FlipboardActivity, sectionActionButton: View) {
        // Shows only while the tip is pending and TipPreferences has not recorded it. onShown
        // records it, so later calls return early.
        if (activeTipIds.contains("personalize_for_you") && !TipPreferences.hasSeen("personalize_for_you")) {
            loadAndShow("personalize_for_you") { item ->
                showItem(item,
                        activity,
                        sectionActionButton,
                        actionResult = { _, _ -> markTipSeen("follow_tab_tip_id") },
                        onShown = { TipPreferences.setSeen("personalize_for_you", true) }
                )
            }
        }
    }

    fun showPersonalizeTip(activity: FlipboardActivity, personalizeButtonView: View, section: Section) {
        // Both checks need currentSection to have been set by showTopicAddedPrompt. The tip shows
        // only for that same section and while its id is pending.
        if (currentSection?.getTitle().isNullOrBlank()) return
        if (currentSection?.remoteId != section.remoteId || !activeTipIds.contains("topic_added_personalize_tip")) return

        loadAndShow("topic_added_personalize_tip") { item ->
            showItem(item, activity, personalizeButtonView, title = formatText(item.title, currentSection?.getTitle() ?: ""))
        }
    }

    fun showTopicAddedPrompt(activity: FlipboardActivity, followedTopicSection: Section, navFrom: String) {
        // Shown only until TipPreferences records it; onShown records it.
        if(!TipPreferences.hasSeen("topic_added_to_home_check_it_out")) {
            loadAndShow("topic_added_to_home_check_it_out") { item ->
                currentSection = followedTopicSection
                // currentSection is saved before showing, so the later personalize and
                // added-to-home tips can match and name this section.
                showItem(item,
                        activity,
                        activity.findContentView(),
                        actionResult = { _, _ ->
                            val target = HomeCarouselActivity.Target2.SectionTarget(followedTopicSection.remoteId)
                            activity.startActivity(HomeCarouselActivity.createIntentWithTarget(activity, navFrom, target))
                        },
                        onShown = { TipPreferences.setSeen("topic_added_to_home_check_it_out", true) }
                )
            }
        }
    }

    fun showAddedToHomeTip(activity: FlipboardActivity, sectionView: View) {
        // Needs a titled section from showTopicAddedPrompt and a pending tip id. The section title
        // fills the tip's title template.
        if (currentSection?.getTitle().isNullOrBlank()) return
        if (!activeTipIds.contains("topic_added_to_home_tip")) return

        loadAndShow("topic_added_to_home_tip") { item ->
            showItem(item, activity, sectionView, title = formatText(item.title, currentSection?.getTitle() ?: ""))
        }
    }

    /**
     * The item's description is replaced by the HTML warning string with the guidelines URL
     * inserted. For a DIALOG item the link becomes clickable through the message-view setup in
     * showItem.
     */
    @SuppressLint("StringFormatInvalid")
    fun showToxicWarning(activity: FlipboardActivity, actionResult: ((String?, Int?) -> Unit)?) {
        loadAndShow("toxic_warning_dialog") { item ->
            val warningText = Html.fromHtml(activity.getString(
                    AppStrings.toxicWarning, AppConfig.getConfig().communityGuidelinesURLString))

            showItem(item, activity, description = warningText, actionResult = actionResult)
        }
    }

    /**
     * Generic entry point: the item is shown with its own title and description, with nothing
     * formatted.
     */
    fun showUserComm(
        activity: Activity,
        userCommId: String,
        view: View? = null,
        actionResult: ((String?, Int?) -> Unit)? = null,
        actionListener: ((FlipboardActivity, String?) -> Unit)? = null,
        onError: ((Throwable) -> Unit)? = null,
        onShown: (() -> Unit)? = null
    ) {
        loadAndShow(userCommId, onError) {
            showItem(it, activity, view, actionResult = actionResult, onShown = onShown, actionListener = actionListener)
        }
    }

    /**
     * Fills the cache only while it is empty, so it never overwrites items that are already
     * loaded.
     */
    fun initFromStorage(context: Context) {
        if (cachedItems.isEmpty()) {
            cachedItems.putAll(UserCommsConfig.createUserComms(context))
        }
    }

    /** The home carousel shows the page titled [pageTitle]: on the page of the topic just added to home, its tip shows. */
    fun onCarouselPageSelected(activity: FlipboardActivity, pageTitle: String?) {
        // Uses the section's title property, while the tips themselves use getTitle().
        if (pageTitle != null && pageTitle == currentSection?.title) {
            showAddedToHomeTip(activity, activity.findContentView())
        }
    }
}
