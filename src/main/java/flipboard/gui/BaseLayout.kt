/*
 * Gives custom view groups shared helpers to measure and place children that carry margins. The
 * companion functions measure a child against the parent spec minus its margins. They then place
 * the child at a cursor edge on one axis, with gravity on the other, and return the space it took,
 * margins included, so the caller can move its cursor. Null or GONE children are skipped and take
 * 0. The class forces MarginLayoutParams on its children, which the helpers' casts rely on.
 * Measuring must come first, since the layout helpers read the measured width and height.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

abstract class BaseLayout : ViewGroup {

    companion object LayoutMeasurer {

        fun measureWithDefaults(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
            measureWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
        }

        /**
         * widthUsed and heightUsed are added to the child's margins, and getChildMeasureSpec takes
         * the sum off the parent spec, so a child placed beside others gets only what is left. The
         * parent's padding is not subtracted here. The cast throws ClassCastException when the
         * params are not MarginLayoutParams.
         */
        fun measureWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                child.measure(ViewGroup.getChildMeasureSpec(parentWidthMeasureSpec,
                        lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
                        ViewGroup.getChildMeasureSpec(parentHeightMeasureSpec,
                                lp.topMargin + lp.bottomMargin + heightUsed, lp.height))
            }
        }

        /**
         * Space the measured child takes across, margins included; 0 for null or GONE, so skipped
         * views add nothing to a sum.
         */
        @JvmStatic
        fun getWidthWithMargins(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                return child.measuredWidth + lp.leftMargin + lp.rightMargin
            }
            return 0
        }

        @JvmStatic
        fun getHeightWithMargins(child: View?): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                return child.measuredHeight + lp.topMargin + lp.bottomMargin
            }
            return 0
        }

        @SuppressLint("RtlHardcoded")
        private fun horizontalPosition(child: View, childLp: ViewGroup.MarginLayoutParams, childWidth: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            // The gravity is resolved against the child's layout direction, so START and END
            // become LEFT or RIGHT. Only the horizontal bits count; anything else centres the child.
            val absoluteGravity = Gravity.getAbsoluteGravity(gravity, child.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK

            // Centre example: bounds 0..100, margins 10 and 10, width 40 give usableSpace 40 and x
            // = 0 + 20 + 10 = 30; integer division leaves an odd spare pixel on the right.
            return when (absoluteGravity) {
                Gravity.LEFT -> leftBound + childLp.leftMargin
                Gravity.RIGHT -> rightBound - childLp.rightMargin - childWidth
                else -> {
                    val usableSpace = rightBound - leftBound - childLp.leftMargin - childWidth - childLp.rightMargin
                    leftBound + usableSpace / 2 + childLp.leftMargin
                }
            }
        }

        /**
         * No layout direction is resolved here, as vertical gravity has no start or end.
         */
        private fun verticalPosition(childLp: ViewGroup.MarginLayoutParams, childHeight: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            return when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> topBound + childLp.topMargin
                Gravity.BOTTOM -> bottomBound - childLp.bottomMargin - childHeight
                else -> {
                    // Bounds 0..100, margins 5 and 5, height 50: usableSpace 40, so y = 0 + 5 + 20
                    // = 25.
                    val usableSpace = bottomBound - topBound - childLp.topMargin - childHeight - childLp.bottomMargin
                    topBound + childLp.topMargin + usableSpace / 2
                }
            }
        }

        /**
         * The top margin edge sits at top, and margin + height + margin is returned, so callers
         * write y += layoutVerticalTop(...) to stack children downward.
         */
        @JvmStatic
        fun layoutVerticalTop(child: View?, top: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight

                val x = horizontalPosition(child, lp, width, leftBound, rightBound, gravity)
                val y = lp.topMargin + top

                child.layout(x, y, x + width, y + height)
                return lp.topMargin + height + lp.bottomMargin
            }
            return 0
        }

        /** [layoutAtBottom], under the name the cover view gives it. */
        fun layoutVerticalBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int =
            layoutAtBottom(child, bottom, leftBound, rightBound, gravity)

        /**
         * Mirror of layoutVerticalTop: the bottom margin edge sits at bottom, and the same total
         * is returned for the caller to subtract from its bottom cursor.
         */
        @JvmStatic
        fun layoutAtBottom(child: View?, bottom: Int, leftBound: Int, rightBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight

                val x = horizontalPosition(child, lp, width, leftBound, rightBound, gravity)
                // Despite its name, this holds the child's bottom edge, which is bottom minus the
                // margin.
                val bottomMargin = bottom - lp.bottomMargin
                val y = bottomMargin - height

                child.layout(x, y, x + width, bottomMargin)
                return height + lp.topMargin + lp.bottomMargin
            }
            return 0
        }

        /**
         * Places the child against end and returns a signed span, so end + result moves past it.
         * LTR: the right margin edge goes at end; with end 200 and width 50 the child spans
         * 150..200 and -50 comes back. RTL: the left margin edge goes at end, the child spans
         * 200..250 and +50 comes back.
         */
        fun layoutHorizontalDirectional(child: View?, end: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            if (isLayoutRtl) {
                return layoutHorizontalStart(child, end, topBound, bottomBound, gravity)
            } else {
                return -layoutHorizontalEnd(child, end, topBound, bottomBound, gravity)
            }
        }

        /**
         * Counterpart working from start: LTR places the child to the right of start and returns
         * +span, RTL to the left and returns -span, so start + result always lands past the child.
         */
        fun layoutHorizontalEndDirectional(child: View?, start: Int, topBound: Int, bottomBound: Int, gravity: Int, isLayoutRtl: Boolean): Int {
            if (isLayoutRtl) {
                return -layoutHorizontalEnd(child, start, topBound, bottomBound, gravity)
            } else {
                return +layoutHorizontalStart(child, start, topBound, bottomBound, gravity)
            }
        }

        @JvmStatic
        fun layoutHorizontalStart(child: View?, left: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight

                val y = verticalPosition(lp, height, topBound, bottomBound, gravity)
                val x = left + lp.leftMargin

                child.layout(x, y, x + width, y + height)
                return lp.leftMargin + width + lp.rightMargin
            }
            return 0
        }

        /**
         * The right margin edge sits at right, yet the span returned is positive, as in
         * layoutHorizontalStart, so the caller subtracts it.
         */
        @JvmStatic
        fun layoutHorizontalEnd(child: View?, right: Int, topBound: Int, bottomBound: Int, gravity: Int): Int {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight

                val y = verticalPosition(lp, height, topBound, bottomBound, gravity)
                val rightMargin = right - lp.rightMargin
                val x = rightMargin - width

                child.layout(x, y, rightMargin, y + height)
                return lp.leftMargin + width + lp.rightMargin
            }
            return 0
        }

        /**
         * Centres the measured size in the box, then shifts it only by the left and top margins;
         * nothing is returned. Example: 0..100, width 40, leftMargin 10 give x = 0 + 10 + 30 = 40.
         */
        fun layoutCentered(child: View?, left: Int, top: Int, right: Int, bottom: Int) {
            if (child != null && child.visibility != View.GONE) {
                val lp = child.layoutParams as ViewGroup.MarginLayoutParams
                val width = child.measuredWidth
                val height = child.measuredHeight
                val x = left + lp.leftMargin + ((right - left - width) / 2)
                val y = top + lp.topMargin + ((bottom - top - height) / 2)
                child.layout(x, y, x + width, y + height)
            }
        }

        /** The measured size with the margins, as a child's own values; 0 when GONE. */
        @get:JvmName("widthWithMarginsOf")
        val View.widthWithMargins get() = getWidthWithMargins(this)

        /**
         * Like the one above, the JvmName keeps the getter's JVM signature apart from
         * getHeightWithMargins(View), which it would otherwise clash with.
         */
        @get:JvmName("heightWithMarginsOf")
        val View.heightWithMargins get() = getHeightWithMargins(this)

        fun View.measuredHeightWithMargins() = heightWithMargins
    }

    /**
     * addView sends params that fail this check through generateLayoutParams, so every child ends
     * up with MarginLayoutParams for the companion casts.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is MarginLayoutParams
    }

    override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams? {
        return MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams? {
        // Reads layout_width, layout_height and the layout margin attributes from XML.
        return MarginLayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams? {
        // Copies width and height from the source; the margins start at 0.
        return MarginLayoutParams(p)
    }

    /**
     * Passes zero used space; the superclass still takes the child's margins and this view's
     * padding off the spec.
     */
    protected fun measureChildNoMargins(child: View?, parentWidthMeasureSpec: Int, parentHeightMeasureSpec: Int) {
        measureChildWithMargins(child, parentWidthMeasureSpec, 0, parentHeightMeasureSpec, 0)
    }

    /**
     * Null or GONE children get no measure pass and keep whatever measured size they had.
     */
    override fun measureChildWithMargins(child: View?, parentWidthMeasureSpec: Int, widthUsed: Int, parentHeightMeasureSpec: Int, heightUsed: Int) {
        if (child == null || child.visibility == GONE) {
            return
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
