/*
 * Hosts one of several Presenter screens, chosen by an int extra that createIntent writes.
 * onCreate builds the matching presenter, picks a layout with or without a toolbar, and adds the
 * presenter's view to the generic container. Activity results and the screen name are then
 * delegated to that presenter.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import flipboard.gui.actionbar.FLToolbar
import app.account.ChangeEmailController
import app.account.UpdatePasswordView
import app.ads.CrashReporter
import app.res.R

class GenericActivity : FlipboardActivity() {
    private var presenter: Presenter? = null

    /**
     * A screen shown inside this activity. hasToolbar and isImmersive both default to true, and
     * getTitle is only applied when a toolbar is used.
     */
    interface Presenter {
        fun getPageName(): String
        fun getView(): View
        val hasToolbar: Boolean
            get() = true
        val isImmersive: Boolean
            get() = true
        fun getTitle(): String

        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra yields -1, which falls into the else branch.
        val type = intent.getIntExtra(EXTRA_TYPE, -1)
        val p = when(type) {
            TYPE_CHANGE_EMAIL->ChangeEmailController(this)
            TYPE_CHANGE_PASSWORD->UpdatePasswordView(this)
            else -> {
                CrashReporter.logNonFatal(IllegalArgumentException("Invalid presenter type for GenericActivity"))
                finish()
                return
            }
        }
        presenter = p
        if (p.hasToolbar) {
            setContentView(R.layout.activity_generic_with_toolbar)
            val toolbar = findViewById<FLToolbar>(R.id.toolbar_generic)
            setSupportActionBar(toolbar)
            // A blank title leaves the toolbar's own title unchanged.
            p.getTitle().takeIf { !it.isBlank() }?.let(toolbar::setTitle)
        } else {
            setContentView(R.layout.activity_generic)
        }
        // The back setting follows isImmersive, which defaults to true.
        backEnabled = p.isImmersive
        (findViewById<ViewGroup>(R.id.generic_container)).addView(p.getView())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null presenter means the activity already finished in onCreate, so the result is
        // ignored.
        presenter?.handleActivityResult(requestCode, resultCode, data)
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        const val TYPE_CHANGE_PASSWORD = 0
        const val TYPE_CHANGE_EMAIL = 1

        fun createIntent(activity: Context, type: Int): Intent {
            val i = Intent(activity, GenericActivity::class.java)
            i.putExtra(EXTRA_TYPE, type)
            return i
        }

        fun start(activity: Context, type: Int) {
            activity.startActivity(createIntent(activity, type))
        }
    }

    override fun getScreenName() = presenter?.getPageName() ?: "unknown_generic"
}
