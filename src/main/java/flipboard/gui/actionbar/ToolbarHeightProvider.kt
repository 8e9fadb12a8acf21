/*
 * Returns the toolbar's height in pixels, read from the toolbar's resources each time it is
 * invoked.
 */
package flipboard.gui.actionbar

import app.res.DimenRes
import kotlin.jvm.internal.Lambda

internal class ToolbarHeightProvider(private val toolbar: FLToolbar) : Lambda<Int>(0), () -> Int {
  
  override fun invoke(): Int {
    return toolbar.resources.getDimensionPixelSize(DimenRes.toolbar_height)
  }
}
