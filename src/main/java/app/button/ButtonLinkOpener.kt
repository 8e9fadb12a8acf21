/*
 * Decides whether a link should be opened through the Button SDK's purchase path and, if so, opens
 * it that way, running a caller-supplied fallback otherwise. shouldOpenUrlWithButton makes the
 * decision from remote config: ad domains, publisher domains, Button magazines and per-domain
 * rules. openWithButtonOrFallback gates openUrlWithButton on that decision. openUrlWithButton
 * rewrites a pub-ref query parameter, fetches and starts a purchase path, logs usage events, and
 * falls back when the path cannot be fetched or started. configureButton sets up the SDK with a
 * debug or release app id.
 */
package app.button

import android.content.Context
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import flipboard.model.FeedItem
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import settings.ButtonSettings
import usage.AdUsageTracker
import app.ads.CrashReporter
import app.history.ViewHistoryHelper
import flipboard.service.sectionId

object ButtonLinkOpener {

    /**
     * Collects up to four candidate section ids and drops nulls: the item's magazine link or its
     * primary item's, a franchise source from additional usage or the parent group's detail
     * section, the item's detail section, and the current section. A configured magazine "x"
     * matches either "x" or "auth/x".
     */
    private fun isInButtonMagazine(item: FeedItem, currentSectionId: String?): Boolean {
        val originalSectionId = item.magazineSectionLink?.remoteid
            ?: item.primaryItem.magazineSectionLink?.remoteid
        val franchiseMagazineId =
            (item.findAdditionalUsage()["franchise_source"] as? String) ?: item.parentGroup?.detailSectionLink?.remoteid
        val detailSectionId = item.detailSectionLink?.remoteid
        val sectionIds = listOfNotNull(originalSectionId, franchiseMagazineId, detailSectionId, currentSectionId)
        return sectionIds.any { sectionId ->
            AppConfig.getConfig().buttonMagazines.any {
                it == sectionId || "auth/$it" == sectionId
            }
        }
    }

    @JvmStatic
    fun openUrlWithButton(
        url: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        tocFranchiseOverflow: Boolean,
        openedFromContent: Boolean,
        originalFilter: UsageEvent.Filter? = null,
        openWithFallback: () -> Unit
    ) {
        // check to replace url, pub ref
        val startTime = System.currentTimeMillis()
        // A URL that cannot be parsed cannot be rewritten or fetched, so the fallback runs at once
        // and no usage event is logged.
        val uri = url.toHttpUrlOrNull()
        if (uri == null) {
            openWithFallback.invoke()
            return
        }

        // if item is in companion magazine, use publisher-specific pub ref
        val companionLeadSectionDomain = item?.sourceURL?.let { it.toHttpUrlOrNull()?.topPrivateDomain() }
        var replacedUrl = url

        val domain = uri.topPrivateDomain()
        // Only the first config that has a pub-ref parameter and lists the link's top private
        // domain rewrites the URL. The value is looked up in order: the exact companion domain,
        // then the "*" wildcard, then the companion domain itself. setQueryParameter replaces any
        // existing value of that parameter.
        for (buttonDomainConfig in AppConfig.getConfig().buttonDomainConfigs) {
            val pubRefParam = buttonDomainConfig.pubRefParam
            if (pubRefParam != null && buttonDomainConfig.domains.contains(domain)) {
                val pubRefForDomain = buttonDomainConfig.pubRefMapping[companionLeadSectionDomain] ?: buttonDomainConfig.pubRefMapping["*"] ?: companionLeadSectionDomain
                replacedUrl = uri.newBuilder().setQueryParameter(pubRefParam, pubRefForDomain).toString()
                break
            }
        }

        // The request carries the possibly rewritten URL, while the pub ref itself is set only
        // when a companion domain is known.
        val request = PurchasePathRequest(replacedUrl)
        if (companionLeadSectionDomain != null) {
            request.setPubRef(companionLeadSectionDomain)
        }

        // If a path comes back it is started, and success means start reported no error. A missing
        // path or a failed start runs the fallback. Any throwable is logged whether or not a path
        // was returned.
        Button.purchasePath().fetch(request) { purchasePath, throwable ->
            if (purchasePath != null) {
                purchasePath.start(context) { error ->
                    val success = error == null

                    val eventAction = UsageEvent.EventAction.enter
                    val eventCategory = UsageEvent.EventCategory.general
                    val usageEvent = UsageEvent.create(eventAction, eventCategory)
                    usageEvent.set(UsageEvent.CommonEventData.type, "button")
                    usageEvent.set(UsageEvent.CommonEventData.url, url)
                    // "first_click" is used when tocFranchiseOverflow is true, otherwise
                    // "second_click".
                    usageEvent.set(UsageEvent.CommonEventData.method, if (tocFranchiseOverflow) "first_click" else "second_click")
                    // This is measured from method entry, so it covers parsing, the fetch and the
                    // start.
                    usageEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                    usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                    usageEvent.submit(true)

                    // A second event attributes the same outcome to the original feed item.
                    if (item != null) {
                        val eventButton = AdUsageTracker.createEvent(eventCategory, eventAction, null, item, null)
                        eventButton.set(UsageEvent.CommonEventData.type, "button_original_item")
                        eventButton.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                        eventButton.submit(true)
                    }

                    if (success) {
                        // Click, view-history and view records are written only on success, and
                        // only when tocFranchiseOverflow is set and an item exists.
                        if (tocFranchiseOverflow && item != null) {
                            AdUsageTracker.submitItemClickEvent(item, section, navFrom, "button", null, openedFromContent = openedFromContent, originalFilter = originalFilter)
                            ViewHistoryHelper.createAndInsertViewHistoryItem(item)

                            AdUsageTracker.submitItemViewEvent(item, section, false, 1, 1, 0L, navFrom, "button", openedFromContent = openedFromContent, originalFilter = originalFilter)
                        }
                    } else {
                        openWithFallback.invoke()
                    }
                }
            } else {
                openWithFallback.invoke()
            }
            if (throwable != null) {
                CrashReporter.logNonFatal(throwable, "url: $url. Purchase path: $purchasePath")
            }
        }
    }

    @JvmStatic
    fun hasButtonOpenableItem(franchiseItem: FeedItem): Boolean {
        // Returns true at the first child that has a parseable source URL and a source domain and
        // that is accepted by a config requiring a disclaimer. Query parameters are passed as a
        // map of each name to its first value. A null or empty item list gives false.
        for (item in franchiseItem.items ?: emptyList()) {
            val url = (item.sourceURL ?: continue).toHttpUrlOrNull() ?: continue
            val sourceDomain: String = item.sourceDomain ?: continue
            for (config in AppConfig.getConfig().buttonDomainConfigs) {
                if (config.requireDisclaimer && config.shouldOpenWithButton(sourceDomain, url.host, url.queryParameterNames.associateWith { url.queryParameter(it) })) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun shouldOpenUrlWithButton(
        url: String,
        isItemOpen: Boolean,
        currentSectionId: String? = null,
        item: FeedItem? = null,
        isInGroup: Boolean = false,
        isInMagazine: Boolean = false,
        isInCuratedPackage: Boolean = false,
        isAd: Boolean = false
    ): Boolean {
        // The checks run in this order: the setting is disabled, the URL does not parse, or there
        // is no top private domain; any of these returns false.
        if (!ButtonSettings.isEnabled()) {
            return false
        }
        val uri = url.toHttpUrlOrNull() ?: return false
        val domain = uri.topPrivateDomain() ?: return false
        // isItemOpen false is treated as opening in the sidebar.
        val openInSidebar = !isItemOpen
        val coverStorySectionId = "auth/flipboard/coverstories" == currentSectionId

        // Ads are decided only by the ad-domain list, and a null list means false.
        if (isAd) {
            return AppConfig.getConfig().buttonAdDomains?.contains(domain) ?: false
        }

        // Button publishers opened in the sidebar and items from Button magazines always open with Button
        val isForced =
            (openInSidebar && item?.sourceDomain in AppConfig.getConfig().buttonPublisherDomains) ||
            item?.let { isInButtonMagazine(item, currentSectionId) } ?: false

        if (isForced) {
            return true
        }

        // A config applies when the link opens in the sidebar, needs no disclaimer, or is in a
        // curated package or magazine, and the config accepts the domain, host and query map. A
        // disclaimer is needed when the config requires one or the section is cover stories,
        // unless the link is in a group. Example: cover stories, item open, not in a group,
        // magazine or package means needsDisclaimer is true, so the first clause is false and that
        // config cannot make the link eligible.
        val isEligible = AppConfig.getConfig().buttonDomainConfigs.any { config ->
            val needsDisclaimer = (config.requireDisclaimer || coverStorySectionId) && !isInGroup
            (openInSidebar || !needsDisclaimer || isInCuratedPackage || isInMagazine) &&
                config.shouldOpenWithButton(domain, uri.host, uri.queryParameterNames.associateWith { uri.queryParameter(it) })
        }
        return isEligible
    }

    @JvmStatic
    fun openWithButtonOrFallback(
        url: String?,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        tocFranchiseOverflow: Boolean,
        isInGroup: Boolean,
        isInMagazine: Boolean,
        isInCuratedPackage: Boolean,
        openedFromContent: Boolean,
        originalFilter: UsageEvent.Filter?,
        openWithFallback: () -> Unit
    ) {
        // A null URL goes straight to the fallback. tocFranchiseOverflow is passed as isItemOpen,
        // and isAd keeps its false default.
        if (url != null && shouldOpenUrlWithButton(
                url = url,
                isItemOpen = tocFranchiseOverflow,
                currentSectionId = section?.sectionId,
                item = item,
                isInGroup = isInGroup,
                isInMagazine = isInMagazine,
                isInCuratedPackage = isInCuratedPackage
            )) {
            openUrlWithButton(
                url,
                context,
                section,
                item,
                navFrom,
                tocFranchiseOverflow,
                openedFromContent,
                originalFilter,
                openWithFallback
            )
        } else {
            openWithFallback.invoke()
        }
    }

    /**
     * A debug build uses the dev app id. Errors from the callback and anything thrown are both
     * swallowed, so nothing reports a failure to the caller.
     */
    fun configureButton(context: Context) {
        try {
            Button.configure(
                context,
                if (FlipboardManager.instance.isDebugBuild()) { ButtonSettings.devAppId() } else { ButtonSettings.releaseAppId() }
            ) { error ->
                // Configuration errors are ignored
            }
        } catch (e: Throwable) {}
    }

    /**
     * The feed item is treated as not open, so the sidebar rules apply; a null source URL gives
     * false.
     */
    fun shouldOpenFeedItemWithButton(feedItem: FeedItem, sectionId: String): Boolean {
        return feedItem.sourceURL?.let { url ->
            shouldOpenUrlWithButton(url, false, sectionId)
        } ?: false
    }

    @JvmStatic
    fun openUrl(
        url: String,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        tocFranchiseOverflow: Boolean,
        openedFromContent: Boolean,
        openWithFallback: () -> Unit
    ) {
        // Skips the eligibility check entirely and passes no original filter.
        openUrlWithButton(
            url,
            context,
            section,
            item,
            navFrom,
            tocFranchiseOverflow,
            openedFromContent,
            null,
            openWithFallback
        )
    }
}
