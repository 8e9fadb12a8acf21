/*
 * A button laid out by hand from an icon, a text label and a loading group (a progress indicator
 * plus optional text), set up from XML attributes. The init block inflates the children, then
 * applyAttributes reads colors, margins, sizes, font, icon and text, and ends by building the
 * tinted background. onMeasure and onLayout place the icon at the start, or centered as a pair
 * with the text. They size the button from the content or from the loading group, whichever is
 * visible. showLoading and showContent switch between the two states and toggle clickability.
 */
package flipboard.gui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import util.ColorUtils
import util.ObservableUtils
import flipboard.service.FlipboardManager
import app.res.R

class IconButton constructor(context: Context, attrs: AttributeSet) : BaseLayout(context, attrs) {
    // Keeps any drawable the parent constructor already passed to setBackground.
    private var backgroundDrawable: Drawable? = background
    /**
     * 0 means no background tint, and updateBackground skips tintDrawable for it.
     */
    private var backgroundTintColor = 0
    private var iconTintColor: Int = 0
    /**
     * ColorUtils.applyTint applies this to every non-null background, after any
     * backgroundTintColor tint.
     */
    private var tintColor: Int=ObservableUtils.resolveColor(context, R.attr.iconButtonTintColor)

    private var centerIconAndTextTogether: Boolean = false

    private val iconImageView by ViewUtils.bindView<ImageView>(this, R.id.icon_button_icon)
    private val textView by ViewUtils.bindView<TextView>(this, R.id.icon_button_text)
    private val loadingViewGroup by ViewUtils.bindView<View>(this, R.id.icon_button_loading_container)
    private val loadingIndicatorView by ViewUtils.bindView<ProgressBar>(this, R.id.icon_button_loading_indicator)
    private val loadingTextView by ViewUtils.bindView<TextView>(this, R.id.icon_button_loading_text)

    /**
     * Returns the untinted source drawable, not the tinted one given to super.setBackground, so
     * setBackground's change check compares against what callers set.
     */
    override fun getBackground(): Drawable? {
        return backgroundDrawable;
    }

    init {
        // Inflation must come first, because the bound child views used below exist only after it.
        LayoutInflater.from(context).inflate(R.layout.icon_button, this)

        // This theme color is replaced when applyAttributes calls setTextColor, which recolors the
        // indicator with the text color.
        loadingIndicatorView.indeterminateDrawable.setColorFilter(ObservableUtils.resolveColor(context, R.attr.iconButtonLoadingColor), PorterDuff.Mode.SRC_IN)

        applyAttributes(attrs)
    }

    /**
     * Builds the drawable actually shown: first the optional backgroundTintColor tint, then
     * tintColor through applyTint. With no source drawable the background is cleared.
     */
    private fun updateBackground() {
        backgroundDrawable?.let {
            var drawable = if (backgroundTintColor != 0) {
                ColorUtils.tintDrawable(it, backgroundTintColor)
            } else {
                it
            }
            drawable = ColorUtils.applyTint(drawable, tintColor)
            super.setBackground(drawable)
        } ?: run { super.setBackground(null) }
    }
    
    private fun applyAttributes(attrs: AttributeSet) {
        context.obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0).apply {
            // Each attribute falls back to the current field value, so the theme tintColor stays
            // when the XML gives none.
            this@IconButton.backgroundTintColor = this.getColor(R.styleable.IconButton_backgroundTintColor, backgroundTintColor)
            this@IconButton.iconTintColor = this.getColor(R.styleable.IconButton_iconTintColor, iconTintColor)
            this@IconButton.tintColor = this.getColor(R.styleable.IconButton_tintColor, tintColor)

            this@IconButton.centerIconAndTextTogether = this.getBoolean(R.styleable.IconButton_centerIconAndTextTogether, centerIconAndTextTogether)

            // Drop the outer margins of the icon and the text
            if (this.getBoolean(R.styleable.IconButton_noOuterMargins, false)) {
                (iconImageView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = 0
                    iconImageView.layoutParams = this
                }
                (textView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    rightMargin = 0
                    textView.layoutParams = this
                }
            }

            val iconParams = iconImageView.layoutParams as ViewGroup.MarginLayoutParams
            iconParams.apply {
                // Attributes that are not set keep the margins and size from the inflated layout.
                rightMargin = getDimensionPixelSize(R.styleable.IconButton_iconRightMargin, rightMargin)
                width = getDimensionPixelSize(R.styleable.IconButton_iconWidth, width)
                height = getDimensionPixelSize(R.styleable.IconButton_iconHeight, height)
            }
            iconImageView.layoutParams = iconParams

            textView.isAllCaps = this.getBoolean(R.styleable.IconButton_textAllCaps, false)
            // setIcon runs after iconTintColor is read, so the tint from XML is applied to the
            // icon from XML.
            setIcon(this.getDrawable(R.styleable.IconButton_icon))

            textView.text = this.getString(R.styleable.IconButton_text)
            // In edit mode the font lookup is skipped and the inflated typeface stays; with no
            // font attribute the name "normal" is looked up.
            if (!isInEditMode) {
                this.getString(R.styleable.IconButton_font).let {
                    val font = it ?: "normal"
                    textView.typeface = FlipboardManager.instance.getTypeface(font)
                }
            }

            // Defaults to the inflated text color; setTextColor also gives this color to the
            // loading text and the indicator.
            val textColor = this.getColor(R.styleable.IconButton_textColor, textView.currentTextColor)
            setTextColor(textColor)

            val textSize = this.getDimension(R.styleable.IconButton_textSize, textView.textSize)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            loadingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // The indicator is a square as wide as the text size, with the float truncated: a
            // 28.6px text size gives a 28x28 indicator.
            val textSizePx = textSize.toInt()
            loadingIndicatorView.layoutParams.width = textSizePx
            loadingIndicatorView.layoutParams.height = textSizePx

            recycle()
        }
        // Runs after the TypedArray is recycled, since it needs only the tint fields read above.
        updateBackground()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val contentLeft = paddingLeft
        val contentRight = r - l - paddingRight
        val contentTop = paddingTop
        val contentBottom = b - t - paddingBottom

        if (centerIconAndTextTogether) {
            // Despite its name, this is the x where the icon starts: half the free space plus the
            // left padding. For contentLeft 10, a content width of 200, and an icon of 24 and text
            // of 76 with margins, it gives (200-100)/2+10 = 60.
            val contentWidth = (contentRight - contentLeft - (getWidthWithMargins(iconImageView) + getWidthWithMargins(textView))) / 2 + contentLeft
            // The text starts at the icon's start plus the value layoutHorizontalStart returns for
            // the icon.
            val iconRight = contentWidth + layoutHorizontalStart(iconImageView, contentWidth, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            layoutHorizontalStart(textView, iconRight, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
        } else {
            // Otherwise the icon sits at the start and the text is centered over the whole content
            // box, including the icon's space.
            layoutHorizontalStart(iconImageView, contentLeft, contentTop, contentBottom, Gravity.CENTER_VERTICAL)
            layoutCentered(textView, contentLeft, contentTop, contentRight, contentBottom)
        }

        // The loading group is centered in both modes; the visibility set by showLoading and
        // showContent decides which parts are seen.
        layoutCentered(loadingViewGroup, contentLeft, contentTop, contentRight, contentBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoMargins(iconImageView, widthMeasureSpec, heightMeasureSpec)
        var widthUsed = getWidthWithMargins(iconImageView)
        // When the text is centered over the full width, the icon's width is reserved on both
        // sides so the centered text cannot run under the icon: a 24px icon reserves 48px.
        if (!centerIconAndTextTogether) {
            widthUsed *= 2
        }
        measureChildWithMargins(textView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0)
        measureChildNoMargins(loadingViewGroup, widthMeasureSpec, heightMeasureSpec)

        // While loading, the size comes from the loading group alone, so the button can change
        // size when it switches state.
        val width: Int = if (loadingViewGroup.visibility == View.VISIBLE) {
            getWidthWithMargins(loadingViewGroup)
        } else {
            widthUsed + getWidthWithMargins(textView)
        }

        val widthWithPadding = width + paddingLeft + paddingRight

        val height: Int
        height = if (loadingViewGroup.visibility == View.VISIBLE) {
            getHeightWithMargins(loadingViewGroup)
        } else {
            Math.max(getHeightWithMargins(iconImageView), getHeightWithMargins(textView))
        }

        val heightWithPadding = height + paddingTop + paddingBottom
        // resolveSize fits the wanted size to the parent's spec: EXACTLY takes the spec size, and
        // AT_MOST caps the wanted size at the spec size.
        setMeasuredDimension(ViewGroup.resolveSize(widthWithPadding, widthMeasureSpec), ViewGroup.resolveSize(heightWithPadding, heightMeasureSpec))
    }

    override fun setBackground(background: Drawable?) {
        // Compared by reference against the untinted source, so passing the same drawable again
        // does nothing.
        if (backgroundDrawable != background) {
            backgroundDrawable = background
            updateBackground()
        }
    }

    fun setBackgroundTintColor(color: Int) {
        if (backgroundTintColor != color) {
            backgroundTintColor = color
            updateBackground()
        }
    }

    fun setCenterIconAndTextTogether(centerTogether: Boolean) {
        if (centerIconAndTextTogether != centerTogether) {
            centerIconAndTextTogether = centerTogether
            requestLayout()
        }
    }

    fun setIcon(drawable: Drawable?) {
        iconImageView.setImageDrawable(drawable)
        // A zero iconTintColor adds no filter and leaves any filter already on the view.
        if (iconTintColor != 0) {
            iconImageView.setColorFilter(ColorUtils.colorFilter(iconTintColor))
        }
        iconImageView.visibility = if (drawable == null) View.GONE else View.VISIBLE
    }

    fun setText(text: CharSequence?) {
        textView.text = text
    }

    fun setText(resId: Int) {
        textView.setText(resId)
    }

    fun setTextColor(color: Int) {
        textView.setTextColor(color)

        loadingTextView.setTextColor(color)
        loadingIndicatorView.indeterminateDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun showContent() {
        loadingViewGroup.visibility = View.GONE
        // The icon returns only if a drawable is set, as in setIcon.
        iconImageView.visibility = if (iconImageView.drawable == null) View.GONE else View.VISIBLE
        textView.visibility = View.VISIBLE
        isClickable = true
    }

    fun showLoading(text: CharSequence?) {
        // Clicks stay blocked until showContent turns them back on.
        isClickable = false
        iconImageView.visibility = View.GONE
        textView.visibility = View.GONE
        loadingViewGroup.visibility = View.VISIBLE
        ObservableUtils.setTextOrGone(loadingTextView, text)
    }

}
