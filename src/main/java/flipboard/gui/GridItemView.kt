/*
 * Shows one cover tile in a grid: a background image filling the tile, a title and subtitle at the
 * top left, an options icon at the top right and a row of badge icons along the bottom right. The
 * three bind methods fill the same inflated children from a magazine, a board section or a plain
 * TOC section. Each one resets every text and icon, so a reused view keeps nothing from its
 * previous item. onMeasure sizes every child against one exact spec taken from the width, and
 * onLayout then places them with the BaseLayout helpers.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads.ImageManager
import app.magazines.GridItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import app.res.AppIntegers
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import util.StringFormatter

/**
 * A View that represents either a GridItem.MagazineItem or a GridItem.BoardItem in a grid.
 */
@SuppressLint("ViewConstructor")
class GridItemView(context: Context) : BaseLayout(context) {
    private val backgroundImageView: FLMediaView by bindView(IdRes.gridItemBackground)
    val titleTextView: TextView by bindView(IdRes.gridItemTitle)
    private val subtitleTextView: TextView by bindView(IdRes.gridItemSubtitle)
    private val typeIconView: ImageView by bindView(IdRes.gridItemTypeIcon)
    private val privateIconView: ImageView by bindView(IdRes.gridItemPrivateIcon)
    private val iconsSpacerView: View by bindView(IdRes.gridItemIconsSpacer)
    private val optionsIconView: ImageView by bindView(IdRes.gridItemOptions)

    init {
        LayoutInflater.from(context).inflate(ResourceIds.gridItemView, this)
    }

    /**
     * p and q are the left and top padding, while w and h are the right and bottom limits inside
     * the padding, all in this view's own coordinates.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val p = paddingLeft
        val q = paddingTop
        val w = (r - l) - paddingRight
        val h = (b - t) - paddingBottom

        BaseLayout.let { m ->
            m.layoutCentered(backgroundImageView, p, q, w, h)
            // The value returned for the options icon is subtracted from w, and the result becomes
            // the right limit for the title, so the title stops where the icon begins.
            val optMenuButtonEnd = w - m.layoutHorizontalEnd(optionsIconView, w, q, h, Gravity.TOP)
            val titleBottom = m.layoutVerticalTop(titleTextView, q, p, optMenuButtonEnd, Gravity.START)
            m.layoutVerticalTop(subtitleTextView, q + titleBottom, p, w, Gravity.START)
            // The bottom row is built from right to left: the spacer, then the type icon ending
            // where the spacer's result leaves off, then the private icon ending where the type
            // icon's result leaves off.
            val iconsEndX = w - m.layoutHorizontalEnd(iconsSpacerView, w, q, h, Gravity.BOTTOM)
            val privateIconEndX = iconsEndX - m.layoutHorizontalEnd(typeIconView, iconsEndX, q, h, Gravity.BOTTOM)
            m.layoutHorizontalEnd(privateIconView, privateIconEndX, q, h, Gravity.BOTTOM)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every child and this view get the same EXACTLY spec for both axes, made from the
        // incoming width; e.g. a width of 300 px gives a 300 px exact spec for width and height,
        // so the tile's height follows its width.
        val spec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)

        measureChildNoMargins(backgroundImageView, spec, spec)
        measureChildNoMargins(optionsIconView, spec, spec)
        measureChildWithMargins(titleTextView, spec, BaseLayout.getWidthWithMargins(optionsIconView), spec, 0)
        measureChildNoMargins(iconsSpacerView, spec, spec)
        measureChildNoMargins(typeIconView, spec, spec)
        measureChildNoMargins(privateIconView, spec, spec)
        // The subtitle is measured last, with height used equal to the title's height plus the
        // taller badge icon, both with margins, which keeps it clear of the title and the bottom
        // icon row.
        val modifiedHeightUsed = BaseLayout.getHeightWithMargins(titleTextView) +
                maxOf(BaseLayout.getHeightWithMargins(typeIconView),
                        BaseLayout.getHeightWithMargins(privateIconView))
        measureChildWithMargins(subtitleTextView, spec, 0, spec, modifiedHeightUsed)

        super.onMeasure(spec, spec)
    }

    fun bindItem(magazineGridItem: GridItem, showVisibilityBadge: Boolean, showOptionsMenuIcon: Boolean, placeholderResId: Int) {
        if (magazineGridItem is GridItem.MagazineItem) {
            bindMagazine(magazineGridItem.magazine, showVisibilityBadge, showOptionsMenuIcon, placeholderResId)
        } else if (magazineGridItem is GridItem.BoardItem) {
            bindSection(magazineGridItem.boardInfo, showOptionsMenuIcon, placeholderResId)
        }
    }

    private fun bindSection(section: TocSection, showOptionsMenuIcon: Boolean, placeholderResId: Int) {
        backgroundImageView.clear()
        // The cover comes from the current user's own section with the same remoteid; when there
        // is no such section or it has no cover item, null is passed to load.
        ImageManager.createRequestBuilder(context)
                .placeholder(placeholderResId)
                .load(FlipboardManager.instance.user.findSection(section.remoteid)?.coverItem?.availableImage)
                .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = section.title
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(AppIntegers.boardIcon)
        optionsIconView.visibility = if (showOptionsMenuIcon) View.VISIBLE else View.GONE
    }

    private fun bindMagazine(magazine: Magazine, showVisibilityBadge: Boolean, showOptionsMenuIcon: Boolean, placeholderResId: Int) {
        backgroundImageView.clear()
        ImageManager.createRequestBuilder(context)
                .placeholder(placeholderResId)
                .load(magazine.image)
                .into(backgroundImageView)

        // Badges and subtitle are reset before the optional badge logic, so nothing from a
        // previous bind stays visible when showVisibilityBadge is false.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (showVisibilityBadge) {
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // The contributor badge and by-author subtitle appear only when the author's userid
            // differs from the current user's uid, which also holds for a magazine with no author;
            // without a display name the subtitle is set to null.
            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                typeIconView.setImageResource(AppIntegers.contributorIcon)
                typeIconView.visibility = View.VISIBLE
                subtitleTextView.text = magazine.author?.authorDisplayName?.let { displayName ->
                    StringFormatter.format(resources.getString(AppStrings.byAuthorFormat), displayName)
                }
            }
        }
        optionsIconView.visibility = if (showOptionsMenuIcon) View.VISIBLE else View.GONE
    }

    fun bindTocSection(tocSection: TocSection, placeholderResId: Int) {
        backgroundImageView.clear()
        ImageManager.createRequestBuilder(context)
                .placeholder(placeholderResId)
                .load(tocSection.image)
                .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
