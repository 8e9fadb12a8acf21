/*
 * True only when the whole string matches Android's email address pattern.
 */
package flipboard.activities

import android.util.Patterns

internal val EmailAddressCheck = { inputString: String ->
    Patterns.EMAIL_ADDRESS.matcher(inputString).matches()
}
