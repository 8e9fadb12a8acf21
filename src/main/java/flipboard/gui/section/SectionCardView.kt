/*
 * Shows a section card with an optional board overlay and an action button, and opens a menu that
 * fits the section when the button is tapped. bindSection installs the click handler and computes
 * showChameleon and hasAction, which set the button's visibility and icon. setActive later reads
 * hasAction to decide on the personalize prompt. The companion's click handler chooses one menu by
 * section kind.
 */
package flipboard.gui.section

import ui.Activatable
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import app.ads.UserCommsManager
import app.ads.ViewContextUtils
import app.ads2.BoardCustomizePresenter
import app.ads2.showMagazineMenu
import app.ads2.SectionEditor
import app.res.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.MenuPopup
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import observers.ErrorHandler
import flipboard.service.isActionable
import flipboard.service.account
import flipboard.service.ownsSection
import flipboard.service.isBoard
import flipboard.service.isCustomBoard
import flipboard.service.isCustomizable
import flipboard.service.isEditable
import flipboard.service.isMagazine

class SectionCardView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), Activatable {
    private val overlayImage: ImageView
    private val actionButton: FLChameleonImageView
    private var showChameleon = false
    private var hasAction = false

    /**
     * Both child views start hidden and stay hidden until bindSection decides.
     */
    init {
        inflate(context, R.layout.digit_section_card_view_merged, this)
        overlayImage = findViewById(R.id.overlay_image)
        overlayImage.visibility = GONE
        actionButton = findViewById(R.id.action_button)
        actionButton.visibility = GONE
    }

    fun bindSection(section: Section, showOverlay: Boolean) {
        // Each bind replaces the previous listener, so a recycled card acts on its newest section.
        actionButton.setOnClickListener { onCardClick(section, this, it) }

        showChameleon = (section.isActionable() || section.meta.dynamicFeed
                || FlipboardManager.instance.account.ownsSection(section))

        // && binds tighter than ||, so this means board, or custom board, or customizable but not
        // editable. For example, an editable, customizable non-board section gets false and the
        // overflow icon.
        hasAction = section.isBoard() || section.isCustomBoard() || section.isCustomizable() && !section.isEditable()

        if (hasAction) {
            actionButton.setImageResource(R.drawable.ic_section_card_customize)
            actionButton.setBackgroundResource(R.drawable.section_card_action_background)
        } else {
            actionButton.setImageResource(R.drawable.ic_section_card_overflow)
        }
        overlayImage.visibility = if (!showOverlay || !section.isBoard()) GONE else VISIBLE
        // The button shows only when showChameleon is true; hasAction changes only its icon.
        actionButton.visibility = if (!showChameleon) GONE else VISIBLE
    }

    /**
     * hasAction comes from the last bind, so no prompt appears before any bind; the active flag is
     * returned unchanged.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active && hasAction) {
            UserCommsManager.showPersonalizePrompt(ViewContextUtils.getFlipboardActivity(this), actionButton)
        }
        return active
    }

    companion object {
        /**
         * The first matching check wins: dynamic feed, then magazine, then editable, then board
         * kinds. So an editable, customizable section gets the section menu, and a section that
         * matches none of them does nothing.
         */
        private fun onCardClick(section: Section, cardView: SectionCardView, view: View) {
            if (section.meta.dynamicFeed) {
                val popup = MenuPopup(cardView.context, view)
                popup.addItem(R.string.section_card_dynamic_feed_action) {
                    FavoritesRepository.fetchFavoriteByKey(section)
                        .subscribe(ErrorHandler())
                }
                popup.show()
            } else if (section.isMagazine()) {
                // If the account has no magazine for the target, the tap does nothing.
                val magazine = FlipboardManager.instance.account.findMagazine(section.meta.magazineTarget)
                if (magazine != null) showMagazineMenu(
                    ViewContextUtils.getFlipboardActivity(cardView),
                    section,
                    magazine,
                    UsageEvent.MethodEventData.overflow_menu,
                    "home_carousel"
                )
            } else if (section.isEditable()) {
                SectionEditor.showSectionMenu(
                    ViewContextUtils.getFlipboardActivity(cardView),
                    section,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            } else if (section.isBoard() || section.isCustomBoard() || section.isCustomizable()) {
                BoardCustomizePresenter.showWithDefaults(
                    ViewContextUtils.getFlipboardActivity(cardView),
                    section,
                    UsageEvent.MethodEventData.cover,
                    "home_carousel"
                )
            }
        }
    }
}
