/*
 * Describes a section host's enabled state, per-section trackers, titles and flags, and its
 * current key.
 */
package app.ads

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

interface SectionState {
    var isEnabled: Boolean
    val sectionStates: MutableMap<Section, SectionViewUsageTracker>
    val sectionTitles: MutableMap<Section, String>
    val sectionFlags: MutableMap<Section, Boolean>
    val currentKey: String
}
