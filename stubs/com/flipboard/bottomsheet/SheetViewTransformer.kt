// Stand-in for com.flipboard.bottomsheet (the maker's bottom sheet library, which is not served): the members the app calls.
package com.flipboard.bottomsheet

import android.view.View

/** Changes the content [view] behind a sheet as the sheet moves to [translation] (0 hidden, up to [maxTranslation]). */
abstract class SheetViewTransformer {
    abstract fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View)
}
