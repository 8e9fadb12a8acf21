/*
 * A two-state follow control: a ViewFlipper shows a follow text button as child 0 or a following
 * icon as child 1, and taps on either go through setFollowing. When a caller sets
 * onFollowButtonClicked, the control only reports the tap and flips itself. Otherwise
 * applyFollowing picks one path: login, a briefing upsell, a curated-section guard, a direct
 * follow or an unfollow confirmation. Without a callback, the shown state tracks
 * section.isFollowing and is refreshed when the section is set, on attach and on FollowingChanged
 * events.
 */
package flipboard.gui

import app.account.TopicPageOne
import app.account.TopicPageTwo
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import dialogs.DialogItemClickListener
import dialogs.ListDialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.io.FavoritesRepository
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.User
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChanged
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads.AuthResult
import app.ads.BriefingLauncher
import app.ads.DebugLog
import app.ads.ViewContextUtils
import util.bindTo
import androidx.core.content.ContextCompat
import app.ads2.BoardCustomizePresenter
import app.ads2.TopicFollowNavigator
import app.res.R
import util.ColorUtils
import util.ObservableUtils
import util.StringFormatter
import util.observeOnMain

class FollowButton : FrameLayout {

    private val followButton: TextView by bindView(R.id.follow_button)
    private val followingButton: FLChameleonImageView by bindView(R.id.following_button)
    private val followingButtonFlipper: ViewFlipper by bindView(R.id.following_button_flipper)

    /**
     * Holds the listener given to setOnClickListener; it runs after the follow logic of either
     * inner button.
     */
    private var clickListener: View.OnClickListener? = null
    private val activity get() = ViewContextUtils.findActivity(this)
    /**
     * The setter gives the follow button a fixed width when logged in and wrap-content otherwise.
     * It shows the lock icon and account label only when logged out and the value is true.
     */
    var requireAccount: Boolean = false
        set(value) {
            field = value
            followButton.layoutParams.width = if (FlipboardManager.instance.user.isLoggedIn) {
                resources.getDimensionPixelOffset(R.dimen.follow_button_width)
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            if (!FlipboardManager.instance.user.isLoggedIn && value) {
                val lock = ContextCompat.getDrawable(context, R.drawable.follow_button_account_icon)!!
                lock.colorFilter = ColorUtils.colorFilter(context, R.color.follow_button_account_icon_tint)
                // Bounds are 65% of the intrinsic size, truncated: a 40×40 drawable becomes 26×26.
                lock.setBounds(0, 0, (lock.intrinsicWidth * 0.65).toInt(), (lock.intrinsicHeight * 0.65).toInt())
                followButton.setCompoundDrawables(lock, null, null, null)
                followButton.setText(R.string.follow_with_account)
            } else {
                followButton.setCompoundDrawables(null, null, null, null)
                followButton.setText(R.string.follow)
            }
        }

    var onShowPersonalizeSheet: (() -> Unit)? = null

    /**
     * The flipper is refreshed here only when no external callback is set; with a callback the
     * caller owns the shown state.
     */
    var section: Section? = null
        set(value) {
            field = value
            if (onFollowButtonClicked == null && value != null) {
                showFollowingState(followingButtonFlipper, value.isFollowing)
            }
        }

    var ad: Ad? = null
    /**
     * When non-null, taps hand the section and the requested state here instead of running
     * applyFollowing.
     */
    var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    var from: String = "follow_button"
    var feedId: String? = null

    /**
     * Both constructors inflate the layout into this frame and wire the inner buttons; the slide
     * animations play whenever the flipper changes child.
     */
    constructor(context: Context) : super(context) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { onFollowClicked() }
        followingButton.setOnClickListener { onFollowingClicked() }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.slide_in_from_right)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.slide_out_to_left)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.follow_button, this, true)
        followButton.setOnClickListener { onFollowClicked() }
        followingButton.setOnClickListener { onFollowingClicked() }
        followingButtonFlipper.inAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.slide_in_from_right)
        followingButtonFlipper.outAnimation = AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, R.anim.slide_out_to_left)
    }

    private fun onFollowClicked() {
        setFollowing(true)
        clickListener?.onClick(this)
    }

    private fun onFollowingClicked() {
        setFollowing(false)
        clickListener?.onClick(this)
    }

    /**
     * Does nothing without a section. With a callback, the flipper switches at once to the
     * requested state. Without one, applyFollowing runs and the flipper is left to
     * FollowingChanged events.
     */
    private fun setFollowing(follow: Boolean) {
        section?.let { followSection ->
            onFollowButtonClicked?.let {
                onFollowButtonClicked?.invoke(followSection, follow)
                showFollowingState(followingButtonFlipper, follow)
            } ?: applyFollowing(follow)
        }
    }

    /**
     * The branches are checked in order and the first match wins. For example, a follow with
     * requireAccount on a briefing-plus install opens the section instead of following it. A
     * logged-out follow with requireAccount starts login and calls setFollowing again once login
     * completes.
     */
    private fun applyFollowing(follow: Boolean) {
        section?.let { followSection ->
            if (follow && FlipboardManager.instance.isBriefingPlus() && requireAccount) {
                BriefingLauncher.openSection(activity, followSection.toValidSectionLink(), false, from, null, null, null, null, "briefing_plus_follow")
            } else if (follow && !AuthResult.isLoggedIn && requireAccount) {
                AccountLoginActivity.startForResult(activity, from, TopicPageOne(followSection.title)) { loginResult ->
                    if (loginResult.isSignUpOrLoginCompleted) setFollowing(follow)
                }
            } else if (followSection.hasBriefing() && !FlipboardManager.instance.user.isLoggedIn) {
                ListDialogFragment().apply {
                    setTitle(R.string.topic_briefing_upsell_title)
                    setMessage(R.string.topic_briefing_upsell_text)
                    setPositiveButton(R.string.topic_briefing_upsell_pos_btn)
                    setNegativeButton(R.string.no)
                    setListener(object: DialogItemClickListener() {
                        override fun onPositiveClick(dialog: DialogFragment) {
                            AccountLoginActivity.startForResult(this@FollowButton.activity, "follow_button", TopicPageTwo(followSection.title)) { loginResult ->
                                if (loginResult.isSignUpOrLoginCompleted) setFollowing(follow)
                            }
                        }
                    })
                    show(this@FollowButton.activity.supportFragmentManager, "login")
                }
            } else if (!follow && followSection.isCurated && FlipboardManager.instance.user.sections.size <= 2) {
                activity.dialogHelper.showMessage(context.getString(R.string.curated_section_cannot_unfollow))
            } else if (follow) {
                // tryShowPersonalizeSheet is passed as a function reference taking the followed
                // Section.
                FlipboardManager.instance.user.followSection(followSection, true, true, ::tryShowPersonalizeSheet)
                DebugLog.toast(this, StringFormatter.format(context.getString(R.string.added_to_feed_toast), followSection.title), -1)
            } else {
                // The actual unfollow happens in the confirmation's positive button handler.
                showUnfollowConfirmation(followSection)
            }
        }
    }

    /**
     * Only the positive button unfollows. The negative button leaves the section followed and the
     * flipper as it was.
     */
    private fun showUnfollowConfirmation(section: Section) {
        ListDialogFragment().apply {
            setTitle(R.string.unfollow_section_message_title)
            setMessage(StringFormatter.format(this@FollowButton.resources.getString(R.string.unfollow_section_message_text), section.title))
            setPositiveButton(R.string.ok)
            setNegativeButton(R.string.no)
            setListener(object: DialogItemClickListener() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    FlipboardManager.instance.user.unfollowSection(section)
                    DebugLog.toastRes(this@FollowButton, this@FollowButton.context, R.string.section_removed_toast, -1)
                }
            })
            show(this@FollowButton.activity, "unfollow_confirmation")
        }
    }

    /**
     * Sets the backgrounds and colors of both buttons together, so they always share one scheme.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(R.drawable.navy_button_selector)
            followButton.setTextColor(ColorUtils.getColor(context, R.color.cadet_menu_text))
            followingButton.setBackgroundResource(R.drawable.round_button_navy)
            followingButton.setDefaultColorResource(R.color.cadet_menu_background)
        } else {
            followButton.setBackgroundResource(R.drawable.round_button_button_blue)
            followButton.setTextColor(ColorUtils.getColor(context, R.color.white))
            followingButton.setBackgroundResource(R.drawable.round_button_white)
            followingButton.setDefaultColorResource(R.color.blue)
        }
    }

    /**
     * Centers the following icon in the frame, or places it vertically centered at the end edge.
     */
    fun setButtonCentered(centered: Boolean) {
        val layoutParams = followingButton.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = if (centered) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.layoutParams = layoutParams
    }

    /**
     * The child is set only when it differs from the one shown, so an unchanged state does not
     * restart the in-animation.
     */
    fun showFollowingState(viewflipper: ViewFlipper, isFollowing: Boolean) {
        if (isFollowing && viewflipper.displayedChild != 1) {
            viewflipper.displayedChild = 1
        } else if (!isFollowing && viewflipper.displayedChild != 0) {
            viewflipper.displayedChild = 0
        }
    }

    /**
     * Resyncs the flipper on attach and, outside layout-editor previews, subscribes to
     * FollowingChanged events bound to this view.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            if (onFollowButtonClicked == null) {
                showFollowingState(followingButtonFlipper, it.isFollowing)
            }
        }
        if (!isInEditMode) {
            User.eventBus.events().ofType(FollowingChanged::class.java)
                .bindTo(this)
                .observeOnMain()
                .doOnNext { event: FollowingChanged ->
                    val section = event.section
                    // Matching by remote id lets events about any Section instance for the same
                    // feed update this button, and the new state is read from the event's section.
                    if (onFollowButtonClicked == null && this.section != null && this.section!!.containsRemoteId(section.remoteId)) {
                        showFollowingState(followingButtonFlipper, section.isFollowing)
                    }
                }
                .subscribe()
        }

    }

    /**
     * Shows the sheet only for followable sections, for logged-out users and while dynamic
     * favorites are below the configured maximum; with a maximum of 10 and 10 favorites, nothing
     * opens. onShowPersonalizeSheet fires before the sheet is shown.
     */
    private fun tryShowPersonalizeSheet(section: Section) {
        if (section.isFollowable && !FlipboardManager.instance.user.isLoggedIn && FavoritesRepository.countDynamicFeeds() < AppConfig.getConfig().maxFavoritesCount) {
            onShowPersonalizeSheet?.invoke()
            BoardCustomizePresenter.showBoardCustomize(activity, section, UsageEvent.MethodEventData.personalize, "follow_button", R.string.get_started, R.string.follow_title) {
                TopicFollowNavigator.followAndNavigate(activity, section, "follow_button", it)
            }
        }
    }

    /**
     * Stores the listener without calling super, so the frame itself is never made clickable and
     * only the inner buttons trigger the listener.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        this.clickListener = l
    }

}
