/*
 * Shows a growing list of Commentary authors in a RecyclerView, one row each with name,
 * description, avatar and a follow button. Callers add pages through appendContributors, and
 * binding the last row fires onEndReached so the owner can ask for the next page. The avatar's
 * placeholder color depends on whether the tab string is "experts". Rows whose author has a
 * section link get follow and open actions for that author's section, carrying the parent
 * section's feed id.
 */
package app.community

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.res.BackgroundResources
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindItemView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.Commentary
import flipboard.service.Section
import util.ColorUtils
import flipboard.gui.setFrom
import flipboard.gui.setSection
import flipboard.gui.setFeedId
import flipboard.service.feedId

class ContributorsAdapter(
    private val activity: FlipboardActivity,
    private val tabString: String,
    private val parentSection: Section
) : RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder>() {

    /**
     * Fires each time the last position is bound, so it can run more than once for the same page
     * if that row is rebound before more items arrive.
     */
    var onEndReached: (() -> Unit)? = null

    /**
     * Replaced, never changed in place, by appendContributors; the order here is the display
     * order.
     */
    private var contributors: List<Commentary> = emptyList()

    fun appendContributors(contributorList: List<Commentary>) {
        // Builds a new list with the new items after the old ones and drops no duplicates; for
        // example, 50 rows plus a page of 50 gives 100.
        contributors = contributors + contributorList
        // A full refresh is used because the whole list object was swapped, so every visible row
        // is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        // Only the exact string "experts" picks the experts color; any other tab string, including
        // a different case, gets the default.
        val backgroundRes = if (tabString == "experts") {
            BackgroundResources.expertsBackground
        } else {
            BackgroundResources.defaultBackground
        }
        holder.bind(contributors[position], ColorUtils.getColor(activity, backgroundRes))

        // With 3 items, binding position 2 triggers the callback; an empty list binds nothing, so
        // it never fires.
        if (position == contributors.size - 1) {
            onEndReached?.invoke()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ContributorViewHolder(parent, parentSection)

    override fun getItemCount() = contributors.size

    /**
     * Inflates the row without attaching it, since the RecyclerView attaches holder views itself.
     */
    class ContributorViewHolder(parent: ViewGroup, private val parentSection: Section) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                ResourceIds.contributorItem,
                parent,
                false
            )
        ) {

        private val titleTextView by bindItemView<TextView>(IdRes.contributorTitle)
        private val subtitleTextView by bindItemView<TextView>(IdRes.contributorSubtitle)
        private val avatarImageView by bindItemView<FLMediaView>(IdRes.contributorAvatar)
        private val followButton by bindItemView<FollowButton>(IdRes.contributorFollowButton)
        private val avatarWidth by bindDimen(DimenRes.contributorAvatarWidth)
        private val avatarHeight by bindDimen(DimenRes.contributorAvatarHeight)

        fun bind(commentary: Commentary, backgroundRes: Int) {
            titleTextView.text = commentary.authorDisplayName
            subtitleTextView.text = commentary.authorDescription

            // avatarWidth is passed for both sides of the best-fit URL, so a square image is asked
            // for even if avatarHeight differs; when the author has no image, null goes in as the
            // URL.
            ItemDisplayUtil.loadImage(
                itemView.context,
                null,
                commentary.authorImage?.getBestFitUrl(avatarWidth, avatarWidth),
                avatarImageView,
                avatarWidth,
                avatarHeight,
                backgroundRes
            )

            // Follow and open actions are only wired when the author has a section link; otherwise
            // the follow button is hidden and the row has no click action.
            val authorSectionLink = commentary.findAuthorSectionLink()
            if (authorSectionLink != null) {
                followButton.visibility = View.VISIBLE
                followButton.setFrom("group_member_list")
                // A new Section is built from the link on every bind and shared by the follow
                // button and the row click.
                val authorSection = Section(authorSectionLink)
                followButton.setSection(authorSection)
                followButton.setFeedId(parentSection.feedId)
                itemView.setOnClickListener {
                    SectionLinkOpener.forSection(authorSection)
                        .open(itemView.context, "group_member_list")
                }
            } else {
                // Holders are recycled, so this branch must reset both the button and the click
                // listener, or a row would keep the previous author's follow state and click
                // action.
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }
}
