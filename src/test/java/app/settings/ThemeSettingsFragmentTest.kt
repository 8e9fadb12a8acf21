package app.settings

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.CheckBoxPreference
import app.ads.ThemeManager
import app.res.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeSettingsFragmentTest {

    @Test
    fun choosingDarkChecksOnlyItKeepsItAndAppliesIt() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val fragment = ThemeSettingsFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val rows = (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it) as CheckBoxPreference }
        val dark = rows.single { it.title == activity.getString(R.string.theme_dark) }
        val light = rows.single { it.title == activity.getString(R.string.theme_light) }
        assertTrue(light.isChecked)

        dark.performClick()
        dark.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dark.isChecked)
        assertFalse(light.isChecked)
        assertEquals(ThemeManager.Mode.DARK, ThemeManager.currentMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }
}
