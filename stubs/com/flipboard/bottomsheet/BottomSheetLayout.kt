// Stand-in for com.flipboard.bottomsheet (the maker's bottom sheet library, which is not served): the members the app calls.
package com.flipboard.bottomsheet

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Holds the screen's content view and shows one sheet view over it, at the bottom: peeked (its
 * top [peekSheetTranslation] pixels above the bottom edge), expanded (whole), or hidden. The view
 * transformer follows the sheet's position on the content view.
 */
class BottomSheetLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    fun interface OnSheetStateChangeListener {
        fun onSheetStateChanged(state: State)
    }

    var state = State.HIDDEN
        private set
    var contentView: View? = null
        private set
    var sheetView: View? = null
        private set

    private var peekSheetTranslation = -1f
    private var shouldDimContentView = false
    private var defaultViewTransformer: SheetViewTransformer? = null
    private var viewTransformer: SheetViewTransformer? = null
    private val stateListeners = CopyOnWriteArraySet<OnSheetStateChangeListener>()
    private val dismissedListeners = CopyOnWriteArraySet<OnSheetDismissedListener>()

    val isSheetShowing: Boolean
        get() = state != State.HIDDEN

    fun setContentView(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setPeekSheetTranslation(translation: Float) {
        peekSheetTranslation = translation
    }

    fun setShouldDimContentView(shouldDim: Boolean) {
        shouldDimContentView = shouldDim
    }

    fun setDefaultViewTransformer(transformer: SheetViewTransformer?) {
        defaultViewTransformer = transformer
    }

    @JvmOverloads
    fun showWithSheetView(view: View, transformer: SheetViewTransformer? = null) {
        sheetView?.let { removeView(it) }
        sheetView = view
        viewTransformer = transformer ?: defaultViewTransformer
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setState(State.PREPARING)
        peekSheet()
    }

    fun peekSheet() {
        val sheet = sheetView ?: return
        val height = sheet.height.toFloat()
        // The sheet jumps to place at once in this stub, unlike the library, which animates it.
        translateSheet(if (peekSheetTranslation >= 0f) minOf(peekSheetTranslation, height) else height / 2f)
        setState(State.PEEKED)
    }

    fun expandSheet() {
        val sheet = sheetView ?: return
        translateSheet(sheet.height.toFloat())
        setState(State.EXPANDED)
    }

    fun dismissSheet() {
        val sheet = sheetView ?: return
        translateSheet(0f)
        removeView(sheet)
        sheetView = null
        setState(State.HIDDEN)
        dismissedListeners.forEach { it.onDismissed(this) }
    }

    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners += listener
    }

    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) {
        stateListeners -= listener
    }

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners += listener
    }

    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) {
        dismissedListeners -= listener
    }

    private fun translateSheet(translation: Float) {
        sheetView?.translationY = (sheetView?.height ?: 0) - translation
        val content = contentView ?: return
        if (shouldDimContentView) setBackgroundColor(if (translation > 0f) DIM else Color.TRANSPARENT)
        viewTransformer?.transformView(translation, height.toFloat(), if (peekSheetTranslation >= 0f) peekSheetTranslation else height / 2f, this, content)
    }

    private fun setState(newState: State) {
        if (state != newState) {
            state = newState
            stateListeners.forEach { it.onSheetStateChanged(newState) }
        }
    }

    private companion object {
        const val DIM = 0x66000000
    }
}
