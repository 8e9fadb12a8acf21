/*
 * Hosts the settings screens under one toolbar. The launch intent's TargetScreen ordinal picks the
 * top-level fragment and its title. On the main screen, the title follows the preference that
 * opened a nested fragment and reverts when the back stack empties. After recreation, the fragment
 * manager restores the fragment and the title comes from saved state. Callers start it through the
 * companion functions, which launch it in a new task.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.ads.LocationPrompts
import app.res.AppStrings
import app.res.IdRes
import app.res.ResourceIds
import app.settings.AutoplaySettingsFragment
import app.settings.EditionSettingsFragment
import app.settings.PushNotificationSettingsFragment
import app.settings.SettingsFragment
import app.settings.WidgetSettingsFragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent

class FLPreferenceActivity : FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private lateinit var toolbar: FLToolbar

    /**
     * Called from the back-stack listener that onCreate registers only for the main screen.
     */
    private fun updateTitleWhenBackStackEmpty() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            toolbar.setTitle(AppStrings.settings)
        }
    }

    // Pops a nested settings screen before falling back to the default handling.
    override fun onSupportNavigateUp(): Boolean {
        // Returns false when there is no nested screen to pop.
        if (supportFragmentManager.popBackStackImmediate()) {
            return true
        }
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationPrompts.onActivityResult(this, requestCode, resultCode, "settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activity_preferences)
        toolbar = findViewById(IdRes.toolbar)
        toolbar.resetTitleSize()
        setSupportActionBar(toolbar)

        // Missing extras or a missing key fall back to Main. An out-of-range ordinal, for example
        // 7, gives null and takes the else branch like Main. Because ordinals are stored,
        // reordering the enum changes which screen existing intents open.
        val targetScreen: TargetScreen? = TargetScreen.values().getOrNull(intent.extras?.getInt(EXTRA_TARGET_SCREEN, TargetScreen.Main.ordinal) ?: TargetScreen.Main.ordinal)
        when (targetScreen) {
            TargetScreen.PushNotifications -> toolbar.setTitle(AppStrings.push_notifications)
            TargetScreen.Widget -> toolbar.setTitle(AppStrings.widget)
            TargetScreen.ReduceDataUsage -> toolbar.setTitle(AppStrings.reduce_data_usage)
            TargetScreen.RegionalEditions -> toolbar.setTitle(AppStrings.regional_editions)
            else -> {
                toolbar.setTitle(AppStrings.settings)
                // Registered on every onCreate, including recreation, because listeners do not
                // survive the activity.
                supportFragmentManager.addOnBackStackChangedListener {
                    updateTitleWhenBackStackEmpty()
                }
            }
        }

        // Only on first creation: after recreation the fragment manager restores the fragment, so
        // replacing it again would discard its state. The usage event is likewise sent once per
        // fresh entry.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(IdRes.fragment_container, when (targetScreen) {
                TargetScreen.PushNotifications -> PushNotificationSettingsFragment()
                TargetScreen.Widget -> WidgetSettingsFragment()
                TargetScreen.ReduceDataUsage -> AutoplaySettingsFragment()
                TargetScreen.RegionalEditions -> EditionSettingsFragment()
                else -> SettingsFragment()
            }).commit()

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            // Restores the title written in onSaveInstanceState, which may be a nested screen's
            // title.
            toolbar.setTitle(savedInstanceState.getCharSequence(SAVED_STATE_TITLE))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current title so a nested screen's title survives recreation.
        outState.putCharSequence(SAVED_STATE_TITLE, toolbar.title)
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Returning false lets the preference library perform its default fragment switch; this
        // method only sets the title first.
        toolbar.setTitle(pref.title)
        return false
    }

    override fun getScreenName(): String {
        return "settings"
    }

    enum class TargetScreen {
        Main,
        PushNotifications,
        Widget,
        ReduceDataUsage,
        RegionalEditions,
    }

    companion object {
        private const val SAVED_STATE_TITLE = "saved_state_title"
        private const val EXTRA_TARGET_SCREEN = "extra_target_screen"

        private fun createIntent(context: Context): Intent {
            return Intent(context, FLPreferenceActivity::class.java).apply {
                // The new-task flag allows starting from a non-activity context.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(createIntent(context))
        }

        @JvmStatic
        fun startWithTargetScreen(context: Context, targetScreen: TargetScreen) {
            val intent = createIntent(context)
            // Decoded back into a TargetScreen in onCreate.
            intent.putExtra(EXTRA_TARGET_SCREEN, targetScreen.ordinal)
            context.startActivity(intent)
        }
    }
}
