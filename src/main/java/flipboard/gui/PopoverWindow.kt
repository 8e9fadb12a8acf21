/*
 * Shows a full-window popup that shades the screen, cuts a round hole over an anchor view and
 * places a hint bubble with an arrow on whichever side of the anchor has more room. show() saves
 * and disables the anchor's long-click and tooltip, opens the popup, registers for back presses
 * and subscribes to app lifecycle events. dismiss() restores the anchor settings, unregisters and
 * runs the dismiss callback, so the restored values reflect the anchor only when show() ran first.
 * The inner PopoverFrameLayout measures the anchor's position on each pass, lays out the arrow and
 * content from it, draws the shade and decides for each touch whether to forward it to the anchor,
 * dismiss or let it pass.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import app.ads.DebugLog
import app.ads.ViewContextUtils
import flipboard.activities.FlipboardActivity
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import app.res.StyleRes
import util.ActivityEvents
import util.AppBundleUtils
import util.ColorUtils
import util.MathUtils
import util.ObservableUtils

class PopoverWindow(context: Context,
                    private val anchorView: View,
                    private val orientation: Orientation,
                    private val isAnchorViewTouchable: Boolean = true,
                    darkeningPaintColor: Int? = null,
                    hintText: String,
                    closeText: String? = null,
                    useHintStyle: Boolean,
                    private val onDismissListener: (() -> Unit)? = null,
                    private val onAnchorClick: (() -> Unit)? = null) : PopupWindow(context), FlipboardActivity.OnBackPressedListener {

    /**
     * Same as the primary constructor but takes string resource IDs, resolving them through
     * context; a null closeText stays null.
     */
    constructor(context: Context,
                anchorView: View,
                orientation: Orientation,
                isAnchorViewTouchable: Boolean = true,
                darkeningPaintColor: Int? = null,
                hintText: Int,
                closeText: Int? = null,
                useHintStyle: Boolean,
                onDismissListener: (() -> Unit)? = null,
                onAnchorClick: (() -> Unit)? = null) :
            this(context, anchorView, orientation, isAnchorViewTouchable, darkeningPaintColor, context.getString(hintText),
                    closeText?.let { context.getString(closeText) }, useHintStyle, onDismissListener, onAnchorClick)

    private val contentView: View
    private val arrowFillColor: Int
    private val popoverLayout: PopoverFrameLayout
    /**
     * Starts true, so a dismiss() with no earlier show() makes a touchable anchor long-clickable.
     */
    private var savedLongClickable: Boolean
    private var savedTooltipText: CharSequence? = null

    /**
     * When true, a touch inside the content view is consumed and a release there dismisses the
     * popover; when false, such touches are not handled by the popover.
     */
    var closeOnAnchorTouch = false

    init {
        contentView = when (useHintStyle) {
            true -> View.inflate(context, ResourceIds.popoverHintView, null)
            false -> View.inflate(context, ResourceIds.popoverView, null)
        }
        arrowFillColor = when (useHintStyle) {
            true -> ColorUtils.getColor(context, ColorRes.hintArrow)
            else -> ColorUtils.getColor(context, ColorRes.popoverArrow)
        }
        popoverLayout = PopoverFrameLayout(context, contentView, arrowFillColor)
        if (darkeningPaintColor != null) {
            popoverLayout.fillColor = darkeningPaintColor
        }
        savedLongClickable = true

        animationStyle = StyleRes.popoverAnimation
        setBackgroundDrawable(null)
        // MATCH_PARENT in both directions and no background let popoverLayout cover the whole
        // window, so it can shade everything and receive every touch.
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        setContentView(popoverLayout)
        // PopoverFrameLayout.onTouchEvent also reads this flag; while it is true, a touch outside
        // both the anchor and the content dismisses the popover.
        isOutsideTouchable = true

        contentView.findViewById<TextView>(IdRes.popoverHint).text = hintText

        // The close button is handed closeText, which may be null, and a tap on it dismisses the
        // popover.
        val closeButton = contentView.findViewById<TextView>(IdRes.popoverClose).apply {
            ObservableUtils.setTextOrGone(this, closeText)
            setOnClickListener(::onCloseClick)
        }
    }

    /**
     * Returns true, meaning the back press was consumed, only when the popover was showing and has
     * just been dismissed.
     */
    override fun handleBackPressed(): Boolean {
        val hadActiveDialog = isShowing
        if (hadActiveDialog) {
            dismiss()
        }
        return hadActiveDialog
    }

    override fun dismiss() {
        DebugLog.trace("PopoverWindow:dismiss")
        // Mirrors the saving in show(): only a touchable anchor had its long-click and tooltip
        // changed, and tooltips exist only from API 26.
        if (isAnchorViewTouchable) {
            anchorView.isLongClickable = savedLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltipText
            }
        }
        isFocusable = false
        super.dismiss()
        (AppBundleUtils.unwrapContext(anchorView.context) as? FlipboardActivity)?.unregisterOnBackPressedListener(this@PopoverWindow)
        // The callback runs on every dismiss() call, after the popup has been closed and the back
        // listener removed.
        onDismissListener?.invoke()
    }

    fun show() {
        if ((AppBundleUtils.unwrapContext(anchorView.context) as? Activity)?.isFinishing == true) {
            // Ignore the show request if the activity is finishing.
            return
        }
        DebugLog.trace("PopoverWindow:show")
        if (isAnchorViewTouchable) {
            // Disable long-click and tooltip on the anchor view while the popover is shown.
            savedLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savedTooltipText = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // Gravity 0 at offset 0,0 puts the full-window popup at the origin, and anchorView
        // supplies the window to attach it to.
        showAtLocation(anchorView, 0, 0, 0)
        isFocusable = true
        (AppBundleUtils.unwrapContext(anchorView.context) as? FlipboardActivity)?.addBackPressedListener(this@PopoverWindow)
        // Lifecycle events are observed on the main thread through a stream bound to popoverLayout
        // by ViewContextUtils.bindToView, and each event goes to onLifecycleEvent.
        ViewContextUtils.bindToView(ObservableUtils.observeOnMain(ActivityEvents.events), popoverLayout)
                .doOnNext(::onLifecycleEvent).subscribe()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    private fun onLifecycleEvent(appStateEvent: ActivityEvents.AppStateEvent) {
        // Dismiss when the app goes to the background while the activity is not finishing
        if (appStateEvent is ActivityEvents.AppStateEvent.Background && !ViewContextUtils.getActivity(popoverLayout).isFinishing) {
            dismiss()
        }
    }

    /**
     * VERTICAL places the arrow and content above or below the anchor, and HORIZONTAL places them
     * to its left or right.
     */
    enum class Orientation {
        VERTICAL,
        HORIZONTAL;
    }

    private inner class PopoverFrameLayout(context: Context, private val contentView: View, arrowFillColor: Int) : FrameLayout(context) {
        private val arrowView: TriangleView
        /**
         * Holds the anchor's rectangle in this layout's coordinates; it is refreshed in every
         * onMeasure and then used by onLayout, dispatchDraw and onTouchEvent.
         */
        private val anchorBounds: Rect
        private val anchorLocation: IntArray
        /**
         * pointsDown and pointsRight are decided in onMeasure and read in onLayout; only the one
         * for the current orientation is updated.
         */
        private var pointsDown: Boolean = false
        private var pointsRight: Boolean = false
        /**
         * Stays true from a DOWN inside the anchor until the matching UP, or until a MOVE that
         * leaves it; while true, the anchor receives the forwarded stream.
         */
        private var anchorTouchActive: Boolean
        /**
         * The setter also updates fillPaint; the default initializer sets the field directly, and
         * init copies that value into fillPaint.
         */
        var fillColor: Int = ColorUtils.getColor(context, android.R.color.transparent)
            set(value) {
                fillPaint.color = value
                field = value
            }

        private val fillPaint: Paint
        private val clearPaint: Paint

        init {
            arrowView = TriangleView(context)
            anchorBounds = Rect()
            anchorLocation = IntArray(2)
            anchorTouchActive = false
            fillPaint = Paint().also {
                it.style = Paint.Style.FILL
                it.color = fillColor
            }
            clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
                it.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

            arrowView.setColor(arrowFillColor)
            arrowView.setSize(context.resources.getDimensionPixelSize(DimenRes.popoverArrowWidth),
                    context.resources.getDimensionPixelSize(DimenRes.popoverArrowHeight))
            addView(arrowView)
        }

        override fun dispatchDraw(canvas: Canvas) {
            // Fill the whole thing.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fillPaint)
            // Chop out a hole for the anchor view.
            if (isAnchorViewTouchable) {
                // The hole is a circle centered on the anchor with a diameter equal to its width;
                // e.g. a 100×40 px anchor gets a 100 px circle that reaches 30 px past its top and
                // bottom.
                canvas.drawCircle(anchorBounds.exactCenterX(), anchorBounds.exactCenterY(), anchorBounds.width() / 2f, clearPaint)
            }
            // Draw all the children over the whole mess.
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Center the arrow over the anchor view.
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int

            if (orientation == Orientation.VERTICAL) {
                // The arrow is centered on the anchor horizontally: directly above the anchor when
                // pointing down, and directly below it otherwise.
                arrowLeft = anchorBounds.left + (anchorView.measuredWidth - arrowView.measuredWidth) / 2
                arrowTop = when (pointsDown) {
                    true -> anchorBounds.top - arrowView.measuredHeight
                    else -> anchorBounds.bottom
                }
                // The content is centered on the anchor, then clamped by MathUtils.clamp between 0
                // and the free width; e.g. anchor left 20, anchor width 40 and content width 200
                // give 20 + (40 - 200) / 2 = -60, which is raised to 0.
                contentLeft = MathUtils.clamp(anchorBounds.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                        0, right - left - contentView.measuredWidth)
                contentTop = when (pointsDown) {
                    // The content sits on the far side of the arrow: above it by the content's
                    // full height, or below the anchor plus the arrow height.
                    true -> anchorBounds.top - contentView.measuredHeight - arrowView.measuredHeight
                    else -> anchorBounds.bottom + arrowView.measuredHeight
                }
            } else {
                // The horizontal case mirrors the vertical one: the arrow and content go left of
                // the anchor when pointing right and to its right otherwise, and the content is
                // centered vertically on the anchor and clamped to the layout's height.
                arrowLeft = when (pointsRight) {
                    true -> anchorBounds.left - arrowView.measuredWidth
                    else -> anchorBounds.right
                }
                arrowTop = anchorBounds.top + (anchorView.measuredHeight - arrowView.measuredHeight) / 2
                contentLeft = when (pointsRight) {
                    true -> anchorBounds.left - contentView.measuredWidth - arrowView.measuredWidth
                    else -> anchorBounds.right + arrowView.measuredWidth
                }
                contentTop = MathUtils.clamp(anchorBounds.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2,
                        0, bottom - top - contentView.measuredHeight)
            }

            arrowView.layout(arrowLeft, arrowTop, arrowLeft + arrowView.measuredWidth, arrowTop + arrowView.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Measure the arrow just to determine its bounds.
            arrowView.measure(widthMeasureSpec, heightMeasureSpec)
            // Compute the anchor dimensions.
            AppBundleUtils.getLocationInAncestor(anchorView, this, anchorLocation)
            anchorBounds.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width,
                    anchorLocation[1] + anchorView.height)
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            // Measure the contents with the following available space.
            val contentWidth: Int
            val contentHeight: Int

            if (orientation == Orientation.VERTICAL) {
                // The arrow points down, with the content above, when the anchor's center is at or
                // below half the height; e.g. a height of 2000 and an anchor with top 1200 and
                // height 100 give 1250 >= 1000, so contentHeight is 1200 minus the arrow height
                // minus the status bar height.
                pointsDown = anchorBounds.top + anchorView.height / 2 >= height / 2
                when (pointsDown) {
                    true -> {
                        // Allow the content to expand upwards.
                        contentHeight = anchorBounds.top - arrowView.measuredHeight - AppBundleUtils.getStatusBarHeight(context)
                        contentWidth = Math.min(width, resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
                        arrowView.setPointDirection(TriangleView.PointDirection.DOWN)
                    }
                    else -> {
                        // Allow the content to expand downwards.
                        contentHeight = height - anchorBounds.bottom - arrowView.measuredHeight
                        contentWidth = Math.min(width, resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
                        arrowView.setPointDirection(TriangleView.PointDirection.UP)
                    }
                }
            } else {
                // The same test applies on the x axis: content width is the room left or right of
                // the anchor after the arrow, and height is the layout height less the status bar,
                // capped at popoverMaxSize.
                pointsRight = anchorBounds.left + anchorView.width / 2 >= width / 2
                when (pointsRight) {
                    true -> {
                        // Allow the content to expand to the left
                        contentWidth = anchorBounds.left - arrowView.measuredWidth
                        contentHeight = Math.min(height - AppBundleUtils.getStatusBarHeight(context),
                                resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
                        arrowView.setPointDirection(TriangleView.PointDirection.RIGHT)
                    }
                    else -> {
                        // Allow the content to expand to the right
                        contentWidth = width - anchorBounds.right - arrowView.measuredWidth
                        contentHeight = Math.min(height - AppBundleUtils.getStatusBarHeight(context),
                                resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
                        arrowView.setPointDirection(TriangleView.PointDirection.LEFT)
                    }
                }
            }
            // Measure now the contents.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST))
            // Always take all the space available.
            setMeasuredDimension(width, height)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Handling has two passes: the anchor first gets a copy of its own touch stream, then
            // the same event decides whether the popover consumes it.
            val touchInAnchor = AppBundleUtils.isInsideRect(event, anchorBounds)
            if (isAnchorViewTouchable) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // If the touch stream starts in the anchor view, forward it directly allowing it to
                        // respond to clicks and such.
                        if (touchInAnchor) {
                            anchorTouchActive = true
                            val anchorViewEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorViewEvent)
                            anchorViewEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Terminate the event stream if active.
                        if (anchorTouchActive) {
                            // The UP reaches the anchor before the check below dismisses the
                            // popover, so the anchor sees a complete DOWN and UP pair.
                            anchorTouchActive = false
                            val anchorViewEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(anchorViewEvent)
                            anchorViewEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // If still active but no longer in the anchor view, dispatch a cancel event.
                        if (anchorTouchActive && !touchInAnchor) {
                            // The anchor gets CANCEL once, and no later event of that stream is
                            // forwarded to it.
                            anchorTouchActive = false
                            val anchorViewEvent = MotionEvent.obtain(event)
                            anchorViewEvent.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(anchorViewEvent)
                            anchorViewEvent.recycle()
                        }
                    }
                }
            }
            // See if we want to intercept the event and handle it ourselves.
            if (isAnchorViewTouchable && touchInAnchor) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke()
                }
                return true
            } else if (AppBundleUtils.isInsideView(event, contentView)) {
                if (closeOnAnchorTouch) {
                    // Dismiss this popover on a tap of its content if it's configured to
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                // Outside both areas, any action, including DOWN, dismisses the popover and is
                // consumed.
                dismiss()
                return true
            }
            return false
        }
    }
}
