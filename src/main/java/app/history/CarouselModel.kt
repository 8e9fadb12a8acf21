package app.history

import app.account.ActivityStateViewModel
import app.ads.SectionState
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Holds the carousel's visibility flag plus per-section title, flag and usage-tracker maps. The
 * getters return the live mutable maps, so callers see later changes.
 */
class CarouselModel : ActivityStateViewModel(), SectionState {
    private var visible = false
    private val sectionFeeds = mutableMapOf<Section, SectionViewUsageTracker>()
    private val carouselId = "home_carousel"
    private var sectionFlags = mutableMapOf<Section, Boolean>()
    private var sectionNames = mutableMapOf<Section, String>()

    override fun isEnabled(): Boolean {
        return visible
    }

    override fun getSectionTitles(): Map<Section, String> {
        return sectionNames
    }

    override fun getSectionFlags(): Map<Section, Boolean> {
        return sectionFlags
    }

    override fun setEnabled(b: Boolean) {
        visible = b
    }

    override fun getSectionStates(): Map<Section, SectionViewUsageTracker> {
        return sectionFeeds
    }

    override fun getCurrentKey(): String {
        // This key is fixed, so every usage update from this model is recorded under the same
        // carousel key.
        return carouselId
    }
}
