package flipboard.activities

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import util.StringFormatter
import flipboard.preference.PartnerAdsPreferenceActivity
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.util.ActivityNavigator
import app.ads.WebLinkOpener
import app.res.R
import push.FlipboardFcmHandler

class AboutActivity : FlipboardActivity() {
    /**
     * Number of strokes in the gesture so far. It goes up on each ACTION_DOWN and returns to 0
     * when a stroke fails its stage.
     */
    private var tapStage: Int = 0
    private var touchStartX: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()

    override fun getScreenName(): String {
        return "about"
    }

    /**
     * On ACTION_UP each stroke must match its stage or the count resets. Stage 1 needs a downward
     * swipe of over 400 px with under 50 px of sideways drift. Stages 2 and 3 need a rightward
     * swipe of over 100 px with under 50 px of vertical drift. Example: down at (100, 200) and up
     * at (120, 700) drifts 20 and drops 500, so stage 1 passes.
     */
    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        when (me.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapStage += 1
                touchStartX = me.x
                touchStartY = me.y
            }
            MotionEvent.ACTION_UP -> {
                if (tapStage == 1 && Math.abs(me.x - touchStartX) < 50 && me.y > touchStartY + 400) {
                    // Stage 1 still reaches the views, and tapStage stays 1, so the next down
                    // makes it 2.
                    return super.dispatchTouchEvent(me)
                }
                if (tapStage == 2 && Math.abs(me.y - touchStartY) < 50 && me.x > touchStartX + 100) {
                    // Returns without resetting, so the next stroke counts as stage 3.
                    return true
                }
                if (tapStage == 3 && Math.abs(me.y - touchStartY) < 50 && me.x > touchStartX + 100) {
                    WebLinkOpener.openUrl(
                        this,
                        "https://short.example/about-android"
                    )
                }
                // Past stage 1, any finished stroke, matched or not, clears the count and is
                // consumed.
                if (tapStage > 1) {
                    tapStage = 0
                    return true
                }
                tapStage = 0
            }
        }
        // While tapStage is above 1, every event is swallowed, including the down that starts
        // stages 2 and 3, so the views never see those strokes.
        return if (tapStage > 1) true else super.dispatchTouchEvent(me)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips building the screen if the base onCreate has already begun finishing the activity.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.activity_about)

        val version = findViewById<View>(R.id.cover_version_text) as TextView
        val copyright = findViewById<View>(R.id.about_cover_copyright_text) as TextView
        val store = findViewById<View>(R.id.about_cover_store_text) as TextView
        val osInfo = findViewById<View>(R.id.build_info_text) as TextView
        val buildInfo = findViewById<View>(R.id.term_info_text) as TextView
        val startTime = findViewById<View>(R.id.about_cover_startup_time) as TextView

        val partnerAdsView = findViewById<View>(R.id.partner_ads_row)
        if (FlipboardManager.instance.isDebugBuild()) {
            partnerAdsView.setOnLongClickListener { v -> onPartnerAdsLongClick(partnerAdsView, v) }
        }

        version.text = StringFormatter.format("%s %s", getString(R.string.app_name), FlipboardManager.instance.appVersionName)
        copyright.text = StringFormatter.format("%s", getString(R.string.about_activity_copyright))
        store.text = "${FlipboardManager.instance.appVersionCode}, store"
        osInfo.text = FlipboardManager.instance.osVersion()
        // The build info view is hidden from inside the fetchToken callback; nothing here sets its
        // text.
        FlipboardFcmHandler.fetchToken { buildInfo.visibility = View.GONE }
        val accountInfoText = FlipboardManager.instance.user.uid

        startTime.visibility = View.GONE

        findViewById<View>(R.id.term_of_use).setOnClickListener { onTermsClick(this, it) }
        findViewById<View>(R.id.privacy_policy).setOnClickListener { onPrivacyClick(this, it) }
        findViewById<View>(R.id.libraries).setOnClickListener { onCreditsClick(this, it) }
    }

    private fun onPartnerAdsLongClick(partnerAdsView: View, v: View): Boolean {
        val context = partnerAdsView.context
        PartnerAdsPreferenceActivity.start(context)
        return true
    }

    private fun onTermsClick(activity: AboutActivity, view: View) {
        ActivityNavigator.showWebPage(
            activity,
            activity.getString(R.string.terms_of_use),
            AppConfig.getConfig().termsOfUseURLString,
            "about"
        )
    }

    private fun onPrivacyClick(activity: AboutActivity, view: View) {
        ActivityNavigator.showWebPage(
            activity,
            activity.getString(R.string.privacy_policy),
            AppConfig.getConfig().privacyPolicyURLString,
            "about"
        )
    }

    private fun onCreditsClick(activity: AboutActivity, view: View) {
        ActivityNavigator.showCredits(activity, "about")
    }
}
