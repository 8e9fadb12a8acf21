/*
 * Holds one user's state. The followed sections and the service accounts are loaded lazily from
 * shared preferences and written back on change. Magazines, hidden item ids and sections opened
 * without a follow live only in memory. Following and unfollowing change the section list under
 * its lock, persist it, sync the topic to the server through saveFollowing and post on eventBus.
 * queueUpdate and commit batch changes so the list is written once. getSectionById and
 * rememberSection hand back the same Section object for an id, so settings placed on one, such as
 * the prominence override, stay visible.
 */
package flipboard.service

import bus.EventBus
import com.google.gson.reflect.TypeToken
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.UserState
import flipboard.model.UserInfo
import flipboard.model.ValidSectionLink
import json.JsonUtils
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A user of the app, known by its uid ("0" while anonymous): the sections it follows (its table
 * of contents, kept in the settings), its magazines and the items it hid.
 */
class User(@JvmField var uid: String) {

    /**
     * Follows the current uid, so setUserId changes this and isUserIdPending together.
     */
    val isLoggedIn get() = uid != ANONYMOUS_UID

    /**
     * Loaded on first use; missing or unreadable JSON gives an empty list. The list also serves as
     * the lock for every read and write of it.
     */
    private val tocSections: MutableList<Section> by lazy {
        JsonUtils.fromJson<List<TocSection>>(prefs.getString(KEY_SECTIONS, null), tocType)
            .orEmpty().mapTo(ArrayList()) { Section(it) }
    }

    /**
     * Fetched from the manager on each access, so the manager must exist before any settings are
     * read or written.
     */
    private val prefs get() = FlipboardManager.instance.sharedPreferences

    /** The followed sections, in table of contents order. */
    val sections: List<Section> get() = synchronized(tocSections) { tocSections.toList() }

    /**
     * Scans a copied snapshot, so it holds no lock; ids are compared with Section.idsMatch, not
     * plain equality.
     */
    fun findSection(remoteId: String?): Section? = sections.firstOrNull { Section.idsMatch(it.remoteId, remoteId) }

    /** The followed section of that id, else a new one made from the values given. */
    fun findSection(remoteId: String?, feedType: String?, title: String?, service: String?, imageUrl: String?, isPrivate: Boolean): Section =
        findSection(remoteId) ?: Section(remoteId, feedType, title, service, imageUrl, isPrivate)

    /**
     * The small image URL is used, and a link without an image passes null.
     */
    fun getSectionByLink(link: ValidSectionLink): Section =
        findSection(link.remoteId, link.feedType, link.title, link.service, link.image?.smallURL, link.isPrivate)

    /**
     * When no followed section matches, a new Section is built from the link and is not kept
     * anywhere.
     */
    fun getSectionByLink(link: FeedSectionLink): Section = findSection(link.remoteid) ?: Section(link)

    /** The home feed of cover stories, followed or not: one section, under the app's name for it. */
    fun defaultSection(): Section = getSectionById(Section.COVER_STORIES_ID).apply {
        // The title is set only when missing. It is set on the object getSectionById returns,
        // which is kept, so later calls see it.
        if (title == null) tocSection.title = FlipboardManager.instance.appContext.getString(app.res.R.string.cover_stories_title)
    }

    /**
     * Adds [section] to the table of contents, unless it is there already; [notify] tells the
     * views ([FollowingChanged]), [persist] writes the table out, so that a batch persists once.
     */
    fun followSection(section: Section, notify: Boolean = true, persist: Boolean = true, onFollowed: ((Section) -> Unit)? = null) {
        // The duplicate check and the add share one lock, so two concurrent follows of one id add
        // it only once.
        synchronized(tocSections) {
            if (tocSections.none { Section.idsMatch(it.remoteId, section.remoteId) }) tocSections.add(section)
        }
        // With persist false the caller must write the list later, through persistSections, commit
        // or save.
        if (persist) persistSections()
        // The server sync runs even when the section was already in the list.
        saveFollowing(section, true)
        // onFollowed runs after the event is posted, whether or not notify was set.
        if (notify) eventBus.post(FollowingChanged(section))
        onFollowed?.invoke(section)
    }

    fun unfollowSection(section: Section, persist: Boolean = true) {
        // Removes every entry matching the id, duplicates included; removing a missing id is
        // harmless.
        synchronized(tocSections) { tocSections.removeAll { Section.idsMatch(it.remoteId, section.remoteId) } }
        if (persist) persistSections()
        saveFollowing(section, false)
        // Unlike followSection, an unfollow always posts the event.
        eventBus.post(FollowingChanged(section))
    }

    /** Forgets the table of contents, here and in the settings. */
    fun clearSections() {
        // Only the local list is cleared: saveFollowing is not called, so the server topics are
        // left as they are.
        synchronized(tocSections) { tocSections.clear() }
        persistSections()
    }

    fun persistSections() {
        // Writes each section's tocSection from a snapshot, in order; apply() commits the write in
        // the background.
        prefs.edit().putString(KEY_SECTIONS, JsonUtils.toJson(sections.map { it.tocSection })).apply()
    }

    /** The magazines the user made. */
    val magazines: MutableList<Magazine> = ArrayList()

    /**
     * Does not check for duplicates, unlike saveMagazineLocally; a MagazineRequest is posted only
     * when the magazine has a remoteid.
     */
    fun addMagazine(magazine: Magazine) {
        magazines.add(magazine)
        magazine.remoteid?.let { ActivityEvents.eventBus.post(MagazineRequest(this, it)) }
    }

    /**
     * A null target gives null without scanning; otherwise the first magazine with an equal target
     * wins.
     */
    fun findMagazine(magazineTarget: String?): Magazine? =
        magazineTarget?.let { target -> magazines.firstOrNull { it.magazineTarget == target } }

    private val hiddenItemIds = HashSet<String>()

    fun hideItem(item: FeedItem) {
        // An item without an id cannot be hidden: nothing is stored and no event is posted.
        item.id?.let { synchronized(hiddenItemIds) { hiddenItemIds.add(it) }; eventBus.post(ItemRemoved(it)) }
    }

    /**
     * An item with a null id counts as not hidden.
     */
    fun isItemHidden(item: FeedItem) = item.id?.let { synchronized(hiddenItemIds) { it in hiddenItemIds } } ?: false

    /** Whether the user hid [item] (no item is never hidden), or, with [includeMuted], muted its author. */
    fun isItemHidden(item: FeedItem?, includeMuted: Boolean) = item != null && (isItemHidden(item) || includeMuted && isAuthorMuted(item))

    /** The author of [item] is among the authors the user muted (their user state). */
    fun isAuthorMuted(item: FeedItem) = userState?.state?.data?.mutedAuthors.orEmpty().any { it.authorUsername != null && it.authorUsername == item.authorUsername }

    /** Set when the magazines changed on the server (a flip added an item), so that views showing them fetch them again. */
    var magazinesDirty = false

    fun markMagazinesDirty(dirty: Boolean) {
        magazinesDirty = dirty
    }

    companion object {
        const val ANONYMOUS_UID = "0"
        private const val KEY_SECTIONS = "user_toc_sections"
        /**
         * The TypeToken keeps the generic element type, so parsing yields TocSection objects
         * rather than untyped maps.
         */
        private val tocType = object : TypeToken<List<TocSection>>() {}.type

        /** The changes the user makes: [FollowingChanged], [ItemUpdated], [ItemRemoved]. */
        val eventBus = EventBus<Any>()
    }

    /** The item at [itemId] (the replaced entry's index) was replaced by [item]. */
    class ItemUpdated(val itemId: Int, val item: FeedItem)

    /** The user hid the item of [itemId]. */
    class ItemRemoved(val itemId: String)

    /**
     * Keyed by service name and loaded lazily from "user_accounts"; a missing or unreadable value
     * gives an empty map, which is also the lock for access.
     */
    private val accounts: MutableMap<String, Account> by lazy {
        JsonUtils.fromJson<MutableMap<String, Account>>(prefs.getString("user_accounts", null), object : TypeToken<HashMap<String, Account>>() {}.type) ?: HashMap()
    }

    /** The user's account on [service] ("flipboard" for the app's own), or null when not signed in there. */
    fun getAccount(service: String): Account? = synchronized(accounts) { accounts[service] }

    /** The user's name on [service], or null when not signed in there. */
    fun getServiceUsername(service: String): String? = getAccount(service)?.username

    /** Who the user is, for a crash report. */
    fun reportInfo() = "uid $uid, ${if (isLoggedIn) "signed in as ${getServiceUsername("flipboard")}" else "not signed in"}"

    /** Keeps [account] as the user's account on its service, also in the settings. */
    fun updateAccount(account: Account) = synchronized(accounts) {
        // Replaces any earlier account for the service. The whole map is then rewritten to the
        // settings and ProfileUpdateEvent is posted, all while the lock is held.
        accounts[account.service] = account
        prefs.edit().putString("user_accounts", JsonUtils.toJson(accounts)).apply()
        ActivityEvents.eventBus.post(ProfileUpdateEvent(this))
    }

    /** Sharing items is open to every user of this build. */
    val isSharingEnabled: Boolean get() = true
    // Members the settings screens and the issue report read
    /** Sign-in and sign-up are open to this user: no account is signed in yet. */
    fun isAccountEnabled() = !isLoggedIn

    /** The user's state from the server (muted authors...), once fetched. */
    var userState: UserState? = null

    /** Fetches the user's state; the topics the server keeps as followed become the user's sections. */
    fun fetchFollowedSections() {
        // The request is subscribed on the io scheduler with no observeOn, so onNext runs off the
        // main thread; that is why the section list is changed under its lock.
        FlipboardManager.instance.flapClient.api.getUserState(null).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .subscribe(object : observers.ErrorHandler<UserState>() {
                override fun onNext(value: UserState) {
                    // Replaced as a whole; muteCount and isAuthorMuted read this value.
                    userState = value
                    // getSectionById returns the followed object for an id that is already
                    // followed, so the check on the next line skips it.
                    val followed = value.state?.data?.topics.orEmpty().map { getSectionById(it) }
                    // Only adds topics: followed sections missing from the server's list stay.
                    synchronized(tocSections) { followed.filter { it !in tocSections }.forEach { tocSections.add(it) } }
                    // Writes the list even when nothing was added.
                    persistSections()
                }
            })
    }

    /**
     * 0 before the state has been fetched or when it lists no muted authors.
     */
    val muteCount: Int get() = userState?.state?.data?.mutedAuthors?.size ?: 0

    /** On or off for each push notification setting of the config; all on until the user saves a change. */
    fun getPushNotificationSettings(): MutableMap<String, Boolean>? {
        // Without grouped settings in the config the result is null, not an empty map.
        val grouped = AppConfig.getConfig().pushNotificationSettingsGrouped ?: return null
        // Keys missing from the saved map fall back to true.
        val saved = JsonUtils.fromJson<Map<String, Boolean>>(prefs.getString(KEY_PUSH_SETTINGS, null), pushSettingsType).orEmpty()
        // The content group comes before the social group, and the LinkedHashMap keeps that order;
        // a key that is in both groups keeps its first position.
        return listOf("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT", "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            .flatMap { grouped.getSettingsForGroup(it).orEmpty() }
            .associateWithTo(LinkedHashMap()) { saved[it] ?: true }
    }

    fun savePushNotificationSettings(settings: Map<String, Boolean>?) {
        // Stores the map as a whole; a later read fills any setting it lacks with true.
        prefs.edit().putString(KEY_PUSH_SETTINGS, JsonUtils.toJson(settings)).apply()
    }

    /** Another edition was chosen: every section fetches its feed again. */
    fun onEditionChanged() {
        // Only followed sections are flagged; sections that were opened but not followed are not.
        sections.forEach { it.isRefreshRequired = true }
    }

    private val KEY_PUSH_SETTINGS = "push_notification_settings"
    private val pushSettingsType = object : TypeToken<Map<String, Boolean>>() {}.type
    /** Whether content opens in the Flipboard app (or its store page) rather than here; a setting, off unless turned on. */
    fun shouldRedirectToFlipboard(): Boolean = prefs.getBoolean("pref_key_redirect_to_flipboard", false)

    /* The user's state as the feed updater keeps it (FeedUpdater). */
    /** The revision of the user's state that the server told last; 0 before it told one. */
    var stateRevision = 0

    /**
     * 0 means the server has not yet told a revision.
     */
    fun hasStateRevisions() = stateRevision != 0

    /** The user has no id of its own yet: the server hands one out with a feed. */
    val isUserIdPending get() = !isLoggedIn

    /**
     * Also written under "uid", and isLoggedIn now follows the new id.
     */
    fun setUserId(userId: String) {
        uid = userId
        prefs.edit().putString("uid", userId).apply()
    }

    private var serviceLogins: Set<String> = emptySet()

    fun setServices(services: List<UserInfo.Service>?) {
        // Replaces the earlier set; entries with a null service are dropped, and a null list gives
        // an empty set.
        serviceLogins = services.orEmpty().mapNotNull { it.service }.toSet()
    }

    /** Keeps the services the user is signed in to, and the account each answered with. */
    fun updateServices(services: List<UserInfo.Service>?) {
        setServices(services)
        // Each service calls updateAccount, so n services mean n settings writes and n profile
        // events. Accounts of services that are no longer listed stay.
        services.orEmpty().forEach { service -> service.service?.let { updateAccount(Account(it, service)) } }
    }

    /**
     * True only when the service that serviceOf gives for the id is one the user is signed in to.
     */
    fun hasServiceLogin(sectionId: String) = FlipboardManager.instance.serviceOf(sectionId) in serviceLogins

    private val pendingUpdates = ArrayList<() -> Boolean>()
    private var stateChanged = false

    /** Queues [update] of the user's state (null: one already made) until [commit]. */
    fun queueUpdate(update: (() -> Boolean)?) {
        synchronized(pendingUpdates) {
            // A null update queues nothing but still marks a change, so the next commit persists.
            update?.let { pendingUpdates.add(it) }
            stateChanged = true
        }
    }

    /** Applies the queued updates and saves the table of contents when there were any. */
    fun commit() {
        // The queue is snapshotted and cleared under the lock, and the updates run outside it. An
        // update that queues another therefore does not block, and the new one waits for the next
        // commit.
        val updates = synchronized(pendingUpdates) { pendingUpdates.toList().also { pendingUpdates.clear() } }
        // The Boolean each update returns is ignored.
        updates.forEach { it() }
        // However many updates ran, the list is written once per commit.
        if (stateChanged) {
            stateChanged = false
            persistSections()
        }
    }

    /** When the user's current activity window began; the home screen starts a new one each day. */
    private var activityWindowStart = 0L

    /**
     * The window is 86,400,000 ms. For example, with a start of 1,000, now = 86,401,000 gives true
     * and one millisecond earlier gives false.
     */
    fun shouldReset(now: Long) = now - activityWindowStart >= 24 * 60 * 60 * 1000L

    /** Starts a new activity window at [start], or now. */
    fun reset(start: Long?) {
        // A null start takes the current clock time.
        activityWindowStart = start ?: System.currentTimeMillis()
    }
    /** Sections opened without being followed, kept by id, so that a screen opened by id shows the same one. */
    private val openedSections = java.util.concurrent.ConcurrentHashMap<String, Section>()

    /** The followed section of that id, else the one opened under it before, else a new one. */
    fun getSectionById(remoteId: String): Section =
        findSection(remoteId) ?: openedSections.getOrPut(remoteId) { Section(remoteId, null, null, null, null, false) }

    /** [section] kept for opening by id, unless a section of its id is followed or kept already. */
    fun rememberSection(section: Section): Section =
        findSection(section.remoteId) ?: openedSections.getOrPut(section.remoteId) { section }

    /** Puts [magazine] in place of the stored one with the same target, or adds it. */
    fun saveMagazineLocally(magazine: Magazine) {
        // Only the first magazine with the same target is replaced.
        val index = magazines.indexOfFirst { it.magazineTarget == magazine.magazineTarget }
        if (index >= 0) magazines[index] = magazine else magazines.add(magazine)
        // Posted whether the magazine was replaced or added.
        ActivityEvents.eventBus.post(TitlesChangedRequest(this))
    }
    /** The user's magazine of that remote id ("auth/..."), if the user has it. */
    fun getMagazine(remoteId: String): Magazine? = magazines.firstOrNull { it.remoteid == remoteId }

    /** The user's magazines changed on the server (an invite was accepted): views showing them fetch them again. */
    fun refreshMagazines() = markMagazinesDirty(true)
    /* Members of the prompts, the account screen and the ad requests. */
    /** The account can be read but not changed: taps that would change it do nothing. */
    var isReadOnly = false

    /** An account was made but its details are not saved yet: the sign-up is still going on. */
    fun hasPendingLogin() = events.LoginEvents.hasPendingAccountDetails()

    /** Why the rate-me prompt may not be shown to this user, or null when nothing blocks it. */
    fun rateMeBlocker(): String? = if (isReadOnly) "read_only" else null

    /**
     * Null until set in this session; until then the getter reads the stored setting.
     */
    private var privateProfileValue: Boolean? = null

    /** The profile is seen only by the user's followers; kept in the settings by [save]. */
    var privateProfile: Boolean
        get() = privateProfileValue ?: prefs.getBoolean("user_private_profile", false)
        set(value) { privateProfileValue = value }

    /** Writes the user's state (table of contents, profile privacy) to the settings. */
    fun save() {
        // The privacy setting is written only if it was set in this session; the section list is
        // always written.
        privateProfileValue?.let { prefs.edit().putBoolean("user_private_profile", it).apply() }
        persistSections()
    }

    /** Another account signed in on [service]: its sections' feeds, loaded under the old one, are refreshed. */
    fun handleAccountChange(service: String) {
        // Matches by the service that serviceOf gives for each followed section's id.
        sections.filter { FlipboardManager.instance.serviceOf(it.remoteId) == service }.forEach { it.isRefreshRequired = true }
    }

    /** The magazines the user contributes to without owning them. */
    val contributorMagazines: MutableList<Magazine> = ArrayList()

    /** The magazines the user made. */
    val ownedMagazines: List<Magazine> get() = magazines

    /** The user chose not to show follower counts on the profile. */
    fun hidesFollowerCounts() = prefs.getBoolean("pref_key_hide_follower_counts", false)

    /** Fetches the user's own and contributed magazines again, then tells the screens. */
    fun fetchMagazines() {
        val api = FlipboardManager.instance.flapClient.api
        // zip waits for both answers. If either request fails, the error goes to ErrorHandler and
        // both lists stay unchanged.
        io.reactivex.Observable.zip(api.getMagazines(uid), api.getContributorMagazines(uid)) { own, contributed -> own to contributed }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnNext { (own, contributed) ->
                magazines.clear()
                // Both lists are replaced on the main thread before the event is posted.
                magazines.addAll(own.magazines)
                contributorMagazines.clear()
                contributorMagazines.addAll(contributed.magazines)
                ActivityEvents.eventBus.post(UserDefaultRequest(this))
            }
            .subscribe(observers.ErrorHandler())
    }
    /** Unread notifications, the count the notifications tab shows. */
    var notificationsCount = 0

    /** Sets the density ("prominence") of the feeds that have none of their own: kept on the cover stories, where it is read. */
    fun setDefaultProminenceOverride(type: String?) {
        // getSectionById keeps one object per id, so the type set here stays for later readers of
        // the cover stories' meta.
        getSectionById(Section.COVER_STORIES_ID).meta.prominenceOverrideType = type
    }

    /**
     * A follow or unfollow of [section] reaches the topics of the user's state on the server; one
     * change at a time (a single thread), so that each puts the revision it has just read.
     */
    fun saveFollowing(section: Section, follow: Boolean) {
        // An anonymous user sends nothing.
        if (!isLoggedIn) return
        val api = FlipboardManager.instance.flapClient.api
        // Reads the current state first, so the put carries the revision the server last gave.
        api.getUserState(null).flatMap { state ->
            val data = state.state?.data ?: UserState.Data()
            // For example, topics [a, b]: following c gives [a, b, c], and unfollowing a gives
            // [b]. Following an id that is already there removes it and appends it, moving it
            // last.
            data.topics = data.topics.orEmpty().filterNot { Section.idsMatch(it, section.remoteId) } + listOf(section.remoteId).filter { follow }
            // The form field holds the encoded JSON, or "{}" when serialization gives null.
            val form = "data=" + util.EncodingUtils.encode(JsonUtils.toJson(data) ?: "{}")
            // The form bytes are deflated before being sent with the form content type.
            val body = util.EncodingUtils.deflate(form.toByteArray()).toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())
            // A uid that is not a number is sent as 0.
            api.putUserState(uid.toLongOrNull() ?: 0L, state.revision, body)
        }.subscribeOn(io.reactivex.schedulers.Schedulers.single()).subscribe(observers.ErrorHandler())
    }
}

/** [section] was followed or unfollowed: [Section.isFollowing] tells which. */
class FollowingChanged(val section: Section)
