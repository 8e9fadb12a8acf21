/*
 * Holds the section state that the view-history screen reads: an enabled flag, per-section titles,
 * usage trackers and flags, and one fixed key. The getters return the backing maps themselves, so
 * a caller that edits them changes this model's state.
 */
package app.history

import app.account.ActivityStateViewModel
import app.ads.SectionState
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

class CarouselModel : ActivityStateViewModel(), SectionState {
    private var visible = false
    private val sectionFeeds = mutableMapOf<Section, SectionViewUsageTracker>()
    private val carouselId = "home_carousel"
    override val sectionFlags = mutableMapOf<Section, Boolean>()
    private var sectionNames = mutableMapOf<Section, String>()

    override var isEnabled: Boolean get() {
        return visible
    } set(b) {
        visible = b
    }

    override val sectionTitles: MutableMap<Section, String> get() {
        return sectionNames
    }

    override val sectionStates: MutableMap<Section, SectionViewUsageTracker> get() {
        return sectionFeeds
    }

    /**
     * This is always the same constant, so every section tracked here shares one key.
     */
    override val currentKey: String get() {
        return carouselId
    }
}
