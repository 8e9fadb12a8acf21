/*
 * Supplies a two-page pager of contributor lists for a group section: page 0 shows members and
 * page 1 shows experts. Each page is a vertical RecyclerView backed by its own
 * ContributorsAdapter. Both views are built once, when the adapter is constructed, and reused, so
 * the pager only adds them to and removes them from the container. Callers push data through
 * setMembers and setExperts and register end-of-list callbacks, which are stored as each adapter's
 * onEndReached.
 */
package app.community

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.ads.ViewContextUtils
import app.res.R
import flipboard.activities.FlipboardActivity
import flipboard.model.Commentary
import flipboard.service.Section

class GroupPagerAdapter(
    private val activity: FlipboardActivity,
    private val section: Section
) : PagerAdapter() {
    companion object {

    }

    private val membersAdapter = ContributorsAdapter(activity, "members", section)
    private val expertsAdapter = ContributorsAdapter(activity, "experts", section)

    private val membersView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ViewContextUtils.findActivity(this), RecyclerView.VERTICAL, false)
        adapter = membersAdapter
    }

    private val expertsView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(ViewContextUtils.findActivity(this), RecyclerView.VERTICAL, false)
        adapter = expertsAdapter
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Any position other than 0 maps to the experts view; getCount limits positions to 0 and
        // 1.
        val view = if (position == 0) membersView else expertsView
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount() = 2

    /**
     * instantiateItem returns the view itself as the page key, so an identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun getPageTitle(position: Int) =
        if (position == 0) activity.resources.getString(R.string.community_group_all_members)
        else activity.resources.getString(R.string.community_group_experts)

    fun setMembers(members: List<Commentary>) {
        // Passes the list to appendContributors on the members adapter only; the experts adapter
        // is fed separately through setExperts.
        membersAdapter.appendContributors(members)
    }

    fun setExperts(experts: List<Commentary>) {
        expertsAdapter.appendContributors(experts)
    }

    fun setMembersBottomListener(onMembersBottomReached: () -> Unit) {
        membersAdapter.onEndReached = onMembersBottomReached
    }

    fun setExpertsBottomListener(onExpertsBottomReached: () -> Unit) {
        expertsAdapter.onEndReached = onExpertsBottomReached
    }
}
