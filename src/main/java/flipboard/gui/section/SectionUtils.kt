/*
 * Formats counts compactly for display, using the default locale's number format.
 */
package flipboard.gui.section

import android.content.Context
import bk.MetricLabelFormatter
import flipboard.model.Metric
import java.text.NumberFormat

object SectionUtils {
    /** A count as people read it: 950, 1.2K, 3.4M. */
    fun formatCount(count: Int): String = when {
        // Divides, then formats with at most one decimal: 1,234,567 gives 1.2M; 999,999 falls to
        // the K branch and rounds to 1,000K.
        count >= 1_000_000 -> NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(count / 1_000_000.0) + "M"
        count >= 1_000 -> NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(count / 1_000.0) + "K"
        else -> NumberFormat.getNumberInstance().format(count)
    }

    /** A count of the metric bar in one line: "1.2K Followers". */
    fun formatMetric(context: Context, metric: Metric): String =
        "${metric.value ?: formatCount(metric.raw)} ${MetricLabelFormatter.format(metric)}"
}
