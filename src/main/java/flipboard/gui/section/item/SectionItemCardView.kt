/*
 * Renders one feed item as a card. bind copies the item's title, excerpt, images, attribution and
 * button state into the inflated child views and stores the item. onMeasure then chooses one of
 * six arrangements in imageLayout and measures every child for it, and onLayout reads imageLayout
 * to place the children. Because onMeasure calls getItem(), bind must run before the first measure
 * pass. The caller sets mustFullBleed and setOneUp to choose the two full-bleed arrangements.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import util.getAttrColor
import extensions.setTextOrGone
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLMediaViewGroup
import flipboard.gui.FLStaticTextView
import flipboard.gui.BaseLayout
import flipboard.gui.ViewUtils
import flipboard.gui.setRelativeMargins
import flipboard.gui.section.AttributionTablet
import flipboard.gui.section.ItemAttributionUtil
import flipboard.gui.section.ItemDetailNavigator
import flipboard.model.FeedItem
import flipboard.service.Section
import java.util.Locale
import kotlin.math.max
import app.res.BackgroundResources
import app.res.ColorRes
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import app.ads.ViewContextUtils
import utils.getLayoutDirectionForLanguage
import utils.setChameleonInverted

class SectionItemCardView(context: Context) : BaseLayout(context), SectionItemView {
    private val excerptTextView: FLStaticTextView by ViewUtils.bindView(this, IdRes.item_excerpt)

    private val imageView: FLMediaViewGroup by ViewUtils.bindView(this, IdRes.item_image)

    private val imageAttributionTextView: TextView by ViewUtils.bindView(this, IdRes.item_image_attribution)

    private val titleTextView: TextView by ViewUtils.bindView(this, IdRes.item_title)

    private val buttonsContainerView: ViewGroup by ViewUtils.bindView(this, IdRes.item_buttons_container)

    private val flipButton: FLChameleonImageView by ViewUtils.bindView(this, IdRes.item_flip_button)

    private val overflowButton: FLChameleonImageView by ViewUtils.bindView(this, IdRes.item_overflow_button)

    private val attributionView: AttributionTablet by ViewUtils.bindView(this, IdRes.item_attribution)

    /**
     * Set only by bind. Reading it through getItem() or onMeasure before the first successful bind
     * throws UninitializedPropertyAccessException, because it is lateinit.
     */
    private lateinit var feedItem: FeedItem

    /**
     * Read only in onMeasure. If an image with positive original dimensions exists and the content
     * area is non-empty, this flag forces FULL_BLEED, or FULL_BLEED_ONE_UP when oneUp is also set,
     * and skips the aspect-ratio tests.
     */
    var mustFullBleed = false
    private var oneUp = false

    /**
     * Spacing in pixels. It is used as margins between the title row and the buttons, around the
     * excerpt, and between the text column and the image column.
     */
    private val gap by ViewUtils.bindDimen(this, DimenRes.item_gap)

    /**
     * Resolved once from the theme when the view is built. The inverted colour below is applied
     * only in FULL_BLEED, where the title is drawn on top of the image scrim.
     */
    private val colorTitle = getContext().getAttrColor(ColorRes.title_color)

    private val colorTitleInverted by ViewUtils.bindColor(this, BackgroundResources.title_inverted)

    fun setOneUp(oneUp: Boolean) {
        this.oneUp = oneUp
    }

    private fun marginParams(view: View): ViewGroup.MarginLayoutParams {
        return view.layoutParams as ViewGroup.MarginLayoutParams
    }

    /**
     * The layout is inflated into this view itself, so the bound children exist as its direct
     * children. clipToPadding is off because the full-bleed arrangements lay the image out from
     * 0,0 across the whole measured width, which covers the padding.
     */
    init {
        LayoutInflater.from(getContext()).inflate(ResourceIds.section_item_card, this)
        val defaultPadding = resources.getDimensionPixelSize(DimenRes.item_padding)
        setPadding(defaultPadding, defaultPadding, defaultPadding, defaultPadding)
        clipToPadding = false
    }

    /**
     * Only component 0 maps to a view, the flip button. Any other index returns null, so
     * setClickListener does nothing for it.
     */
    fun getViewAt(component: Int): View? {
        return if (component == 0) flipButton else null
    }


    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
        getViewAt(component)?.setOnClickListener(onClickListener)
    }

    override fun setTopMargin(offset: Int): Boolean {
        return false
    }

    override val view: SectionItemCardView get() {
        return this
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    fun isMustFullBleed(): Boolean {
        return mustFullBleed
    }

    /**
     * Taps and long presses on the image are forwarded to the card itself, so the image acts like
     * the rest of the card and does not need its own handling.
     */
    private val imageClickListener = View.OnClickListener { this.performClick() }

    private val imageLongClickListener = View.OnLongClickListener { this.performLongClick() }

    /**
     * Chosen in onMeasure and read in onLayout. Each branch in one method must place the same
     * children that the matching branch in the other has measured.
     */
    private enum class ImageLayout {
        NO_IMAGE, FULL_BLEED, FULL_BLEED_ONE_UP, IMAGE_TOP, IMAGE_RIGHT, IMAGE_RIGHT_FULL_HEIGHT
    }

    /**
     * Stays NO_IMAGE until the first measure pass runs.
     */
    private var imageLayout = ImageLayout.NO_IMAGE

    /**
     * A null section or item returns at once and leaves the previous content in place. The layout
     * direction comes from the item's language and is set on the card and on both text views, so
     * right-to-left items mirror START and END placement.
     */
    override fun bind(previousSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        this.feedItem = item
        val layoutDirection = getLayoutDirectionForLanguage(item.language)
        this.layoutDirection = layoutDirection
        titleTextView.layoutDirection = layoutDirection
        excerptTextView.layoutDirection = layoutDirection
        titleTextView.setTextOrGone(item.strippedTitle)
        // If the item has no stripped excerpt, the primary item's plain text is used instead. A
        // null or blank result hides the excerpt view.
        val excerpt = item.strippedExcerptText ?: item.primaryItem.plainText
        if (excerpt.isNullOrBlank()) {
            excerptTextView.visibility = View.GONE
        } else {
            // Any attribution text is put in front of the excerpt with a bullet separator. For
            // example, "Source" and "Body" become "Source • Body". With blank attribution, the
            // excerpt alone is shown.
            var excerptText = ItemAttributionUtil.getAttributionText(section, item)
            val excerptEmpty = excerptText.isNullOrBlank()
            if (!excerptEmpty) {
                excerptText += " \u2022 $excerpt"
            } else {
                excerptText = excerpt
            }
            excerptTextView.setText(excerptText, item.language)
            excerptTextView.visibility = View.VISIBLE
        }
        val image = item.availableImage
        if (image != null) {
            // Up to four croppable images are handed to the media group. If there are none, the
            // single available image is used.
            val croppableImages = item.getCroppableImages(4)
            imageView.setImages(
                if (croppableImages.isEmpty()) listOf(image) else croppableImages,
                imageClickListener, imageLongClickListener
            )
            imageView.visibility = View.VISIBLE
            // The attribution is uppercased with the default locale. A null attribution stays null
            // through the safe call.
            imageAttributionTextView.setTextOrGone(
                item.imageAttribution?.uppercase(Locale.getDefault())
            )
        } else {
            imageView.visibility = View.GONE
            imageAttributionTextView.visibility = View.GONE
        }
        attributionView.bind(section, item)

        // The flip button is shown only when the item's link can be shared. It is the view that
        // setClickListener(0, …) targets.
        flipButton.visibility = if (item.canShareLink) View.VISIBLE else View.GONE

        // The listener is replaced on every bind, so the overflow menu always opens for the item
        // and section from the latest bind.
        overflowButton.setOnClickListener {
            ItemDetailNavigator.showOverflowMenu(
                ViewContextUtils.getActivity(this@SectionItemCardView),
                overflowButton, item, section,
                navFromSection = true,
            )
        }
    }

    /**
     * Coordinates are relative to this view. right and bottom are the inner edges after padding.
     * In most branches each layoutVerticalTop result is added to a running offset, so later rows
     * stack below earlier ones.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom
        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // The title and the buttons share the first row. The taller of the two decides
                // where the attribution row begins.
                var height = top + max(
                    layoutVerticalTop(titleTextView, top, left, right, Gravity.START),
                    layoutVerticalTop(buttonsContainerView, top, left, right, Gravity.END)
                )
                // CENTER_HORIZONTAL is passed rather than START or END, as in the other rows
                // that span the full width.
                height += layoutVerticalTop(attributionView, height, left, right, Gravity.CENTER_HORIZONTAL)
                layoutVerticalTop(excerptTextView, height, left, right, Gravity.CENTER_HORIZONTAL)
            }

            // The image is placed at 0,0 and ignores padding. The attribution and buttons are
            // anchored upward from the image's bottom edge, and the title is anchored above the
            // taller of them. The excerpt goes below the image attribution, under the image.
            ImageLayout.FULL_BLEED -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                // This is the image height minus the taller of the bottom-row children, which
                // gives the bottom edge for the title. For example, an 800 px image with a 60 px
                // attribution and 48 px buttons puts the title's bottom at 740.
                var height = imageHeight - max(
                    layoutAtBottom(attributionView, imageHeight, left, right, Gravity.START),
                    layoutAtBottom(buttonsContainerView, imageHeight, left, right, Gravity.END)
                )
                layoutAtBottom(titleTextView, height, left, right, Gravity.START)
                height = imageHeight + layoutVerticalTop(
                    imageAttributionTextView, imageHeight, left, right, Gravity.END
                )
                layoutVerticalTop(excerptTextView, height, left, right, Gravity.CENTER_HORIZONTAL)
            }

            // The buttons sit on the bottom edge of the image. Title and attribution start below
            // the image at START. The offset is then reset to imageHeight plus the image
            // attribution, so the excerpt follows the image attribution at END, apart from the
            // title column.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                val imageHeight = imageView.measuredHeight
                imageView.layout(0, 0, imageView.measuredWidth, imageHeight)
                var height = imageHeight
                layoutAtBottom(buttonsContainerView, imageHeight, left, right, Gravity.END)
                height += layoutVerticalTop(titleTextView, imageHeight, left, right, Gravity.START)
                height += layoutVerticalTop(attributionView, height, left, right, Gravity.START)
                height = imageHeight + layoutVerticalTop(
                    imageAttributionTextView,
                    imageHeight,
                    left,
                    right,
                    Gravity.END
                )
                layoutVerticalTop(excerptTextView, height, left, right, Gravity.END)
            }

            // A plain vertical stack: image, image attribution, then the title and buttons row,
            // then attribution, then excerpt.
            ImageLayout.IMAGE_TOP -> {
                var height = top + layoutVerticalTop(imageView, top, left, right, Gravity.CENTER_HORIZONTAL)
                height += layoutVerticalTop(imageAttributionTextView, height, left, right, Gravity.END)
                height += max(
                    layoutVerticalTop(titleTextView, height, left, right, Gravity.START),
                    layoutVerticalTop(buttonsContainerView, height, left, right, Gravity.END)
                )
                height += layoutVerticalTop(attributionView, height, left, right, Gravity.CENTER_HORIZONTAL)
                layoutVerticalTop(excerptTextView, height, left, right, Gravity.CENTER_HORIZONTAL)
            }

            // The excerpt is placed at the same top as the image. It is measured at full width
            // with an exclusion area, so its text flows around the image at END.
            ImageLayout.IMAGE_RIGHT -> {
                top += max(
                    layoutVerticalTop(titleTextView, top, left, right, Gravity.START),
                    layoutVerticalTop(buttonsContainerView, top, left, right, Gravity.END)
                )
                top += layoutVerticalTop(attributionView, top, left, right, Gravity.CENTER_HORIZONTAL)
                layoutVerticalTop(excerptTextView, top, left, right, Gravity.CENTER_HORIZONTAL)
                top += layoutVerticalTop(imageView, top, left, right, Gravity.END)
                top += layoutVerticalTop(imageAttributionTextView, top, left, right, Gravity.END)
            }

            // The text column stacks at START while the image and buttons both start at the top at
            // END. The buttons therefore overlap the image, which is why onMeasure inverts them in
            // this mode. The image attribution is pinned to the bottom inner edge.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {

                var height = top + layoutVerticalTop(titleTextView, top, left, right, Gravity.START)
                height += layoutVerticalTop(attributionView, height, left, right, Gravity.START)
                layoutVerticalTop(excerptTextView, height, left, right, Gravity.START)
                layoutVerticalTop(imageView, top, left, right, Gravity.END)
                layoutAtBottom(
                    imageAttributionTextView,
                    bottom,
                    left,
                    right,
                    Gravity.END
                ) // Layout the attribution from the bottom
                layoutVerticalTop(buttonsContainerView, top, left, right, Gravity.END)
            }
        }

    }

    /**
     * Picks a title size, chooses imageLayout, resets margins and then measures the children for
     * the chosen arrangement. The size reported is always the spec sizes as given, whatever the
     * spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = getSize(widthMeasureSpec)
        val heightSize = getSize(heightMeasureSpec)
        // Measure and layout the margins as if we have defaults, then change them at the end if need be.
        val contentWidth = widthSize - paddingLeft - paddingRight
        val contentHeight = heightSize - paddingTop - paddingBottom
        val density = resources.displayMetrics.density
        val widthDp = contentWidth / density
        val heightDp = contentHeight / density
        val titleLength = titleTextView.text.length
        // Title size thresholds, in dp of content area and in title characters. For example, 320
        // dp wide, 400 dp tall and a 50-character title is not small (320 ≥ 300, 400 ≥ 271, 50 ≤
        // 100) and not large (320 ≤ 500), so it gets medium. A height of exactly 271 dp can never
        // be large.
        val titleSizeRes =
            if (widthDp < 300 || heightDp < 271 || titleLength > 100) {
                DimenRes.title_text_small
            } else if (widthDp > 500 && heightDp > 271 && titleLength < 60) {
                DimenRes.title_text_large
            } else {
                DimenRes.title_text_medium
            }
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(titleSizeRes).toFloat())

        val image = getItem().availableImage
        // NO_IMAGE covers an empty content area and an image without positive original dimensions.
        // This also keeps the aspect divisions below from dividing by zero.
        imageLayout = if (!(contentWidth > 0 && contentHeight > 0 && image != null && image.original_width > 0 && image.original_height > 0)) {
            ImageLayout.NO_IMAGE
        } else if (mustFullBleed) {
            if (oneUp) ImageLayout.FULL_BLEED_ONE_UP else ImageLayout.FULL_BLEED
        } else {
            val w = image.original_width
            val h = image.original_height
            val fw = w.toFloat()
            // Compares the content aspect with the image aspect. Content 700×300 (2.33) against a
            // square image gives 2.33, which is more than 2, so it is too wide. Content 600×300
            // gives exactly 2.0, which is not too wide.
            val isTooWide = (1.0f * contentWidth / contentHeight) / (fw / h) > 2.0f
            // This is the height the image would have if scaled to the full content width.
            // isTooHigh means more than 240 dp would be left below it. For example, at density 2
            // with content 600×1200 px and an 800×400 image, the candidate is 300 px and
            // (1200−300)/2 = 450 dp, so it is too high.
            val vHeightImageHeightCandidate = h * contentWidth / fw
            val isTooHigh = (contentHeight - vHeightImageHeightCandidate) / density > 240
            when {
                // IMAGE_TOP is checked first, so a landscape image wider than a third of the
                // content wins over isTooWide. In the example above, 800 > 400 and 800 > 200, so
                // the result is IMAGE_TOP.
                isTooHigh && w > h && fw > contentWidth / 3.0f -> ImageLayout.IMAGE_TOP
                isTooWide -> ImageLayout.IMAGE_RIGHT_FULL_HEIGHT
                else -> ImageLayout.IMAGE_RIGHT
            }
        }

        // Each branch below sets only some margins and the exclusion area. Resetting them here
        // first stops values from a previous arrangement from carrying over into this pass.
        marginParams(titleTextView).setMargins(0, 0, 0, 0)
        marginParams(excerptTextView).setMargins(0, 0, 0, 0)
        marginParams(buttonsContainerView).setMargins(0, 0, 0, 0)
        excerptTextView.setExclusionArea(FLStaticTextView.Corner.TOP_RIGHT, 0, 0)
        when (imageLayout) {
            ImageLayout.NO_IMAGE -> {
                // Draw in the order buttons, title, attribution, excerpt
                // Measure the buttons to the right
                attributionView.setInverted(false)
                // Nothing is drawn behind the controls in this mode, so the buttons and title use
                // the normal, non-inverted colours.
                flipButton.setChameleonInverted(on = false, addShadow = false)
                overflowButton.setChameleonInverted(on = false, addShadow = false)
                titleTextView.setTextColor(colorTitle)
                marginParams(buttonsContainerView).setRelativeMargins(gap, 0, 0, 0)
                // The buttons are measured first so that their width, including the gap at their
                // start, can be charged against the title's width on the shared row.
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Measure the title to the left and below the buttons
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec,
                    getWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0
                )
                // Measure the attribution below the title
                measureChildNoMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                // Measure the excerpt to fill available space
                val usedHeight = getHeightWithMargins(attributionView) + max(
                    getHeightWithMargins(buttonsContainerView),
                    getHeightWithMargins(titleTextView)
                )
                // The excerpt gets the height left after the attribution and the taller of the
                // title and buttons.
                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, 0, heightMeasureSpec, usedHeight
                )
            }

            ImageLayout.FULL_BLEED -> {
                // The attribution, buttons and title are drawn over the image here, so the image
                // gets a scrim foreground and those views switch to inverted colours.
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, BackgroundResources.image_scrim))
                attributionView.setInverted(true)
                flipButton.setChameleonInverted(on = true, addShadow = false)
                overflowButton.setChameleonInverted(on = true, addShadow = false)
                titleTextView.setTextColor(colorTitleInverted)
                // Add margin to excerpt
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).setRelativeMargins(gap, 0, 0, gap)
                // Measure image
                val imageWidthSpec = makeMeasureSpec(widthSize, EXACTLY)
                // The image spans the whole view width, padding included, and may use up to four
                // fifths of the total height. For example, a 1000 px tall card allows at most 800
                // px.
                val imageHeightSpec = makeMeasureSpec(heightSize * 4 / 5, AT_MOST)
                measureWithDefaults(imageView, imageWidthSpec, imageHeightSpec)
                // Measure image attribution below image
                measureChildNoMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                // Measure the excerpt
                val usedHeight = getHeightWithMargins(imageView) + getHeightWithMargins(
                    imageAttributionTextView
                )
                // The excerpt is exactly the content width. The bottom padding is added to the
                // used height so the excerpt ends above it.
                measureWithMargins(
                    excerptTextView,
                    makeMeasureSpec(contentWidth, EXACTLY), 0,
                    makeMeasureSpec(heightSize, AT_MOST), usedHeight + paddingBottom
                )
                // Measure the top row
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // The attribution shares the image's bottom row with the buttons, so the buttons'
                // width is charged against it.
                measureChildWithMargins(
                    attributionView,
                    widthMeasureSpec,
                    getWidthWithMargins(buttonsContainerView), heightMeasureSpec, 0
                )
                // The title gets the parent's height spec unchanged. In layout it is anchored
                // above the attribution and buttons row.
                val vTitleHeightSpec = heightMeasureSpec
                measureChildNoMargins(titleTextView, widthMeasureSpec, vTitleHeightSpec)
            }

            // Only the buttons sit on the image, so only they are inverted. The title and
            // attribution are drawn below the image in normal colours.
            ImageLayout.FULL_BLEED_ONE_UP -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, BackgroundResources.image_scrim))
                attributionView.setInverted(false)
                flipButton.setChameleonInverted(on = true, addShadow = false)
                overflowButton.setChameleonInverted(on = true, addShadow = false)
                titleTextView.setTextColor(colorTitle)
                // Add margins to title, excerpt and buttons
                marginParams(titleTextView).topMargin = gap
                marginParams(excerptTextView).topMargin = gap
                marginParams(buttonsContainerView).bottomMargin = gap
                // Measure the top row
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Measure the attribution
                val halfWidthSpec = makeMeasureSpec((contentWidth - gap) / 2, EXACTLY)
                measureWithDefaults(attributionView, halfWidthSpec, heightMeasureSpec)
                // Measure title below attribution
                var usedHeight = getHeightWithMargins(attributionView)
                measureWithMargins(titleTextView, halfWidthSpec, 0, heightMeasureSpec, usedHeight)
                // Measure the image below title
                usedHeight += getHeightWithMargins(titleTextView)
                // The image spans the full view width, and its height is reduced by the
                // attribution and title heights already used.
                measureWithMargins(
                    imageView,
                    makeMeasureSpec(widthSize, EXACTLY), 0, heightMeasureSpec, usedHeight
                )
                // Measure the image attribution below image
                val remainingHeight = makeMeasureSpec(
                    heightSize - getHeightWithMargins(imageView) - paddingBottom, AT_MOST
                )
                measureWithDefaults(imageAttributionTextView, halfWidthSpec, remainingHeight)
                measureWithMargins(
                    excerptTextView, halfWidthSpec, 0, remainingHeight,
                    getHeightWithMargins(imageAttributionTextView)
                )
            }

            ImageLayout.IMAGE_TOP -> {
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.setChameleonInverted(on = false, addShadow = false)
                overflowButton.setChameleonInverted(on = false, addShadow = false)
                titleTextView.setTextColor(colorTitle)
                // Add margin to title
                marginParams(titleTextView).topMargin = gap
                // Add margin to buttons
                marginParams(buttonsContainerView).setRelativeMargins(
                    gap, gap, 0, 0
                )
                // Measure the image
                val imageWidthSpec = makeMeasureSpec(contentWidth, EXACTLY)
                // The image fills the content width and may use up to three fifths of the content
                // height.
                val imageHeightSpec = makeMeasureSpec(contentHeight * 3 / 5, AT_MOST)
                measureWithDefaults(imageView, imageWidthSpec, imageHeightSpec)
                // Measure the image attribution
                measureChildNoMargins(imageAttributionTextView, widthMeasureSpec, heightMeasureSpec)
                var usedHeight = getHeightWithMargins(imageView) + getHeightWithMargins(
                    imageAttributionTextView
                )
                // Measure the footer items
                measureChildWithMargins(attributionView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(attributionView)
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec,
                    getWidthWithMargins(buttonsContainerView), heightMeasureSpec, usedHeight
                )
                usedHeight += max(
                    getHeightWithMargins(buttonsContainerView),
                    getHeightWithMargins(titleTextView)
                )
                // Measure the excerpt in remaining space
                measureChildWithMargins(
                    excerptTextView,
                    widthMeasureSpec, 0, heightMeasureSpec, usedHeight
                )
            }

            ImageLayout.IMAGE_RIGHT -> {
                // Draw in the order buttons, title, attribution, excerpt, image, image attribution
                imageView.setMediaViewGroupForeground(null)
                attributionView.setInverted(false)
                flipButton.setChameleonInverted(on = false, addShadow = false)
                overflowButton.setChameleonInverted(on = false, addShadow = false)
                titleTextView.setTextColor(colorTitle)
                marginParams(buttonsContainerView).setRelativeMargins(gap, 0, 0, 0)
                // Measure the buttons to the right
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                // Measure the attribution to fill available horizontal space
                measureChildNoMargins(attributionView, widthMeasureSpec, heightMeasureSpec)
                // buttonsHeight actually holds the attribution's measured height. It is charged
                // against the title's available height.
                val buttonsHeight = getHeightWithMargins(attributionView)
                // Measure the title next to the buttons
                measureChildWithMargins(
                    titleTextView,
                    widthMeasureSpec,
                    getWidthWithMargins(buttonsContainerView), heightMeasureSpec, buttonsHeight
                )
                // Measure the column of excerpt text and image vertically
                val usedHeight = buttonsHeight + max(
                    getHeightWithMargins(buttonsContainerView),
                    getHeightWithMargins(titleTextView)
                )
                // The image box is half the content width, less the gap, by the height still
                // unused. The image is fitted inside it: a relatively wider image fills the width
                // and shrinks in height, otherwise it fills the height and shrinks in width. For
                // example, a 490×600 box with ratio 1.5 gives a height of 326, and ratio 0.5 gives
                // a width of 300.
                var imageMaxWidth = (contentWidth - gap) / 2
                var imageMaxHeight = contentHeight - usedHeight
                val imageAspectRatio = image!!.aspectRatio()
                if (imageAspectRatio >= imageMaxWidth / imageMaxHeight.toFloat()) {
                    imageMaxHeight = (imageMaxWidth / imageAspectRatio).toInt()
                } else {
                    imageMaxWidth = (imageMaxHeight * imageAspectRatio).toInt()
                    // A height-bound image narrower than 120 px is hidden together with its
                    // attribution, though it is still measured. Only a later bind with an image
                    // makes them visible again.
                    if (imageMaxWidth < 120) {
                        imageView.visibility = View.GONE
                        imageAttributionTextView.visibility = View.GONE
                    }
                }
                measureWithDefaults(
                    imageView,
                    makeMeasureSpec(imageMaxWidth, EXACTLY),
                    makeMeasureSpec(imageMaxHeight, EXACTLY)
                )
                // Fill the column with the excerpt
                val imageWidth = getWidthWithMargins(imageView)
                val imageHeight = getHeightWithMargins(imageView)
                measureWithMargins(
                    imageAttributionTextView,
                    makeMeasureSpec(imageWidth, AT_MOST), 0,
                    makeMeasureSpec(contentHeight, AT_MOST), usedHeight + imageHeight
                )
                // Both values come from the image width and the combined image plus attribution
                // height just measured. This lets the full-width excerpt leave room for the image
                // column in its top-right corner.
                excerptTextView.setExclusionArea(
                    FLStaticTextView.Corner.TOP_RIGHT, contentWidth - (gap + imageWidth),
                    imageHeight + getHeightWithMargins(imageAttributionTextView)
                )
                measureChildWithMargins(excerptTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)
            }

            // The image keeps a scrim and the buttons are inverted because the buttons overlap the
            // top of the image column, with their margins at the top and end.
            ImageLayout.IMAGE_RIGHT_FULL_HEIGHT -> {
                imageView.setMediaViewGroupForeground(ContextCompat.getDrawable(context, BackgroundResources.image_scrim))
                attributionView.setInverted(false)
                flipButton.setChameleonInverted(on = true, addShadow = false)
                overflowButton.setChameleonInverted(on = true, addShadow = false)
                titleTextView.setTextColor(colorTitle)
                // Measure buttons
                marginParams(buttonsContainerView).setRelativeMargins(
                    0, gap, gap, 0
                )
                measureChildNoMargins(buttonsContainerView, widthMeasureSpec, heightMeasureSpec)
                val imageMaxWidth = (contentWidth - gap) / 2
                val imageWidthSpec = makeMeasureSpec(imageMaxWidth, AT_MOST)
                val imageHeightSpec = makeMeasureSpec(contentHeight, AT_MOST)
                // The image attribution is measured first so its height can be reserved below the
                // image. It is then measured again at the image's actual width so it does not run
                // past the image.
                measureWithDefaults(imageAttributionTextView, imageWidthSpec, imageHeightSpec)
                measureWithMargins(
                    imageView, imageWidthSpec, 0, imageHeightSpec,
                    getHeightWithMargins(imageAttributionTextView)
                )
                measureWithDefaults(
                    imageAttributionTextView,
                    makeMeasureSpec(getWidthWithMargins(imageView), AT_MOST),
                    imageHeightSpec
                )
                // The image column's width plus the gap is charged as used width to each child in
                // the text column.
                val leftMargin =
                    getWidthWithMargins(imageView) + gap
                measureChildWithMargins(attributionView, widthMeasureSpec, leftMargin, heightMeasureSpec, 0)
                var usedHeight =
                    getHeightWithMargins(attributionView)
                measureChildWithMargins(titleTextView, widthMeasureSpec, leftMargin, heightMeasureSpec, usedHeight)
                usedHeight += getHeightWithMargins(titleTextView)
                measureChildWithMargins(excerptTextView, widthMeasureSpec, leftMargin, heightMeasureSpec, usedHeight)
            }
        }
        // The reported size is the full spec size in every arrangement, whatever the children
        // need.
        setMeasuredDimension(widthSize, heightSize)
    }

    override val isSelectable: Boolean get() = false

    /**
     * Does nothing: this card ignores any duration it is given.
     */
    override fun setDuration(duration: Long) {}

    companion object
}
