/*
 * Holds the data for an image row of section view type 1: texts, an optional image, a placeholder,
 * a rounding flag, an open callback and an optional action.
 */
package flipboard.gui.section

import flipboard.model.Image
import flipboard.model.ValidImage

class ImageItem(
    val title: String?,
    val description: String?,
    val service: String? = null,
    val image: Image? = null,
    val validImage: ValidImage? = null,
    val placeholderResId: Int,
    val clipRound: Boolean,
    val openItem: () -> Unit,
    val actionIconResId: Int = 0,
    val actionIconTintColorResId: Int = 0,
    val doAction: (() -> Unit)? = null,
) : SectionItem(viewType = 1)
