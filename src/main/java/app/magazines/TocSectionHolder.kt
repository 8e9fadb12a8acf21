package app.magazines

import flipboard.model.TocSection

/**
 * Wraps a [TocSection].
 */
private class TocSectionHolder(
    val tocSection: TocSection,
)
