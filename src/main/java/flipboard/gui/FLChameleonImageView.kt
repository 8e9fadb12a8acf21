package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView
import util.ColorUtils
import util.ObservableUtils

/**
 * An image view subclass that supports changing the fill color programmatically.
 * To apply the fill color, it uses [android.widget.ImageView.setColorFilter] with a filter over the whole drawable.
 *
 * You can set four colors for the drawable
 *
 * `default`, used for the default state of the drawable
 * `pressed`, used when the widget has the `state_pressed` state active
 * `checked`, used when the widget has the `state_checked` state active
 * `pressedChecked`, used when the widget has both the `state_checked` and `state_pressed` states active
 *
 * The colors can also be read from the view's XML attributes.
 *
 * The `useColorFilter` attribute works differently: it disables the whole widget behavior on state changes
 * and only applies the default color to its drawable using a [android.widget.ImageView.setColorFilter].
 *
 * By default, all this is disabled and the drawable is not changed at all.
 *
 * @see ColorUtils.colorFilter
 */
open class FLChameleonImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ImageView(context, attrs, defStyleAttr), Checkable {

    /**
     * Placeholder colors only; they have no effect until hasDefaultColor is set.
     */
    private var defaultColor = -0x777778
    private var pressedColor = -0xbbbbbc
    private var checkedColor = -0x777778
    private var pressedCheckedColor = -0xbbbbbc

    /**
     * These flags record which colors were given, so updateColors derives only the missing pressed
     * variants.
     */
    private var hasDefaultColor: Boolean = false
    private var hasPressedColor: Boolean = false
    private var hasCheckedColor: Boolean = false

    private var useColorFilter: Boolean = false

    private var stateColors: ColorStateList? = null
    private var checked: Boolean = false

    init {
        readAttributes(context, attrs)
        updateColors()
    }

    /**
     * Clears out all the colors in this drawable, making the widget just
     * show the normal drawable goodness.
     */
    fun clearColors() {
        stateColors = null
        hasDefaultColor = false
        hasPressedColor = false
        hasCheckedColor = false
        clearColorFilter()
    }

    /**
     * Set both the `default` and `pressed` colors, and the `checked` and `pressedChecked` colors
     * that appear when the widget is checked.
     *
     * @param defaultColor The default color.
     * @param pressedColor The color used when the widget is pressed.
     * @see .setDefaultAndCheckedColor
     */
    fun setColors(defaultColor: Int, pressedColor: Int) {
        this.defaultColor = defaultColor
        this.hasDefaultColor = true

        // Checked colors mirror the non-checked ones, so the checked state looks the same as the
        // plain one.
        this.checkedColor = defaultColor
        this.pressedColor = pressedColor
        this.hasPressedColor = true

        this.pressedCheckedColor = pressedColor
        this.hasCheckedColor = true

        updateColors()
    }

    /**
     * Sets the default and the checked color.
     * The pressed colors are computed from them.
     *
     * @param defaultColor The default color.
     * @param checkedColor The color used when the widget is checked and not pressed.
     * @see .setColors
     */
    fun setDefaultAndCheckedColor(defaultColor: Int, checkedColor: Int) {
        this.defaultColor = defaultColor
        this.hasDefaultColor = true

        this.checkedColor = checkedColor
        // Clearing both flags makes updateColors derive the pressed and pressed-checked colors
        // from the new colors.
        this.hasPressedColor = false
        this.hasCheckedColor = false

        updateColors()
    }

    /**
     * Computes the missing pressed colors and applies either the color filter
     * or the colors for the drawable states.
     */
    private fun updateColors() {
        // Without a default color nothing else is applied, even if pressed or checked colors were
        // set.
        if (!hasDefaultColor) {
            // We don't have any specified colors, leave the drawable as is.
            clearColors()
        } else if (useColorFilter) {
            // In this mode no state list is built, so drawableStateChanged leaves the filter as
            // the fixed default color.
            setColorFilter(ColorUtils.colorFilter(defaultColor))
        } else {
            // There are some colors set but no pressed variant, compute one.
            if (!hasPressedColor) {
                // The pressed color is derived from the default color by the 0.67 factor in
                // ColorUtils.adjustColor.
                pressedColor = ColorUtils.adjustColor(defaultColor, 0.67f)
                hasPressedColor = true
            }

            // There are some colors set but no pressed checked color, compute one.
            if (!hasCheckedColor) {
                pressedCheckedColor = ColorUtils.adjustColor(checkedColor, 0.67f)
                hasCheckedColor = true
            }

            // ColorStateList uses the first matching row, so the most specific set (checked and
            // pressed) must come first and the empty catch-all last; each row pairs with the same
            // index in colors.
            val states = arrayOf(intArrayOf(android.R.attr.state_checked, android.R.attr.state_pressed), intArrayOf(android.R.attr.state_checked), intArrayOf(android.R.attr.state_pressed), intArrayOf())

            val colors = intArrayOf(pressedCheckedColor, checkedColor, pressedColor, defaultColor)

            stateColors = ColorStateList(states, colors)
            // Re-runs drawableStateChanged so the new colors show without waiting for a state
            // change.
            refreshDrawableState()
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, ChameleonStyleable.FLChameleonImageView, 0, 0)
            this.useColorFilter = a.getBoolean(ChameleonStyleable.FLChameleonImageView_useColorFilter, false)

            if (a.hasValue(ChameleonStyleable.FLChameleonImageView_defaultColor)) {
                this.defaultColor = a.getColor(ChameleonStyleable.FLChameleonImageView_defaultColor, defaultColor)
                this.hasDefaultColor = true
            }

            if (a.hasValue(ChameleonStyleable.FLChameleonImageView_pressedColor)) {
                this.pressedColor = a.getColor(ChameleonStyleable.FLChameleonImageView_pressedColor, pressedColor)
                this.hasPressedColor = true
            }

            // Always assigned: with no checkedColor attribute the checked color falls back to the
            // default color.
            checkedColor = a.getColor(ChameleonStyleable.FLChameleonImageView_checkedColor, defaultColor)

            if (a.hasValue(ChameleonStyleable.FLChameleonImageView_pressedCheckedColor)) {
                this.pressedCheckedColor = a.getColor(ChameleonStyleable.FLChameleonImageView_pressedCheckedColor, pressedCheckedColor)
                hasCheckedColor = true
            }

            // Recycled as TypedArray requires; it must not be read after this.
            a.recycle()
        }
    }

    /**
     * Sets the default color from a resource
     *
     * @param colorRes the resource.
     * @see .setDefaultColor
     */
    fun setDefaultColorResource(colorRes: Int) {
        setDefaultColor(ColorUtils.getColor(context, colorRes))
    }

    /**
     * Sets the default color. This triggers the color derivation for the pressed state and
     * will also set the checked colors.
     *
     * @param color The default color, in ARGB
     */
    fun setDefaultColor(color: Int) {
        defaultColor = color
        hasDefaultColor = true
        // The checked color follows the new default, so a checked view shows the same color.
        checkedColor = color
        hasPressedColor = false
        hasCheckedColor = false
        updateColors()
    }

    public override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One slot is reserved for state_checked, which is merged in below when checked.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            // ImageView has no built-in checked state, so it is added by hand for the checked rows
            // of the state list.
            mergeDrawableStates(drawableState, checkedStateSet)
        }
        return drawableState
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        val stateColors = this.stateColors
        if (!useColorFilter && stateColors != null) {
            // Apply the color for the current state, falling back to the default color.
            setColorFilter(ColorUtils.colorFilter(stateColors.getColorForState(this.drawableState, defaultColor)))
        }
    }

    override fun isChecked(): Boolean {
        return checked
    }

    override fun setChecked(checked: Boolean) {
        this.checked = checked
        refreshDrawableState()
    }

    override fun toggle() {
        isChecked = !isChecked
    }

    companion object {
        private val checkedStateSet = intArrayOf(android.R.attr.state_checked)
    }
}
