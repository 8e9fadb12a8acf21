/*
 * Builds a group's contributors screen: a title, a description and a tabbed pager of members and
 * experts. In init, sidebar groups load on an IO thread, are filtered to sidebar magazine groups,
 * and update the description on the main thread. If the section metadata has a join target, the
 * first member page and the first expert page are requested at once, and the adapter's bottom
 * listeners request further pages with the page key saved from the last response. Each list has
 * its own AtomicBoolean so only one request per list runs at a time, and every subscription is
 * bound to contentView.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import util.bindTo
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import com.google.android.material.tabs.TabLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupMemberViewPager
import flipboard.model.SidebarGroup
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.ErrorHandler
import java.util.concurrent.atomic.AtomicBoolean
import util.StringFormatter
import util.observeOnMain
import util.subscribeOnIo

class GroupContributorsView(private val activity: FlipboardActivity, private val section: Section) {
    /**
     * Inflated with no parent, so whoever uses this view must attach contentView.
     */
    val contentView: View = LayoutInflater.from(activity).inflate(ResourceIds.groupContributors, null)
    private val titleView = contentView.findViewById<TextView>(IdRes.groupContributorsTitle)
    private val descriptionView = contentView.findViewById<TextView>(IdRes.groupContributorsDescription)
    private val tabLayout = contentView.findViewById<TabLayout>(IdRes.groupContributorsTab)
    private val viewPager = contentView.findViewById<GroupMemberViewPager>(IdRes.groupContributorsViewPager)
    private val adapter = GroupPagerAdapter(activity, section)
    /**
     * Each flag is set by compareAndSet when a request starts and cleared in doFinally, whether
     * the request ends in success, error or disposal.
     */
    private val isLoadingFirstPage = AtomicBoolean(false)
    private val isLoadingNextPage = AtomicBoolean(false)
    /**
     * Page keys from the latest responses; null until a response arrives, and a null key
     * afterwards stops further paging for that list.
     */
    private var firstPageKey: String? = null
    private var nextPageKey: String? = null

    init {
        viewPager.disableSwipe = FlipboardManager.instance.shouldDisableSwipe()
        titleView.text = section.title
        section.getSidebarGroups().subscribeOnIo()
            .map { groups ->
                // Only magazine groups that are rendered in the sidebar
                groups.filter {
                    // A group passes only if all three hold: magazine usage, at least one
                    // "sidebar" render hint, and a non-null items list.
                    it.usageType == "magazines" &&
                            it.renderHints.any { hint -> hint.type == "sidebar" } &&
                            it.items != null
                }
            }.bindTo(contentView)
            .observeOnMain()
            .doOnNext(this::updateDescription)
            .subscribe(ErrorHandler())
        viewPager.setAdapter(adapter)
        tabLayout.setupWithViewPager(viewPager)

        // Without a join target no members are requested and no bottom listeners are set, so both
        // tabs stay as the adapter starts.
        section.meta.joinTarget?.let { joinTarget ->
            fetchFirstPage(joinTarget, firstPageKey)
            fetchNextPage(joinTarget, nextPageKey)

            adapter.setMembersBottomListener {
                // If the last members response had no page key, reaching the bottom does nothing.
                firstPageKey?.let {
                    fetchFirstPage(joinTarget, it)
                }
            }
            adapter.setExpertsBottomListener {
                nextPageKey?.let {
                    fetchNextPage(joinTarget, it)
                }
            }
        }
    }

    private fun updateDescription(sidebarGroups: List<SidebarGroup>) {
        // Uses the first group with metrics and, within it, the first "contributors" metric; if
        // any step is missing the count is 0.
        val contributorCount =
            sidebarGroups.firstOrNull { it.metrics != null }
                ?.metrics
                ?.firstOrNull { it.type == "contributors" }
                ?.raw ?: 0
        val descriptionText = StringBuilder()

        // With a count of 12 the text is the formatted count, the separator, then the author
        // description; with 0 it is only the description.
        if (contributorCount > 0) {
            descriptionText
                .append(
                    StringFormatter.format(activity.resources.getString(AppStrings.contributorsCountFormat), contributorCount)
                )
                .append(activity.resources.getString(AppStrings.inlineActivitySeparator))
        }
        descriptionText.append(section.meta.authorDescription)
        descriptionView.text = descriptionText
    }

    private fun fetchNextPage(joinTarget: String?, nextPageKey: String?) {
        // A call made while a request is in flight returns here, so a bottom event during loading
        // is dropped, not queued.
        if (!isLoadingNextPage.compareAndSet(false, true)) {
            return
        }

        // Requests expert members 50 at a time.
        FlipboardManager.instance.flapClient.api
            .getExpertMembers(joinTarget, 50, nextPageKey)
            .subscribeOnIo()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext(this::onNextPageLoaded)
            .doFinally(this::resetNextLoading)
            .subscribe(ErrorHandler())
    }

    private fun fetchFirstPage(joinTarget: String?, firstPageKey: String?) {
        if (!isLoadingFirstPage.compareAndSet(false, true)) {
            return
        }

        // Requests community members 50 at a time.
        FlipboardManager.instance.flapClient.api
            .getCommunityMemberPage(joinTarget, 50, firstPageKey)
            .subscribeOnIo()
            .bindTo(contentView)
            .observeOnMain()
            .doOnNext(this::onFirstPageLoaded)
            .doFinally(this::resetFirstLoading)
            .subscribe(ErrorHandler())
    }

    private fun onNextPageLoaded(response: ContributorsResponse) {
        val from = response.contributors

        // Passes this page's contributors to the adapter's experts list and keeps the new key for
        // the next bottom event.
        adapter.setExperts(from)
        nextPageKey = response.pageKey
    }

    private fun resetNextLoading() {
        isLoadingNextPage.set(false)
    }

    private fun onFirstPageLoaded(response: ContributorsResponse) {
        val from = response.contributors

        // Passes this page's contributors to the adapter's members list and keeps the new key for
        // the next bottom event.
        adapter.setMembers(from)
        firstPageKey = response.pageKey
    }

    private fun resetFirstLoading() {
        isLoadingFirstPage.set(false)
    }
}
