/*
 * Reports the device's connectivity through the system ConnectivityManager, holds the one
 * OkHttpClient (with request logging) that downloads share, and keeps the user's mobile data
 * setting. Each check asks the system afresh about the active network, so nothing is cached
 * between calls. The mobile data setting is the "mobile_data" preference, which isPaused and
 * isOnDemandData combine with the network's kind to decide whether downloads wait. At construction
 * it listens for any network with internet so that stored usage events can be sent.
 */
package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import flipboard.io.RequestLogs
import flipboard.toolbox.usage.UsageEvent
import okhttp3.OkHttpClient

/** The device's network as the app sees it, and the HTTP client its downloads share. */
class NetworkManager(private val context: Context) {
    /**
     * Built once per NetworkManager and shared, so downloads reuse its connections and all pass
     * through the RequestLogs interceptor.
     */
    val client = OkHttpClient.Builder().addInterceptor(RequestLogs).build()

    init {
        // Usage events kept while the device was offline go out when a connection returns.
        val online = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // The callback stays registered for the life of the object; onAvailable may fire on a
        // system thread.
        connectivity.registerNetworkCallback(online, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = UsageEvent.networkBecameAvailable()
        })
    }

    fun isConnected(): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // No active network, or none the system describes, counts as offline.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // The network as the issue report and the data settings read it
    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)

    /**
     * False whenever there is no active network, since the null check falls through to false.
     */
    private fun hasTransport(transport: Int) =
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.hasTransport(transport) == true

    fun isWifi(): Boolean = hasTransport(NetworkCapabilities.TRANSPORT_WIFI)

    fun isMetered(): Boolean = connectivity.isActiveNetworkMetered

    fun isAvailable(): Boolean = connectivity.activeNetwork != null

    /**
     * The order decides the answer: a network with both Wi-Fi and cellular transports reports
     * "wifi".
     */
    fun networkType(): String = when {
        !isAvailable() -> "none"
        isWifi() -> "wifi"
        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
        else -> "other"
    }

    /** How much the app downloads over mobile data (pref "mobile_data"): enabled, ondemand_video_only, ondemand or disabled. */
    fun reduceDataUseSetting(): String = FlipboardPrefs.getPreferences().getString("mobile_data", null) ?: "enabled"

    fun setReduceDataUseSetting(setting: String) {
        // apply() writes in the background; later reads of reduceDataUseSetting already see the
        // new value.
        FlipboardPrefs.getPreferences().edit().putString("mobile_data", setting).apply()
    }

    /** Downloads wait: a metered network while the setting turns mobile data off. */
    fun isPaused(): Boolean = isMetered() && reduceDataUseSetting() == "disabled"
    /* What the feed updater reads. */
    /** On a mobile network with the mobile data setting at "ondemand": nothing is fetched unasked. */
    val isOnDemandData: Boolean
        get() {
            // Reads the same "mobile_data" preference as reduceDataUseSetting, but an unset value
            // counts as not "ondemand" here.
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
            // Checks the cellular transport rather than metering, so a metered Wi-Fi network never
            // counts as on-demand.
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                FlipboardManager.instance.sharedPreferences.getString("mobile_data", null) == "ondemand"
        }
}
