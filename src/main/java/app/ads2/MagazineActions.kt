/*
 * Top-level functions, gathered into one JVM class by the JvmName annotation, that drive magazine
 * and section actions. Action sheets list the options, dialogs collect edits or confirmations, and
 * server calls through FlipboardManager or MagazineHelper apply them. Most edit paths report their
 * outcome through submitMagazineEditEvent with success 1 or 0. Network work runs as Rx observables
 * on the io scheduler, and each flow's completion step dismisses the progress dialog that flow
 * opened. showMagazineSectionMenu leads to showMagazineMenu, which fans out to the title,
 * description, privacy, cover and delete flows. fetchTocSection supplies a board lookup that both
 * opening a board and remote-magazine creation reuse.
 */
@file:JvmName("MagazineActions")

package app.ads2

import android.text.InputType
import android.util.Log
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import app.ads.ActionSheet
import app.ads.FlipLogger
import app.ads.MagazineHelper
import app.ads.ViewContextUtils
import app.ads.YourSectionLinks
import app.ads.isPremium
import app.ads.ConfirmDialogs
import app.res.AppStrings
import app.res.ColorRes
import app.res.IdRes
import app.res.ResourceIds
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import dialogs.ProgressDialogFragment
import dialogs.EditTextDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.ToastUtils
import flipboard.gui.section.SectionLinkOpener
import flipboard.io.FavoritesRepository
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import retrofit2.HttpException
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import app.ads2.SectionEditor
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityNavigator
import io.reactivex.Observable
import observers.ErrorHandler
import reactive.AdIdResult
import usage.AdUsageTracker
import util.AppBundleUtils
import util.ObservableUtils
import util.StringFormatter
import util.ColorUtils
import util.observeOnMain
import util.subscribeOnIo
import validation.TextValidator

/**
 * String resource with two jobs: it titles the description dialog and labels its menu item.
 * setupTitleEditDialog also compares its titleRes argument against this value to decide whether
 * the edited text is the description or the title, so both callers must pass exactly this value or
 * a different one.
 */
val titleEditDescription: Int = AppStrings.edit_description_dialog_title

/**
 * Asks MagazineHelper to reset the cover and reports the outcome through the callback. Success
 * logs a change_cover event with success 1 and shows a toast. Failure logs success 0 and shows the
 * user nothing.
 */
fun resetMagazineCover(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    MagazineHelper.resetCover(magazine, object : SectionEditor.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            // Debug logging runs only when MagazineHelper's logger is enabled. The main logger
            // uses the bare tag prefix, and any other logger appends its name, for example
            // "<prefix>: <name>".
            val log = MagazineHelper.log
            if (log.isEnabled()) {
                Log.d(
                    if (log == FlipLogger.MAIN) FlipLogger.TAG_PREFIX else "${FlipLogger.TAG_PREFIX}: ${log.name}",
                    "successfully reset the cover: $result"
                )
            }
            submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            ToastUtils.showSuccess(flipboardActivity, flipboardActivity.getString(AppStrings.changesSaved))
        }

        override fun onError(message: String) {
            // Same tag rule as the success branch, so both outcomes land under one log tag.
            val log = MagazineHelper.log
            if (log.isEnabled()) {
                Log.d(
                    if (log == FlipLogger.MAIN) FlipLogger.TAG_PREFIX else "${FlipLogger.TAG_PREFIX}: ${log.name}",
                    "resetting the magazine cover has failed: $message"
                )
            }
            submitMagazineEditEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Builds a text dialog prefilled with the current title, with word capitalization and no
 * suggestions. Saving goes through setupTitleEditDialog, which treats the text as the title
 * because the resource differs from titleEditDescription.
 */
fun showEditTitleDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val dialog = EditTextDialogFragment()
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    // The input is capped at 140 characters, and the validator below accepts up to 140.
    dialog.setMaxLength(140)
    dialog.setInitialText(magazine.title)
    // Rejects empty text as well as text over the cap. On Save, a failed check makes the dialog
    // shake instead of closing.
    dialog.validators.add(object : TextValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            return !isEmpty && text.length <= 140
        }
    })
    setupTitleEditDialog(dialog, flipboardActivity, magazine, section, AppStrings.edit_title_dialog_title, navMethod, navFrom)
}

/**
 * Description editor: sentence capitalization, at most 8 visible lines, prefilled with the current
 * description. Unlike the title dialog it adds no validator of its own. Passing
 * titleEditDescription makes the shared setup save the text as the description.
 */
fun showEditDescriptionDialog(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val dialog = EditTextDialogFragment()
    dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    dialog.setMaxLines(8)
    dialog.setInitialText(magazine.description)
    setupTitleEditDialog(dialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Shows a bottom sheet holding one switch, where checked means private. privacyChangeFailed is a
 * one-element array so the Rx callbacks in changeMagazinePrivacy can write a flag that doFinally
 * later reads. One array serves every flip made while this sheet is open.
 */
fun showPrivacyToggle(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val privacyChangeFailed = booleanArrayOf(false)
    val bottomSheetBuilder = ActionSheet.create(flipboardActivity)

    val view = bottomSheetBuilder.inflateView(ResourceIds.magazinePrivacyLayout)
    val privacyToggle = view.findViewById<SwitchCompat>(IdRes.actionPrivacyToggle)
    privacyToggle.apply {
        // Starts in the current state: a visible magazine starts unchecked, a hidden one checked.
        isChecked = !magazine.isMagazineVisible
        setOnCheckedChangeListener { btnView: CompoundButton, isPrivate: Boolean ->
            changeMagazinePrivacy(
                magazine, privacyToggle, flipboardActivity, privacyChangeFailed, section, navMethod, navFrom,
                btnView, isPrivate
            )
        }
    }
    bottomSheetBuilder.addView(view)
    bottomSheetBuilder.show()
}

/**
 * Runs on every switch change, including changes the code makes itself. The guard below means a
 * request goes out only when the switch disagrees with the stored visibility. For example, a
 * visible magazine that is switched on gives true == true, so a save is sent.
 */
private fun changeMagazinePrivacy(
    magazine: Magazine,
    privacyToggle: SwitchCompat,
    activity: FlipboardActivity,
    privacyChangeFailed: BooleanArray,
    section: Section,
    eventDataType: UsageEvent.MethodEventData,
    navFrom: String,
    btnView: CompoundButton,
    isPrivate: Boolean
) {
    // The toggle is checked for private magazines, so equality means the visibility really changes
    if (magazine.isMagazineVisible == privacyToggle.isChecked) {
        val loadingDialog = ProgressDialogFragment()
        loadingDialog.setMessage(AppStrings.savingMagazine)
        loadingDialog.show(activity.supportFragmentManager, "editing_magazine")

        // Checked maps to privateMagazine and unchecked to publicMagazine. The request resends the
        // current title, description (empty string when null) and invite flag, so only visibility
        // changes.
        val visibility = if (btnView.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        ObservableUtils.subscribeOnIo(
            ObservableUtils.toSingleResult(
                FlipboardManager.instance.flapClient.api.editMagazine(
                    magazine.magazineTarget, visibility.key, magazine.title,
                    magazine.description ?: "", magazine.magazineContributorsCanInviteOthers
                )
            )
        ).doOnNext { response: FlipboardBaseResponse ->
            if (response.success) {
                // On success the flag is cleared, the new visibility is stored locally, and the
                // section is refreshed. The success event is logged here, so doFinally logs
                // nothing more.
                privacyChangeFailed[0] = false
                magazine.magazineVisibility = visibility
                FlipboardManager.instance.user.saveMagazineLocally(magazine)
                activity.dialogHelper.showSuccess(activity.getString(AppStrings.changesSaved))
                FeedUpdater.refreshSection(section, true, false)
                submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_privacy, eventDataType, navFrom, 1)
            } else {
                // A response that reports failure sets the flag so doFinally logs a success-0
                // event. The switch is left where the user put it.
                privacyChangeFailed[0] = true
                activity.dialogHelper.showError(activity.getString(AppStrings.genericErrorMessage))
            }
        }.doOnError {
            privacyChangeFailed[0] = true
            // Flipping the switch back fires the listener again. Visibility has not changed, so
            // the guard no longer holds and no second request is sent.
            btnView.isChecked = !btnView.isChecked
            activity.dialogHelper.showError(activity.getString(AppStrings.genericErrorMessage))
        }.doFinally {
            // A single place logs a failure, whether the server said no or the call threw.
            if (privacyChangeFailed[0]) {
                submitMagazineEditEvent(
                    section,
                    UsageEvent.EventDataType.edit_privacy,
                    eventDataType,
                    navFrom,
                    0
                )
            }
            // Dismissing is skipped unless the activity is resumed.
            if (activity.isResumed) {
                loadingDialog.dismiss()
            }
        }.subscribe(ErrorHandler())
    }
}

/**
 * Owner menu with six entries: title, description, contributors, reset cover, privacy and delete.
 * Each entry hands the same section, magazine and navigation data to its flow.
 */
fun showMagazineMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    val bottomSheetBuilder = ActionSheet.create(flipboardActivity)

    bottomSheetBuilder.addItem(flipboardActivity.getString(AppStrings.magazine_editing_edit_title)) {
        showEditTitleDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    bottomSheetBuilder.addItem(flipboardActivity.getString(titleEditDescription)) {
        showEditDescriptionDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    bottomSheetBuilder.addItem(flipboardActivity.getString(AppStrings.editContributorsItem)) {
        ActivityNavigator.openContributors(flipboardActivity, section.remoteId, navFrom)
    }
    bottomSheetBuilder.addItem(flipboardActivity.getString(AppStrings.resetCoverItem)) {
        resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    bottomSheetBuilder.addItem(flipboardActivity.getString(AppStrings.privacyItem)) {
        showPrivacyToggle(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    bottomSheetBuilder.addItem(
        flipboardActivity.getString(AppStrings.action_sheet_delete_section),
        StringFormatter.format(flipboardActivity.getString(AppStrings.delete_section_subtitle_format), section.title),
        subtitleColor = ColorUtils.getColor(flipboardActivity, ColorRes.destructive_color)
    ) {
        // Passes the magazine's own target, so confirmDeleteMagazine skips its default lookup in
        // the user's magazine list.
        confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }

    bottomSheetBuilder.show()

    // Opening the menu is itself logged: a topic-edit log plus an enter event of type
    // magazine_settings for this section.
    SectionMenuHelper.logTopicEdit(section, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .submit()
}

fun showMagazineSectionMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    // findMagazine may return null, for example for a section that is not one of the user's
    // magazines. The owner check below then fails and no settings entry is added.
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    val bottomSheetBuilder = ActionSheet.create(flipboardActivity)
    // Only the magazine's author gets the entry that opens the magazine settings
    if (magazine?.author?.userid == FlipboardManager.instance.user.uid) {
        val settingsTitle = StringFormatter.format(flipboardActivity.getString(AppStrings.magazineSettingsFormat), magazine.title)
        bottomSheetBuilder.addItem(settingsTitle) {
            showMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    // The generic section entries come after the optional settings entry, so that entry appears
    // first in the sheet.
    bottomSheetBuilder.showSectionMenu(flipboardActivity, section, navMethod, navFrom)
    bottomSheetBuilder.show()
}

/**
 * Adds the shared section entries to an existing sheet without showing it, so callers can add
 * items before or after. The home entry is one of two cases: remove for a favorite, or add for a
 * non-premium section. Premium sections that are not favorites get neither.
 */
fun ActionSheet.showSectionMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    showDeleteOption: Boolean = true
) {
    if (FavoritesRepository.containsSection(section)) {
        addItem(
            flipboardActivity.getString(AppStrings.removeFromHomeTitle),
            StringFormatter.format(flipboardActivity.getString(AppStrings.removeFromHomeMessage), section.title),
            subtitleColor = ColorUtils.getColor(flipboardActivity, ColorRes.destructive_color)
        ) {
            // Removal asks for confirmation first. Only the positive button starts the removal,
            // which then runs behind a loading dialog and logs remove_from_home.
            val dialogFragment = ListDialogFragment()
            dialogFragment.setTitle(flipboardActivity.getString(AppStrings.removeFromHomeTitle))
            dialogFragment.setPositiveButton(AppStrings.removeFromHomeButton)
            dialogFragment.setNegativeButton(AppStrings.ok_button)
            dialogFragment.setListener(object : DialogItemClickListener() {
                override fun onPositiveClick(fragment: DialogFragment) {
                    FavoritesRepository.removeFavorite(section, "toc").runWithLoadingDialog(
                        flipboardActivity, "toc", section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom
                    )
                }
            })
            dialogFragment.show(flipboardActivity, "remove_from_home")
        }
    } else if (!section.isPremium()) {
        addItem(AppStrings.addToHome) {
            // Adding needs no confirmation. The favorite is added at once behind the loading
            // dialog and logged as add_to_home.
            FavoritesRepository.addFavorite(section, "toc").runWithLoadingDialog(
                flipboardActivity, "toc", section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom
            )
        }
    }

    // Delete is offered for any board, or for a magazine whose author uid matches the current
    // user, unless showDeleteOption is false.
    if (showDeleteOption && (section.isBoard ||
                FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)?.author?.userid
                == FlipboardManager.instance.user.uid)
    ) {
        addItem(
            flipboardActivity.getString(AppStrings.action_sheet_delete_section),
            StringFormatter.format(flipboardActivity.getString(AppStrings.delete_section_subtitle_format), section.title),
            subtitleColor = ColorUtils.getColor(flipboardActivity, ColorRes.destructive_color)
        ) {
            // Boards and magazines are deleted through different paths. A magazine here relies on
            // confirmDeleteMagazine's default target lookup.
            if (section.isBoard) {
                SectionEditor.showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
            } else {
                confirmDeleteMagazine(flipboardActivity, section, navMethod, navFrom)
            }
        }
    }
}

/**
 * The default target is computed at each call. It comes from the first user magazine whose remote
 * id matches the section by Section.idsMatch, or null when none matches. A null or empty target
 * ends in the generic error once the user confirms.
 */
fun confirmDeleteMagazine(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    magazineTarget: String? = FlipboardManager.instance.user.magazines.firstOrNull { Section.idsMatch(it.remoteid, section.remoteId) }?.magazineTarget
) {
    val confirmDialog = ListDialogFragment()
    confirmDialog.setTitle(flipboardActivity.getString(AppStrings.deleteMagazineTitle))
    confirmDialog.setMessage(StringFormatter.format(flipboardActivity.getString(AppStrings.deleteMagazineMessage), section.title))
    confirmDialog.setPositiveButton(AppStrings.deleteMagazineButton)
    confirmDialog.setNegativeButton(AppStrings.ok_button)

    confirmDialog.setListener(object : DialogItemClickListener() {
        override fun onPositiveClick(onDeleteDialog: DialogFragment) {
            super.onPositiveClick(onDeleteDialog)
            // Nothing is deleted until the user presses the positive button.
            if (!magazineTarget.isNullOrEmpty()) {
                // A magazine that is also a home favorite is removed from the favorites first
                if (FavoritesRepository.containsSection(section)) {
                    val loadingDialog = ProgressDialogFragment()
                    loadingDialog.setMessage(AppStrings.loading)
                    loadingDialog.show(flipboardActivity, " delete_magazine")

                    // The favorite removal is bound to the activity lifecycle. The magazine is
                    // deleted only after that removal emits, so a failed removal leaves the
                    // magazine in place and logs a delete event with success 0.
                    ViewContextUtils.bindToLifecycle(
                        ObservableUtils.subscribeOnIo(
                            ObservableUtils.toSingleResult(
                                FavoritesRepository.removeFavorite(section, "profile")
                            )
                        ), flipboardActivity
                    ).doOnError {
                        submitMagazineEditEvent(
                            section,
                            UsageEvent.EventDataType.delete,
                            navMethod,
                            navFrom,
                            0
                        )
                        showGenericError(flipboardActivity)
                    }.doOnNext {
                        submitMagazineEditEvent(
                            section,
                            UsageEvent.EventDataType.delete,
                            navMethod,
                            navFrom,
                            1
                        )
                        MagazineHelper.deleteMagazine(flipboardActivity, magazineTarget)
                    }.doFinally {
                        loadingDialog.dismiss()
                    }.subscribe(ErrorHandler())
                } else {
                    // A magazine that is not a favorite is deleted straight away. This path logs
                    // no delete event.
                    MagazineHelper.deleteMagazine(flipboardActivity, magazineTarget)
                }
            } else {
                showGenericError(flipboardActivity)
            }
        }
    })
    confirmDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Loads the user's boards and finds the one holding remoteId. A failed request is turned into an
 * empty result, so subscribers always get a value. A null value therefore means either "not found"
 * or "request failed".
 */
fun fetchTocSection(remoteId: String): Observable<AdIdResult<TocSection>> {
    return ObservableUtils.subscribeOnIo(
        ObservableUtils.toSingleResult(
            FlipboardManager.instance.flapClient.api.userBoards
        )
    ).map { boardsResponse ->
        findTocSectionByRemoteId(remoteId, boardsResponse)
    }.onErrorReturn {
        emptyOptionalOnError(it)
    }
}

/**
 * Builds, but does not submit, a magazine create event. number_items is the size of the user's
 * magazine list at call time, and the description length goes in the tap_count field. Callers add
 * fields and submit.
 */
fun createMagazineEvent(
    type: String,
    success: Int,
    navFrom: String?,
    magazineId: String?,
    magazineName: String?,
    magazineDescriptionLength: Int?
): UsageEvent {
    return UsageEvent.create(
        UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine
    ).apply {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.magazine_id, magazineId)
        set(UsageEvent.CommonEventData.magazine_name, magazineName)
        set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        set(UsageEvent.CommonEventData.success, success)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        set(UsageEvent.CommonEventData.tap_count, magazineDescriptionLength)
    }
}

fun showGenericError(activity: FlipboardActivity) {
    activity.dialogHelper.showError(activity.resources.getString(AppStrings.genericErrorMessage))
}

/**
 * Shared setup for both text dialogs. The dialog cannot be cancelled, so it closes only through
 * the buttons. Save checks the validators first: valid text is saved and the dialog closes,
 * invalid text shakes the field. Any dismissal hides the keyboard.
 */
private fun setupTitleEditDialog(
    dialog: EditTextDialogFragment,
    activity: FlipboardActivity,
    magazine: Magazine,
    section: Section,
    titleRes: Int,
    eventDataType: UsageEvent.MethodEventData,
    navFrom: String
) {
    dialog.setTitleRes(titleRes)
    dialog.setCancelable(false)
    dialog.setPositiveButton(AppStrings.save_button)
    dialog.setNegativeButton(AppStrings.ok_button)
    dialog.setListener(object : DialogItemClickListener() {
        override fun onPositiveClick(dialogFragment: DialogFragment) {
            val editText = dialog.editText
            if (editText != null) {
                if (editText.isValid()) {
                    // The same dialog edits either the description or the title
                    if (titleRes == titleEditDescription) {
                        // Editing the description keeps the current title, with null sent as an
                        // empty string.
                        saveMagazineEdits(
                            activity,
                            magazine,
                            section,
                            magazine.title ?: "",
                            editText.text.toString(),
                            eventDataType,
                            navFrom
                        )
                    } else {
                        // Editing the title keeps the current description unchanged, including
                        // null.
                        saveMagazineEdits(
                            activity,
                            magazine,
                            section,
                            editText.text.toString(),
                            magazine.description,
                            eventDataType,
                            navFrom
                        )
                    }
                    dialogFragment.dismiss()
                } else {
                    AppBundleUtils.createShakeAnimator(editText).start()
                }
            }
        }

        override fun onNegativeClick(dialogFragment: DialogFragment) {
            dialogFragment.dismiss()
        }

        override fun onDismiss(dialogFragment: DialogFragment) {
            AppBundleUtils.hideKeyboard(activity)
        }
    })
    dialog.show(activity, "edit_dialog")
}

/**
 * Replaces any fetch error with an empty result, so fetchTocSection's stream completes with a
 * value instead of failing.
 */
private fun emptyOptionalOnError(thrown: Throwable): AdIdResult<TocSection> {
    return AdIdResult(null as TocSection?)
}

/**
 * Returns the first board, in response order, that has a subsection matching remoteId by
 * Section.idsMatch. Boards without subsections are skipped. return@forEach only ends the current
 * lambda call, so later subsections of the same board are still checked, but they can only set the
 * same board again. The outer break stops at the first board found. No match gives an empty
 * result.
 */
private fun findTocSectionByRemoteId(
    remoteId: String,
    boardsResponse: BoardsResponse
): AdIdResult<TocSection> {
    var tocSection: TocSection? = null
    for (b in boardsResponse.results) {
        if (b.subsections.isEmpty()) {
            continue
        }
        b.subsections.forEach {
            if (Section.idsMatch(remoteId, it.remoteid)) {
                tocSection = b
                return@forEach
            }
        }
        if (tocSection != null) {
            break
        }
    }
    return AdIdResult(tocSection)
}

/**
 * Saves a title and description edit. The apply block below writes the new values into the
 * magazine as soon as the callback exists, before updateMagazine is called. Either callback posts
 * its UI work to the main thread and cancels the delayed loading dialog.
 */
private fun saveMagazineEdits(
    activity: FlipboardActivity,
    magazine: Magazine,
    section: Section,
    title: String,
    description: String?,
    eventDataType: UsageEvent.MethodEventData,
    navFrom: String
) {
    val loadingDialog = ProgressDialogFragment()
    loadingDialog.setMessage(AppStrings.savingMagazine)
    // The neutral button lets the user close the progress dialog. The save itself keeps running.
    loadingDialog.setListener(object : DialogItemClickListener() {
        override fun onNeutralClick(dialogFragment: DialogFragment) {
            dialogFragment.dismiss()
        }
    })

    // Shown only if saving takes longer than the delay below
    val showLoadingDialog: Runnable = Runnable {
        loadingDialog.show(activity.supportFragmentManager, "editing_magazine")
    }

    val callback = object : SectionEditor.Callback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            // The usage event is submitted at once on the callback's thread. Only the local save,
            // the UI updates and the refresh are posted to main.
            submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, eventDataType, navFrom, 1)

            FlipboardManager.instance.postOnMain {
                FlipboardManager.instance.user.saveMagazineLocally(magazine)
                finishSave()
                activity.dialogHelper.showSuccess(activity.getString(AppStrings.changesSaved))
                FeedUpdater.refreshSection(section, true, false)
            }
        }

        override fun onError(message: String) {
            submitMagazineEditEvent(section, UsageEvent.EventDataType.edit_title_description, eventDataType, navFrom, 0)

            FlipboardManager.instance.postOnMain {
                finishSave()
                activity.dialogHelper.showError(activity.getString(AppStrings.genericErrorMessage))
            }
        }

        // Cancels the pending show, so a save that finishes within 500 ms never shows the progress
        // dialog. Dismissing is skipped unless the activity is resumed.
        private fun finishSave() {
            FlipboardManager.instance.removeCallbacks(showLoadingDialog)
            if (activity.isResumed) {
                loadingDialog.dismiss()
            }
        }
    }.apply {
        magazine.title = title
        magazine.description = description
    }

    FlipboardManager.instance.apply {
        // The update starts before the delayed show is posted, and finishSave cancels that post
        // whenever the callback runs first.
        MagazineHelper.updateMagazine(magazine, callback)
        postDelayed(500, showLoadingDialog)
    }
}

/**
 * Common edit event tagged with the category, action and section. type names what was edited, and
 * success is 1 or 0.
 */
fun submitMagazineEditEvent(
    section: Section,
    type: UsageEvent.EventDataType,
    eventDataType: UsageEvent.MethodEventData?,
    navFrom: String,
    success: Int
) {
    AdUsageTracker.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).also { usageEvent ->
        usageEvent.set(UsageEvent.CommonEventData.type, type)
        usageEvent.set(UsageEvent.CommonEventData.method, eventDataType)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usageEvent.set(UsageEvent.CommonEventData.success, success)
    }.submit()
}

/**
 * Offers three creation choices: board, group magazine and regular magazine. Each launches the
 * create screen with identical arguments except the magazine type, including request code 1338 and
 * upsellNavFrom passed as rootTopicId.
 */
fun showCreateMagazineOptions(
    activity: FlipboardActivity,
    shouldUpsellPremium: Boolean,
    navFrom: String,
    upsellNavFrom: String? = null
) {
    ActionSheet.create(activity).apply {
        addItem(activity.getString(AppStrings.boardTitle), activity.getString(AppStrings.boardDescription)) {
            CreateCustomMagazineActivity.Launcher.launch(
                activity, CreateCustomMagazineActivity.MagazineType.Board, shouldUpsellPremium, navFrom,
                1338, rootTopicId = upsellNavFrom
            )
        }
        addItem(activity.getString(AppStrings.groupMagazineTitle), activity.getString(AppStrings.groupMagazineDescription)) {
            CreateCustomMagazineActivity.Launcher.launch(
                activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, shouldUpsellPremium, navFrom,
                1338, rootTopicId = upsellNavFrom
            )
        }
        addItem(activity.getString(AppStrings.magazineTitle), activity.getString(AppStrings.magazineDescription)) {
            CreateCustomMagazineActivity.Launcher.launch(
                activity, CreateCustomMagazineActivity.MagazineType.Magazine, shouldUpsellPremium, navFrom,
                1338, rootTopicId = upsellNavFrom
            )
        }
    }.show()
}

/**
 * Logs a create event for a section. When tocSection is null, every section field is null.
 * target_id joins subsection ids with commas and writes null ids as empty strings, so ids "a",
 * null, "b" become "a,,b".
 */
fun submitSectionEvent(
    type: String,
    success: Int,
    navFrom: String?,
    tocSection: TocSection? = null
) {
    createMagazineEvent(
        type, success, navFrom, tocSection?.remoteid, tocSection?.title, tocSection?.description?.length
    ).set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
        .set(UsageEvent.CommonEventData.target_id, tocSection?.subsections?.joinToString(",") { it.remoteid.orEmpty() })
        .submit()
}

/**
 * number_items counts the section's items but skips any cover item. For example, 10 items
 * including one cover report 9.
 */
fun submitMagazineViewEvent(
    section: Section
) {
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.type, section.feedType)
        .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
        .set(UsageEvent.CommonEventData.number_items, section.items.count { !it.isSectionCover })
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .submit()
}

/**
 * sectionId fills both section_id and magazine_id, and target_id is always email.
 */
fun submitEmailShareEvent(eventAction: UsageEvent.EventAction, sectionId: String?, partnerId: String?, url: String?, navFrom: String?) {
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
        .set(UsageEvent.CommonEventData.section_id, sectionId)
        .set(UsageEvent.CommonEventData.magazine_id, sectionId)
        .set(UsageEvent.CommonEventData.partner_id, partnerId)
        .set(UsageEvent.CommonEventData.url, url)
        .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .submit()
}

/**
 * Maps visibility to a create-event type: private gives "private_mag", and anything else gives
 * "public_mag".
 */
fun submitMagazineVisibilityEvent(
    magazineVisibility: MagazineVisibility,
    success: Int,
    navFrom: String?,
    magazineDescriptionLength: Int?,
    magazineId: String? = null,
    magazineName: String? = null
) {
    createMagazineEvent(
        if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag",
        success, navFrom, magazineId, magazineName, magazineDescriptionLength
    ).submit()
}

/**
 * Starts remote-magazine creation from this magazine and asks to open the result. A null remote id
 * is sent as an empty string, and no description is passed.
 */
fun Magazine.addMagazineToSection(
    activity: FlipboardActivity,
    itemUrl: String?,
    navFrom: String
) {
    createRemoteMagazineFlow(
        activity, remoteid ?: "", title, image?.getLargestAvailableUrl(), null,
        true, itemUrl, navFrom
    )
}

/**
 * Same flow for an arbitrary section, but the created magazine is not opened and the section's
 * description is passed along.
 */
fun addSectionToMagazine(
    activity: FlipboardActivity,
    section: Section,
    itemUrl: String?,
    navFrom: String
) {
    createRemoteMagazineFlow(
        activity, section.remoteId, section.title, section.imageUrl, section.description,
        false, itemUrl, navFrom
    )
}

/**
 * Opens the created magazine through YourSectionLinks. The pair's first and second values are
 * passed in that order. Callers pass openMagazine as shouldShowCustomPremium, and only when it is
 * true is a transition bundle built.
 */
private fun openCreatedMagazine(
    shouldShowCustomPremium: Boolean,
    activity: FlipboardActivity,
    accountName: String,
    title: String,
    remoteId: String,
    description: String?,
    navFrom: String,
    result: Pair<String, String>
) {
    YourSectionLinks.open(
        activity, accountName, title, result.first, result.second,
        if (shouldShowCustomPremium) YourSectionLinks.createTransitionBundle(activity) else null,
        remoteId, description, navFrom
    )
}

/**
 * Looks up the board holding this section, then opens it. Because fetchTocSection turns errors
 * into an empty result, a lookup failure also ends in the fallback screen.
 */
fun openTocSection(
    activity: FlipboardActivity,
    section: Section
) {
    fetchTocSection(section.remoteId).doOnNext {
        openTocSectionView(activity, it)
    }.subscribe(ErrorHandler())
}

/**
 * A found board is wrapped in a new Section and opened. A null value opens the fallback screen
 * instead. Both report "magazine_view" as the origin.
 */
private fun openTocSectionView(activity: FlipboardActivity, it: AdIdResult<TocSection>) {
    val tocSection = it.value
    if (tocSection != null) {
        SectionLinkOpener.forSection(Section(tocSection)).open(activity, "magazine_view")
    } else {
        ActivityNavigator.openTocSectionFallback(activity, "magazine_view")
    }
}

/**
 * Logs an edit event with success 1 for the given type. The emitted value plays no part in the
 * event.
 */
private fun submitEditSuccess(
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    value: Any?
) {
    submitMagazineEditEvent(section, eventType, navMethod, navFrom, 1)
}

/**
 * Logs the failed edit with success 0, then shows UI only when showErrors is true. An HTTP error
 * offers a retry that re-runs addFavorite through runWithLoadingDialog with the same arguments.
 * Any other error shows a plain error dialog.
 */
private fun handleSaveError(
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    showErrors: Boolean,
    activity: FlipboardActivity,
    navFromForFavorite: String,
    it: Throwable
) {
    submitMagazineEditEvent(section, eventType, navMethod, navFrom, 0)
    if (showErrors) {
        if (it is HttpException) {
            // Offers a retry that adds the section to the favorites again
            ConfirmDialogs.show(activity, section.title) {
                FavoritesRepository.addFavorite(section, navFromForFavorite).runWithLoadingDialog(
                    activity, navFromForFavorite, section, eventType, navMethod, navFrom, showErrors
                )
            }
        } else {
            val errorDialog = ListDialogFragment()
            errorDialog.setTitle(AppStrings.errorTitle)
            errorDialog.setMessage(AppStrings.genericErrorMessage)
            errorDialog.show(activity, "error")
        }
    }
}

/**
 * Runs this observable behind a loading dialog that is shown immediately. The stream is bound to
 * the activity lifecycle, each emission logs a success event, and an error is passed to
 * handleSaveError. doFinally dismisses the dialog on completion or error.
 */
fun Observable<*>.runWithLoadingDialog(
    activity: FlipboardActivity,
    navFromForFavorite: String,
    section: Section,
    eventType: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    showErrors: Boolean = true
) {
    val loadingDialog = ProgressDialogFragment()
    loadingDialog.setMessage(AppStrings.loading)
    loadingDialog.show(activity, "loading")

    ViewContextUtils.bindToLifecycle(
        ObservableUtils.subscribeOnIo(ObservableUtils.toSingleResult(this)),
        activity
    ).doOnNext {
        submitEditSuccess(section, eventType, navMethod, navFrom, it)
    }.doOnError {
        handleSaveError(section, eventType, navMethod, navFrom, showErrors, activity, navFromForFavorite, it)
    }.doFinally {
        loadingDialog.dismiss()
    }.subscribe(ErrorHandler())
}

/**
 * Remote-magazine creation needs the "flipboard" account and a title, and shows an error toast
 * otherwise. A non-blank itemUrl is passed straight on as the root topic argument. Otherwise the
 * root topic is looked up from the board holding remoteId.
 */
private fun createRemoteMagazineFlow(
    activity: FlipboardActivity,
    remoteId: String,
    title: String?,
    imageUrl: String?,
    description: String?,
    openMagazine: Boolean,
    itemUrl: String?,
    navFrom: String
) {
    val account = FlipboardManager.instance.user.getAccount("flipboard")
    if (account == null || title == null) {
        ToastUtils.showError(activity, activity.getString(AppStrings.account_required_message))
    } else {
        // Without an explicit topic the root topic of the board holding this magazine is used
        if (itemUrl.isNullOrBlank()) {
            fetchTocSection(remoteId).doOnNext {
                addItemWithRootTopic(
                    activity, account, remoteId, title, imageUrl, description, openMagazine, navFrom, it
                )
            }.subscribe(ErrorHandler())
        } else {
            submitRemoteMagazine(activity, account.name.orEmpty(), remoteId, title, imageUrl, description, openMagazine, itemUrl, navFrom)
        }
    }
}

/**
 * Uses the found board's root topic id as the root topic, or null when no board was found or the
 * lookup failed.
 */
private fun addItemWithRootTopic(
    activity: FlipboardActivity,
    account: Account,
    remoteId: String,
    title: String,
    imageUrl: String?,
    description: String?,
    openMagazine: Boolean,
    navFrom: String,
    optionalSection: AdIdResult<TocSection>
) {
    // A missing account name is sent as an empty string.
    submitRemoteMagazine(
        activity, account.name.orEmpty(), remoteId, title, imageUrl, description, openMagazine, optionalSection.value?.rootTopic?.remoteid,
        navFrom
    )
}

private fun submitRemoteMagazine(
    activity: FlipboardActivity,
    accountName: String,
    remoteId: String,
    title: String,
    imageUrl: String?,
    description: String?,
    openMagazine: Boolean,
    rootTopic: String?,
    navFrom: String
) {
    // Creates the remote magazine through MagazineHelper, and each emitted result pair is handed
    // to openCreatedMagazine.
    MagazineHelper.createRemoteMagazine(
        activity, remoteId, title, imageUrl, true,
        rootTopic
    ).doOnNext {
        openCreatedMagazine(
            openMagazine, activity, accountName, title, remoteId, description, navFrom,
            it
        )
    }.subscribe(ErrorHandler())
}

/** Invites contributors to the magazine of [section]: its owner's invite link goes out through the share sheet. */
fun addContributors(activity: FlipboardActivity, section: Section, magazine: Magazine?, navFrom: String) {
    // The invite link is requested for the magazine's target when a magazine is given, and for the
    // section's remote id otherwise. The title follows the same fallback. observeOnMain keeps the
    // chooser launch on the main thread. A failed response, a null link or a thrown error all end
    // in the generic error.
    FlipboardManager.instance.flapClient.api.getContributorInviteLink(magazine?.magazineTarget ?: section.remoteId)
        .subscribeOnIo()
        .observeOnMain()
        .doOnNext { response ->
            val link = response.result
            if (response.success && link != null) {
                val text = StringFormatter.format(activity.getString(AppStrings.contributors_invite_text), magazine?.title ?: section.title, link)
                // Opens the system share chooser with a plain-text message that holds the
                // formatted invite text.
                activity.startActivity(android.content.Intent.createChooser(
                    android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, text), null))
            } else {
                showGenericError(activity)
            }
        }
        .doOnError { showGenericError(activity) }
        .subscribe(ErrorHandler())
}
