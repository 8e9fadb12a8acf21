// Stand-in for com.flipboard.bottomsheet (the maker's bottom sheet library, which is not served): the members the app calls.
package com.flipboard.bottomsheet

fun interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}
