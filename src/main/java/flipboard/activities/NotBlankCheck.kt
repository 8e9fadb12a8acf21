/*
 * True when the input holds any non-whitespace character; empty strings fail.
 */
package flipboard.activities

internal val NotBlankCheck = { inputString: String ->
    !inputString.isBlank()
}
