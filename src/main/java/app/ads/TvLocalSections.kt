/*
 * Fetches the "local" lists once, converts each item to a section link and caches the list in
 * memory, setting the selected index for any item with proximity rank 1. The chosen location is
 * persisted by remote id, so lookup and saving only work after loadSections has emitted.
 */
package app.ads

import flipboard.model.FeedSection
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import io.reactivex.Observable
import util.subscribeOnIo

/**
 * Loads and caches the [ValidSectionLink] items of the "local" list and stores the chosen local location.
 */
object TvLocalSections {

    private var cachedSections: List<ValidSectionLink>? = null
    private var selectedIndex: Int = -1

    fun loadSections(): Observable<List<ValidSectionLink>> {
        // Later calls reuse the cached list without a network request; nothing here clears the
        // cache.
        cachedSections?.let { return Observable.just(it) }
        return FlipboardManager.instance.flapClient.api
            .getMyThanksLists("local")
            .subscribeOnIo()
            .map { result ->
                result.items.mapIndexed { index, item ->
                    if ((item as FeedSection).proximityRank == 1) {
                        // If several items have rank 1, the last one in list order wins.
                        setSelectedIndex(index)
                    }
                    ValidSectionLink(
                        item.remoteid,
                        null,
                        null,
                        item.title,
                        null,
                        null,
                        item.service
                    )
                }.also { cachedSections = it }
            }
    }

    fun getSelectedIndex(): Int = selectedIndex

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    /**
     * Returns the index in [cachedSections] matching the persisted local location remote id,
     * or -1 when unset/unknown.
     */
    fun findLocalSectionIndex(): Int {
        val savedRemoteId = FlipboardPrefs.getPreferences()
            .getString("flipboard_tv_local_location", null)
            ?: return -1
        // Returns -1 until loadSections has filled the cache, even when a location is saved.
        val sections = cachedSections ?: return -1
        return sections
            .indexOfFirst { it.remoteId == savedRemoteId }
            .takeIf { it != -1 }
            ?: -1
    }

    fun saveLocalLocation(position: Int) {
        // With no cache nothing is saved; a position outside the cached list throws
        // IndexOutOfBoundsException.
        val section = cachedSections?.get(position)
        if (section != null) {
            FlipboardPrefs.getPreferences()
                .edit()
                .putString("flipboard_tv_local_location", section.remoteId)
                .apply()
        }
    }
}
