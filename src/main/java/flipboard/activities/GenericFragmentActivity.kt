/*
 * Reads the title and type extras, shows the title in the toolbar, and on a first creation places
 * the fragment for that type into the container. RequestLogsFragment and LegalFragment are plain
 * lists defined here. LegalFragment hands its rows to ActivityNavigator.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import androidx.fragment.app.ListFragment
import app.res.IdRes
import app.res.ResourceIds
import app.account.LicensesFragment
import app.account.ContributorsFragment
import app.settings.AppSettingsFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.io.RequestLogs
import flipboard.service.AppConfig
import flipboard.util.ActivityNavigator

/**
 * Hosts one fragment picked by the integer type extra under a toolbar showing the given title;
 * see TYPE_WEB_PAGE, TYPE_LICENSES, TYPE_ACCOUNT_SETTINGS (its page PAGE_LEGAL) and TYPE_REQUEST_LOGS.
 */
class GenericFragmentActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceIds.activity_preferences)
        val toolbar = findViewById<FLToolbar>(IdRes.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitle(intent.getStringExtra(EXTRA_TITLE))
        // Only on a first creation: after a configuration change the fragment manager restores the
        // fragment already in place, and replacing it would swap in a fresh copy.
        if (savedInstanceState == null) {
            val fragment: Fragment = when (intent.getIntExtra(EXTRA_TYPE, -1)) {
                // createIntent with page 1 gives LegalFragment; any other number, not only 0,
                // gives AppSettingsFragment.
                TYPE_ACCOUNT_SETTINGS -> if (intent.getIntExtra(EXTRA_PAGE, 0) == PAGE_LEGAL) LegalFragment() else AppSettingsFragment()
                TYPE_REQUEST_LOGS -> RequestLogsFragment()
                // A missing URL or source becomes an empty string rather than null.
                TYPE_WEB_PAGE -> FLWebViewFragment.newInstance(intent.getStringExtra(EXTRA_URL) ?: "", intent.getStringExtra(EXTRA_NAV_FROM) ?: "")
                TYPE_LICENSES -> LicensesFragment.newInstance()
                // The contributors screen brings its own toolbar.
                TYPE_CONTRIBUTORS -> ContributorsFragment.newInstance(intent.getStringExtra(EXTRA_SECTION_ID)).also { toolbar.visibility = android.view.View.GONE }
                else -> {
                    // A missing type reads as -1 and, like any unknown type, matches no constant,
                    // so the screen closes with no fragment.
                    finish()
                    return
                }
            }
            supportFragmentManager.beginTransaction().replace(IdRes.fragment_container, fragment).commit()
        }
    }

    override fun getScreenName(): String = "generic_fragment"

    /** The URLs of the app's latest requests, newest first. */
    class RequestLogsFragment : ListFragment() {
        override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // A request without a URL shows as an empty row.
            listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, RequestLogs.recentRequests().map { it.url ?: "" })
        }
    }

    /** The legal pages: the terms of use and the privacy policy that the configuration names, and the licences. */
    class LegalFragment : ListFragment() {
        private val titles = listOf(app.res.R.string.terms_of_use, app.res.R.string.privacy_policy, app.res.R.string.open_source_licenses)

        override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Rows follow the order of titles, which onListItemClick relies on by position.
            listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, titles.map(::getString))
        }

        override fun onListItemClick(list: android.widget.ListView, view: android.view.View, position: Int, id: Long) {
            val config = AppConfig.getConfig()
            when (position) {
                // Positions 0 and 1 open the configured URLs under their row titles; position 2,
                // and any other, opens the credits.
                0 -> ActivityNavigator.showWebPage(requireContext(), getString(titles[0]), config.termsOfUseURLString, "settings")
                1 -> ActivityNavigator.showWebPage(requireContext(), getString(titles[1]), config.privacyPolicyURLString, "settings")
                else -> ActivityNavigator.showCredits(requireActivity() as FlipboardActivity, "settings")
            }
        }
    }

    companion object {
        /** The account settings' page of legal pages; page 0 is the settings themselves. */
        private const val PAGE_LEGAL = 1
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_TYPE = "extra_fragment_type"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_PAGE = "extra_page"
        const val EXTRA_URL = "extra_url"
        const val TYPE_WEB_PAGE = 0
        const val TYPE_LICENSES = 1
        const val TYPE_ACCOUNT_SETTINGS = 2
        const val TYPE_REQUEST_LOGS = 3
        const val TYPE_CONTRIBUTORS = 4
        const val EXTRA_SECTION_ID = "extra_section_id"

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, title: String, type: Int, navFrom: String, page: Int = 0): Intent {
            return Intent(context, GenericFragmentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_NAV_FROM, navFrom)
                .putExtra(EXTRA_PAGE, page)
        }
    }
}
