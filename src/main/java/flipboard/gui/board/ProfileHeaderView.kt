/*
 * Builds a profile header that stacks a card, an avatar, a name, a username and follower-count
 * row, and a bio, then shrinks and slides the avatar as an enclosing AppBarLayout collapses.
 * Content arrives through bindAccount (the signed-in user's "flipboard" account) or bindSection (a
 * section's profile link), plus setFollowersCount. onMeasure derives the collapse distance and the
 * avatar's end scale, onLayout derives the avatar's end translation toward an invisible
 * placeholder, and the offset listener blends between those values. The listener is registered
 * only while attached and only when the direct parent is an AppBarLayout, and it reads values left
 * by the latest measure and layout passes.
 */
package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.gui.section.AvatarUtils
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads.ImageManager
import app.res.AppIntegers
import app.res.AppStrings
import app.res.DimenRes
import app.res.IdRes
import app.res.LayoutRes
import util.ObservableUtils
import flipboard.service.getInstance
import flipboard.service.getUser
import flipboard.service.getTitle

class ProfileHeaderView(
        context: Context,
        attrs: AttributeSet
) : BaseLayout(context, attrs) {

    /**
     * Invisible target the avatar moves onto when collapsed; onLayout places it at the start edge,
     * vertically centered within minimumHeight.
     */
    private val avatarImageViewPlaceholder by ViewUtils.bindView<View>(this, IdRes.avatarImageViewPlaceholder)
    private val avatarImageView by ViewUtils.bindView<ImageView>(this, IdRes.avatarImageView)
    private val cardView by ViewUtils.bindView<View>(this, IdRes.cardView)
    private val nameTextView by ViewUtils.bindView<TextView>(this, IdRes.nameTextView)
    private val usernameAndFollowersCountLayout by ViewUtils.bindView<View>(this, IdRes.usernameAndFollowersCountLayout)
    private val usernameTextView by ViewUtils.bindView<TextView>(this, IdRes.usernameTextView)
    private val followersCountSeparatorView by ViewUtils.bindView<View>(this, IdRes.followersCountSeparatorView)
    private val followersCountTextView by ViewUtils.bindView<TextView>(this, IdRes.followersCountTextView)
    private val bioTextView by ViewUtils.bindView<TextView>(this, IdRes.bioTextView)

    private val profileAvatarSize by ViewUtils.bindDimen(this, DimenRes.profileAvatarSize)
    private val profileButtonsIconSize by ViewUtils.bindDimen(this, DimenRes.profileButtonsIconSize)
    private val verifiedIconPadding by ViewUtils.bindDimen(this, DimenRes.verifiedIconPadding)

    /**
     * Kept as a single instance so onDetachedFromWindow removes the same object it added.
     */
    private val offsetChangedListener = OffsetChangedListener()

    /**
     * Set in onMeasure as minimumHeight minus measuredHeight, so it is zero or negative, matching
     * the sign of AppBarLayout offsets while collapsing.
     */
    private var collapseDistance = 0f
    /**
     * Stays 1 until the avatar has been measured with a positive width.
     */
    private var iconScale = 1f

    /**
     * Pixel offsets from the avatar's laid-out center to the placeholder's center, recomputed on
     * every layout pass.
     */
    private var avatarTranslationX: Int = 0
    private var avatarTranslationY: Int = 0

    // Callbacks

    var onProfileClickListener: (() -> Unit)? = null

    /**
     * Fired by taps on the follower count; while null, those taps do nothing.
     */
    var onFollowersClickListener: (() -> Unit)? = null

    /**
     * Inflation must come first because the bound views are looked up among the inflated children;
     * the click lambdas read the callback properties at tap time, so callbacks assigned later
     * still work.
     */
    init {
        LayoutInflater.from(context).inflate(LayoutRes.profileHeaderView, this)
        avatarImageView.setOnClickListener { onProfileClickListener?.invoke() }
        nameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        usernameTextView.setOnClickListener { onProfileClickListener?.invoke() }
        followersCountTextView.setOnClickListener { onFollowersClickListener?.invoke() }
    }

    /**
     * When no "flipboard" account exists, the name falls back to a string resource, while avatar
     * URL, username and bio stay null, so the placeholder avatar is shown and the username and bio
     * go through setTextOrGone with null.
     */
    fun bindAccount(context: Context) {
        val flipboardAccount = FlipboardManager.getInstance().getUser().getAccount("flipboard")

        var avatarUrl: String? = null
        val name = if (flipboardAccount != null) {
            avatarUrl = flipboardAccount.profileImageUrl
            flipboardAccount.name
        } else {
            context.getString(AppStrings.profileNameFallback)
        }

        // A username "reader" becomes "@reader"; a missing account yields null rather than a bare
        // "@".
        val username = flipboardAccount?.let { "@${it.username}" }
        val description = flipboardAccount?.userService?.description

        // Built from the account name, which is null when there is no account.
        val placeholderDrawable = AvatarUtils.createDefaultAvatar(context, flipboardAccount?.name, profileAvatarSize)

        // The placeholder fills the image view until the remote avatar loads into it.
        if (avatarUrl != null) {
            ImageManager.createRequestBuilder(context)
                    .clearDiskCache()
                    .placeholder(placeholderDrawable)
                    .setUrl(avatarUrl)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        ObservableUtils.setTextOrGone(nameTextView, name)
        ObservableUtils.setTextOrGone(usernameTextView, username)
        ObservableUtils.setTextOrGone(bioTextView, description)
    }

    /**
     * The section title is always used as the name; image, verified type, username and bio come
     * only from the profile section link and all stay null without it.
     */
    fun bindSection(section: Section) {
        val name = section.getTitle()
        var image: Image? = null
        var verifiedType: String? = null
        var username: String? = null
        var description: String? = null

        val profileSectionLink = section.meta.profileSectionLink
        if (profileSectionLink != null) {
            image = profileSectionLink.image
            verifiedType = profileSectionLink.verifiedType
            // Without a username the view is hidden.
            username = profileSectionLink.username?.let { "@$it" }
            description = profileSectionLink.description
        }

        val placeholderDrawable = AvatarUtils.createDefaultAvatar(context, name, profileAvatarSize)

        if (image != null) {
            ImageManager.createRequestBuilder(context)
                    .clearDiskCache()
                    .placeholder(placeholderDrawable)
                    .setImage(image)
                    .into(avatarImageView)
        } else {
            avatarImageView.setImageDrawable(placeholderDrawable)
        }
        ObservableUtils.setTextOrGone(nameTextView, name)
        // Adds the verified icon at the end of the name with extra padding; this method only ever
        // adds it.
        if (verifiedType != null) {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppIntegers.verifiedIcon, 0)
            nameTextView.compoundDrawablePadding = verifiedIconPadding
        }
        ObservableUtils.setTextOrGone(usernameTextView, username)
        ObservableUtils.setTextOrGone(bioTextView, description)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Follow the parent's collapsing animation.
        val appBarLayout = parent
        if (appBarLayout is AppBarLayout) {
            appBarLayout.addOnOffsetChangedListener(offsetChangedListener)
        }
    }

    override fun onDetachedFromWindow() {
        // Stop following the parent.
        val appBarLayout = parent
        if (appBarLayout is AppBarLayout) {
            appBarLayout.removeOnOffsetChangedListener(offsetChangedListener)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Children are stacked top-down using the heights returned by layoutVerticalTop, except the
     * card, whose height is not added, so the avatar starts at the card's top.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var currentY = paddingTop
        val maxRight = right - left - paddingRight

        // Layout the card view; it doesn't take vertical space from the other children.
        BaseLayout.layoutVerticalTop(cardView, currentY, paddingLeft, maxRight, Gravity.CENTER_HORIZONTAL)

        // Layout the avatar image view.
        currentY += BaseLayout.layoutVerticalTop(avatarImageView, currentY, paddingLeft, maxRight, Gravity.START)

        // Layout the name text view.
        currentY += BaseLayout.layoutVerticalTop(nameTextView, currentY, paddingLeft, maxRight, Gravity.START)

        // Layout the layout that contains the username and the follower count.
        currentY += BaseLayout.layoutVerticalTop(usernameAndFollowersCountLayout, currentY, paddingLeft, maxRight, Gravity.START)

        // Layout the bio text view.
        BaseLayout.layoutVerticalTop(bioTextView, currentY, paddingLeft, maxRight, Gravity.START)

        // Direction decides which edge the placeholder hugs and which edges the avatar translation
        // aligns.
        val rtlLayout = layoutDirection == View.LAYOUT_DIRECTION_RTL

        // Layout the image view placeholder. This view is invisible and it's only used for positioning.
        val placeholderPositionX = if (rtlLayout) maxRight else paddingLeft
        BaseLayout.layoutHorizontalEndDirectional(avatarImageViewPlaceholder, placeholderPositionX, 0, minimumHeight, Gravity.CENTER_VERTICAL, rtlLayout)

        // Calculate the distance that moves the avatar's center onto the placeholder's center.
        avatarTranslationX = if (rtlLayout) {
            // Aligns right edges, then subtracts half the width difference so centers line up.
            avatarImageViewPlaceholder.right - avatarImageView.right - (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        } else {
            // Example: placeholder left 16, width 40, avatar left 16, width 96 gives 0 + (40 - 96)
            // / 2 = -28, moving the avatar center from 64 to 36, the placeholder center.
            avatarImageViewPlaceholder.left - avatarImageView.left + (avatarImageViewPlaceholder.measuredWidth - avatarImageView.measuredWidth) / 2
        }
        // Example: placeholder top 64, height 40, avatar top 24, height 96 gives 40 + (-56) / 2 =
        // 12, moving the avatar center from 72 to 84.
        avatarTranslationY = avatarImageViewPlaceholder.top - avatarImageView.top + (avatarImageViewPlaceholder.measuredHeight - avatarImageView.measuredHeight) / 2
    }

    /**
     * Children are measured with the parent's specs; the card and placeholder are measured but
     * left out of the height sum.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure all the children.
        measureChildNoMargins(avatarImageViewPlaceholder, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(cardView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(nameTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(usernameAndFollowersCountLayout, widthMeasureSpec, heightMeasureSpec)
        measureChildNoMargins(bioTextView, widthMeasureSpec, heightMeasureSpec)

        // Width always takes the spec size; height is the stacked sum, resolved against the height
        // spec.
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec)
        var maxHeight = BaseLayout.getHeightWithMargins(avatarImageView)
        maxHeight += BaseLayout.getHeightWithMargins(nameTextView)
        maxHeight += BaseLayout.getHeightWithMargins(usernameAndFollowersCountLayout)
        maxHeight += BaseLayout.getHeightWithMargins(bioTextView)

        setMeasuredDimension(maxWidth, View.resolveSize(maxHeight, heightMeasureSpec))

        // Example: minimumHeight 168 and measured height 600 give -432.
        collapseDistance = (minimumHeight - measuredHeight).toFloat()

        // Scale that shrinks the avatar down to the size of the profile buttons' icon.
        if (avatarImageView.measuredWidth > 0) {
            iconScale = profileButtonsIconSize.toFloat() / avatarImageView.measuredWidth.toFloat()
        }
    }

    /**
     * Shows the follower count; its separator is hidden when the count is null or blank.
     */
    fun setFollowersCount(followerCount: String?) {
        // The user's follower-count setting hides both views whatever count is passed.
        if (FlipboardManager.getInstance().getUser().hidesFollowerCounts()) {
            followersCountSeparatorView.visibility = View.GONE
            followersCountTextView.visibility = View.GONE
        } else {
            // The separator follows the count, shown only when the count has non-blank text.
            followersCountSeparatorView.visibility = if (followerCount.isNullOrBlank()) View.GONE else View.VISIBLE
            ObservableUtils.setTextOrGone(followersCountTextView, followerCount)
        }
    }

    /**
     * Used for implementing the animation when profile is collapsing.
     */
    private inner class OffsetChangedListener : AppBarLayout.OnOffsetChangedListener {
        /**
         * verticalOffset runs from 0 when expanded down toward collapseDistance when fully
         * collapsed.
         */
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // Update value of "translationY" for the card view following the parent's "y".
            cardView.translationY = (-verticalOffset).toFloat()

            // Scale and translate the avatar view.
            val fraction = minOf(verticalOffset.toFloat() / collapseDistance / 0.4f, 1f)
            // At fraction 0 the scale is 1; at fraction 1 it is iconScale, the icon size over the
            // avatar width.
            val avatarScale = ObservableUtils.lerp(fraction, 1f, iconScale)
            avatarImageView.scaleX = avatarScale
            avatarImageView.scaleY = avatarScale
            avatarImageView.translationX = avatarTranslationX * fraction
            // Subtracting verticalOffset undoes the header's scroll, so the avatar tracks the
            // placeholder's position on screen rather than moving up with the header.
            avatarImageView.translationY = avatarTranslationY * fraction - verticalOffset
        }
    }
}
