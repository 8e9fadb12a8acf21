package app.ads2

import android.view.View
import com.flipboard.bottomsheet.SheetViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout

/**
 * Bottom sheet transformer with an empty body.
 */
class NoOpBottomSheetListener : SheetViewTransformer() {
  // Leaves the content view untouched while the sheet moves.
  override fun transformView(progress: Float, threshold: Float, maxValue: Float, bottomSheet: BottomSheetLayout, contentView: View) {}
}
