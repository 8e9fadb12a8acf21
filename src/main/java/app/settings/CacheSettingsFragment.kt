/*
 * Builds a settings screen in code with two list choices, cache location and cache size, plus a
 * clear-cache entry that asks for confirmation first. Each list stores a plain string under its
 * key. The companion getters read those strings back through FlipboardPrefs and map them onto the
 * enums, so the strings written here and the enum fields they are matched against must stay in
 * step. getSummary joins both current choices into one line of text.
 */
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
import app.ads.DebugLog
import app.res.AppStrings
import com.google.android.material.dialog.MaterialAlertDialogBuilder as DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs

class CacheSettingsFragment : PreferenceFragmentCompat() {
    /**
     * location is the string stored in preferences and matched by getCacheLocation;
     * displayNameResId is only shown to the user.
     */
    enum class CacheLocation(val location: String, @StringRes val displayNameResId: Int) {
        EXTERNAL_STORAGE("external", AppStrings.cacheLocationExternal),
        INTERNAL_STORAGE("internal", AppStrings.cacheLocationInternal)
    }

    /**
     * displayName serves as both the label and the stored value, so renaming one makes earlier
     * saved choices fall back to MB_128 in getCacheSize.
     */
    enum class CacheSize(val sizeMegabytes: Int, val displayName: String) {
        MB_32(32, "32MB"),
        MB_64(64, "64MB"),
        MB_128(128, "128MB"),
        MB_256(256, "256MB"),
        MB_512(512, "512MB")
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Selects the shared preferences file the list choices are written to; it is set before
        // any preference is created and attached to the screen.
        preferenceManager.setSharedPreferencesName("flipboard_settings")
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addCacheLocationSection(context, screen)
        addCacheSizeSection(context, screen)
        addClearCacheSection(context, screen)
        setPreferenceScreen(screen)
    }

    private fun addCacheLocationSection(context: Context, screen: PreferenceScreen) {
        screen.addPreference(ListPreference(context).apply {
            setKey("cache_location")
            setTitle(AppStrings.cacheLocationTitle)
            setDialogTitle(AppStrings.cacheLocationTitle)
            // Entries and entry values come from the same enum order, so label i always pairs with
            // location i.
            setEntries(CacheLocation.values().map { getString(it.displayNameResId) }.toTypedArray())
            setEntryValues(CacheLocation.values().map { it.location }.toTypedArray())
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            setDefaultValue(CacheLocation.EXTERNAL_STORAGE.location)
            setIconSpaceReserved(false)
        })
    }

    private fun addCacheSizeSection(context: Context, screen: PreferenceScreen) {
        screen.addPreference(ListPreference(context).apply {
            setKey("cache_size")
            setTitle(AppStrings.cacheSizeTitle)
            setDialogTitle(AppStrings.cacheSizeTitle)
            val cacheSizeValues = arrayOf(*CacheSize.values()).map {
                it.displayName
            }.toTypedArray()
            setEntries(cacheSizeValues)
            setEntryValues(cacheSizeValues)
            setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            // The default is the string "128MB", which is what gets stored until the user picks
            // another size.
            setDefaultValue(CacheSize.MB_128.displayName)
            setIconSpaceReserved(false)
        })
    }

    private fun addClearCacheSection(context: Context, screen: PreferenceScreen) {
        screen.addPreference(Preference(context).apply {
            setTitle(AppStrings.clearCacheTitle)
            setOnPreferenceClickListener {
                showClearCacheDialog(context, it)
            }
            setIconSpaceReserved(false)
        })
    }

    private fun showClearCacheDialog(context: Context, preference: Preference): Boolean {
        DialogBuilder(context).setTitle(AppStrings.clearCacheTitle)
            .setMessage(AppStrings.clearCacheMessage)
            .setPositiveButton(AppStrings.clearCacheConfirmButton) { dialogInterface, i ->
                clearCacheAndNotify(context, dialogInterface, i)
            }
            .setNegativeButton(AppStrings.cancelButton, null)
            .show()
        // Returning true marks the click as handled.
        return true
    }

    private fun clearCacheAndNotify(context: Context, dialogInterface: DialogInterface, i: Int) {
        DebugLog.clearCache()
        Toast.makeText(context, AppStrings.appRestartMessage, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Example: a stored "internal" maps to INTERNAL_STORAGE, while a missing key, null, or any
         * string no enum has yields EXTERNAL_STORAGE.
         */
        fun getCacheLocation(): CacheLocation {
            return FlipboardPrefs.getPreferences().getString(
                "cache_location",
                CacheLocation.EXTERNAL_STORAGE.location
            )
                ?.let { id -> CacheLocation.values().find { it.location == id }  }
                ?: CacheLocation.EXTERNAL_STORAGE
        }
        fun getCacheSize(): CacheSize {
            return FlipboardPrefs.getPreferences().getString(
                "cache_size",
                CacheSize.MB_128.displayName
            )
                ?.let { size -> CacheSize.values().find { it.displayName == size } }
                ?: CacheSize.MB_128
        }
        /**
         * Takes resources from the app context rather than a fragment, so it works from the
         * companion; a result looks like the localized location name followed by ", 64MB".
         */
        fun getSummary(): String {
            val resources = FlipboardManager.instance.appContext.resources
            return resources.getString(getCacheLocation().displayNameResId) + ", " + getCacheSize().displayName
        }
    }
}
