/*
 * Lays out the onboarding splash screen: a square decorative top area, a header and subheader, and
 * a continue button pinned to the bottom. onMeasure shrinks the text until it fits below the
 * square area. If even the smallest size tried does not fit, it sets compact, hides the decorative
 * rows and recolors the text. onLayout reads compact to stack views from the top padding and to
 * center the text above the button, so it relies on onMeasure having run first.
 */
package flipboard.gui

import android.content.Context
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.widget.ImageView
import android.widget.TextView
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.IdRes
import app.res.ResourceIds
import util.getAttrColor

class OnboardingSplashView(context: Context) : BaseLayout(context) {

	private val backgroundView by bindView<View>(IdRes.splash_background)
	private val secondRowSquareView by bindView<View>(IdRes.splash_second_row_square)
	private val thirdRowRectangleView by bindView<View>(IdRes.splash_third_row_rectangle)
	private val bottomAreaView by bindView<View>(IdRes.splash_bottom_area)
	private val logoView by bindView<ImageView>(IdRes.splash_logo)
	private val headerView by bindView<TextView>(IdRes.splash_header)
	private val subheaderView by bindView<TextView>(IdRes.splash_subheader)

	val continueButton by bindView<IconButton>(IdRes.splash_continue_button)

	/**
	 * Resolved once from the theme at construction and applied to the text only when not compact.
	 */
	private val accentColor = context.getAttrColor(ColorRes.accentColor)

	private val textColorForSmallDevicesLazy by bindColor(BackgroundResources.splash_text_small_device)

	/**
	 * Used only in compact mode, where the text sits over a full-height background.
	 */
	private val textColorForSmallDevices: Int get() = textColorForSmallDevicesLazy.toInt()

	/**
	 * Written by onMeasure and read by onLayout; false until the first measure pass.
	 */
	private var compact = false

	init {
		LayoutInflater.from(context).inflate(ResourceIds.onboarding_splash, this)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		val midMargin: Int = 1
		val outerMargin: Int = 5
		val padL: Int = paddingLeft
		val padR: Int = paddingRight
		val padT: Int = paddingTop
		val padB: Int = paddingBottom
		val contentWidth: Int = r - l - padR

		var editCursor: Int = padT

		LayoutMeasurer.layoutVerticalTop(backgroundView, editCursor, padL, contentWidth, midMargin)

		// vertically center the logo in the top third of the view
		val topThird: Int = (contentWidth - padL) / 3
		// Example: width 900 with no padding gives topThird 300, and a logo 100 tall with margins
		// gets topThirdCenter 100, so it spans 100 to 200.
		val topThirdCenter: Int = (topThird - LayoutMeasurer.getHeightWithMargins(logoView)) / 2
		editCursor = padT + topThirdCenter
		LayoutMeasurer.layoutVerticalTop(logoView, editCursor, padL, contentWidth, midMargin)
		// skip past the top row
		editCursor = padT + topThird

		// In compact mode these views are GONE and skipped, so the cursor stays at the end of the
		// top third.
		if (!compact) {
			editCursor += LayoutMeasurer.layoutVerticalTop(secondRowSquareView, editCursor, padL, contentWidth, outerMargin)
			editCursor += LayoutMeasurer.layoutVerticalTop(thirdRowRectangleView, editCursor, padL, contentWidth, outerMargin)

			LayoutMeasurer.layoutVerticalTop(bottomAreaView, editCursor, padL, contentWidth, midMargin)
		}

		val bottomCursor = b - t - padB
		val buttonHeight = LayoutMeasurer.layoutAtBottom(continueButton, bottomCursor, padL, contentWidth, midMargin)

		// center the text vertically between the cursor and the button
		val centerBlank: Int = (bottomCursor - buttonHeight - editCursor - (LayoutMeasurer.getHeightWithMargins(headerView) + LayoutMeasurer.getHeightWithMargins(subheaderView))) / 2
		// Example: bottomCursor 1600, a button 150 tall, cursor 900 and text 250 leave a blank of
		// 150 above the header.
		editCursor += centerBlank

		editCursor += LayoutMeasurer.layoutVerticalTop(headerView, editCursor, padL, contentWidth, midMargin)
		LayoutMeasurer.layoutVerticalTop(subheaderView, editCursor, padL, contentWidth, midMargin)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val fullWidth = View.MeasureSpec.getSize(widthMeasureSpec)
		val fullHeight = View.MeasureSpec.getSize(heightMeasureSpec)

		measureChildNoMargins(continueButton, widthMeasureSpec, heightMeasureSpec)
		val desiredButtonHeight = LayoutMeasurer.getHeightWithMargins(continueButton)

		val viewWidth = fullWidth
		// The top area is a square as wide as the view, so only this height remains for the text
		// and the button.
		val viewHeight = fullHeight - viewWidth // height left below the square top area
		val spaceForText = viewHeight - desiredButtonHeight
		var actualTextWidthHeight: Int
		var headerTextSize = 46f
		var subheaderTextSize = 18f
		// Sizes are applied before being lowered, so at most eight pairs are measured, from 46/18
		// down to 32/11 dip.
		var tries = 8 // limits how many times the text is shrunk
		do {
			headerView.setTextSize(COMPLEX_UNIT_DIP, headerTextSize)
			subheaderView.setTextSize(COMPLEX_UNIT_DIP, subheaderTextSize)
			measureChildNoMargins(headerView, widthMeasureSpec, heightMeasureSpec)
			measureChildNoMargins(subheaderView, widthMeasureSpec, heightMeasureSpec)
			headerTextSize -= 2f
			subheaderTextSize -= 1f
			tries--

			actualTextWidthHeight = LayoutMeasurer.getHeightWithMargins(headerView) + LayoutMeasurer.getHeightWithMargins(subheaderView)
		} while (tries > 0 && actualTextWidthHeight > spaceForText)

		// This equals viewHeight, so compact is true exactly when the loop ended with the text
		// still taller than spaceForText.
		val availableSpace = fullHeight - viewWidth
		compact = availableSpace < desiredButtonHeight + actualTextWidthHeight


		val squareSize = fullWidth / 3

		if (compact) {
			secondRowSquareView.visibility = View.GONE
			thirdRowRectangleView.visibility = View.GONE
			bottomAreaView.visibility = View.GONE

			// Compact mode restores the full sizes, because the hidden rows leave the space
			// between the top third and the button free.
			headerView.setTextSize(COMPLEX_UNIT_DIP, 46f)
			subheaderView.setTextSize(COMPLEX_UNIT_DIP, 18f)
			measureChildNoMargins(headerView, widthMeasureSpec, heightMeasureSpec)
			measureChildNoMargins(subheaderView, widthMeasureSpec, heightMeasureSpec)
			headerView.setTextColor(textColorForSmallDevices)
			subheaderView.setTextColor(textColorForSmallDevices)
		}
		else {
			secondRowSquareView.visibility = View.VISIBLE
			// Each square is a third of the width; the rectangle below it is two thirds wide and
			// just as tall.
			secondRowSquareView.layoutParams.width = squareSize
			secondRowSquareView.layoutParams.height = squareSize
			measureChildNoMargins(secondRowSquareView, widthMeasureSpec, heightMeasureSpec)

			thirdRowRectangleView.visibility = View.VISIBLE
			thirdRowRectangleView.layoutParams.width = squareSize * 2
			thirdRowRectangleView.layoutParams.height = squareSize
			measureChildNoMargins(thirdRowRectangleView, widthMeasureSpec, heightMeasureSpec)

			bottomAreaView.visibility = View.VISIBLE
			bottomAreaView.layoutParams.width = fullWidth
			bottomAreaView.layoutParams.height = fullHeight - fullWidth
			measureChildNoMargins(bottomAreaView, widthMeasureSpec, heightMeasureSpec)

			headerView.setTextColor(accentColor)
			subheaderView.setTextColor(accentColor)
		}

		// In compact mode the background fills the whole height behind the text; otherwise it is a
		// square as wide as the view.
		val backgroundImageSize = if (compact) fullHeight
		else fullWidth
		backgroundView.layoutParams.width = fullWidth
		backgroundView.layoutParams.height = backgroundImageSize
		measureChildNoMargins(backgroundView, widthMeasureSpec, heightMeasureSpec)

		// Example: width 900 gives squares of 300 and an exact logo height of 100.
		val logoSize = squareSize / 3
		logoView.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(logoSize, EXACTLY))

		setMeasuredDimension(fullWidth, fullHeight)
	}

	companion object
}
