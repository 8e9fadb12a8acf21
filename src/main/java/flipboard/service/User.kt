package flipboard.service

import bus.EventBus
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import json.JsonUtils

/**
 * A user of the app, known by its uid ("0" while anonymous): the sections it follows (its table
 * of contents, kept in the settings), its magazines and the items it hid.
 */
class User(@JvmField val uid: String) {

    val isLoggedIn get() = uid != ANONYMOUS_UID

    private val tocSections: MutableList<Section> by lazy {
        JsonUtils.fromJson<List<TocSection>>(prefs.getString(KEY_SECTIONS, null), tocType)
            .orEmpty().mapTo(ArrayList()) { Section(it) }
    }

    private val prefs get() = FlipboardManager.instance.sharedPreferences

    /** The followed sections, in table of contents order. */
    val sections: List<Section> get() = synchronized(tocSections) { tocSections.toList() }

    fun findSection(remoteId: String?): Section? = sections.firstOrNull { Section.idsMatch(it.remoteId, remoteId) }

    /** The followed section of that id, else a new one made from the values given. */
    fun findSection(remoteId: String?, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        findSection(remoteId) ?: Section(remoteId, feedType, title, service, imageUrl, isPrivate)

    fun getSectionByLink(link: ValidSectionLink): Section =
        findSection(link.remoteId, link.feedType, link.title, link.service, link.image?.smallURL, link.isPrivate)

    fun getSectionByLink(link: FeedSectionLink): Section = findSection(link.remoteid) ?: Section(link)

    /** The home feed of cover stories, followed or not. */
    fun defaultSection(): Section = findSection(Section.COVER_STORIES_ID, null, null, "flipboard", null, false)

    /**
     * Adds [section] to the table of contents, unless it is there already; [notify] tells the
     * views ([FollowingChanged]), [persist] writes the table out, so that a batch persists once.
     */
    fun followSection(section: Section, notify: Boolean = true, persist: Boolean = true, onFollowed: ((Section) -> Unit)? = null) {
        synchronized(tocSections) {
            if (tocSections.none { Section.idsMatch(it.remoteId, section.remoteId) }) tocSections.add(section)
        }
        if (persist) persistSections()
        if (notify) eventBus.post(FollowingChanged(section))
        onFollowed?.invoke(section)
    }

    fun unfollowSection(section: Section, persist: Boolean = true) {
        synchronized(tocSections) { tocSections.removeAll { Section.idsMatch(it.remoteId, section.remoteId) } }
        if (persist) persistSections()
        eventBus.post(FollowingChanged(section))
    }

    /** Forgets the table of contents, here and in the settings. */
    fun clearSections() {
        synchronized(tocSections) { tocSections.clear() }
        persistSections()
    }

    fun persistSections() {
        prefs.edit().putString(KEY_SECTIONS, JsonUtils.toJson(sections.map { it.tocSection })).apply()
    }

    /** The magazines the user made. */
    val magazines: MutableList<Magazine> = ArrayList()

    fun addMagazine(magazine: Magazine) {
        magazines.add(magazine)
    }

    fun findMagazine(magazineTarget: String?): Magazine? =
        magazineTarget?.let { target -> magazines.firstOrNull { it.magazineTarget == target } }

    private val hiddenItemIds = HashSet<String>()

    fun hideItem(item: FeedItem) {
        item.id?.let { synchronized(hiddenItemIds) { hiddenItemIds.add(it) } }
    }

    fun isItemHidden(item: FeedItem) = item.id?.let { synchronized(hiddenItemIds) { it in hiddenItemIds } } ?: false

    companion object {
        const val ANONYMOUS_UID = "0"
        private const val KEY_SECTIONS = "user_toc_sections"
        private val tocType = object : TypeToken<List<TocSection>>() {}.type

        /** The changes the user makes: [FollowingChanged]. */
        val eventBus = EventBus<FollowingChanged>()
    }

    /** Sections opened without being followed, kept by id, so that a screen opened by id shows the same one. */
    private val openedSections = java.util.concurrent.ConcurrentHashMap<String, Section>()

    /** The followed section of that id, else the one opened under it before, else a new one. */
    fun getSectionById(remoteId: String): Section =
        findSection(remoteId) ?: openedSections.getOrPut(remoteId) { Section(remoteId, null, null, null, null, false) }

    /** [section] kept for opening by id, unless a section of its id is followed or kept already. */
    fun rememberSection(section: Section): Section =
        findSection(section.remoteId) ?: openedSections.getOrPut(section.remoteId) { section }
}

/** [section] was followed or unfollowed: [Section.isFollowing] tells which. */
class FollowingChanged(val section: Section)
