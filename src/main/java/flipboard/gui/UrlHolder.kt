/*
 * Holds a single URL string as an immutable value.
 */
package flipboard.gui

class UrlHolder(val url: String)
