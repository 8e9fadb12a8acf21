/*
 * A String.format wrapper, fixed to the US locale, that adds two throwable specifiers and a
 * blank-text helper.
 */
package util

import android.util.Log
import java.util.Locale

/**
 * The specifiers are rewritten first, and then one String.format call does the actual formatting.
 */
object StringFormatter {
    /**
     * Matches %-e and %-E first, then ordinary specifiers with flags, width, precision and a
     * conversion letter, as well as %% and %n.
     */
    private val specifier = Regex("%(-[eE]|[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%])")

    /**
     * [String.format] in the US locale, where `%-E` stands for a throwable with its stack trace and
     * `%-e` for the throwable alone.
     */
    @JvmStatic
    fun format(format: String, vararg args: Any?): String {
        // The spread builds a new array, so replacing throwables never changes the caller's args.
        val values = arrayOf(*args)
        // Counts the arguments used so far, so each throwable specifier finds its own argument.
        var index = 0
        // For example, format("load %s failed: %-E", "feed", ex) becomes "load %s failed: %s", and
        // values[1] is replaced by ex's stack trace.
        val plain = specifier.replace(format) { match ->
            when (match.value) {
                "%%", "%n" -> match.value
                "%-E", "%-e" -> {
                    // A missing or non-throwable argument is left as it is, and %s prints its
                    // toString.
                    val throwable = values.getOrNull(index) as? Throwable
                    if (throwable != null) values[index] = if (match.value == "%-E") Log.getStackTraceString(throwable) else throwable.toString()
                    // %% and %n take no argument, so only the specifiers that use one advance
                    // index.
                    index++
                    "%s"
                }
                else -> match.value.also { index++ }
            }
        }
        // Uses the US locale, so numbers format the same on every device.
        return String.format(Locale.US, plain, *values)
    }
}

/** This text, or null when it is empty or only white space. */
fun <T : CharSequence> T.nullIfBlank(): T? = if (isBlank()) null else this
