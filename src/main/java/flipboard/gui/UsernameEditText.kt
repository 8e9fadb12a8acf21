/*
 * Validates a username as it is typed and shows the verdict as helper text, grey when acceptable
 * and red otherwise. validate checks, in order: same as the signed-in name, empty, length, allowed
 * characters, then availability. Availability counts only when checkUsernameResponse answers for
 * the exact current text. validate stores the result and returns it. Setting allowEmptyInput
 * revalidates and then calls onStateChanged.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern
import app.res.AppStrings

class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {
    
    var onStateChanged: () -> Unit = {}

    var allowEmptyInput: Boolean = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    private val colorGray: Int by ViewUtils.bindColorAttr(this, android.R.attr.textColorTertiary)

    private val colorRed: Int by ViewUtils.bindColor(this, android.R.color.holo_red_dark)

    /** The last availability answer, handed on by the [UsernameTextInput] around the field. */
    var checkUsernameResponse: CheckUsernameResponse? = null
    private var valid = false

    /**
     * A colour passed in overrides the choice made from valid.
     */
    private fun setHelperState(valid: Boolean, resId: Int, color: Int? = null) {
        setHelperText(context.getString(resId))
        setHelperTextColor(color ?: if (valid) colorGray else colorRed)
    }

    override fun validate(): Boolean {
        val response = checkUsernameResponse
        val username = text.toString()
        var valid: Boolean = false
        // Checked first, so the user's current name counts as valid even if it breaks the rules
        // below.
        if(username == FlipboardManager.instance.user.getServiceUsername("flipboard")) {
            valid = true
            setHelperState(true, AppStrings.username_matches_current)
        } else if(username.isEmpty()) {
            if(!allowEmptyInput) {
                valid = false
                setHelperState(false, AppStrings.username_required)
            } else {
                valid = true
                setHelperState(true, AppStrings.username_optional)
            }
        } else if(username.length < 3) {
            valid = false
            setHelperState(false, AppStrings.username_too_short)
        } else if(username.length > 15) {
            valid = false
            setHelperState(false, AppStrings.username_too_long)
        } else if(!matchesUsername(username)) {
            valid = false
            setHelperState(false, AppStrings.username_invalid_characters)
        } else {
            // With a response for "alice" and the text "alice1", the state is pending: grey text,
            // but valid stays false.
            if(username != response?.username) {
                // No availability result for the current input yet
                setHelperState(false, AppStrings.username_check_pending, colorGray)
            } else if(!response.available) {
                valid = false
                setHelperState(false, AppStrings.username_taken)
            } else {
                valid = true
                setHelperState(true, AppStrings.username_available)
            }
        }
        // Assigns the field, which the local valid shadows.
        this.valid = valid
        return valid
    }

    companion object {
        /**
         * Both patterns must match the whole string, with letters, digits or underscores only: 3
         * to 15 of them for the strict one, 1 to 15 for the loose one.
         */
        private val strictPattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val loosePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        private fun matchesUsername(username: CharSequence): Boolean {
            return !username.isBlank() && strictPattern.matcher(username).matches()
        }
    }
    
}
