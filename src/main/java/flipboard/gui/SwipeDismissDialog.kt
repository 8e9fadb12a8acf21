/*
 * A bottom sheet dialog whose swipe-to-hide can be switched off. The flag is reapplied after
 * setCancelable, because the parent's setCancelable also sets the sheet's hideable state.
 */
package flipboard.gui

import android.content.Context
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.res.StyleRes

class SwipeDismissDialog(context: Context, theme: Int = StyleRes.bottom_sheet_dialog) : BottomSheetDialog(context, theme) {
    private var swipeDismissable: Boolean = true

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
        behavior.isHideable = swipeDismissable
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        behavior.isHideable = swipeDismissable
    }
}
