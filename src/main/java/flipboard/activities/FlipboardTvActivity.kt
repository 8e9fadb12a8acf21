/*
 * Thin host for FlipboardTvPresenter. It creates the presenter in onCreate, shows the presenter's
 * view, and forwards resume and pause to it with back handling disabled.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ik.FlipboardTvPresenter

class FlipboardTvActivity : FlipboardActivity() {
    private lateinit var flipboardTvPresenter: FlipboardTvPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        backEnabled = false
        flipboardTvPresenter = FlipboardTvPresenter(this, true)
        setContentView(flipboardTvPresenter.getView())
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.onResume(null, null)
    }

    override fun onPause() {
        // The presenter is paused before super.onPause, mirroring resume, which is forwarded after
        // super.onResume.
        flipboardTvPresenter.onPause()
        super.onPause()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }

    override fun getScreenName() = "flipboard_tv_home"
}
