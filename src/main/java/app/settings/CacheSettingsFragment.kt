package app.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.ads.AlertDialogs
import app.ads.DebugLog
import app.res.AppStrings
import dialog.DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs

class CacheSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The location strings are the stored preference values, so renaming one strands values that
     * were saved before.
     */
    enum class CacheLocation(val location: String, @StringRes val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", AppStrings.cacheLocationExternal),
        INTERNAL_STORAGE("internal", AppStrings.cacheLocationInternal)
    }

    /**
     * The display name is both the entry label and the stored value, so changing the text breaks
     * lookup of saved sizes.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Preferences on this screen must go to the same file that FlipboardPrefs reads in the
        // companion getters.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addCacheLocationSection(context, screen)
        addCacheSizeSection(context, screen)
        addClearCacheSection(context, screen)
        setPreferenceScreen(screen)
    }

    private fun addCacheLocationSection(context: Context, screen: PreferenceScreen) {
        screen.X0(ListPreference(context).apply {
            E0("cache_location")
            P0(AppStrings.cacheLocationTitle)
            d1(AppStrings.cacheLocationTitle)
            l1(CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray())
            m1(CacheLocation.values().map { it.location }.toTypedArray())
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            // The default must match the fallback in getCacheLocation, so an unset preference
            // shows and behaves the same.
            v0(CacheLocation.EXTERNAL_STORAGE.location)
            C0(false)
        })
    }

    private fun addCacheSizeSection(context: Context, screen: PreferenceScreen) {
        screen.X0(ListPreference(context).apply {
            E0("cache_size")
            P0(AppStrings.cacheSizeTitle)
            d1(AppStrings.cacheSizeTitle)
            val cacheSizeValues = arrayOf(*CacheSize.values()).map {
                it.displayName
            }.toTypedArray()
            l1(cacheSizeValues)
            m1(cacheSizeValues)
            O0(ListPreference.SimpleSummaryProvider.getInstance())
            // The default matches the MB_128 fallback in getCacheSize.
            v0(CacheSize.MB_128.displayName)
            C0(false)
        })
    }

    private fun addClearCacheSection(context: Context, screen: PreferenceScreen) {
        screen.X0(Preference(context).apply {
            P0(AppStrings.clearCacheTitle)
            I0 {
                showClearCacheDialog(context, it)
            }
            C0(false)
        })
    }

    private fun showClearCacheDialog(context: Context, preference: Preference): Boolean {
        AlertDialogs.setTitleRes(DialogBuilder(context), AppStrings.clearCacheTitle)
            .setMessage(AppStrings.clearCacheMessage)
            .setPositiveButton(AppStrings.clearCacheConfirmButton) { dialogInterface, i ->
                clearCacheAndNotify(context, dialogInterface, i)
            }
            .setNegativeButton(AppStrings.cancelButton, null)
            .show()
        return true
    }

    private fun clearCacheAndNotify(context: Context, dialogInterface: DialogInterface, i: Int) {
        DebugLog.clearCache()
        // The toast asks for a restart; nothing here restarts the app.
        Toast.makeText(context, AppStrings.appRestartMessage, Toast.LENGTH_SHORT).show()
    }

    companion object {
        fun getCacheLocation(): CacheLocation {
            return FlipboardPrefs.getSharedPrefs().getString(
                "cache_location",
                CacheLocation.EXTERNAL_STORAGE.location
            )
                ?.let { id -> CacheLocation.values().find { it.location == id }  }
                ?: CacheLocation.EXTERNAL_STORAGE
        }
        fun getCacheSize(): CacheSize {
            return FlipboardPrefs.getSharedPrefs().getString(
                "cache_size",
                CacheSize.MB_128.displayName
            )
                ?.let { size -> CacheSize.values().find { it.displayName == size } }
                ?: CacheSize.MB_128
        }
        fun getSummary(): String {
            val resources = FlipboardManager.getInstance().getResources()
            // Gives for example "<internal label>, 128MB" for use as a summary line.
            return resources.getString(getCacheLocation().displayNameResId) + ", " + getCacheSize().displayName
        }
    }
}
