/*
 * Draws a group section's header: title, author description, background image and a metric bar.
 * bindSection fills the text and image at once, then loads sidebar groups on the io scheduler and
 * fills the metric bar on the main thread from the first qualifying magazine group. Tapping the
 * contributors metric opens the contributors list, but only for users who are not anonymous.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.ads.ImageManager
import ui.findActivity
import app.res.R
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.bindView as bind
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.SectionMenuHelper
import observers.ErrorHandler
import util.applyString
import util.getColorFromAttr
import util.observeOnMain
import util.subscribeOnIo
import flipboard.service.getTitle
import flipboard.service.getMeta
import flipboard.service.getImageUrl
import flipboard.service.getUser
import flipboard.service.isAnonymous
import flipboard.service.needsHeaderTopMargin
import flipboard.gui.setSelectedTextColor
import flipboard.gui.setUnselectedTextColor
import flipboard.gui.setOnMetricClickListener

class SectionHeaderView(context: Context) : FrameLayout(context) {
    private val titleTextView: TextView by bind(R.id.section_title)

    private val subtitleTextView: TextView by bind(R.id.section_subtitle)

    private val backgroundImageView: FLMediaView by bind(R.id.section_background)

    private val metricBar: MetricBar by bind(R.id.metric_bar)

    init {
        LayoutInflater.from(context).inflate(R.layout.section_header, this)

        (titleTextView.layoutParams as ViewGroup.MarginLayoutParams).let {
            // The title is pushed down by the toolbar height when needsHeaderTopMargin is true;
            // otherwise it gets no top margin.
            it.topMargin = if (FlipboardManager.instance.needsHeaderTopMargin()) {
                resources.getDimensionPixelOffset(R.dimen.toolbar_height)
            } else {
                0
            }
        }

        // Selected and unselected metrics share one color, so selection never changes the text
        // color.
        metricBar.setSelectedTextColor(context.getColorFromAttr(R.attr.metric_text_color))
        metricBar.setUnselectedTextColor(context.getColorFromAttr(R.attr.metric_text_color))
    }

    private fun filterMagazineSidebarGroups(sidebarGroups: List<SidebarGroup>) = sidebarGroups.filter {
        // A group qualifies only if its usageType is "magazines", at least one render hint has
        // type "sidebar", and its items list is non-null.
        it.usageType == "magazines" && it.renderHints.any { it.type == "sidebar" } && it.items != null
    }

    private fun applyFirstMetrics(sidebarGroups: List<SidebarGroup>) {
        // Null metrics give null rather than false, so they are skipped like empty ones: for
        // groups with metrics null, empty and [views], only the third is used; if none qualify,
        // the bar is left as it was.
        sidebarGroups.firstOrNull { it.metrics?.isEmpty() == false }
            ?.let { metricBar.addMetrics(it.metrics) { false } }
    }

    fun bindSection(section: Section) {
        section.getTitle().let {
            titleTextView.applyString(it)
        }

        section.getMeta().authorDescription.let {
            subtitleTextView.applyString(it)
        }

        section.getImageUrl()?.let {
            ImageManager.with(context).load(it).into(backgroundImageView)
        }

        // Filtering runs off the main thread; only applying the metrics touches views, after
        // observeOnMain.
        section.getSidebarGroups().subscribeOnIo()
            .map { filterMagazineSidebarGroups(it) }
            .observeOnMain()
            .doOnNext { applyFirstMetrics(it) }
            .subscribe(ErrorHandler())

        metricBar.setOnMetricClickListener { metricType ->
            val manager = FlipboardManager.instance

            // Anonymous users, and taps on any other metric type, get no response.
            if (!manager.getUser().isAnonymous() && metricType == "contributors") {
                SectionMenuHelper.showContributors(findActivity(), section, "layout")
            }
        }
    }
}
