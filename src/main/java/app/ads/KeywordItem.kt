/*
 * Content reference that names a single keyword as a plain string.
 */
package app.ads

class KeywordItem(val keyword: String) : ContentRef()
