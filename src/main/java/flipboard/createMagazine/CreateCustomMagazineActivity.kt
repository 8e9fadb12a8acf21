/*
 * Runs a bottom-sheet form that creates either a board built from chosen sources or a magazine
 * (optionally a group magazine), then returns the new id to the caller as an activity result. The
 * current Mode decides which ViewFlipper page is shown, what the create button does and which
 * back-press listener is registered. For boards the flow goes from the form to a source picker and
 * then to an optional section picker, with each step adding a flipper child and a Mode that
 * remembers the step before it. Creation runs an API call on an IO thread, may add the result to
 * favorites, and then finishes on the main thread through an animated finish().
 */
package flipboard.createMagazine

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jakewharton.rxbinding2.widget.RxTextView
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.appcompat.widget.SwitchCompat

import app.res.AppAnims
import app.res.AppColors
import app.res.AppIds
import app.res.AppLayouts
import app.res.AppStrings

import dialogs.ListDialogFragment

import util.AppBundleUtils
import util.ColorUtils
import util.observeOnMain
import util.subscribeOnIo
import util.nullIfBlank

import observers.ErrorHandler

import selnelix.BoardSourcePicker

import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.bindView
import flipboard.io.FavoritesRepository
import flipboard.service.ActivityEvents
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.InvalidMagazineStateException
import flipboard.service.MagazineVisibility
import flipboard.service.RootTopicSectionRequest
import flipboard.service.Section

import app.ads.DebugLog
import app.ads2.submitMagazineVisibilityEvent
import app.ads2.submitSectionEvent
import app.ads2.MagazineTapLogger
import app.search.ui.SectionPickerView

import io.reactivex.Observable

class CreateCustomMagazineActivity : FlipboardActivity() {
    /**
     * Each mode's pageIndex is the ViewFlipper child it shows: 0 is the form, 1 the source picker
     * and 2 the section picker. lastMode is the mode to return to, and onBackPressedListener is
     * registered for as long as the mode is active.
     */
    sealed class Mode(val pageIndex: Int, val lastMode: Mode?, val onBackPressedListener: OnBackPressedListener?) {
        class BrowseMode : Mode(0, null, null)
        class MagazineMode: Mode(0, null, null)
        class GroupMagazineMode : Mode(0, null, null)

        class SourcePickerMode(
                lastMode: Mode,
                onBackPressedListener: OnBackPressedListener) : Mode(1, lastMode, onBackPressedListener)

        class PresenterMode(
                lastMode: Mode,
                onBackPressedListener: OnBackPressedListener) : Mode(2, lastMode, onBackPressedListener)
    }

    /**
     * These keys travel in the "magazine_type" extra. Board's key is 0, which is also the default
     * onCreate reads, so a missing extra opens the board flow.
     */
    enum class MagazineType(val key: Int) {
        Board(0),
        Magazine(1),
        GroupMagazine(2),
    }

    companion object Launcher {
        /**
         * The optional prefill values become extras only when they are non-null, so onCreate can
         * tell an absent prefill from a set one.
         */
        fun launch(activity: Activity, type: MagazineType, addToHome: Boolean,  navFrom : String, code: Int, rootTopicId: String? = null, title: String? = null, sectionId: String? = null, prefillTitle: String? = null, prefillMagazineVisibility: MagazineVisibility? = null) {
            activity.startActivityForResult(Intent(activity, CreateCustomMagazineActivity::class.java).apply {
                putExtra("magazine_type", type.key)
                putExtra("add_to_home", addToHome)
                putExtra("extra_nav_from", navFrom)
                putExtra("rootTopicId", rootTopicId)
                putExtra("title", title)
                putExtra("extra_section_id", sectionId)
                prefillTitle?.let { putExtra("extra_prefill_title", it) }
                prefillMagazineVisibility?.let { putExtra("extra_prefill_magazine_visibility", it.key) }
            }, code)
            // The window transition is turned off because animateContentIn slides the sheet in
            // itself.
            activity.overridePendingTransition(0,0)
        }
    }

    private val contentSheetView by bindView<View>(AppIds.contentSheet)
    private val spaceView by bindView<View>(AppIds.space)
    private val titleView by bindView<FLEditText>(AppIds.titleInput)
    private val descriptionView by bindView<FLEditText>(AppIds.descriptionInput)
    private val createButton by bindView<IconButton>(AppIds.createButton)
    private val privacyTextView by bindView<TextView>(AppIds.privacyText)
    private val privacyToggle by bindView<SwitchCompat>(AppIds.privacyToggle)
    private val modeTextView by bindView<TextView>(AppIds.modeText)
    private val viewFlipper by bindView<ViewFlipper>(AppIds.viewFlipper)
    /**
     * The setter swaps back-press listeners, updates the privacy and mode labels and flips to the
     * mode's page. The pages must already be added in pageIndex order before a mode that needs
     * them is assigned.
     */
    var mode: Mode = Mode.BrowseMode()
        set(value) {
            // The outgoing listener is removed only when moving to the same or a lower page. For
            // example, SourcePicker(1) to Presenter(2) keeps the picker's listener registered,
            // while SourcePicker(1) to Browse(0) removes it.
            if (field.pageIndex >= value.pageIndex) {
                field.onBackPressedListener?.let {
                    unregisterOnBackPressedListener(it)
                }
            }

            val isBrowseMode = value is Mode.BrowseMode
            if (isBrowseMode) {
                privacyTextView.setText(AppStrings.browsePrivacyText)
            } else {
                privacyTextView.setText(AppStrings.magazinePrivacyText)
            }

            field = value

            viewFlipper.let {
                it.displayedChild = value.pageIndex
            }

            value.onBackPressedListener?.let {
                addBackPressedListener(it)
            }

            // INVISIBLE rather than GONE keeps the toggle's layout space in the board flow.
            privacyToggle.visibility = if (isBrowseMode) View.INVISIBLE else View.VISIBLE

            modeTextView.setText(
                when {
                    isBrowseMode -> AppStrings.browseModeText
                    value is Mode.GroupMagazineMode -> AppStrings.groupMagazineModeText
                    else -> AppStrings.magazineModeText
                }
            )
        }
    /**
     * These are the remote ids of the sources currently chosen in the picker, and they are sent as
     * the board's contents.
     */
    private var remoteIds = listOf<String>()
    private var addToHome = false
    private var navFrom: String? = null
    private var rootTopicId: String? = null
    private var title: String? = null
    private var sectionId: String? = null

    /**
     * An empty title stops every action and shows an error on the field. Otherwise the same button
     * opens the picker, creates the board, leaves the section picker or creates the magazine,
     * depending on the mode.
     */
    private fun onCreateClicked(view: View) {
        if (titleView.text.toString().isEmpty()) {
            titleView.requestFocus()
            titleView.error = getString(AppStrings.titleRequired)
        } else when (mode) {
            is Mode.BrowseMode -> showSourcePicker()
            is Mode.SourcePickerMode -> createBoard(titleView.text.toString(), descriptionView.text.toString(), remoteIds)
            is Mode.PresenterMode -> restorePreviousMode()
            is Mode.MagazineMode, is Mode.GroupMagazineMode -> createMagazine()
        }
    }

    /**
     * Removes the section picker page and goes back to the mode stored in lastMode. For modes with
     * no lastMode the mode is left unchanged. The button colour then follows whether any sources
     * are still chosen.
     */
    private fun restorePreviousMode() {
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideIn)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideOut)
        presenterView?.let { presenter -> viewFlipper.removeView(presenter) }
        presenterView = null
        mode.lastMode?.let { mode = it }
        updateCreateButtonActive(remoteIds.isNotEmpty())
    }

    /**
     * Only the text colour changes here. The button stays clickable, and onCreateClicked does its
     * own checks.
     */
    private fun updateCreateButtonActive(isActive: Boolean) {
        createButton.setTextColor(
                ColorUtils.getColor(this, if (isActive) AppColors.activeText else AppColors.inactiveText))
    }

    private fun showSourcePicker() {
        // The first callback receives the picker's current selection and turns it into remoteIds.
        // The second callback opens the section picker on top of the source picker.
        val presenter: BoardSourcePicker = BoardSourcePicker(this, {
            updateCreateButtonActive(it.isNotEmpty())
            remoteIds = it.map { sourceItem -> sourceItem.remoteId }
        }) {
            showPresenterView(it)
        }
        viewFlipper.let {
            // The picker view is added as child 1 before mode is set, so that displayedChild = 1
            // exists when the setter flips to it.
            it.addView(presenter.view)
            it.inAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideIn)
            it.outAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideOut)
        }

        val hideSourcePickerListener = OnBackPressedListener { hideSourcePicker(presenter) }

        // The current mode is captured as lastMode before the assignment replaces it.
        mode = Mode.SourcePickerMode(this@CreateCustomMagazineActivity.mode, hideSourcePickerListener)
        createButton.setText(AppStrings.sourcePickerButtonText)
        // The button looks inactive until at least one source is picked.
        updateCreateButtonActive(false)

        AppBundleUtils.hideKeyboard(this)
    }

    /**
     * This is the picker's back-press handler. Returning true marks the back press as handled. It
     * removes the picker page and goes back to the form.
     */
    private fun hideSourcePicker(presenter: BoardSourcePicker): Boolean {
        viewFlipper.let {
            it.inAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideIn)
            it.outAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideOut)
            it.removeView(presenter.view)
        }
        createButton.setText(AppStrings.browseButtonText)
        updateCreateButtonActive(true)
        mode = Mode.BrowseMode()
        return true
    }

    /**
     * A blank description is sent as null. If the response has no results, first() throws and the
     * chain takes the error path.
     */
    private fun createBoard(title: String, description: String, tocArray: List<String>) {
        createButton.showLoading(getString(AppStrings.creating))
        FlipboardManager.instance.flapClient.api.createBoard(
            title, if (description.isBlank()) null else description, tocArray)
            .subscribeOnIo()
            .flatMap { createBoardResponse ->
                ActivityEvents.eventBus
                    .post(BoardCreatedEvent(FlipboardManager.instance.user, createBoardResponse.results.first().remoteid))

                // When the board is added to favorites, map returns the original response so that
                // both branches emit the same type.
                if (addToHome) {
                    return@flatMap FavoritesRepository
                            .addFavorite(
                                Section(createBoardResponse.results.first()),
                                "board_creation"
                            )
                            .map { createBoardResponse }
                } else {
                    return@flatMap Observable.just(createBoardResponse)
                }
            }
            .observeOnMain()
            .doFinally { createButton.showContent() }
            .doOnError { throwable ->
                submitSectionEvent("bag_feed", 0, navFrom)
                // InvalidMagazineStateException gets its own message, and every other failure gets
                // the generic one. The error still goes on to ErrorHandler after the dialog.
                val messageRes = if (throwable is InvalidMagazineStateException) AppStrings.invalidStateErrorMessage else AppStrings.genericErrorMessage
                ListDialogFragment().apply {
                    setTitle(AppStrings.errorTitle)
                    setMessage(messageRes)
                }.show(this, "error_creating_board")
                throwable.printStackTrace()
            }
            .doOnNext { createBoardResponse ->
                val section = createBoardResponse.results.get(0)
                // The 1 here and the 0 in doOnError record success and failure for the same event.
                submitSectionEvent("bag_feed", 1, navFrom, section);
                // Send an activity result back to the calling activity
                val resultIntent = Intent()
                resultIntent.putExtra("magazine_id", section.remoteid)
                resultIntent.putExtra("add_to_home", addToHome)
                // The caller receives the new board's id and whether it was added to home.
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            .subscribe(ErrorHandler())
    }

    private fun createMagazine() {
        // The visibility is read once, so the API call and both analytics events use the same
        // value even if the toggle changes during the request.
        val magazineVisibility = if(privacyToggle.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        createButton.showLoading(getString(AppStrings.creating))
        // A null response magazine is turned into an exception below, so that doOnNext always gets
        // a real magazine.
        FlipboardManager.instance.flapClient.api.createMagazine(
            titleView.text.toString(), descriptionView.text?.nullIfBlank()?.toString(), magazineVisibility.key)
            .subscribeOnIo()
            .map { createMagazineResponse ->
                return@map createMagazineResponse.magazine
                    ?: throw IllegalArgumentException("Server sent a null magazine")
            }.flatMap { magazine ->
                FlipboardManager.instance.user.addMagazine(magazine)

                if (addToHome) {
                    // The favorite section is marked private when the created magazine's
                    // visibility is private.
                    return@flatMap FavoritesRepository
                        .addFavorite(
                            Section(
                                magazine.remoteid,
                                "magazine",
                                magazine.title,
                                "flipboard",
                                null,
                                magazine.magazineVisibility == MagazineVisibility.privateMagazine
                            ),
                            "magazine_creation"
                        ).map { magazine }
                } else {
                    return@flatMap Observable.just(magazine)
                }
            }.observeOnMain().doFinally { createButton.showContent() }.doOnError { throwable ->
                submitMagazineVisibilityEvent(magazineVisibility, 0, navFrom, null)

                ListDialogFragment().apply {
                    setTitle(AppStrings.errorTitle)
                    setMessage(AppStrings.genericErrorMessage)
                }.show(this, "error_creating_magazine")

                throwable.printStackTrace()
            }.doOnNext { magazine ->
                if(mode is Mode.GroupMagazineMode) {
                    // For a group magazine, the user's existing section is reused if there is one.
                    // Otherwise a section is built from the magazine's own fields.
                    val activityEvents = FlipboardManager.instance.user
                    val section = activityEvents.findSection(magazine.remoteid)
                        ?: Section(
                            magazine.remoteid,
                            magazine.feedType,
                            magazine.title,
                            magazine.service,
                            magazine.image?.smallURL,
                            !magazine.isMagazineVisible
                        )

                    // A root-topic request is posted only when a non-blank rootTopicId was passed
                    // in, which is why the `!!` below cannot fail.
                    if (!rootTopicId.isNullOrBlank()) {
                        ActivityEvents.eventBus.post(
                            RootTopicSectionRequest(activityEvents, section, rootTopicId!!, title)
                        )
                    }
                }
                submitMagazineVisibilityEvent(magazineVisibility, 1, navFrom, magazine.description?.length, DebugLog.hashOf(magazine.remoteid), magazine.title)

                // Send an activity result back to the calling activity
                val resultIntent = Intent()
                resultIntent.putExtra("magazine_id", magazine.remoteid)
                resultIntent.putExtra("add_to_home", addToHome)
                // Only group creations add this flag, so callers can tell the two magazine kinds
                // apart.
                if (mode is Mode.GroupMagazineMode) resultIntent.putExtra("magazine_was_group", true)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
        }.subscribe(ErrorHandler())
    }

    /**
     * The activity closes only after the slide-out ends. The visible page (the form sheet on page
     * 0, otherwise the flipper) moves down by its own height plus the button's height, and then
     * the real finish runs without a window transition.
     */
    override fun finish() {
        val animatedView = if (viewFlipper.displayedChild == 0) {
            contentSheetView
        } else {
            viewFlipper
        }
        animatedView.animate().translationY(animatedView.height + createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator()).setDuration(300)
            .setListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    super@CreateCustomMagazineActivity.finish()
                    overridePendingTransition(0, 0)
                }
            })
        // The button slides down by its own height at the same time, so both leave the screen
        // together.
        createButton.animate().translationY(createButton.height.toFloat())
            .setInterpolator(DecelerateInterpolator()).setDuration(300)
    }

    /**
     * This holds the section picker page while it is shown so that restorePreviousMode can remove
     * it. It is null at other times.
     */
    private var presenterView: View? = null
    private fun showPresenterView(sourcePresenter: BoardSourcePicker) {
        // When sections are chosen, they are handed to the source picker and the section picker
        // page closes.
        val view = SectionPickerView(this, null, true) {
            sourcePresenter.addSections(it)
            restorePreviousMode()
        }
        presenterView = view.build()

        viewFlipper.let {viewFlipper ->
            viewFlipper.addView(presenterView)
            viewFlipper.inAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideIn)
            viewFlipper.outAnimation = AnimationUtils.loadAnimation(this, AppAnims.slideOut)
        }

        updateCreateButtonActive(true)
        // The current SourcePickerMode becomes lastMode. That lets the button or back press return
        // to the source picker.
        mode = Mode.PresenterMode(mode, OnBackPressedListener { onPresenterBack() })
    }

    /**
     * Back press from the section picker closes it. Returning true marks the back press as
     * handled.
     */
    private fun onPresenterBack(): Boolean {
        restorePreviousMode()
        return true
    }

    /**
     * Both views start below their final positions and slide up over 300 ms. Heights are read
     * here, so this runs from a posted call after layout rather than directly in onCreate.
     */
    private fun animateContentIn() {
        contentSheetView.translationY = contentSheetView.height + createButton.height.toFloat()
        contentSheetView.animate().translationY(0f).setInterpolator(DecelerateInterpolator())
            .setDuration(300)

        createButton.translationY = createButton.height.toFloat()
        createButton.animate().translationY(0f).setInterpolator(DecelerateInterpolator())
            .setDuration(300)
    }

    /**
     * Confirming closes the sheet with the animated finish(). Cancel only dismisses the dialog.
     */
    private fun confirmDiscard() {
        MaterialAlertDialogBuilder(this)
            .setTitle(AppStrings.discardTitle)
            .setMessage(AppStrings.discardMessage)
            .setPositiveButton(AppStrings.discardConfirm) { _, _ -> finish() }
            .setNegativeButton(AppStrings.cancel, { _, _ -> })
            .show()
    }

    private fun attemptClose() {
        // Asks for confirmation when the button is enabled or a description has been typed.
        // Otherwise the sheet closes right away.
        if (createButton.isEnabled || !descriptionView.text.isNullOrBlank()) {
            confirmDiscard()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(AppLayouts.createCustomMagazine)

        val intent = getIntent()
        addToHome = intent.getBooleanExtra("add_to_home", false)
        navFrom = intent.getStringExtra("extra_nav_from")
        rootTopicId = intent.getStringExtra("rootTopicId")
        title = intent.getStringExtra("title")
        sectionId = intent.getStringExtra("extra_section_id")
        val prefillTitle = intent.getStringExtra("extra_prefill_title")
        // Three outcomes: null when no prefill was passed, true for the private key and false for
        // any other value.
        val prefillMagazineVisibility = when (intent.getStringExtra("extra_prefill_magazine_visibility")) {
            null -> null
            MagazineVisibility.privateMagazine.key -> true
            else -> false
        }

        // Any type other than Magazine or GroupMagazine, including a missing extra, opens the
        // board flow.
        mode = when (intent.getIntExtra("magazine_type", 0)) {
            MagazineType.Magazine.key -> Mode.MagazineMode()
            MagazineType.GroupMagazine.key -> Mode.GroupMagazineMode()
            else -> Mode.BrowseMode()
        }

        // A passed prefill wins. Without one, group magazines start as private and other types as
        // public.
        privacyToggle.isChecked = prefillMagazineVisibility ?: (mode is Mode.GroupMagazineMode)

        spaceView.setOnClickListener { attemptClose()}

        // RxTextView emits the current text on subscribe and then on each change.
        // distinctUntilChanged recolours the button only when the title switches between blank and
        // non-blank.
        RxTextView.textChanges(titleView)
            .map { it.isNotBlank() }
            .distinctUntilChanged()
            .doOnNext {
                updateCreateButtonActive(it)
                titleView.error = null
            }
            .subscribe()

        // The prefill is set after the subscription, so the button colour already reflects a
        // prefilled title.
        prefillTitle?.let { titleView.setText(it) }
        titleView.requestFocus()
        createButton.setOnClickListener { onCreateClicked(it) }

        // Posting delays the slide-in until the sheet and button have been measured.
        contentSheetView.post { animateContentIn() }

        // The tap is logged with the ids and source passed in by the caller.
        MagazineTapLogger.logTap(sectionId, rootTopicId, navFrom)
    }

    override fun onBackPressed() {
        // On the picker pages back steps back through their listeners; on the form it goes
        // through the same discard check as tapping outside the sheet.
        if (mode.pageIndex > 0) super.onBackPressed() else attemptClose()
    }

    override fun getScreenName(): String = "create_custom_magazine"
}
