/*
 * Stacks three children in order: a header text, a horizontally scrolling row of tab texts and a
 * thin divider. Each visibility property toggles one child on its own, while the is...Shown checks
 * also require the bar itself to be visible. setSubsections rebuilds the tab row on every call. It
 * wires each tab so that a tap moves the bold, selected state to that tab and then reports its
 * link.
 */
package flipboard.space

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.quaravan.QuaraVanView
import flipboard.model.ValidSectionLink

/**
 * The bar over a topic space: a header line and the topic's subsections as tabs; tapping a tab
 * selects it and hands its link to the listener.
 */
class TopicSpaceSubsectionsBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val headerView = TextView(context).apply { setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f) }
    private val tabs = LinearLayout(context)
    private val tabScroller = HorizontalScrollView(context).apply { addView(tabs) }
    private val underline = View(context).apply { setBackgroundColor(0x1F000000) }
    /**
     * Twelve dp in pixels, e.g. 36 at density 3; it pads the header's top and sides and all four
     * sides of each tab.
     */
    private val padding = (12 * resources.displayMetrics.density).toInt()

    init {
        orientation = VERTICAL
        addView(headerView)
        addView(tabScroller)
        // The divider is at least one pixel high; density is truncated, so 1.5 gives 1 and 3 gives
        // 3.
        addView(underline, LayoutParams.MATCH_PARENT, Math.max(1, (resources.displayMetrics.density).toInt()))
        headerView.setPadding(padding, padding, padding, 0)
    }

    var showUnderline: Boolean
        get() = underline.visibility == View.VISIBLE
        set(value) {
            underline.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isHeaderViewVisible: Boolean
        get() = headerView.visibility == View.VISIBLE
        set(value) {
            headerView.visibility = if (value) View.VISIBLE else View.GONE
        }

    var isSubsectionBarVisible: Boolean
        get() = tabScroller.visibility == View.VISIBLE
        set(value) {
            tabScroller.visibility = if (value) View.VISIBLE else View.GONE
        }

    fun isSubsectionBarShown() = visibility == View.VISIBLE && isSubsectionBarVisible

    fun isHeaderShown() = visibility == View.VISIBLE && isHeaderViewVisible

    /** Shows [subsections] as tabs with the one of [selectedRemoteId] selected. */
    fun bindSubsections(subsections: List<ValidSectionLink>, selectedRemoteId: String, state: QuaraVanView.ParcelState?, onSelected: (ValidSectionLink) -> Unit) =
        setSubsections(subsections, selectedRemoteId, state, onSelected)

    fun setSubsections(subsections: List<ValidSectionLink>, selectedRemoteId: String, state: QuaraVanView.ParcelState?, onSelected: (ValidSectionLink) -> Unit) {
        // Binding always shows the tab row again, even if isSubsectionBarVisible was set to false
        // earlier.
        isSubsectionBarVisible = true
        // Old tabs are dropped first, so repeated calls replace the row instead of adding to it.
        tabs.removeAllViews()
        subsections.forEach { link ->
            val tab = TextView(context).apply {
                // A link without a title shows its remoteId instead.
                text = link.title ?: link.remoteId
                setPadding(padding, padding, padding, padding)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            }
            // Only tabs whose remoteId equals selectedRemoteId start selected and bold; if none
            // match, no tab is highlighted, and duplicate ids would all be.
            tab.isSelected = link.remoteId == selectedRemoteId
            tab.setTypeface(null, if (tab.isSelected) Typeface.BOLD else Typeface.NORMAL)
            tab.setOnClickListener {
                // The tap walks every child of the row, casting each to TextView; this holds
                // because only this method adds views to tabs.
                for (i in 0 until tabs.childCount) {
                    val other = tabs.getChildAt(i) as TextView
                    other.isSelected = other === tab
                    other.setTypeface(null, if (other === tab) Typeface.BOLD else Typeface.NORMAL)
                }
                // The callback runs after the highlight moves, and fires again even when the
                // tapped tab was already selected.
                onSelected(link)
            }
            tabs.addView(tab)
        }
    }
}
