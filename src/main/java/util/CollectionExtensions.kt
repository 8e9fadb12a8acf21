/*
 * Small collection helpers: one skips nulls when adding, the other turns an empty list into null.
 */
package util

/** Adds [element] unless it is null. */
fun <T> MutableCollection<T>.addIfNotNull(element: T?) {
    if (element != null) add(element)
}

/** The list, or null when it is empty. */
fun <T> List<T>.toListOrNull(): List<T>? = takeIf { it.isNotEmpty() }
