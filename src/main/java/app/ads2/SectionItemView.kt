/*
 * Custom row layout for a section. onMeasure sizes the fixed-width parts first, and the title gets
 * whatever width is left. onLayout places the parts along the start edge from a moving cursor:
 * image, then title and icon, with the personalize button below them. The reorder handle and
 * remove button are placed from the end edge. In right-to-left layouts the start and end edges are
 * swapped.
 */
package app.ads2

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.res.ColorRes
import app.res.IdRes
import app.res.ResourceIds
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import kotlin.math.max
import util.getAttrColor

class SectionItemView(context: Context) : BaseLayout(context) {
    val itemImageView: ImageView by ViewUtils.bindView(this, IdRes.section_item_image)
    val titleTextView: TextView by ViewUtils.bindView(this, IdRes.section_item_title)
    val titleIconView: View by ViewUtils.bindView(this, IdRes.section_item_title_icon)
    val personalizeButton: View by ViewUtils.bindView(this, IdRes.section_item_personalize)
    val removeButton: ImageView by ViewUtils.bindView(this, IdRes.section_item_remove)
    val reorderHandleView: View by ViewUtils.bindView(this, IdRes.section_item_reorder_handle)

    init {
        inflate(getContext(), ResourceIds.section_item, this)
        setBackgroundColor(getContext().getAttrColor(ColorRes.item_background))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var right = right
        var left = left
        val width = right - left
        val height = bottom - top
        // In RTL the cursor values are swapped, so "left" begins at width and "right" at 0. The
        // directional helpers receive the rtl flag.
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        left = 0
        right = width
        if (rtl) {
            val tmp = left
            left = right
            right = tmp
        }

        // Layout image view to the left or right edge
        left += layoutHorizontalEndDirectional(itemImageView, left, 0, height, Gravity.CENTER_VERTICAL, rtl)
        val titleTextHeight = getHeightWithMargins(titleTextView)
        val titleIconHeight = getHeightWithMargins(titleIconView)
        val titleHeight = max(titleTextHeight, titleIconHeight)
        val personalizeHeight = getHeightWithMargins(personalizeButton)
        // Centers the title row plus the personalize button vertically. Example: height 100, title
        // row 30 and button 20 leave 50 spare, so titleBottom = 100 - 25 = 75. The button then
        // ends at 75, and the title row spans 25 to 55.
        val titleBottom = height - (height - titleHeight - personalizeHeight) / 2
        layoutHorizontalEndDirectional(personalizeButton, left, 0, titleBottom, Gravity.BOTTOM, rtl)
        // The title row sits directly above the personalize button.
        val titleRowBottom = titleBottom - personalizeHeight

        // Layout title
        left += layoutHorizontalEndDirectional(titleTextView, left, 0, titleRowBottom - (titleHeight - titleTextHeight) / 2, Gravity.BOTTOM, rtl)

        // Layout icon after the title
        layoutHorizontalEndDirectional(
            titleIconView,
            left,
            0,
            titleRowBottom - (titleHeight - titleIconHeight) / 2,
            Gravity.BOTTOM,
            rtl
        )
        // The handle is placed from the end edge and the cursor moves past it, so the remove
        // button lands just inside the handle.
        right += layoutHorizontalDirectional(reorderHandleView, right, 0, height, Gravity.CENTER_VERTICAL, rtl)
        layoutHorizontalDirectional(removeButton, right, 0, height, Gravity.CENTER_VERTICAL, rtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Collects the widths of the fixed parts so the title is measured only against the space
        // left over.
        var widthUsed = 0
        val heightUsed = 0
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Measure image view
        measureChildNoMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += getWidthWithMargins(itemImageView)
        measureChildNoMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        widthUsed += getWidthWithMargins(removeButton)
        measureChildNoMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += getWidthWithMargins(reorderHandleView)

        // Measure title
        measureChildWithMargins(personalizeButton, widthMeasureSpec, widthUsed, heightMeasureSpec, heightUsed)
        // The icon must be measured before the title so that its width is subtracted from the
        // title's space.
        measureChildNoMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        widthUsed += getWidthWithMargins(titleIconView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
    }
}
