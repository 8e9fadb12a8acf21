/*
 * A horizontal row of metric cells, one per metric type, each showing a formatted label over a
 * value, with at most one selected. addMetric creates the cells and metricViews tracks them by
 * type. The update methods look up a cell and rebind or hide it. Selection is gated by the
 * selectableMetric predicate: setSelectedMetric and clicks change it only for accepted types,
 * while onMetricClickListener hears every click.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import bk.MetricLabelFormatter
import bk.MetricTypeFormatter
import util.ObservableUtils
import flipboard.model.Metric
import app.res.R

class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Keyed by metric type in the order added; a cell inserted with prior=true is first on screen
     * but last in this map.
     */
    private val metricViews: MutableMap<String, MetricItemView> = LinkedHashMap()
    private var selectedMetric: String? = null
    var unselectedTextColor = 0

    var selectedTextColor = 0

    /**
     * Rejects every type by default, so nothing can be selected until addMetrics or a caller
     * replaces it.
     */
    var selectableMetric: (String?) -> Boolean = { false }

    var onMetricClickListener: ((metricType: String) -> Unit)?=null

    init {
        selectedTextColor = ObservableUtils.getColor(context, R.color.metric_bar_selected_text)
        unselectedTextColor = ObservableUtils.getColor(context, R.color.metric_bar_unselected_text)

        setOrientation(HORIZONTAL)
    }

    fun addMetric(metric: Metric, prior: Boolean = false): View? {
        // A type already present is ignored and null is returned; updateMetric changes an existing
        // cell's values.
        if (!metricViews.containsKey(metric.type)) {
            val metricItemView = MetricItemView(context)
            metricItemView.setMetricType(metric.type)
            metricItemView.bind(MetricLabelFormatter.format(metric), metric.value)
            if (prior) {
                addView(metricItemView, 0)
            } else {
                addView(metricItemView)
            }
            metricViews[metric.type] = metricItemView
            return metricItemView
        }
        return null
    }

    fun appendMetric(metric: Metric): View? {
        return addMetric(metric, false)
    }

    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            this.removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Replaces the predicate for every cell, including ones added earlier; metrics whose type is
     * already shown are skipped.
     */
    fun addMetrics(metrics: List<Metric>, selectableMetric: (String?) -> Boolean) {
        this.selectableMetric = selectableMetric
        metrics.forEach { addMetric(it) }
    }

    fun updateMetric(metric: Metric, hideWhenEmpty: Boolean = false) {
        val metricItemView = metricViews[metric.type]
        metricItemView?.let { view ->
            view.bind(MetricLabelFormatter.format(metric), metric.value)
            // Unknown types are ignored. The cell is hidden only when hideWhenEmpty is set and raw
            // is 0 or less, and any later call that does not meet both conditions shows it again.
            view.visibility = if (metric.raw <= 0 && hideWhenEmpty) View.GONE else View.VISIBLE
        }
    }

    fun getSelectedMetric(): String? {
        return selectedMetric
    }

    fun updateMetricValue(metricType: String, value: Int, hideWhenEmpty: Boolean = false) {
        val metricItemView = metricViews[metricType]
        metricItemView?.let { view ->
            view.bind(MetricTypeFormatter.format(metricType, value), value.toString())
            view.visibility = if (value <= 0 && hideWhenEmpty) View.GONE else View.VISIBLE
        }

    }

    fun setSelectedMetric(type: String?) {
        // A rejected type, including null unless the predicate accepts it, leaves the selection
        // unchanged. An accepted type selects the matching cell and clears all others, and a type
        // with no cell clears them all.
        if (selectableMetric(type)) {
            selectedMetric = type
            metricViews.forEach { (metricType, metricView) -> metricView.setSelected(type == metricType) }
        }
    }

    private inner class MetricItemView(context: Context) : LinearLayout(context) {
        private val nameTextView by ViewUtils.bindView<TextView>(this, R.id.metric_bar_item_name)
        private val valueTextView by ViewUtils.bindView<TextView>(this, R.id.metric_bar_item_value)

        init {
            LayoutInflater.from(context).inflate(R.layout.metric_bar_item, this)

            setOrientation(LinearLayout.VERTICAL)
            setBackgroundResource(R.drawable.metric_bar_item_background)
        }

        fun bind(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        fun setMetricType(type: String) {
            setOnClickListener { handleClick(this@MetricBar, type, this, it) }
            // The starting state reflects any selection made before this cell existed.
            isSelected = type == selectedMetric
        }

        /**
         * The selection state also sets the text color of both labels.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)

            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }

    private fun handleClick(metricBar: MetricBar, metricType: String, metricDisplay: MetricItemView, v: View) {
        if (metricBar.selectableMetric(metricType)) {
            metricBar.setSelectedMetric(metricType)
            metricDisplay.isSelected = true
        }
        // The listener hears every click, whether or not the type could be selected.
        metricBar.onMetricClickListener?.invoke(metricType)
    }

    /** Shows a count kept on the device under [metricType]. */
    fun updateMetric(metricType: String, value: Int) = updateMetricValue(metricType, value)

    /**
     * This and bindMetricValue pass to updateMetric, so they change only cells that addMetric has
     * already created.
     */
    fun bindMetric(metric: Metric) = updateMetric(metric)

    fun bindMetricValue(metric: Metric, hideWhenEmpty: Boolean) = updateMetric(metric, hideWhenEmpty)
}
