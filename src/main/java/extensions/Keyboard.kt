package extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/** Hides the on-screen keyboard shown for [view]'s window. */
fun hideSoftKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}
