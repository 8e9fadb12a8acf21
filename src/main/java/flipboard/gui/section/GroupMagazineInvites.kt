/*
 * Handles invitations to shared magazines, a stored list of section IDs that earn a one-time
 * snackbar after an invite is accepted, leaving a magazine's contributors, and linking a magazine
 * to a topic board. handleInvite is the entry point: logged-out users are sent to the home screen,
 * and logged-in users get a dialog for magazines or a bottom sheet for other sections. Accepting
 * runs through acceptContributorInvite, which calls the API, refreshes the user's magazines, waits
 * for the section to load and then reports success. Successful accepts append to the prompt list,
 * and maybeShowPromptSnackbar consumes entries from it.
 */
@file:JvmName("GroupMagazineInvites")

package flipboard.gui.section

import app.account.LoginResult
import app.ads.DebugLog
import app.ads2.openTocSection
import app.ads2.runWithLoadingDialog
import app.ads2.submitMagazineViewEvent
import app.ads2.submitSectionEvent
import app.ads2.NoOpBottomSheetListener
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ActionDialog
import flipboard.gui.InviteView
import flipboard.gui.ToastUtils
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.model.flapresponse.AcceptInviteResponse
import flipboard.service.ActivityEvents
import flipboard.service.FeedUpdater
import com.google.gson.reflect.TypeToken
import flipboard.service.BoardCreatedEvent
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import app.ads.AuthResult
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import json.JsonUtils
import observers.ErrorHandler
import app.res.AppStrings
import util.AppBundleUtils
import util.ObservableUtils
import util.Observer
import util.StringFormatter

/**
 * Helpers for group magazine (collaborative magazine) invites, the post-invite prompt list
 * and the association of smart magazines with magazines.
 */

// ---- Persistence helpers

private fun loadPromptList(): MutableList<String> {
    // Reads the prompt list, a JSON array of section IDs. A missing or blank value, or JSON that
    // parses to null, gives a new empty list. The TypeToken tells the parser the element type.
    val invitePromptListJson = FlipboardPrefs.getPreferences().getString("group_magazine_prompt_list", null)
    return if (invitePromptListJson.isNullOrBlank()) mutableListOf() else JsonUtils.fromJson<MutableList<String>>(invitePromptListJson, object : TypeToken<MutableList<String>>() {}.type) ?: mutableListOf()
}

/**
 * Fetches the user's boards, reuses or creates the board for rootTopicId, then adds the magazine
 * to it. The magazine opens only when the whole chain completes. A failed board fetch or board
 * creation ends in ErrorHandler without opening it.
 */
fun createSmartMagazine(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, smartMagazineTitle: String?) {
    ObservableUtils.subscribeOnIo(
        FlipboardManager.instance.flapClient.api.getUserBoards()
    ).flatMap { response: BoardsResponse ->
        fun resolveBoardSection(magazineSection: Section, rootTopicId: String, smartMagazineTitle: String?, response: BoardsResponse): Observable<Int> {
            // Only the first board whose root topic matches is used. Boards with a null rootTopic
            // never match.
            val smartMagazineSection = response.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }

            return if (smartMagazineSection != null) {
                // associateBoard turns its own failures into a 0, so this branch always completes.
                associateBoard(Section(smartMagazineSection), magazineSection, rootTopicId)
            } else {
                // The topic is new to the user. Create a board for it.
                val rootTopicToolsId = listOf(rootTopicId)
                // The new board is built from the first result. An empty results list makes
                // first() throw, which takes the doOnError path below and logs a 0.
                ObservableUtils.observeOnMain(
                    FlipboardManager.instance.flapClient.api.createBoardWithTopic(smartMagazineTitle, rootTopicId, rootTopicToolsId)
                        .map { Section(it.results.first()) }
                )
                    .flatMap { boardSection: Section ->
                        fun onBoardCreated(magazineSection: Section, rootTopicId: String, boardSection: Section): Observable<Int> {
                            // The creation event is posted before tracking, favoriting and
                            // association.
                            ActivityEvents.eventBus.post(
                                BoardCreatedEvent(
                                    FlipboardManager.instance.user,
                                    boardSection.remoteId
                                )
                            )

                            // Track a successful creation.
                            submitSectionEvent("topical_board", 1, "home_carousel", boardSection.tocSection)

                            // The favorite request is subscribed on its own. Its outcome does not
                            // gate the association returned next, and its errors go only to
                            // ErrorHandler.
                            FavoritesRepository.addFavorite(boardSection, "board_creation").subscribe(ErrorHandler())

                            return associateBoard(boardSection, magazineSection, rootTopicId)
                        }
                        onBoardCreated(magazineSection, rootTopicId, boardSection)
                    }
                    .doOnError { throwable: Throwable ->
                        submitSectionEvent("topical_board", 0, "home_carousel")
                    }
            }
        }
        // Runs the local function defined above for this board response.
        resolveBoardSection(magazineSection, rootTopicId, smartMagazineTitle, response)
    }.doOnComplete { ActivityNavigator.openSection(activity, magazineSection, "magazine_create") }.subscribe(ErrorHandler())
}

/**
 * Read-modify-write of the whole list. remove drops only the first match, and the list is
 * rewritten even when the ID was absent.
 */
fun removePromptEntry(remoteId: String) {
    val promptList = loadPromptList()
    promptList.remove(remoteId)
    savePromptList(promptList)
}


// ---- Invite dialog

private fun showInviteDialog(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Magazines get a confirm dialog; every other section gets the InviteView bottom sheet.
    if (section.isMagazine) {
        val title: String = activity.getString(AppStrings.accept_invite_dialog_title)
        val message: String = StringFormatter.format(activity.getString(AppStrings.accept_invite_dialog_message_format),
            invite.authorDisplayName,
            invite.title)
        val dialog = ActionDialog.createFromText(activity,
            title,
            message,
            true,
            false)
        // When login is needed, the accept is deferred until the login flow reports completion. A
        // cancelled login never accepts.
        dialog.setPrimaryAction(AppStrings.accept_button) {
            if (AuthResult.isLoginRequired()) {
                showLoginForInvite(activity, section, invite) {
                    acceptInviteWithProgress(activity, section, invite, dialog)
                }
            } else {
                acceptInviteWithProgress(activity, section, invite, dialog)
            }
        }
        dialog.setSecondaryAction(AppStrings.not_now)
        dialog.show()
    } else {
        // Shared by the bind callback and the dismissal listener so the listener can tell an
        // accept from a plain dismissal.
        var accepted = false
        val inviteView = InviteView(activity)
        inviteView.bind(section, invite) { isAccepted: Boolean ->
            accepted = isAccepted
            // accepted is set before dismissSheet, so the dismissal listener already sees true
            // when it fires.
            activity.bottomSheet.dismissSheet()

            if (isAccepted) {
                addPromptId(section.remoteId)
                showRevisitSnackbar(activity)
            }
        }
        val bottomSheet = activity.bottomSheet
        bottomSheet.setPeekSheetTranslation(AppBundleUtils.peekSheetTranslation())
        bottomSheet.showWithSheetView(inviteView, NoOpBottomSheetListener())
        bottomSheet.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(bottomSheetLayout: BottomSheetLayout) {
                // Any dismissal without an accept restarts at LaunchActivity.
                if (!accepted) {
                    // The user didn’t accept the invite; relaunch the app.
                    val launchIntent = LaunchActivity.intentFor(bottomSheet.context, "group_magazine_not_now")
                    // NEW_TASK with CLEAR_TASK discards the current task's back stack, so the user
                    // cannot go back to this screen.
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    activity.startActivity(launchIntent)
                }
                // The listener removes itself so it fires once and does not act on later sheets.
                bottomSheetLayout.removeOnSheetDismissedListener(this)
            }
        })
    }
}

private fun showRevisitSnackbar(activity: FlipboardActivity) {
    // The message is shown after a one-second delay, with text chosen by device type.
    FlipboardManager.instance.postDelayed(1000L) {
        val messageResId = if (FlipboardManager.instance.isTablet) AppStrings.invite_accepted_message_tablet else AppStrings.invite_accepted_message
        DebugLog.showMessage(activity.bottomSheet, activity, messageResId, 0)
    }
}

/**
 * Shows a login-required dialog for an invite. performActionAfterLogin runs only when sign-up or
 * login completed; any other result does nothing.
 */
fun showLoginForInvite(activity: FlipboardActivity, section: Section, invite: Invite, performActionAfterLogin: () -> Unit) {
    val loginDialog: ListDialogFragment = ListDialogFragment()
    loginDialog.setTitle(AppStrings.login_required_title)
    loginDialog.setMessage(StringFormatter.format(activity.getString(AppStrings.login_to_join_magazine_message_format), invite.title))
    loginDialog.setPositiveButton(AppStrings.log_in)
    loginDialog.setNegativeButton(AppStrings.cancel_button)
    loginDialog.setListener(object : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            AccountLoginActivity.startForResult(activity, "invite",
                loginOnly = true,
                requestCode = 10026,
                onResult = { loginResult: LoginResult ->
                    if (loginResult.isSignUpOrLoginCompleted) {
                        performActionAfterLogin()
                    }
                })
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            // Cancel closes the activity only when the user does not follow the section. Otherwise
            // the user stays on it.
            if (!section.isFollowing) {
                activity.finish()
            }
        }
    })
    loginDialog.show(activity.supportFragmentManager, "create_for_invite")
}

fun removeSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val sectionId = section.remoteId
    // Normalizes to the user's "auth/" form. For example, "abc" becomes "auth/abc", while
    // "auth/abc" is left unchanged.
    val userSectionId = if (sectionId.startsWith("auth/")) sectionId else "auth/" + sectionId
    // Returns silently when the user has no such magazine, it has no target, or the current user
    // is not among the contributors.
    val magazine = FlipboardManager.instance.user.getMagazine(userSectionId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    // The contributor entry whose userid equals the current user's uid.
    val comment = section.contributors?.firstOrNull { it.userid == FlipboardManager.instance.user.uid }
    if (comment == null) return

    val removeDialog = ListDialogFragment()
    removeDialog.setTitle(AppStrings.leave_magazine_title)
    removeDialog.setMessage(
        java.lang.String.format(activity.getString(AppStrings.remove_self_from_contributors_alert_message_format), section.title)
    )
    removeDialog.setPositiveButton(AppStrings.leave_button)
    removeDialog.setNegativeButton(AppStrings.cancel_button)
    removeDialog.setListener(object : DialogItemClickListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            section.removeContributor(magazineTarget, comment, object : Flap.TypedResultObserver<Map<String, Any>> {
                override fun notifyFailure(errorMessage: String?) {
                    // The error toast is shown only when the activity is resumed.
                    if (activity.isResumed) {
                        ToastUtils.showError(activity, activity.getString(AppStrings.genericErrorMessage))
                    }
                }

                override fun notifySuccess(result: Map<String, Any>) {
                    FlipboardManager.instance.user.refreshMagazines()
                    // A magazine that is still visible is refreshed in place. Otherwise the
                    // activity is finished on the main thread, but only if it is resumed.
                    if (magazine.isMagazineVisible) {
                        FeedUpdater.refreshSection(section, false, false)
                    } else if (activity.isResumed) {
                        FlipboardManager.instance.runOnMain {
                            activity.finish()
                        }
                    }
                }
            })
        }
    })
    removeDialog.show(activity, "remove_self_from_contributors")
}


// ---- Invite handling

fun handleInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // Invites that arrive while the activity is not resumed are dropped.
    if (!activity.isResumed) return
    if (!FlipboardManager.instance.user.isLoggedIn) {
        // Logged out: turns off the first-launch smartlink message, restarts at home with the flag
        // extra_show_invite_dialog, and closes this activity.
        FlipboardManager.instance.sharedPreferences
            .edit()
            .putBoolean("show_firstlaunch_smartlink_message", false)
            .apply()

        val intent = ActivityNavigator.createHomeIntent(activity)
        intent.putExtra("extra_show_invite_dialog", true)
        activity.startActivity(intent)
        activity.finish()
    } else {
        showInviteDialog(activity, section, invite)
    }
}


// ---- Prompt list
// Shows a one-time snackbar for sections whose invite was accepted.

fun maybeShowPromptSnackbar(activity: FlipboardActivity, section: Section) {
    // The entry is removed right after the snackbar is shown, so it appears once per stored
    // occurrence. An ID added twice shows twice.
    val inviteList = loadPromptList()
    if (inviteList.contains(section.remoteId)) {
        DebugLog.showSnackbarWithAction(activity.bottomSheet,
            activity,
            AppStrings.group_magazine_prompt_message,
            AppStrings.view_button
        ) { view: View? -> onPromptUndo(activity, section, view) }
        inviteList.remove(section.remoteId)
        savePromptList(inviteList)
    }
}

/**
 * Runs from the snackbar's action button: opens the section and submits a magazine view event.
 */
private fun onPromptUndo(activity: FlipboardActivity, section: Section, view: View?) {
    openTocSection(activity, section)
    submitMagazineViewEvent(section)
}


// ---- Accept contributor invite

fun acceptContributorInvite(
    activity: FlipboardActivity,
    section: Section,
    invite: Invite,
    callback: ((Boolean) -> Unit)?
) {

    // The usage event is submitted before the request, so it is recorded even when the accept
    // fails.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget)
        .submit()

    // The request runs on the IO scheduler and results arrive on the main thread. The two doOnNext
    // steps run in order: state refresh and callback first, then opening a newly created section.
    // On error, the dialog reports failure through the callback.
    FlipboardManager.instance.flapClient.api.acceptContributorInvite(invite.magazineTarget, invite.inviteToken)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnNext { response: AcceptInviteResponse -> onInviteAccepted(section, callback, response) }
        .doOnNext { response: AcceptInviteResponse -> openAcceptedSection(activity, response) }
        .doOnError { exception: Throwable ->
            showInviteError(activity, callback, exception)
        }
        .subscribe(ErrorHandler())
}

private fun onInviteAccepted(
    section: Section,
    callback: ((Boolean) -> Unit)?,
    response: AcceptInviteResponse
) {
    // Refresh the user
    if (FlipboardManager.instance.needsAccountRefresh()) {
        // Only when an account refresh is needed is the account refreshed and the cached sections
        // cleared. Magazines are refreshed in every case.
        FlipboardManager.instance.refreshAccount()
        FlipboardManager.instance.user.clearSections()
    }
    FlipboardManager.instance.user.refreshMagazines()

    // A section that is already loaded reports success at once. Otherwise success waits for the
    // section's end message.
    if (section.isItemsLoaded) {
        callback?.invoke(true)
    } else {
        // Wait for the section to finish loading before reporting success
        section.addObserver(object : Observer<Section, Section.SectionKey, Any> {
            override fun onNotify(observable: Section, msg: Section.SectionKey, arg: Any?) {
                if (msg.isEndMessage()) {
                    // The observer removes itself on the first end message, so the callback runs
                    // once. It is posted to main because the notification thread is not fixed
                    // here.
                    observable.removeObserver(this)
                    FlipboardManager.instance.runOnMain {
                        callback?.invoke(true)
                    }
                }
            }
        })

        // The observer is registered before this refresh starts, so the end message cannot be
        // missed.
        FeedUpdater.refreshSection(section, true, false)
    }
}

private fun openAcceptedSection(
    activity: FlipboardActivity,
    response: AcceptInviteResponse
) {

    // Acts only when the server reports the magazine as created and returned at least one section.
    // The section is favorited with a loading dialog.
    val section1: TocSection? = response.results?.firstOrNull()
    if (section1 != null && response.created) {
        val section = Section(section1)
        // Open the newly created section.
        FavoritesRepository.addFavorite(section, "toc").runWithLoadingDialog(
            activity,
            "toc",
            section,
            UsageEvent.EventDataType.group_magazine_invite_accept,
            UsageEvent.MethodEventData.group_magazine_invite_accept,
            "group_magazine_invite_accept",
            false
        )
    }
}

private fun showInviteError(
    activity: FlipboardActivity,
    callback: ((Boolean) -> Unit)?,
    exception: Throwable
) {
    val inviteDialog: ListDialogFragment = ListDialogFragment()
    inviteDialog.setTitle(AppStrings.accept_invite_error_title)
    inviteDialog.setMessage(AppStrings.accept_invite_error_message)
    inviteDialog.setPositiveButton(AppStrings.ok_button)
    inviteDialog.setListener(object : DialogItemClickListener() {

        // The failure callback runs when the error dialog is dismissed, however that happens, not
        // when the error arrives.
        override fun onDismiss(dialog: DialogFragment) {
            callback?.invoke(false)
        }
    })
    inviteDialog.show(activity.supportFragmentManager, "accept_invite")
}

private fun acceptInviteWithProgress(activity: FlipboardActivity, section: Section, invite: Invite, dialog: ActionDialog) {
    // The primary button shows progress text while the request runs. clickPrimary below fires on
    // both success and failure.
    dialog.updatePrimaryText(activity.resources.getString(AppStrings.accepting_invite_message))
    acceptContributorInvite(activity, section, invite) { success: Boolean ->
        dialog.clickPrimary()

        if (success) {
            addPromptId(section.remoteId)
            showRevisitSnackbar(activity)
        }
    }
}

/**
 * Appends without a duplicate check, so accepting the same section twice stores its ID twice.
 */
private fun addPromptId(promptId: String) {
    val promptList = loadPromptList()
    promptList.add(promptId)
    savePromptList(promptList)
}


// ---- Association with smart magazine
private fun associateBoard(smartMagazine: Section, magazineSection: Section, rootTopicId: String): Observable<Int> {
    // Adds the magazine to the board using the board's TOC version. It emits 1 on success and 0 on
    // any error, so errors never reach subscribers. Both outcomes are logged.
    return ObservableUtils.subscribeOnIo(
        FlipboardManager.instance.flapClient.api
            .addMagazinesToBoard(smartMagazine.boardId, listOf(magazineSection.remoteId), smartMagazine.tocSection.version)
    )
        .map { 1 }
        .onErrorReturn { 0 }
        .doOnNext { success: Int ->
            val event = UsageEvent.create(UsageEvent.EventAction.associate_board, UsageEvent.EventCategory.magazine)
            // The event type comes from the magazine's privacy: private_mag or public_mag.
            event.set(UsageEvent.CommonEventData.type, if (magazineSection.isPrivate) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag)
            event.set(UsageEvent.CommonEventData.magazine_id, magazineSection.remoteId)
            event.set(UsageEvent.CommonEventData.target_id, rootTopicId)
            event.set(UsageEvent.CommonEventData.section_id, smartMagazine.remoteId)
            event.set(UsageEvent.CommonEventData.success, success)
            event.submit()
        }
}

private fun savePromptList(list: List<String>) {
    // Serializes and overwrites the whole list. apply writes asynchronously.
    val listJson = JsonUtils.toJson(list)
    FlipboardManager.instance.sharedPreferences.edit().putString("group_magazine_prompt_list", listJson).apply()
}
