/*
 * Shows an invitation to contribute to a magazine: a background image over the full height, an
 * inflated cover with title and author, and an action dialog with accept and dismiss buttons below
 * the cover. onMeasure sizes the action bar first so its height can be taken off the cover's.
 * onLayout stacks the cover and the action bar from the top. bind fills in the texts and images
 * and wires the buttons. Accepting runs the login flow first when login is required, and the
 * outcome reaches the caller through onDismissed.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.ads.AuthResult
import app.ads.ImageManager
import app.ads.ViewContextUtils
import flipboard.gui.section.acceptContributorInvite
import flipboard.gui.section.showLoginForInvite
import flipboard.model.Invite
import flipboard.service.AppConfig
import flipboard.service.Section
import app.res.AppStrings
import app.res.DimenRes
import app.res.IdRes
import app.res.ResourceIds
import util.AppBundleUtils
import util.StringFormatter

class InviteView(context: Context) : BaseLayout(context) {

    private val coverView: View by ViewUtils.bindView(this, IdRes.invite_cover)
    private val backgroundImageView: FLMediaView by ViewUtils.bindView<FLMediaView>(this, IdRes.invite_background_image)
    private val titleTextView: TextView by ViewUtils.bindView<TextView>(this, IdRes.invite_title)
    private val avatarImageView: FLMediaView by ViewUtils.bindView<FLMediaView>(this, IdRes.invite_author_avatar)
    private val authorTextView: TextView by ViewUtils.bindView<TextView>(this, IdRes.invite_author)
    private val borderThicknessPx: Int by ViewUtils.bindDimen(this, DimenRes.invite_avatar_border_thickness)

    /**
     * Created in code rather than inflated, and added as a child only in bind.
     */
    private val actionBarView = ActionDialogView(ViewContextUtils.findActivity(this))

    init {
        LayoutInflater.from(context).inflate(ResourceIds.invite_view, this)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        var y = 0
        with(BaseLayout) {
            // The background is laid out at the top with the full width and is not counted in y,
            // so the cover and action bar are drawn over it.
            layoutVerticalTop(backgroundImageView, 0, 0, width, Gravity.CENTER)

            // The cover's height with margins becomes the top of the action bar.
            y += layoutVerticalTop(coverView, y, 0, width, Gravity.CENTER_HORIZONTAL)

            layoutVerticalTop(actionBarView, y, 0, width, Gravity.CENTER_HORIZONTAL)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from AppBundleUtils.contentHeight() and heightMeasureSpec is ignored,
        // so the view always takes that height.
        val height = AppBundleUtils.contentHeight()

        setMeasuredDimension(width, height)
        measureChildNoMargins(backgroundImageView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

        // The action bar is measured first, with at most the full height, so its height with
        // margins is known before the cover is measured.
        measureChildNoMargins(actionBarView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST))
        val actionBarHeight = BaseLayout.getHeightWithMargins(actionBarView)

        // The action bar's height goes in as heightUsed, so a MATCH_PARENT cover gets the rest:
        // with 1000 px of content and a 300 px bar it gets 700 px, less its own margins.
        measureChildWithMargins(coverView, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), actionBarHeight)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        titleTextView.text = invite.title

        ImageManager.createRequestBuilder(context)
                .setUrl(AppConfig.getConfig().defaultMagazineImageURLString)
                .intoMediaView(backgroundImageView)

        // The avatar is requested only when the invite has an author image, with a white border as
        // thick as the dimension resource.
        invite.authorImage?.let {

            ImageManager.createRequestBuilder(ViewContextUtils.findActivity(this))
                    .withBorder(borderThicknessPx, Color.WHITE)
                    .setImage(invite.authorImage)
                    .intoMediaView(avatarImageView)
        }

        authorTextView.text = ViewContextUtils.findActivity(this).getString(AppStrings.invite_author_format, invite.authorDisplayName)

        actionBarView.apply {
            titleTextView.setText(AppStrings.invite_prompt_title)

            // this@InviteView is needed because inside apply, this is the action bar.
            descriptionTextView.text = StringFormatter.format(ViewContextUtils.findActivity(this@InviteView).getString(AppStrings.invite_prompt_description), invite.authorDisplayName, invite.title)

            actionButtonPrimary.apply {
                setText(AppStrings.invite_accept_button)
                visibility = View.VISIBLE
                setOnClickListener {
                    // When login is required, the login prompt comes first and the invite is
                    // accepted in its callback.
                    if (AuthResult.isLoginRequired()) {
                        showLoginForInvite(ViewContextUtils.findActivity(this@InviteView), section, invite) {
                            acceptInvite(section, invite, onDismissed)
                        }
                    } else {
                        acceptInvite(section, invite, onDismissed)
                    }
                }
            }
            actionButtonSecondary.apply {
                visibility = View.VISIBLE
                setText(AppStrings.dismiss_button)
                setOnClickListener {
                    // Dismiss reports false straight away, with no accept request.
                    onDismissed(false)
                }
            }
        }
        // If the action bar has no params yet, addView gives it the MATCH_PARENT
        // MarginLayoutParams from generateDefaultLayoutParams.
        addView(actionBarView)
    }

    private fun acceptInvite(section: Section, invite: Invite, onResult: (Boolean) -> Unit) {
        // The primary button shows the in-progress text until the accept result arrives, then gets
        // its content back before the success flag is passed on.
        actionBarView.actionButtonPrimary.showLoading(
                resources.getString(AppStrings.invite_accept_in_progress))
        acceptContributorInvite(ViewContextUtils.findActivity(this), section, invite) { success ->
            actionBarView.actionButtonPrimary.showContent()
            onResult(success)
        }
    }
}
