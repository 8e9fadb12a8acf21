/*
 * Shows a full-screen table of contents through TocPresenter and closes as soon as a section is
 * picked. Its expanded, title, sort and filter state lives in a ViewModel obtained from
 * ViewModelProvider. launch stores the caller's origin in an extra, and onCreate passes it on to
 * the presenter.
 */
package flipboard.tv

import app.account.ActivityStateViewModel
import ads.isPremium
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import flipboard.activities.FlipboardActivity
import app.res.AppIntegers
import toc.TocPresenter
import app.ads.ViewContextUtils

class FlipboardTvTocActivity : FlipboardActivity() {
    /**
     * Starts collapsed, with an empty title, the user's own order and no filter.
     */
    class TocViewModel : ActivityStateViewModel(), TocPresenter.State {
        override var expanded: Boolean = false
        override var title: CharSequence = ""
        override var sortOrder: TocPresenter.SortOrder = TocPresenter.SortOrder.USER_DEFINED
        override var filter: TocPresenter.Filter = TocPresenter.Filter.ALL

    }

    /**
     * ViewModelProvider scoped to this activity returns the same instance each time, and
     * createViewModel hands that instance to the base class.
     */
    private val viewModel: TocViewModel by lazy {
        ViewModelProvider(this).get(TocViewModel::class.java)
    }

    val tocView: TocPresenter by lazy {
        // Reordering and the following header are off for this screen.
        TocPresenter(this, viewModel, true, onSectionSelected = {
            finish()
        }, sectionCellPadding = ViewContextUtils.getDrawable(this, AppIntegers.tocDrawable), showFollowingHeader = false,
                allowReordering = false, isFullScreen = true, isPremium = { it.isPremium() })
    }

    companion object Launcher {
        fun launch(context: Context, navFrom: String) {
            val intent = Intent(context, FlipboardTvTocActivity::class.java)
            intent.putExtra("extra_nav_from", navFrom)
            context.startActivity(intent)
        }
    }

    override fun createViewModel(): TocViewModel = viewModel

    override fun getScreenName() = "flipboard_tv_toc"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(tocView.view)
        // The presenter is started after its view is attached, and "unknown" is used when no
        // origin extra was passed.
        tocView.start(null, intent.getStringExtra("extra_nav_from") ?: "unknown")
    }
}
