/*
 * True only for a non-empty string that contains no '@' character.
 */
package flipboard.activities

import java.util.regex.Pattern

internal val UsernameCheck = { inputString: String ->
    Pattern.compile("[^@]+").matcher(inputString).matches()
}
