/*
 * Maps metric type strings to localized labels. An unknown type falls back to the type itself, and
 * MetricTypeFormatter shares the same lookup.
 */
package bk

import app.res.R
import flipboard.model.Metric
import flipboard.service.FlipboardManager

/** The label shown under a count of the metric bar, by the metric's type. */
object MetricLabelFormatter {
    /**
     * Keys must match metric types exactly, including case. For example, "Follower" gets no label
     * and is shown as is.
     */
    private val labels = mapOf(
        "articles" to R.string.metric_label_articles,
        "favorite" to R.string.metric_label_favorite,
        "magazineCount" to R.string.metric_label_magazine_count,
        "packageCount" to R.string.metric_label_package_count,
        "videos" to R.string.metric_label_videos,
        "follow" to R.string.metric_label_follow,
        "follower" to R.string.metric_label_follower
    )

    /**
     * Uses only the metric's type.
     */
    fun format(metric: Metric): String = label(metric.type)

    /** The type itself where it has no label. */
    fun label(type: String): String = labels[type]?.let { FlipboardManager.instance.appContext.getString(it) } ?: type
}

/** The label of a metric known only by its type and a local count. */
object MetricTypeFormatter {
    /**
     * Delegates to MetricLabelFormatter.label, so both formatters always produce the same label
     * for a type.
     */
    fun format(type: String, value: Int): String = MetricLabelFormatter.label(type)
}
