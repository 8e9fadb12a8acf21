package app.ads

/**
 * Formats key-value entries as "key=value".
 */
internal object EntryFormatter : (Map.Entry<String, Any>) -> CharSequence {
    /**
     * The value is printed with its own toString.
     */
    override fun invoke(entry: Map.Entry<String, Any>): CharSequence = "${entry.key}=${entry.value}"
}
