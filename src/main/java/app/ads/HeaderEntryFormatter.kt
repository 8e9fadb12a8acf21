package app.ads

/**
 * Formats entries with a list of values as "key=value".
 */
internal object HeaderEntryFormatter : (Map.Entry<String, List<String>>) -> CharSequence {
    /**
     * The list is printed with its toString, so ["a","b"] gives "k=[a, b]".
     */
    override fun invoke(entry: Map.Entry<String, List<String>>): CharSequence = "${entry.key}=${entry.value}"
}
