/*
 * Shows a single fragment, AdsDebugFragment, under a toolbar with a fixed settings title. Because
 * the title never changes, no title state is saved. The companion's start function launches it in
 * a new task.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import app.settings.AdsDebugFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar

class PartnerAdsPreferenceActivity : FlipboardActivity() {
    private lateinit var toolbar: FLToolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activity_partner_ads_preferences)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleSize()
        setSupportActionBar(toolbar)
        toolbar.setTitle(AppStrings.settings)
        // There is no savedInstanceState check, so each creation, including recreation, replaces
        // the container's fragment with a fresh instance.
        supportFragmentManager.beginTransaction().replace(IdRes.fragment_container, AdsDebugFragment()).commit()
    }

    override fun getScreenName(): String {
        return "partner_ads_settings"
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PartnerAdsPreferenceActivity::class.java).apply {
                // The new-task flag lets start be called with a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        }
    }
}
