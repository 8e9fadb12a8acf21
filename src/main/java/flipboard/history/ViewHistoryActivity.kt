/*
 * Hosts the view-history screen and hands nearly all work to a ViewHistoryPresenter built in
 * onCreate from the history section, the shared CarouselModel and the navigation source. The
 * presenter's active state follows the lifecycle: it is active after creation and on resume,
 * inactive on pause, and destroyed after the activity.
 */
package flipboard.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.history.CarouselModel
import app.history.ViewHistoryHelper
import app.history.ViewHistoryPresenter
import flipboard.activities.FlipboardActivity

class ViewHistoryActivity : FlipboardActivity() {
    /**
     * Lazy, so that the presenter and createViewModel get the same ViewModelProvider instance
     * scoped to this activity.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(CarouselModel::class.java)
    }
    private lateinit var viewHistoryPresenter: ViewHistoryPresenter

    companion object Launcher {
        /**
         * Stores navFrom under the same extra key that onCreate reads back.
         */
        fun start(context: Context, navFrom: String) {
            val intent = Intent(context, ViewHistoryActivity::class.java).apply {
                putExtra("flipboard_nav_from", navFrom)
            }
            context.startActivity(intent)
        }
    }

    override fun getScreenName(): String? {
        return "view_history"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra is reported as unknown.
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "unknown"
        viewHistoryPresenter = ViewHistoryPresenter(this, ViewHistoryHelper.getViewHistorySection(this), viewModel, navFrom)
        setBottomSheetEnabled(true)
        // The presenter's anchor view becomes the content before onViewReady receives the saved
        // state.
        setContentView(viewHistoryPresenter.snackbarAnchor)
        viewHistoryPresenter.onViewReady(savedInstanceState)
        viewHistoryPresenter.setActive(true, true)
    }

    override fun createViewModel(): CarouselModel {
        return viewModel
    }

    override fun onBackPressed() {
        // While the presenter reports an active search, the press is not passed on, so the
        // activity stays open.
        if (!viewHistoryPresenter.isSearchActive()) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewHistoryPresenter.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        viewHistoryPresenter.setActive(false, true)
    }

    override fun onResume() {
        super.onResume()
        viewHistoryPresenter.setActive(true, true)
    }
}
