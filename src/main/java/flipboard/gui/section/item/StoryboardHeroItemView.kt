/*
 * Renders a storyboard hero card: it inflates its layout into itself, looks up the child views
 * once at construction, and fills them on each bind from a FeedItem and the sections passed with
 * it. setHomeCarouselCover has to be called before bind, because bind reads the flag only at that
 * moment to decide whether the section-actions button shows. getItem is valid only after a bind
 * that got a non-null section2 and feedItem. Clicks lead to one of three places: a menu for the
 * section, the author's section link, or the item detail screen.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.MenuPopup
import flipboard.gui.section.ItemDetailNavigator
import flipboard.gui.section.SectionLinkOpener
import flipboard.io.FavoritesRepository
import flipboard.model.FeedItem
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import observers.ErrorHandler

import app.ads.ImageManager
import app.ads.SectionLinkBuilder
import app.ads.ViewContextUtils

import util.ObservableUtils

import app.res.AppIntegers
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds

import app.ads2.BoardCustomizePresenter
import app.ads2.showMagazineMenu
import app.ads2.SectionEditor
import flipboard.service.isDynamic
import flipboard.service.isFavorite
import flipboard.service.isCrowdStorm
import flipboard.service.isCollection
import flipboard.service.isFranchise
import flipboard.service.getMagazineByTarget

class StoryboardHeroItemView(context: Context) : ConstraintLayout(context), SectionItemView {

    /**
     * Because this view is passed as the root, inflate attaches the layout's children to this view
     * and returns this view itself, so the lookups below search this view.
     */
    private val heroItemViewLayout: View =
        LayoutInflater.from(context).inflate(ResourceIds.storyboard_hero_item_view, this)

    private val heroImage: FLMediaView =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_image)

    private val sectionActionsButton: ImageView =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_section_actions)

    private val titleView: TextView =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_title)

    private val headerDetailContainer: View =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_header_detail_container)

    /**
     * Looked up inside the header container rather than the whole layout, so the id only has to be
     * unique within that container.
     */
    private val carouselItemTypeView: TextView =
        headerDetailContainer.findViewById(IdRes.franchise_carousel_item_type)

    private val publisherDetailContainer: View =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_publisher_detail_container)

    private val publisherAvatar: FLMediaView =
        publisherDetailContainer.findViewById(IdRes.storyboard_item_publisher_avatar)

    private val curatorNameView: TextView =
        publisherDetailContainer.findViewById(IdRes.storyboard_item_curator_name)

    private val actionBarOverflowButton: View =
        heroItemViewLayout.findViewById(IdRes.storyboard_hero_item_action_bar_overflow)

    /**
     * Set only by bind; calling getItem before a successful bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Read only inside bind, so changing it after bind has no visible effect until the next bind.
     */
    var isHomeCarouselCover: Boolean = false
        private set
    
    override val view: StoryboardHeroItemView
        get() = this

    override val isDismissable: Boolean
        get() = false

    override fun setItemClickListener(i: Int, onClickListener: View.OnClickListener) {
    }

    override fun canScrollOffset(offset: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    /**
     * If section2 or feedItem is null, this returns before touching any view, so the card keeps
     * showing whatever the previous bind drew.
     */
    override fun bind(section: Section?, section2: Section?, feedItem: FeedItem?) {
        var section = section
        if (section2 == null) {
            return
        }
        if (feedItem == null) {
            return
        }
        this.feedItem = feedItem

        val image = feedItem.section?.tileImage
        if (image != null) {
            heroImage.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(this.context)
                .load(image)
                .into(heroImage)
        } else {
            // Hidden here and shown again when a later bind has an image.
            heroImage.visibility = View.GONE
        }
        // Falls back to section2, so bind(null, s2, item) drives the actions button from s2.
        section = section ?: section2
        // The button shows only on a home carousel cover whose section is dynamic, has a dynamic
        // feed, or is a favorite; otherwise it is hidden.
        if (isHomeCarouselCover && (section.isDynamic || section.meta.dynamicFeed || FlipboardManager.instance.sections.isFavorite(section))) {
            sectionActionsButton.visibility = View.VISIBLE
            // && binds tighter than ||, so a crowd storm or a collection always gets the
            // highlighted icon, while a franchise gets it only when it is not a topic.
            if (section.isCrowdStorm || section.isCollection || section.isFranchise && !section.isTopic) {
                sectionActionsButton.setImageResource(AppIntegers.ic_section_actions_highlighted)
                sectionActionsButton.setBackgroundResource(AppIntegers.section_actions_background)
            } else {
                sectionActionsButton.setImageResource(AppIntegers.ic_section_actions)
            }
            // The listener captures the resolved section, so the menu reflects the section chosen
            // at bind time.
            sectionActionsButton.setOnClickListener { showSectionActionMenu(section, sectionActionsButton, it) }
        } else {
            sectionActionsButton.visibility = View.GONE
        }

        titleView.text = feedItem.title

        // Built once per bind and captured by the publisher click listener below.
        val sectionLink = SectionLinkBuilder.linkFor(feedItem)

        // Puts the verified badge in the end slot when verifiedType is set; passing 0 leaves that
        // slot with no drawable.
        curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (feedItem.verifiedType != null) AppIntegers.ic_verified_badge else 0, 0)
        publisherDetailContainer.setOnClickListener { openAuthorSection(sectionLink, this, it) }
        ObservableUtils.setTextOrHide(curatorNameView, feedItem.authorDisplayName)

        val authorImage = feedItem.authorImage
        if (authorImage != null) {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.createRequestBuilder(this.context).asBitmap()
                .load(authorImage)
                .into(publisherAvatar)
        } else {
            // Hidden here and shown again when a later bind has an author image.
            publisherAvatar.visibility = View.GONE
        }
        // The type label always gets the same string resource, whatever the item is.
        ObservableUtils.setTextOrHide(carouselItemTypeView, context.getText(AppStrings.carousel_item_type))
        // This listener gets section2, not the fallback section used for the actions button.
        actionBarOverflowButton.setOnClickListener { openFeedItemDetail(this, feedItem, section2, it) }
    }

    /**
     * The branches are checked in order, so a dynamic-feed section gets the dynamic menu even if
     * it is also a magazine; a section that matches no branch gets no menu.
     */
    private fun showSectionActionMenu(section: Section, imageView: ImageView, anchor: View) {
        if (section.meta.dynamicFeed) {
            val menu = MenuPopup(imageView.context, anchor)
            menu.addTitledItem(AppStrings.dynamic_feed_action) { FavoritesRepository.fetchFavoriteByKey(section).subscribe(ErrorHandler()) }
            menu.show()
        } else if (section.isMagazine) {
            val activity = ViewContextUtils.getActivity(imageView)
            // The magazine menu opens only when a magazine is found for the section's target;
            // otherwise the click does nothing.
            val magazine = FlipboardManager.instance.sections.getMagazineByTarget(section.meta.magazineTarget)
            if (magazine != null) showMagazineMenu(activity, section, magazine, UsageEvent.MethodEventData.overflow_menu, "home_carousel")
        } else if (section.isTopic) {
            val activity = ViewContextUtils.getActivity(imageView)
            SectionEditor.showSectionMenu(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        } else if (section.isCrowdStorm || section.isCollection || section.isFranchise) {
            val activity = ViewContextUtils.getActivity(imageView)
            BoardCustomizePresenter.showWithDefaults(activity, section, UsageEvent.MethodEventData.cover, "home_carousel")
        }
    }

    /**
     * The cast assumes this view is hosted directly in a FlipboardActivity; any other context
     * throws ClassCastException.
     */
    private fun openFeedItemDetail(view: StoryboardHeroItemView, feedItem: FeedItem?, section: Section, v: View) {
        ItemDetailNavigator.openItemDetail(
            (view.context as FlipboardActivity), view.view, feedItem, section,
            showFlipAction = true, showShareAction = true, showLikeAction = true)
    }

    private fun openAuthorSection(authorSectionLink: ValidSectionLink, view: StoryboardHeroItemView, v: View) {
        // Opens the author's section with "sectionLink" passed as the navigation origin.
        SectionLinkOpener.fromSectionLink(authorSectionLink).open(view.context, "sectionLink")
    }

    /**
     * Takes effect on the next bind, since bind is where the flag is read.
     */
    fun setHomeCarouselCover(homeCarouselCover: Boolean) {
        this.isHomeCarouselCover = homeCarouselCover
    }
}
