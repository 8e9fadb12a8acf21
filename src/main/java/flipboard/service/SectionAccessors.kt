/*
 * Adapts members of Section, FlipboardManager and User into the getter calls and named section
 * kinds that item and header views use. Each one delegates straight to an existing member, and
 * none holds state. Several are aliases of one value: getFeedId and sectionId both give remoteId,
 * isDynamic is isActionable, and getInstance and instance both return the companion's shared
 * instance. The home carousel's list helpers look only at the manager's current user, not at their
 * receiver list.
 */
package flipboard.service

import flipboard.model.AdMetricValues
import flipboard.model.Magazine
import flipboard.model.Metric
import io.reactivex.Observable
import reactive.AdIdResult

// What the item and header views call on a section, on the manager and on the user, in the form
// they call it: a property through its getter, or a kind of section by the name they give it.

fun Section.getTitle(): String? = title
fun Section.getMeta(): Section.Meta = meta
fun Section.getImageUrl(): String? = imageUrl
/**
 * The feed id and sectionId both read remoteId, so the two always agree.
 */
fun Section.getFeedId(): String = remoteId
val Section.sectionId: String get() = remoteId

/**
 * Null clears the section's metric values.
 */
fun Section.setMetricValues(values: AdMetricValues?) {
    adMetricValues = values
}

fun Section.isBoard(): Boolean = isBoard
fun Section.isMagazine(): Boolean = isMagazine

/** A board made from sources, whose owner edits its title and sources. */
fun Section.isCustomBoard(): Boolean = hasEditMenu()

/** Its subsections can be picked (the customize sheet). */
fun Section.isCustomizable(): Boolean = isPersonalizable

/** A topic: its menu follows, unfollows and edits it. */
fun Section.isEditable(): Boolean = isTopic

/** A section whose card has a menu: a topic, a board or a magazine. */
fun Section.isActionable(): Boolean = isTopic || isBoard || isMagazine
/**
 * Same test as isActionable: true for a topic, a board or a magazine.
 */
val Section.isDynamic: Boolean get() = isActionable()

/**
 * An exact, case-sensitive comparison of feedType, so a null or differently cased type gives
 * false; the next two lines work the same way.
 */
val Section.isCrowdStorm: Boolean get() = feedType == "crowdstorm"
val Section.isCollection: Boolean get() = feedType == "collection"
val Section.isFranchise: Boolean get() = feedType == "franchise"

/** A section's name shows as a line over its subsections' tabs, except a topic's: its header shows its name. */
val Section.isHeaderVisible: Boolean get() = !isTopic

/**
 * Both conditions are needed: a followable section that the user owns gives false.
 */
fun Section.canFollow(user: User): Boolean = isFollowable && !isOwnedBy(user)

/** The count of [type] ("follower"...) among the metrics the feed sent for the section's sidebar. */
fun Section.getMetric(type: String): Observable<AdIdResult<Metric>> =
    getSidebarGroups().map { groups -> AdIdResult(groups.flatMap { it.metrics }.firstOrNull { it.type == type }) }

/**
 * Both forms return the one shared instance.
 */
fun FlipboardManager.Companion.getInstance(): FlipboardManager = instance
fun FlipboardManager.Companion.instance(): FlipboardManager = instance
fun FlipboardManager.getUser(): User = user
val FlipboardManager.account: User get() = user

/**
 * A read-only user has both following and personalization disabled, since both read isReadOnly.
 */
fun User.isFollowingDisabled(): Boolean = isReadOnly
val User.isPersonalizationDisabled: Boolean get() = isReadOnly
fun User.findSectionById(remoteId: String?): Section? = findSection(remoteId)
fun User.ownsSection(section: Section): Boolean = section.isOwnedBy(this)
/**
 * Anonymous means not logged in, which User defines as uid "0".
 */
fun User.isAnonymous(): Boolean = !isLoggedIn

/** The user's sections as the home carousel reads them: whether one is a favorite, a magazine by its target. */
fun List<Section>.isFavorite(section: Section): Boolean = section.isFavorite || any { it.isFavorite && it.remoteId == section.remoteId }
/**
 * The receiver list is not read: the search runs over the current user's magazines, and a null
 * target gives null.
 */
fun List<Section>.getMagazineByTarget(magazineTarget: String?): Magazine? = FlipboardManager.instance.user.findMagazine(magazineTarget)

/**
 * Whether a page's content lies under its toolbar, so that full-bleed items and section headers
 * leave the toolbar's height free at their top: the section screens here put the toolbar above
 * the content.
 */
fun FlipboardManager.isFullBleedPaddingEnabled(): Boolean = false
/**
 * The header margin follows full-bleed padding, which is always false here, so no margin is added.
 */
fun FlipboardManager.needsHeaderTopMargin(): Boolean = isFullBleedPaddingEnabled()

/** The faces of the feed's text: body text, small print, headlines, titles and storyboard titles. */
fun FlipboardManager.typeface(): android.graphics.Typeface = defaultTypeface
/**
 * Small print uses the same default face as body text.
 */
fun FlipboardManager.smallTypeface(): android.graphics.Typeface = defaultTypeface
/**
 * Creates a serif bold face on every read instead of caching one.
 */
val FlipboardManager.headlineTypeface: android.graphics.Typeface get() = android.graphics.Typeface.create(android.graphics.Typeface.SERIF, android.graphics.Typeface.BOLD)
val FlipboardManager.titleTypeface: android.graphics.Typeface get() = android.graphics.Typeface.DEFAULT_BOLD
/**
 * Storyboard titles reuse the headline face.
 */
val FlipboardManager.storyboardTitleTypeface: android.graphics.Typeface get() = headlineTypeface

/** The settings the server gave the app ([AppConfig.getConfig]). */
fun AppConfig.config(): flipboard.model.ConfigSetting = getConfig()

/** The user's section of a link that may be missing: without one, a section known by no id. */
fun User.getSectionByLink(link: flipboard.model.FeedSectionLink?): Section =
    if (link != null) getSectionByLink(link) else Section(flipboard.model.FeedSectionLink())
