/*
 * Describes two kinds of list row: a section paired with a favorite flag, or a title given by a
 * string resource id.
 */
package app.ads2

import flipboard.service.Section

internal sealed class ListEntry {
    class SectionListEntry(val section: Section, val isFavorite: Boolean) : ListEntry()
    class TitleListEntry(val titleRes: Int) : ListEntry()
}
