/*
 * Builds a toolbar that swaps the platform title and subtitle for its own title text view and can
 * add follow, busy, personalize, up-navigation and back-button views, plus a divider drawn along
 * its bottom edge. Construction runs in a fixed order: a theme wrapper is chosen from the inverted
 * and tintAccent attributes before the superclass sees the context, then styled attributes fill
 * the configuration fields, and only then are navigation, child views and colors built from those
 * fields. The platform toolbar gets a single dispatcher, which walks a list of listeners newest
 * first and stops at the first one that returns true. setupMenu, setupWebMenu and the debug-menu
 * setup each inflate menu items and push a listener for them. The like icon is kept in sync by an
 * observer that is attached to the feed item only while the toolbar is attached to a window.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import util.ObservableDelegate
import util.formatTitle
import util.getAttrBoolean
import util.ColorUtils

import app.ads.BriefingLauncher
import app.ads.DebugLog
import app.ads.DfpAdHelper
import app.ads.FlipLogger
import helpers.ItemActions
import app.ads.ViewContextUtils
import app.ads.canSavePhoto
import helpers.ItemSaver
import helpers.ReaderModes
import helpers.UpTextProvider
import flipboard.activities.FlipboardActivity

import app.ads2.BoardCustomizePresenter
import app.ads2.TopicFollowNavigator

import app.community.JoinButtonController

import app.res.AnimRes
import app.res.AppIntegers
import app.res.AppStrings
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.FontRes
import app.res.IdRes
import app.res.MenuRes
import app.res.ResourceIds
import app.res.StyleRes
import app.res.StyleableConstants

import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.LikeLabels
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.ItemDetailNavigator
import flipboard.gui.section.SectionLinkOpener
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import flipboard.service.Section
import flipboard.service.ServiceCallbacks
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData

import usage.AdUsageTracker
import flipboard.service.feedId

/**
 * Made custom view of Toolbar to set FLTextView instead of TextView.
 */
class FLToolbar(
  context: Context,
  attrs: AttributeSet
) : Toolbar(wrapContext(context, attrs, 0), attrs) {

  /**
   * Created only when the FOLLOW_BUTTON flag is set and the user is not logged in; when null,
   * setFollowSection and setFollowButtonVisibility do nothing.
   */
  private var followButton: FollowButton? = null
  private var personalizeButton: ImageView? = null
  /**
   * Created on the first showFeedChip call and reused after that; later calls only change its
   * visibility.
   */
  private var feedChip: TextView? = null
  /**
   * Created only when the FL_TITLE_BUTTON flag is set; the getTitle and setTitle overrides read
   * and write this view, so without the flag setTitle does nothing and getTitle returns null.
   */
  private var titleView: FLTextView? = null
  /**
   * Non-null only when the BUSY flag is set, and cleared again by setupBackButton;
   * loadingIndicator throws while it is null.
   */
  private var busyView: FLBusyView? = null
  /**
   * Holds at most one view: addCustomView removes the previous one before adding the new one.
   */
  private var customTitleView: View? = null

  /**
   * The reader-mode menu action opens the reader view on this; if it was never set, the tap only
   * records readerModeTapped.
   */
  private var detailView: WebDetailView? = null
  /**
   * Set to true by the reader-mode menu action; here only the public setter can set it back to
   * false.
   */
  private var readerModeTapped = false
  /**
   * Holds the observer created by the most recent setupMenu call.
   */
  private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null

  // configuration
  private var navigationEnabled = false
  private var upEnabled = false
  private var inverted = false
  private var tintAccent = false
  private var title: String? = null
  /**
   * Bitmask of the Flags constants taken from the flags attribute; initViews reads it to decide
   * which child views to create. For example, 0x05 is FL_TITLE_BUTTON or BUSY, which gives a title
   * and a busy view but no follow or personalize button.
   */
  private var navFlags = 0
  private var dividerEnabled = false
  /**
   * -1 marks the color as unset; updateColors replaces it with the theme default, so a color given
   * as an attribute is kept.
   */
  private var dividerColor: Int = -1
  private var usagePartnerId: String? = null
  /**
   * -1 means no appearance was given, and initViews then applies its built-in color, size, font
   * and autosize settings instead.
   */
  private var titleTextAppearance = -1

  private var dividerHeight = resources.getDimensionPixelSize(DimenRes.toolbar_divider_height)
  /**
   * The pixel inset from each side used when drawing the divider; the dividerInset attribute may
   * override it.
   */
  private var dividerInset = context.resources.getDimensionPixelSize(DimenRes.toolbar_divider_inset)

  private val busyViewSizeDelegate = ObservableDelegate<Int> { minimumHeight }

  /**
   * Used as both the width and the height of the busy view, which makes it square.
   */
  private var busyViewSize: Int by busyViewSizeDelegate

  /**
   * Newest listener at index 0; see addMenuClickListener.
   */
  private val menuClickListeners = mutableListOf<OnMenuItemClickListener>()

  /**
   * any() stops at the first listener that returns true, so older listeners never see an item that
   * a newer one handled; if the list is empty or no listener handles the item, the result is
   * false.
   */
  private val menuClickListener: OnMenuItemClickListener = OnMenuItemClickListener { item ->
    menuClickListeners.any { it.onMenuItemClick(item) }
  }

  private val dividerPaint = Paint()

  /**
   * Looked up from the view's context on every access rather than stored.
   */
  private val activity: FlipboardActivity get() = ViewContextUtils.getActivity(this)

  init {
    // Must run before initListeners, because navigation, views and colors are all built from the
    // fields it fills.
    readStyledAttributes(attrs)
    initListeners()
  }

  /**
   * Registers the dispatcher, builds navigation, child views and colors, then adds the base
   * listener for home, bug report and settings; later listeners go in front of it, so it is
   * consulted last.
   */
  fun initListeners() {
    setOnMenuItemClickListener(menuClickListener)
    initNavigation()
    initViews()
    updateColors()
    addMenuClickListener { item ->
      when (item.itemId) {
        // The home id is the up affordance, so it is handled the same way as the navigation icon
        // click.
        android.R.id.home -> activity.goBack()
        IdRes.menu_report_bug -> activity.reportBug(null, null)
        IdRes.menu_settings -> FLPreferenceActivity.start(context)
        else -> return@addMenuClickListener false
      }
      true
    }
  }

  /**
   * Applies the inverted state to existing views: the title color is used both for the title text
   * and for tinting the personalize icon.
   */
  private fun updateColors() {
    followButton?.let {
      it.setInverted(inverted)
    }
    val titleColor = ColorUtils.getColor(context, 
      if (inverted) BackgroundResources.toolbar_title_inverted else BackgroundResources.toolbar_title
    )

    titleView?.setTextColor(titleColor)

    personalizeButton?.imageTintList = ColorStateList.valueOf(titleColor)
    // Only fills in a default when no color was set, so an attribute color is never overwritten.
    if (dividerColor == -1) {
      dividerColor = getDefaultDividerColor()
    }

    // The paint is refreshed here because setDividerEnabled may have run while dividerColor was
    // still unset.
    if (dividerEnabled) {
      updateDividerPaint()
    }
  }

  private fun readStyledAttributes(set: AttributeSet) {
    // Each getter falls back to the field's current value, so an attribute that is missing keeps
    // the default already held.
    context.obtainStyledAttributes(set, StyleableConstants.FLToolbar, 0, 0).apply {
      navigationEnabled = getBoolean(StyleableConstants.FLToolbar_navigationEnabled, navigationEnabled)
      upEnabled = getBoolean(StyleableConstants.FLToolbar_upEnabled, upEnabled)
      // The theme's invertedToolbar flag forces inversion; otherwise the view's own inverted
      // attribute decides.
      isInverted = context.getAttrBoolean(ColorRes.invertedToolbar, false) ||
        getBoolean(StyleableConstants.FLToolbar_inverted, isInverted)
      tintAccent = getBoolean(StyleableConstants.FLToolbar_tintAccent, tintAccent)
      title = getString(StyleableConstants.FLToolbar_title) ?: title
      navFlags = getInt(StyleableConstants.FLToolbar_flags, navFlags)
      // setDividerEnabled also copies the current dividerColor into the paint, before the color
      // attribute below is read; updateColors refreshes the paint later.
      setDividerEnabled(getBoolean(StyleableConstants.FLToolbar_dividerEnabled, getDividerEnabled()))
      dividerColor = getColor(StyleableConstants.FLToolbar_dividerColor, dividerColor)
      dividerInset = getDimensionPixelSize(StyleableConstants.FLToolbar_dividerInset, dividerInset)
      titleTextAppearance = getResourceId(StyleableConstants.FLToolbar_titleTextAppearance, -1)
      // Recycled only after the last read; the TypedArray can't be used once it has been recycled.
      recycle()
    }
  }

  /**
   * Replaces any earlier custom view, so repeated calls never stack custom views.
   */
  private fun addCustomView(view: View, params: ViewGroup.LayoutParams) {
    removeCustomView()
    customTitleView = view
    addView(view, params)
  }

  private fun removeCustomView() {
    customTitleView?.let(::removeView)
    customTitleView = null
  }

  /**
   * Used while the up view sits in the middle: it removes the like item completely and moves every
   * remaining item into the overflow menu. The item count is read after the removal, so the loop
   * covers only the items that are left.
   */
  private fun moveOverflowItems() {
    val menu = menu
    menu.removeItem(likeItemId)

    var i = 0
    val size = menu.size()
    while (i < size) {
      menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
      i++
    }
  }

  fun getDividerEnabled(): Boolean {
    return dividerEnabled
  }

  /**
   * divider will be drawn from left|bottom to right|bottom
   */
  fun setDividerEnabled(enabled: Boolean) {
    // Stored before the paint update; dispatchDraw checks this flag on every draw.
    dividerEnabled = enabled
    updateDividerPaint()
  }

  private fun updateDividerPaint() {
    dividerPaint.color = dividerColor
    invalidate()
  }

  /**
   * Liked items always get the liked color; otherwise white if inverted, else the accent color if
   * tintAccent, else black. With inverted and tintAccent both true, an unliked icon is white.
   */
  private fun getLikeColor(isLiked: Boolean): Int {
    return if (isLiked) {
      ColorUtils.getColor(context, BackgroundResources.liked)
    } else {
      if (inverted) {
        Color.WHITE
      } else {
        if (tintAccent) ColorUtils.getColor(context, BackgroundResources.accent) else Color.BLACK
      }
    }
  }

  /**
   * The setter only stores the value and does not recolor views that already exist, so it has to
   * be set before initListeners builds them, as readStyledAttributes does.
   */
  var isInverted: Boolean
    get() = inverted
    set(inverted) {
      this.inverted = inverted
    }

  var isReaderModeTappedAtleastOnce: Boolean
    get() = readerModeTapped
    set(readerModeTapped) {
      this.readerModeTapped = readerModeTapped
    }

  /**
   * Moves the reader-mode item out of the overflow and enables it before keeping the view that the
   * reader-mode action will open.
   */
  fun setDetailView(detailView: WebDetailView) {
    showReaderModeItem()
    this.detailView = detailView
  }

  private fun hasBusyView(): Boolean {
    return busyView != null
  }

  /**
   * Throws when there is no busy view, either because the BUSY flag was not set or because
   * setupBackButton removed it.
   */
  val loadingIndicator: FLBusyView
    get() {
      if (!hasBusyView()) {
        throw RuntimeException("No FLBusyView in this FLToolbar")
      }
      return busyView!!
    }

  private fun getDefaultDividerColor() =
    ColorUtils.getColor(context, 
      if (inverted) BackgroundResources.toolbar_divider_inverted else BackgroundResources.toolbar_divider
    )

  private fun initViews() {
    // Each check tests a single bit of navFlags, so the flags can be combined freely.
    val showFollow = (navFlags and Flags.FOLLOW_BUTTON) == Flags.FOLLOW_BUTTON
    val showTitle = (navFlags and Flags.FL_TITLE_BUTTON) == Flags.FL_TITLE_BUTTON
    val showBusy = (navFlags and Flags.BUSY) == Flags.BUSY
    val showPersonalize = (navFlags and Flags.PERSONALIZE_BUTTON) == Flags.PERSONALIZE_BUTTON
    // The start content inset is reused as the top and bottom margin of the busy view.
    val innerPadding = contentInsetStart

    // The follow button is shown only to users who are not logged in.
    if (showFollow && !FlipboardManager.instance.isLoggedIn) {
      followButton = FollowButton(activity).apply {
        setInverted(this@FLToolbar.isInverted)
        Toolbar.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
          Gravity.END or Gravity.CENTER_VERTICAL
        ).apply {
          marginEnd = resources.getDimensionPixelSize(DimenRes.toolbar_follow_button_margin_end)
        }.let { this@FLToolbar.addView(this, it) }
      }
    }

    if (showBusy) {
      busyView = FLBusyView(activity).apply {
        // Starts hidden; callers show it through loadingIndicator.
        visibility = GONE
        id = IdRes.toolbar_busy_view
        Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL).apply {
          setMargins(0, innerPadding, 0, innerPadding)
        }.let { this@FLToolbar.addView(this, it) }
      }
    }

    if (showTitle) {
      titleView = FLTextView(context).apply {
        // A custom text appearance replaces the whole default styling block, including the
        // two-line limit, the font and autosize.
        if (titleTextAppearance != -1) {
          TextViewCompat.setTextAppearance(this, titleTextAppearance)
        } else {
          val titleColor = ColorUtils.getColor(context, 
            if (this@FLToolbar.isInverted) BackgroundResources.toolbar_title_inverted else BackgroundResources.toolbar_title
          )
          setTextColor(titleColor)
          val fontSize = resources.getDimensionPixelSize(DimenRes.toolbar_title_text_size)
          setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize.toFloat())
          maxLines = 2
          // The font is not loaded in the layout editor's preview.
          if (!isInEditMode) {
            typeface = ResourcesCompat.getFont(context, FontRes.toolbar_title)
          }
          // configureAutoSizeToFitAvailableSpace
          TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            this,
            resources.getDimensionPixelSize(DimenRes.toolbar_title_min_text_size), // minimum size
            resources.getDimensionPixelSize(DimenRes.toolbar_title_text_size), // maximum size
            1, // step
            0
          )
        }
      }.also {
        Toolbar.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
          Gravity.CENTER
        ).let { params ->
          addView(it, params)
        }
      }
      // Goes through the setTitle override, which writes the text into titleView.
      setTitle(title)
    }

    if (showPersonalize) {
      // Inflated without attaching it, so that it can be added with the toolbar's own layout
      // params.
      val view = LayoutInflater.from(context).inflate(
        ResourceIds.toolbar_personalize_button,
        this,
        false
      )
      // The cast expects the root of the layout to be an ImageView and throws otherwise.
      personalizeButton = view as ImageView

      val layoutParams = Toolbar.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        Gravity.END or Gravity.CENTER_VERTICAL
      )
      addView(personalizeButton, layoutParams);
    }
  }

  val hasNavigation: Boolean
    get() = navigationEnabled

  /**
   * Can be called again through configure; each branch overwrites what a previous call set.
   */
  private fun initNavigation() {
    // Navigation
    if (hasNavigation) {
      // The back icon is tinted white on an inverted toolbar and black otherwise; the !! throws if
      // the drawable can't be resolved.
      navigationIcon = ColorUtils.tintDrawable(ContextCompat.getDrawable(context, AppIntegers.ic_back)!!,
        if (inverted) Color.WHITE else Color.BLACK
      )
      setNavigationContentDescription(AppStrings.back_button_description)
      setNavigationOnClickListener { activity.goBack() }
    } else {
      navigationIcon = null
    }

    if (upEnabled) {
      val view = LayoutInflater.from(context).inflate(
        ResourceIds.toolbar_up_view,
        this,
        false
      )
      val textView = view.findViewById<FLTextView>(IdRes.toolbar_up_text)
      textView.text = UpTextProvider.getUpText(context)
      textView.setTextColor(if (!inverted) Color.BLACK else Color.WHITE)
      view.setOnClickListener {
        // Briefing-plus users are sent back to the briefing screen with its own transition, and
        // this activity finishes.
        if (FlipboardManager.instance.isBriefingPlus()) {
          BriefingLauncher.launchBriefing(
            context,
            "single_item_back",
            "briefing_plus_read_more_on_flipboard"
          )
          activity.let {
            it.overridePendingTransition(
              AnimRes.briefing_enter,
              AnimRes.briefing_exit
            )
            it.finish()
          }
        } else {
          // Other users get a navigation intent that carries the partner id given to configure,
          // and the activity is launched and finished.
          activity.apply {
            createNavigationIntent("single_item_back").apply {
              putExtra("usage_partner_id", usagePartnerId)
            }.let {
              launchAndFinish(it)
            }
          }
        }
      }
      val layoutParams = Toolbar.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        Gravity.CENTER
      )
      // Centered and kept as the custom view; a later call replaces it.
      addCustomView(view, layoutParams)
      // The centered up view needs the room, so action items move to the overflow menu.
      moveOverflowItems()
    } else {
      logo = null
    }
  }

  /**
   * Only navigation is rebuilt; views from initViews, such as the follow or busy view, are not
   * recreated.
   */
  fun configure(navigation: Boolean, upNavigation: Boolean, partnerId: String?) {
    navigationEnabled = navigation
    upEnabled = upNavigation
    usagePartnerId = partnerId
    initNavigation()
  }

  /**
   * An id that is not in the menu is ignored.
   */
  fun setMenuItemTitle(id: Int, title: String) {
    val menuItem = menu.findItem(id)
    menuItem?.title = title
  }

  /**
   * Acts only when the visibility actually changes, and re-tints only when the item becomes
   * visible; a checked like item keeps its liked color.
   */
  fun setMenuItemVisible(id: Int, visible: Boolean) {
    val menuItem = menu.findItem(id) ?: return
    if (menuItem.isVisible != visible) {
      menuItem.isVisible = visible
      if (visible && (menuItem.itemId != likeItemId || !menuItem.isChecked)) {
        menuItem.icon?.let { icon ->
          val color = when {
            inverted -> Color.WHITE
            tintAccent -> ColorUtils.getColor(context, BackgroundResources.accent)
            else -> Color.BLACK
          }
          menuItem.icon = ColorUtils.tintDrawable(icon, color)
        }
      }
    }
  }

  /**
   * The show-as-action mode is set before the visibility change, so the re-tint in
   * setMenuItemVisible applies to the item already in its final place.
   */
  fun showMenuItem(id: Int, visible: Boolean, showAsAction: Int) {
    val menuItem: MenuItem? = menu.findItem(id)
    if (menuItem != null) {
      menuItem.setShowAsAction(showAsAction)
    }
    setMenuItemVisible(id, visible)
  }

  /**
   * Does nothing without a follow button; otherwise it binds the section and makes the button
   * visible.
   */
  fun setFollowSection(section: Section, navFrom: String) {
    followButton?.apply {
      this.section = section
      feedId = section.feedId
      from = navFrom
      visibility = VISIBLE
    }
  }

  /**
   * Does nothing when the current menu has no reader-mode item.
   */
  fun showReaderModeItem() {
    menu.findItem(readerModeItemId)?.let {
      it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
      it.isEnabled = true
    }
  }

  /**
   * Tint all menu icons
   */
  fun tintMenuIcons() {
    // Color menu icons
    val iconColor = when {
      inverted -> Color.WHITE
      tintAccent -> ColorUtils.getColor(context, BackgroundResources.accent)
      else -> Color.BLACK
    }
    val menu = menu
    var i = 0
    val size = menu.size()
    while (i < size) {
      val item: MenuItem = menu.getItem(i)
      // A checked like item is skipped, so its liked color is not overwritten.
      if (item.itemId != likeItemId || !item.isChecked) {
        item.icon?.apply {
          item.icon = ColorUtils.tintDrawable(this, iconColor)
        }
      }
      i++
    }

    // The overflow icon gets the same color so it matches the action icons.
    overflowIcon?.apply {
      overflowIcon = ColorUtils.tintDrawable(this, iconColor)
    }
  }

  /**
   * Rebuilds the item-detail menu from scratch: it inflates the full menu, removes each item that
   * does not apply to this item, user or setting, pushes a click listener for the rest and tints
   * the icons.
   */
  fun setupMenu(
    section: Section,
    item: FeedItem,
    hasDetailView: Boolean,
    allowReplyOnTwitter: Boolean,
    itemToBeShared: FeedItem,
    navFrom: String,
    loggedOnFlipboard: Boolean
  ) {
    val fm = FlipboardManager.instance
    val configService = fm.getConfigService("flipboard")
    // A new observer is made on each call and kept in commentaryObserver.
    val observer = CommentaryObserver(configService)
    commentaryObserver = observer
    // Share and like are kept only when sharing is enabled for the user and there is a detail
    // view.
    val fixShowAsAction = fm.user.isSharingEnabled && hasDetailView
    val itemForFlipboardLike = item.itemForFlipboardLike

    menu.apply {
      clear()
      activity.menuInflater.inflate(MenuRes.item_detail, this)

      if (fixShowAsAction && itemToBeShared.canShare) {
        // findItem is used without a null check, so the item_detail menu has to contain the share
        // item.
        findItem(shareItemId).title = configService.singularShareItemString().formatTitle()
        findItem(shareItemId).setIcon(DebugLog.getShareIcon(configService))
      } else {
        removeItem(shareItemId)
      }

      if (!itemToBeShared.canShareLink) {
        removeItem(openCommentaryItemId)
      }

      // Guests can't like
      val isGuest = !fm.isLoggedIn
      // Like also needs a signed-in user and an item that can be liked on Flipboard; otherwise the
      // like item is removed.
      if (fixShowAsAction && itemForFlipboardLike != null && !isGuest) {
        val isLiked: Boolean = itemForFlipboardLike.isLiked
        findItem(likeItemId).apply {
          title = LikeLabels.getLikeLabel(activity, configService).formatTitle()
          icon = getLikeIcon(configService, isLiked)
          isChecked = isLiked
        }
        // The observer is added to the feed item when the toolbar attaches to a window and removed
        // when it detaches; if the toolbar is already attached, it is added only on the next
        // attach.
        addOnAttachStateChangeListener(AttachListener(itemForFlipboardLike, observer))
      } else {
        removeItem(likeItemId)
      }

      if (item.primaryItem.canReply && allowReplyOnTwitter) {
        val replyItem = findItem(commentItemId)
        replyItem.setIcon(DebugLog.getReplyIcon(configService))
      } else {
        removeItem(commentItemId)
      }

      if (ReaderModes.isEnabled()) {
        findItem(readerModeItemId).setIcon(AppIntegers.ic_reader_mode)
      } else {
        removeItem(readerModeItemId)
      }

      if (itemToBeShared.canShareLink) {
        findItem(shareLinkItemId).title = resources.getString(AppStrings.share_link).formatTitle()
      } else {
        removeItem(shareLinkItemId)
      }

      if (!itemToBeShared.canSavePhoto) {
        removeItem(saveItemId)
      }

      // only show 'view on web' menu option if we have a valid URL to view
      val sourceURL = itemToBeShared.urls?.firstOrNull()
        ?: itemToBeShared.sourceURL
      // A null or whitespace-only URL removes the view-on-web item.
      if (sourceURL == null || sourceURL.isBlank()) {
        removeItem(viewOnWebItemId)
      }

      // Mark Unread is only offered for read items that can be read and unread
      if (!itemToBeShared.canRead || !itemToBeShared.canUnread || !itemToBeShared.isRead) {
        removeItem(markUnreadItemId)
      }

      // hide Hide/Mute menus when they are not available
      if (!loggedOnFlipboard) {
        removeItem(hideItemId)
      }
      // Mute needs a signed-in user and either an item that can be muted or mute being allowed
      // together with a mutable section.
      if (!loggedOnFlipboard || !(itemToBeShared.canMute || (fm.isMuteAllowed && section.isMutable))) {
        removeItem(muteItemId)
      }

      // This may add debug items to the same menu and push its own listener before the one below.
      setupDfpDebugMenu(section)
    }

    // Pushed after any debug listener, so it is consulted first; items it does not handle return
    // false and fall through to older listeners.
    addMenuClickListener { menuItem ->
      with(menuItem) {
        when {
          itemId == shareItemId -> {
            ItemActions.openShareSheet(activity, section, itemToBeShared, navFrom)
          }
          itemId == openCommentaryItemId -> {
            ItemActions.openCommentary(activity, itemToBeShared, section, navFrom)
          }
          itemId == likeItemId -> {
            // Does nothing when there is no item that can be liked.
            itemForFlipboardLike?.let {
              ItemActions.toggleLike(activity, section, itemToBeShared, it, navFrom, this@FLToolbar)
            }
          }
          itemId == commentItemId -> {
            ItemActions.openCommentComposer(item, section, activity, "detail_button", false)
          }
          else -> {
            when (itemId) {
              shareLinkItemId -> {
                val topicSectionLink = itemToBeShared.authorSectionLink
                  ?: itemToBeShared.topicSectionLink
                // The author link is preferred over the topic link, and its title may be null.
                ItemActions.shareLink(activity, activity.findContentView(), section, itemToBeShared,
                  if (hasDetailView) "detail" else "social_card", topicSectionLink?.title
                )
              }
              readerModeItemId -> {
                // Recorded even when there is no detail view to open.
                readerModeTapped = true
                detailView?.let { view ->
                  view.openReaderView()
                  AdUsageTracker.createEvent(
                    EventCategory.general, EventAction.tap_action, section, item,
                    item.service
                  ).set(CommonEventData.nav_from, navFrom).set(
                    CommonEventData.type, EventDataType.reader_mode
                  ).submit()
                }
              }
              saveItemId -> ItemSaver.save(activity, itemToBeShared, section)
              viewOnWebItemId -> {
                ItemActions.openInBrowser(activity, itemToBeShared)
                AdUsageTracker.createEvent(
                  EventCategory.item,
                  EventAction.tap_view_on_web,
                  section,
                  itemToBeShared,
                  itemToBeShared.service
                ).set(
                  CommonEventData.nav_from,
                  navFrom
                ).submit()
              }
              muteItemId -> {
                val message = ItemDetailNavigator.buildMuteMessage(activity, itemToBeShared, section, navFrom)
                ItemDetailNavigator.showMuteDialog(activity, itemToBeShared, section, message, navFrom)
              }
              hideItemId -> ItemDetailNavigator.hideItem(activity, itemToBeShared, section, navFrom)
              markUnreadItemId -> {
                // The local read flag is cleared before the server call, and a failure is only
                // logged, so the flag stays false either way.
                itemToBeShared.isRead = false
                FlipboardManager.instance.apply {
                  itemService.markUnread(
                    user,
                    section.feedId,
                    listOf(itemToBeShared),
                    object : ServiceCallbacks.Callback<Map<String, Any>>() {
                      override fun onSuccess(result: Map<String, Any>) {
                        if (FlipLogger.MAIN.isEnabled()) {
                          Log.i(FlipLogger.getTag(), "successfully mark unread item: " + itemToBeShared.id)
                        }
                      }

                      override fun onFailure(message: String) {
                        if (FlipLogger.MAIN.isEnabled()) {
                          Log.w(FlipLogger.getTag(), "failed to mark unread item: " + itemToBeShared.id)
                        }
                      }
                    }
                  )
                }
                Unit
              }
              else -> return@addMenuClickListener false
            }
          }
        }
      }
      true
    }
    // Tinted after every removal and icon change above, so only the final items are colored.
    tintMenuIcons()

    // With up navigation in the middle, the rebuilt items are moved into the overflow menu again.
    if (upEnabled) {
      moveOverflowItems()
    }
  }

  fun addMenuClickListener(listener: OnMenuItemClickListener) {
    // Inserting at index 0 makes the newest listener the first one consulted.
    menuClickListeners.add(0, listener)
  }

  fun removeMenuClickListener(listener: OnMenuItemClickListener) {
    // Removes only the given instance; lambdas have to be kept to be removed later.
    menuClickListeners.remove(listener)
  }

  /**
   * Rebuilds the menu for a web page; the share and commentary actions use the web view's current
   * URL at tap time.
   */
  fun setupWebMenu(
    webDetailView: WebDetailView,
    section: Section?,
    navFrom: String
  ) {
    with(menu) {
      clear()
      activity.menuInflater.inflate(MenuRes.web_detail, this)
    }

    // Called without a section, the ad unit is null, so no debug item is added.
    setupDfpDebugMenu()

    addMenuClickListener { menuItem ->
      when (menuItem.itemId) {
        shareLinkItemId -> {
          // The share event is submitted before the share sheet opens; a null section gives a null
          // remote id.
          AdUsageTracker.createShareEvent(section?.remoteId, navFrom).submit()
          ItemActions.shareUrl(activity, webDetailView.currentUrl, section, navFrom)
        }
        // A throwaway FeedItem that carries only the current URL is passed, together with no
        // section.
        openCommentaryItemId -> ItemActions.openCommentary(activity, FeedItem().apply { sourceURL = webDetailView.currentUrl }, null, navFrom)
        else -> return@addMenuClickListener false
      }
      true
    }
    tintMenuIcons()
  }

  /**
   * The drawable is mutated before tinting, so the tint does not change other users of the same
   * resource.
   */
  fun getLikeIcon(configService: ConfigService, isLiked: Boolean): Drawable {
    val likeColor = getLikeColor(isLiked)
    val drawable = ResourcesCompat.getDrawable(resources, DebugLog.getLikeIcon(configService, isLiked), null)!!.mutate()
    ColorUtils.tintDrawable(drawable, likeColor)
    return drawable
  }

  override fun inflateMenu(resId: Int) {
    // Every inflate, including the debug menu added later, is tinted right away.
    super.inflateMenu(resId)
    tintMenuIcons()
  }

  /**
   * Drawn after the children so it sits on top. With height 56, paddingBottom 0, dividerHeight 1
   * and no scroll, y is 55 and the bar covers 55 to 56; with an inset of 16 and a width of 360 it
   * spans x 16 to 344.
   */
  override fun dispatchDraw(canvas: Canvas) {
    super.dispatchDraw(canvas)
    if (dividerEnabled) {
      val margin = dividerInset.toFloat()
      val y: Float = (scrollY + height - paddingBottom - dividerHeight).toFloat()
      canvas.drawRect(
        margin + scrollX, y, (width + scrollX) - margin,
        y + dividerHeight, dividerPaint
      )
    }
  }

  /**
   * Builds the join button once and places it at the start, or at the end when the app is in
   * right-to-left mode; later calls only make it visible.
   */
  fun showFeedChip(section: Section, navFrom: String) {
    if (feedChip == null) {
      feedChip = JoinButtonController(activity, section, navFrom).joinButton
      val horizontalGravity = Gravity.START.let {
        if (FlipboardManager.instance.isRightToLeft) Gravity.END else it
      }
      val layoutParams = Toolbar.LayoutParams(
        LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT,
        horizontalGravity or Gravity.CENTER_VERTICAL
      )
      addView(feedChip, layoutParams)
    }
    feedChip?.run {
      visibility = VISIBLE
    }
  }

  fun hideFeedChip() {
    feedChip?.run {
      visibility = GONE
    }
  }

  /**
   * Does nothing without a personalize button; otherwise it wires a customize dialog whose result
   * goes to follow-and-navigate, and shows the button.
   */
  fun setupPersonalizeButton(section: Section) {
    personalizeButton?.let { button ->
      button.setOnClickListener {
        BoardCustomizePresenter.showWithDefaults(
          ViewContextUtils.getActivity(button),
          section,
          MethodEventData.cover,
          "layout_nav_bar"
        ) { didFollow ->
          TopicFollowNavigator.followAndNavigate(
            ViewContextUtils.getActivity(button),
            section,
            "layout_nav_bar",
            didFollow
          )
        }
      }
      button.visibility = View.VISIBLE
    }
  }

  fun hidePersonalizeButton() {
    personalizeButton?.let {
      it.visibility = View.GONE
    }
  }

  fun setupDfpDebugMenu(section: Section? = null) {
    // The ad unit id comes from the section's ad hints and is null when there is no section, no
    // hints or no matching unit.
    val adUnit = section?.meta?.adHints?.let { adHints ->
      DfpAdHelper.findDfpAdUnit(adHints).let {
        it?.unit_id
      }
    }
    // Both an ad unit and the debug preference are needed before anything is added.
    if (adUnit != null && FlipboardPrefs.getPreferences().getBoolean(
        "pref_key_enable_dfp_debug_menu_in_toolbar",
        false
      )
    ) {
      // Goes through the inflateMenu override, so the new item is tinted as well.
      inflateMenu(MenuRes.dfp_debug)
      addMenuClickListener { menuItem ->
        when {
          menuItem.itemId == IdRes.menu_dfp_debug -> {
            // The ads SDK is initialized before its debug menu opens.
            MobileAds.initialize(activity)
            MobileAds.openDebugMenu(activity, adUnit)
            true
          }
          else -> {
            false
          }
        }
      }
    }
  }

  /**
   * Finds a view only when the reader-mode item is shown as an action view in the bar.
   */
  fun getReaderModeIconView(): View? = findViewById(IdRes.menu_reader_mode)

  /**
   * Reads the custom title view instead of the platform title, returning null when there is none.
   */
  override fun getTitle(): CharSequence? {
    return titleView?.run { text }
  }

  override fun getSubtitle(): CharSequence? {
    // There is no subtitle; the subtitle setters below ignore their input.
    return null
  }

  override fun setTitle(title: CharSequence?) {
    titleView?.run {
      text = title
    }
  }

  override fun setTitle(resId: Int) {
    setTitle(resources.getString(resId))
  }

  override fun setSubtitle(subtitle: CharSequence) { }

  override fun setSubtitle(resId: Int) { }

  override fun setSubtitleTextColor(color: Int) { }

  /**
   * Ignored; the title appearance comes only from the titleTextAppearance attribute.
   */
  override fun setTitleTextAppearance(context: Context, resId: Int) { }

  override fun setSubtitleTextAppearance(context: Context, resId: Int) { }

  fun getTitleView(): View? {
    // Prefers the flag-created title view and falls back to the custom view.
    return titleView ?: customTitleView
  }

  fun addMenuItem(id: Int, title: CharSequence): MenuItem {
    // Added with no group and no order, so it goes after the existing items.
    return menu.add(Menu.NONE, id, Menu.NONE, title)
  }

  fun resetTitleSize() {
    // Turns off autosize, leaving the title at its current text size.
    titleView?.run {
      TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
    }
  }

  /**
   * Inserts a back button at index 0 and gives both the button and the navigation icon the same
   * handler, which opens the origin section and finishes with the back transition. The busy view
   * is removed, so loadingIndicator throws afterwards.
   */
  fun setupBackButton(originSection: Section, from: String, label: String?) {
    val layout = if (inverted) ResourceIds.toolbar_back_button_inverted else ResourceIds.toolbar_back_button
    val button: Button = activity.layoutInflater.inflate(layout, this, false) as Button
    button.maxLines = 1
    // Autosizes the single line between 11 and 14 dp in 1 dp steps.
    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
    val listener = OnClickListener {
      // The launch intent is marked as not launched by a Flipboard activity before it opens.
      SectionLinkOpener.forSection(originSection).open(context, from) { launchIntent: Intent ->
        launchIntent.putExtra("launched_by_flipboard_activity", false)
      }
      activity.apply {
        overridePendingTransition(AnimRes.back_enter, AnimRes.back_exit)
        finish()
      }
    }
    // An explicit label wins; otherwise the section title is shown.
    button.text = label ?: originSection.title
    button.setPadding(button.paddingLeft, 0, button.paddingRight, 0)
    addView(button, 0, Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
    button.setOnClickListener(listener)
    setNavigationOnClickListener(listener)
    if (hasBusyView()) {
      removeView(busyView)
      busyView = null
    }
  }

  /**
   * Ties the observer's registration to the toolbar's attach state.
   */
  private class AttachListener constructor(
      private val item: FeedItem,
      private val observer: CommentaryObserver) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
      item.addObserver(observer)
    }

    override fun onViewDetachedFromWindow(v: View) {
      item.removeObserver(observer)
    }
  }

  /**
   * An inner class, so it can reach this toolbar's menu and like icon builder when the item's like
   * state changes.
   */
  private inner class CommentaryObserver(private val service: ConfigService) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(itemWithChange: FeedItem) {
      val item = menu.findItem(likeItemId)
      item?.apply {
        icon = getLikeIcon(service, itemWithChange.isLiked)
      }
    }
  }

  /**
   * Inflates the layout and sets it as the single custom view; every call shares one layout params
   * instance, with full height and centered.
   */
  fun setCustomTitleView(resId: Int) {
    val layoutParams = defaultLayoutParams
    val view = LayoutInflater.from(context).inflate(
      resId,
      this,
      false
    )
    addCustomView(view, layoutParams)
  }

  fun setFollowButtonVisibility(visibility: Int) {
    followButton?.run {
      this.visibility = visibility
    }
  }

  /**
   * Only the internal dispatcher reaches the platform toolbar; any other listener passed here is
   * dropped, so callers must use addMenuClickListener.
   */
  override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
    if (listener == menuClickListener) {
      super.setOnMenuItemClickListener(listener)
    }
  }

  /**
   * Single-bit values, so they can be combined in the flags attribute and tested one at a time.
   */
  internal object Flags {
    const val FOLLOW_BUTTON = 0x02
    const val FL_TITLE_BUTTON = 0x01
    const val BUSY = 0x4
    const val PERSONALIZE_BUTTON = 0x8
  }

  companion object {
    /**
     * Public so code outside the toolbar can refer to the like item.
     */
    val likeItemId: Int = IdRes.menu_like
    private val commentItemId: Int = IdRes.menu_comment
    private val shareItemId: Int = IdRes.menu_share
    private val openCommentaryItemId: Int = IdRes.menu_open_commentary
    private val shareLinkItemId: Int = IdRes.menu_share_link
    private val readerModeItemId: Int = IdRes.menu_reader_mode
    @JvmField
    val saveItemId: Int = IdRes.menu_save
    private val viewOnWebItemId: Int = IdRes.menu_view_on_web
    private val muteItemId: Int = IdRes.menu_mute
    private val hideItemId: Int = IdRes.menu_hide
    private val markUnreadItemId: Int = IdRes.menu_mark_unread
    /**
     * A single instance shared by every setCustomTitleView call.
     */
    private val defaultLayoutParams = Toolbar.LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.MATCH_PARENT,
      Gravity.CENTER
    )

    /**
     * Runs before the superclass constructor, so it can't use instance state. tintAccent takes
     * precedence over inverted: with both true the theme is Toolbar_Accent, with only inverted it
     * is Toolbar_Inverted, and with neither it is Toolbar_Default.
     */
    private fun wrapContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
      val ta: TypedArray = context.obtainStyledAttributes(attrs, StyleableConstants.FLToolbar, defStyleAttr, 0)
      val inverted: Boolean = ta.getBoolean(StyleableConstants.FLToolbar_inverted, false)
      val tintAccent: Boolean = ta.getBoolean(StyleableConstants.FLToolbar_tintAccent, false)
      ta.recycle()
      val themeId = if (tintAccent) {
        StyleRes.Toolbar_Accent
      } else if (inverted) {
        StyleRes.Toolbar_Inverted
      } else {
        StyleRes.Toolbar_Default
      }
      return ContextThemeWrapper(context, themeId)
    }
  }

}
