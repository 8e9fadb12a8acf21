/*
 * Shows a horizontal row of avatar images in which each avatar overlaps the one before it by a
 * fixed amount. setFacePileList stores the list, adds FLMediaView children as needed, starts each
 * image load and requests a new layout. onMeasure then hides avatars that do not fit the width,
 * and onLayout places the visible ones left to right, one avatarSpacing apart. The border color
 * reaches the loader only inside setFacePileList, so set it before the list.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.gui.FLMediaView
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.gui.section.FaceImageLoader
import app.res.DimenRes
import util.LazyVar

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : BaseLayout(context, attrs) {

    class FaceItem(val displayName: String, val displayUrl: String?)

    /**
     * LazyVar reads the dimension on first use but still lets avatarSize be reassigned; views
     * already created keep the size in their layout params.
     */
    private val avatarSizeDelegate = LazyVar { resources.getDimensionPixelSize(DimenRes.sz_comments_compact_count_header_facepile_avatar) }
    private val avatarOverlapDelegate = LazyVar { resources.getDimensionPixelSize(DimenRes.sz_comments_compact_count_header_facepile_avatar_overlap) }
    private val borderThicknessLazy = ViewUtils.bindDimen(this, DimenRes.sz_comments_compact_count_header_facepile_avatar_stroke_width)

    var avatarSize: Int by avatarSizeDelegate
    private var avatarOverlap: Int by avatarOverlapDelegate

    /**
     * Step between avatar left edges; size 24 with overlap 8 steps 16, so each avatar covers 8 px
     * of its neighbour.
     */
    private val avatarSpacing get() = avatarSize - avatarOverlap
    private val borderThicknessPx get() = borderThicknessLazy.value

    private var facePileBorderColor: Int = Color.WHITE

    private var facePileList = listOf<FaceItem>()
    private val avatarViewList = ArrayList<FLMediaView>()

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var childLeft = paddingLeft
        var childTop = paddingTop
        val parentHeight = b - t
        val childRestrictedHeight = parentHeight - paddingBottom
        for (childView in avatarViewList) {
            if (childView.visibility == View.GONE) continue
            layoutHorizontalStart(childView, childLeft, childTop, childRestrictedHeight, Gravity.CENTER)
            childLeft += avatarSpacing
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parentRestrictedWidth = (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        // How many overlapping avatars fit into the available width
        val maxDisplayedAvatarCount = ((parentRestrictedWidth - avatarOverlap) / avatarSpacing)
        for ((childIndex, childView) in avatarViewList.withIndex()) {
            // Views past the fit or past the current list are hidden here; a later, wider measure
            // shows them again.
            childView.visibility = if (childIndex >= maxDisplayedAvatarCount || childIndex >= facePileList.size)
                View.GONE else View.VISIBLE
            if (childView.visibility == View.GONE)
                continue

            measureChildNoMargins(childView, widthMeasureSpec, heightMeasureSpec)
        }

        val displayedAvatarCount = avatarViewList.count { it.visibility != View.GONE }
        // One full avatar plus one step per further avatar: five avatars of size 24 at step 16
        // give 24 + 64 = 88 plus padding.
        val selfWidth = avatarSize + avatarSpacing * (displayedAvatarCount - 1) + paddingLeft + paddingRight
        val selfHeight = avatarSize + paddingTop + paddingBottom
        setMeasuredDimension(selfWidth, selfHeight)
    }

    fun setFacePileBorderColor(color: Int) {
        facePileBorderColor = color
    }

    fun setFacePileList(list: List<FaceItem>) {
        facePileList = list

        // Lists longer than twenty show only their first twenty faces; views are only ever added,
        // never removed, and surplus ones are hidden below.
        val targetViewCount = list.size.coerceAtMost(20)
        val viewNeedToCreate = targetViewCount - avatarViewList.size
        for (i in 0 until viewNeedToCreate) {
            val mediaView = FLMediaView(context)
            mediaView.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            avatarViewList.add(mediaView)
            addView(mediaView)
        }

        for ((index, mediaView) in avatarViewList.withIndex()) {
            if (index < targetViewCount) {
                mediaView.visibility = View.VISIBLE
                val facePileItem = facePileList[index]
                FaceImageLoader.load(context, facePileItem.displayName, facePileItem.displayUrl,
                        mediaView, avatarSize, borderThicknessPx, facePileBorderColor)
            } else {
                mediaView.visibility = View.GONE
            }
        }

        // Makes onMeasure recompute how many avatars fit and the resulting width.
        requestLayout()
    }

    companion object
}
