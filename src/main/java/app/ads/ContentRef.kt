/*
 * Sealed root type for content references; KeywordItem is one subclass and wraps a keyword.
 */
package app.ads

sealed class ContentRef()
