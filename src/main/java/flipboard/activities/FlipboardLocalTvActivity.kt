/*
 * Screen that shows one local TV section, chosen from a spinner of sections that TvLocalSections
 * loads off the main thread. onCreate starts the load, and onSectionsLoaded fills the spinner and
 * builds the SectionView once results arrive. Because the view can appear after onResume,
 * resumePending carries a resume request across that gap. Choosing a different location saves it
 * and reopens the activity. The new instance then finishes the older ones through
 * FinishOtherSectionsAction, so only one copy stays on the stack.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
import androidx.core.view.isVisible
import util.getColorCompat
import util.observeOnMain
import util.subscribeOnIo
import flipboard.gui.FollowButton
import flipboard.gui.StoryItemHolder
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ErrorHandler
import app.ads.TvLocalSections
import app.res.R
import feed.adapter.SectionView
import app.ads2.SectionScrollPresenter

class FlipboardLocalTvActivity : FlipboardActivity() {
    private val contentView: ViewGroup by bindView(R.id.local_tv_content)
    private val loadingView: ProgressBar by bindView(R.id.local_tv_loading)
    private val spinner: Spinner by bindView(R.id.local_tv_spinner)
    private val locationSelectorContainer: View by bindView(R.id.local_tv_location_selector)
    private val backButton: View by bindView(R.id.local_tv_back_button)
    private val followButton: FollowButton by bindView(R.id.local_tv_follow_button)
    /**
     * Comes from ViewModelProvider scoped to this activity, so the same model is returned across
     * configuration changes. The first access is in onCreate.
     */
    private val sectionViewModel: SectionActivity.SectionViewModel by lazy { SectionViewModelInitializer(this).invoke() }

    /**
     * Null until sections load, and stays null if loading fails or the list has no entry at the
     * chosen index; every use is null-safe for that reason.
     */
    private var sectionView: SectionView? = null
    private var resumePending = false
    private var refreshOnRestart = false
    private var currentSection: Section? = null

    /**
     * Resume the [SectionView] on resume, deferring it if it's currently null.
     */
    override fun onResume() {
        super.onResume()
        // The section view may not exist yet because sections load asynchronously. The flag is
        // consumed in onSectionsLoaded, which activates the view as soon as it is built.
        sectionView?.setActive(true, true) ?: run { resumePending = true }
    }

    /**
     * Set some flags and variables associated with resume and pause states.
     */
    override fun onPause() {
        super.onPause()
        // Clearing the flag keeps a view that is built while paused from being activated.
        resumePending = false
        sectionView?.setActive(false, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBottomSheetEnabled(true)
        setContentView(R.layout.activity_flipboard_local_tv)
        loadingView.indeterminateDrawable.setColorFilter(getColorCompat(R.color.loading_indicator), PorterDuff.Mode.SRC_IN)

        backButton.setOnClickListener { onBackButtonClicked(it) }
        // Must be set before SectionView is constructed with this model in onSectionsLoaded.
        sectionViewModel.source = SECTION_ID

        // Loading runs on the IO scheduler and results arrive on the main thread. On failure the
        // spinner is hidden, and the error still reaches the ErrorHandler subscriber.
        TvLocalSections.loadSections()
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { onSectionsLoaded(savedInstanceState, it) }
            .doOnError { onSectionsLoadFailed(it) }
            .subscribe(ErrorHandler())
    }

    override fun onStart() {
        super.onStart()

        // Finish every other FlipboardLocalTvActivity instance shortly after start
        val intent = intent
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300, FinishOtherSectionsAction(intent, this))
        }

        // This flag is set only in onStop, so the first onStart skips this block. Each later
        // restart notifies the view through onBackground, if it is a SectionScrollPresenter.
        if (refreshOnRestart) {
            (sectionView?.let { it as? SectionScrollPresenter })?.onBackground()
            refreshOnRestart = false
        }
    }

    override fun onStop() {
        // Set before super.onStop so the next onStart sees it.
        refreshOnRestart = true
        super.onStop()
    }

    override fun onDestroy() {
        sectionView?.onDestroy()
        super.onDestroy()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // currentSection is still null here if no section was ever built.
        FlipboardManager.instance.clearSectionState(currentSection, null)
    }

    /**
     * Null until the section view exists.
     */
    override fun getReportItems(): List<FeedItem>? = sectionView?.getItems()

    override fun getScreenName() = "section"

    companion object {
        private const val SECTION_ID = "flipboard_tv_home"

        fun open(activity: Activity, animate: Boolean = false) {
            // The extra makes the new instance finish all other instances once it starts.
            val intent = Intent(activity, FlipboardLocalTvActivity::class.java)
                    .putExtra("should_finish_other_section_activities", true)

            activity.startActivity(intent)

            if (animate) activity.overridePendingTransition(0, 0)
        }
    }

    private fun onSectionsLoaded(savedInstanceState: Bundle?, sectionLinks: List<ValidSectionLink>) {
        loadingView.visibility = View.GONE
        val tvLocalSections = TvLocalSections
        // Prefers the local section index, then the saved selection, then 0. For example, if
        // findLocalSectionIndex gives -1 and getSelectedIndex gives 2, the index is 2.
        val selectedIndex = when {
            tvLocalSections.findLocalSectionIndex() > -1 -> tvLocalSections.findLocalSectionIndex()
            tvLocalSections.getSelectedIndex() > -1 -> tvLocalSections.getSelectedIndex()
            else -> 0
        }

        spinner.adapter = ArrayAdapter(this, R.layout.local_tv_spinner_item, sectionLinks.map { it.title }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // The selection is set before the listener is attached. The pos check below also ignores a
        // callback for this same index.
        spinner.setSelection(selectedIndex)
        spinner.onItemSelectedListener = object: StoryItemHolder() {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
                // Only a different entry triggers a change. It saves pos and reopens this activity
                // with no transition animation, and the new instance then finishes this one.
                if (pos != selectedIndex) {
                    TvLocalSections.saveLocalLocation(pos)
                    open(this@FlipboardLocalTvActivity, true)
                }
            }
        }

        locationSelectorContainer.isVisible = true

        // If the list is empty or the index is out of range, nothing below runs and only the
        // spinner is shown.
        sectionLinks.getOrNull(selectedIndex)?.let { sectionLink ->
            val section = FlipboardManager.instance.user.findSection(sectionLink.remoteId, null, sectionLink.title, sectionLink.service, null, false)
            followButton.apply {
                this.section = section
                setButtonCentered(true)
                from = SECTION_ID
            }

            val newSectionView = SectionView(this, sectionViewModel, section, SECTION_ID, false, false, isTvSection = true).apply {
                onViewReady(savedInstanceState)
                contentView.addView(snackbarAnchor)
                // Applies a resume that arrived before the view existed.
                if (resumePending) {
                    resumePending = false
                    setActive(true, true)
                }
            }
            // Assigned after apply, so lifecycle calls made while the view was being set up still
            // saw null.
            sectionView = newSectionView
            currentSection = section
        }
    }

    private fun onSectionsLoadFailed(throwable: Throwable) {
        loadingView.visibility = View.GONE
    }

    private fun onBackButtonClicked(view: View) {
        finish()
    }
}
