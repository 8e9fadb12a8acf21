/*
 * Renders a topic's header row: back button, hashtag title, follower count, follow or personalize
 * button, overflow menu and subsections bar. The constructor inflates the layout, looks up the
 * child views and subscribes to following-changed events. bindSection fills the views for a
 * section and stores it as currentSection. The event handler compares that section by remoteId to
 * decide when to refresh the follow controls. Button clicks open the customize presenter or the
 * section launcher for the bound section.
 */
package app.topic

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.ads.ViewContextUtils
import app.ads.formatHashtagSmall
import app.ads2.BoardCustomizePresenter
import app.ads2.TopicFollowNavigator
import app.res.R
import app.rx.AdIdResult
import observers.ErrorHandler
import app.quaravan.QuaraVanView.ParcelState
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionUtil
import flipboard.model.Metric
import flipboard.model.ValidSectionLink
import flipboard.service.ActivityEvents
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.toolbox.usage.UsageEvent
import util.ObservableUtils
import flipboard.service.canFollow
import flipboard.service.isPersonalizationDisabled
import flipboard.service.findSectionById
import flipboard.gui.setSection
import flipboard.gui.setFeedId
import flipboard.gui.setFrom
import flipboard.service.getMetric
import flipboard.service.isHeaderVisible
import flipboard.gui.setHeaderViewVisible
import flipboard.gui.setSubsectionBarVisible

/**
 * Header view that displays section title, follower count, and other stuff.
 */
class TopicHeaderView(context: Context) : ConstraintLayout(context) {
    private val headerTag: TextView
    private val followerCount: TextView
    private val followButton: FollowButton
    private val personalizeButton: View
    private val overflowButton: View
    private val subsectionsBar: TopicSpaceSubsectionsBar
    /**
     * Set by bindSection and null until then, so follow events that arrive before binding are
     * ignored.
     */
    private var currentSection: Section? = null

    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.topic_header_view, this)

        findViewById<View>(R.id.topic_header_back).setOnClickListener { onBackClicked(it) }

        headerTag = findViewById(R.id.topic_header_tag)
        followerCount = findViewById(R.id.topic_header_follower_count)
        followButton = findViewById(R.id.topic_header_follow_button)
        personalizeButton = findViewById(R.id.topic_header_personalize_button)
        overflowButton = findViewById(R.id.topic_header_overflow_button)
        subsectionsBar = findViewById(R.id.topic_header_subsections_bar)

        // Only FollowingChanged events pass through. They are observed on the main thread and
        // bound to this view through ViewContextUtils.bindTo.
        ObservableUtils.observeOnMain(ViewContextUtils.bindTo(ActivityEvents.eventBus.events()
                .filter { it is FollowingChanged }
                .map { it as FollowingChanged }, this))
                .doOnNext { this.onFollowingChanged(it) }
                .subscribe(ErrorHandler())
    }

    private fun onBackClicked(view: View) {
        ViewContextUtils.getActivity(this).onBackPressed()
    }

    private fun onFollowingChanged(event: FollowingChanged) {
        // Events for other sections are dropped, and the refresh uses the section carried by the
        // event.
        if (currentSection?.remoteId == event.section.remoteId) {
            updateFollowButton(event.section)
        }
    }

    private fun followerCountText(result: AdIdResult<*>): String =
        (result.get() as Metric?)?.let { SectionUtil.formatMetric(context, it) } ?: ""

    private fun showFollowerCount(text: String) {
        ObservableUtils.setTextOrGone(followerCount, text)
    }

    private fun onPersonalizeClicked(section: Section, view: View) {
        // Once the presenter reports whether the layout changed,
        // TopicFollowNavigator.followAndNavigate receives that result with the same layout_nav_bar
        // source.
        BoardCustomizePresenter.showWithDefaults(
                ViewContextUtils.getActivity(this),
                section,
                UsageEvent.MethodEventData.personalize,
                "layout_nav_bar"
        ) { layoutChanged ->
            TopicFollowNavigator.followAndNavigate(
                ViewContextUtils.getActivity(this),
                section,
                "layout_nav_bar",
                layoutChanged)
        }
    }

    private fun onOverflowClicked(section: Section, currentSection: Section?, subsections: List<ValidSectionLink>?, subsectionClickListener: ((ValidSectionLink) -> Unit)?, view: View) {
        SectionLauncher(ViewContextUtils.getActivity(this), section, currentSection, subsections, subsectionClickListener).show()
    }

    private fun updateFollowButton(section: Section) {
        val user = FlipboardManager.instance.user
        // When the section can be added, exactly one of the two buttons shows: personalize for a
        // personalizable section with personalization enabled, follow otherwise. Read-only users
        // and sections that canFollow rejects see neither button.
        val canAdd = section.canFollow(user) && !user.isReadOnly
        personalizeButton.visibility = if (canAdd && section.isPersonalizable && !user.isPersonalizationDisabled) View.VISIBLE else View.GONE
        followButton.visibility = if (canAdd && (!section.isPersonalizable || user.isPersonalizationDisabled)) View.VISIBLE else View.GONE
        if (followButton.visibility == View.VISIBLE) {
            // Prefers the user's own copy of the section, found by remoteId, and falls back to the
            // given section.
            val updatedSection = user.findSectionById(section.remoteId) ?: section
            followButton.setSection(updatedSection)
            followButton.setFeedId(updatedSection.remoteId)
        }
    }

    fun bindSection(section: Section, currentSection: Section?, navFrom: String, subsections: List<ValidSectionLink>?, parcelState: ParcelState?, subsectionClickListener: ((ValidSectionLink) -> Unit)?) {
        // The header shows currentSection when one is given, while the overflow menu, header
        // visibility and subsections still use section.
        val sectionForHeader = currentSection ?: section
        this.currentSection = sectionForHeader

        headerTag.text = sectionForHeader.title?.formatHashtagSmall()
        // Follower text is filled in asynchronously on the main thread, and each bindSection call
        // adds another subscription.
        ObservableUtils.observeOnMain(sectionForHeader.getMetric("follower").map(this::followerCountText))
                .subscribe(this::showFollowerCount)

        followButton.setFrom(navFrom)

        personalizeButton.setOnClickListener { onPersonalizeClicked(sectionForHeader, it) }

        updateFollowButton(sectionForHeader)

        overflowButton.setOnClickListener { onOverflowClicked(section, currentSection, subsections, subsectionClickListener, it) }

        subsectionsBar.setHeaderViewVisible(section.isHeaderVisible)
        // The bar is shown only when both subsections and a listener are given, and taps on it are
        // forwarded to that listener.
        if (subsections != null && subsectionClickListener != null) {
            subsectionsBar.setSubsectionBarVisible(true)
            subsectionsBar.bindSubsections(subsections, section.remoteId, parcelState) {
                subsectionClickListener(it)
            }
        } else {
            subsectionsBar.setSubsectionBarVisible(false)
        }
    }
}
