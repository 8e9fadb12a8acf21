/*
 * Shows a header and up to ten stacked suggestion rows for topics the user does not yet follow,
 * swapping in a reserve topic whenever a row is followed. bindTopics filters the topics, puts
 * every one into the ordered reserve map and binds the first ten to rows. onMeasure keeps only
 * rows that fit the height and drops their topics from the reserve. A row's onFollow runs
 * replaceWithNextTopic, which fades the row out, rebinds it to the oldest reserve topic and fades
 * it back in.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import app.community.FollowDiscoveryConstants
import app.community.SuggestedSectionView
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.SectionLinkItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads.FlipLogger
import app.res.DimenRes
import app.res.IdRes
import app.community.isEnabled
import app.community.tagPrefix
import util.toListOrNull

class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : BaseLayout(context, attrs) {

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /**
     * When set, replaces the parent's height limit in onMeasure, and the view then reports exactly
     * this height.
     */
    var maxHeight: Int? = null

    private var currentSection: Section? = null

    /**
     * Reserve of topics not on screen, keyed by remoteId in insertion order; a repeated remoteId
     * keeps its first position but holds the later item.
     */
    private val remainingTopicsToShow = linkedMapOf<String, SectionLinkItem<FeedItem>>()

    private val headerContainerDelegate = ViewUtils.bindView<View>(this, IdRes.follow_discovery_header)
    private val headerContainer: View by headerContainerDelegate

    private val childViewList = ArrayList<SuggestedSectionView>()
    private val childViewMarginLazy = ViewUtils.bindDimen(this, DimenRes.follow_discovery_child_margin)
    private val childViewMargin: Int get() = childViewMarginLazy.value

    private val spaceLazy = ViewUtils.bindDimen(this, DimenRes.follow_discovery_item_spacing)
    private val space: Int get() = spaceLazy.value

    private fun replaceWithNextTopic(child: SuggestedSectionView) {
        // Takes and removes the oldest reserve topic; with an empty reserve the row keeps the
        // followed topic and nothing animates.
        val nextTopic = remainingTopicsToShow.keys.firstOrNull()?.let {
            remainingTopicsToShow.remove(it)
        } ?: return

        // Waits 500 ms, fades out over 300 ms, and rebinds only once the fade ends so the swap is
        // not seen.
        child.animate()
            .alpha(0f)
            .setStartDelay(500)
            .setDuration(300)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    val targetTopic = FollowDiscoveryConstants.followDiscoveryTopic
                    if (targetTopic.isEnabled) {
                        // The tag is the bare prefix for the main topic and prefix plus topic name
                        // otherwise; the same pattern repeats below.
                        val tag = if (targetTopic == FlipLogger.MAIN) FlipLogger.tagPrefix
                                else "${FlipLogger.tagPrefix}: ${targetTopic.name}"
                        Log.d(tag, "Replacing topic: [${child.item?.title}] -> [${nextTopic.title}]" +
                                "\nRemaining reserve topics (${remainingTopicsToShow.size}): ${remainingTopicsToShow.values.map { "[${it.title}]" }}")
                    }

                    child.bind(nextTopic, currentSection)

                    // Fades back in after another 500 ms; the listener is cleared because a view's
                    // animator keeps it between animate() calls, and the end of the fade-in would
                    // otherwise run this rebind again.
                    child
                        .animate()
                        .alpha(1f)
                        .setDuration(300)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .setListener(null)
                        .setStartDelay(500)
                        .start()
                }
            })
            .start()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        for (i in 1..10) {
            val childView = SuggestedSectionView(context)
            childViewList.add(childView)
            addView(childView)
            // The first row gets the outer margin above it and later rows the item spacing; the
            // cast needs addView to have given margin params.
            val topMargin = if (i == 1) childViewMargin else space
            val marginParams = childView.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.setMargins(marginParams.leftMargin, topMargin, marginParams.rightMargin, marginParams.bottomMargin)
            childView.layoutParams = marginParams

            // Rows stay hidden until bindTopics gives them a topic.
            childView.visibility = View.GONE
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var currentTop = paddingTop
        val parentLeft = paddingLeft
        val parentRight = r - l - paddingRight

        // Stacks the header, then each row, moving down by what layoutVerticalTop returns.
        currentTop += layoutVerticalTop(headerContainer, currentTop, parentLeft, parentRight, Gravity.CENTER)

        for (childView in childViewList) {
            currentTop += layoutVerticalTop(childView, currentTop, parentLeft, parentRight, Gravity.CENTER)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxHeight = maxHeight
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val totalMaxHeight = if (maxHeight != null) {
            // getSize of an AT_MOST spec built from maxHeight is maxHeight itself, so it wins even
            // over a smaller parent limit.
            MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
        } else {
            MeasureSpec.getSize(heightMeasureSpec)
        }
        val heightSize = totalMaxHeight - paddingTop - paddingBottom
        var restrictedHeight = heightSize

        measureChildNoMargins(headerContainer, widthMeasureSpec, heightMeasureSpec)
        restrictedHeight -= headerContainer.measuredHeightWithMargins()

        for (childView in childViewList) {
            // Every row is measured, hidden ones too, so its height is known for the fit check.
            measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childHeight = childView.measuredHeightWithMargins()
            // Each visible row is kept only if it fits the height left, checked row by row: 600 px
            // after a 100 px header fits four 120 px rows and hides the rest. Only bindTopics
            // makes a hidden row visible again.
            if (childView.visibility == View.VISIBLE && restrictedHeight >= childHeight) {
                restrictedHeight -= childHeight
                val item = childView.item
                // Topics already on screen leave the reserve so a later follow never swaps in a
                // duplicate.
                if (item != null && remainingTopicsToShow.remove(item.remoteId) != null) {
                    val targetTopic = FollowDiscoveryConstants.followDiscoveryTopic
                    if (targetTopic.isEnabled) {
                        val tag = if (targetTopic == FlipLogger.MAIN) FlipLogger.tagPrefix
                        else "${FlipLogger.tagPrefix}: ${targetTopic.name}"
                        Log.d(tag, "Showing [${item.title}] in initial list")
                    }
                }
            } else {
                childView.visibility = View.GONE
            }
        }

        setMeasuredDimension(widthSize, totalMaxHeight)
    }

    fun bindTopics(currentSection: Section, franchiseItem: FranchiseItem<FeedItem>) {
        this.currentSection = currentSection
        val topics = franchiseItem.items.filterIsInstance<SectionLinkItem<FeedItem>>()
        val filteredTopics = topics.filter {
            // Drops a topic when the user already follows a section with its remoteId.
            val section = FlipboardManager.instance.user.findSection(it.sectionLink.remoteId)
            section == null || !section.isFollowing
        }
        // If toListOrNull gives null for the filtered list, the unfiltered topics are used.
        val resultTopics = filteredTopics.toListOrNull() ?: topics
        if (resultTopics.isNotEmpty()) {
            val targetTopic = FollowDiscoveryConstants.followDiscoveryTopic
            if (targetTopic.isEnabled) {
                val tag = if (targetTopic == FlipLogger.MAIN) FlipLogger.tagPrefix
                else "${FlipLogger.tagPrefix}: ${targetTopic.name}"
                Log.d(tag, "${resultTopics.size} topics to show: ${resultTopics.map { "[${it.title}]" }}" +
                        "\nOriginal list (${topics.size}): ${topics.map { "[${it.title}]" }}")
            }
            for (topic in resultTopics) {
                remainingTopicsToShow[topic.remoteId] = topic
            }
            // zip pairs only as many rows as there are topics, at most ten; further topics stay
            // only in the reserve.
            for ((childView, topic) in childViewList.zip(resultTopics)) {
                childView.visibility = View.VISIBLE
                childView.bind(topic, currentSection)
                childView.onFollow = { view ->
                    replaceWithNextTopic(view)
                }
            }
        } else {
            val targetTopic = FollowDiscoveryConstants.followDiscoveryTopic
            if (targetTopic.isEnabled) {
                val tag = if (targetTopic == FlipLogger.MAIN) FlipLogger.tagPrefix
                else "${FlipLogger.tagPrefix}: ${targetTopic.name}"
                Log.d(tag, "No topics to show\nOriginal list (${topics.size}): ${topics.map { "[${it.title}]" }}")
            }
        }
    }
}
