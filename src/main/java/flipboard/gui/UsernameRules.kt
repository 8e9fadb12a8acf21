/*
 * Hands out the username Pattern that UsernameTextInput holds, so every caller checks against that
 * one rule.
 */
package flipboard.gui

import java.util.regex.Pattern

/** What a username may be: 3 to 15 letters, digits or underscores, as [UsernameTextInput] checks it. */
object UsernameRules {
    fun usernamePattern(): Pattern = UsernameTextInput.usernamePattern
}
