package flipboard.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import okhttp3.OkHttpClient

/** The device's network as the app sees it, and the HTTP client its downloads share. */
class NetworkManager(private val context: Context) {
    val client = OkHttpClient()

    fun isConnected(): Boolean {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /* What the feed updater reads. */
    /** On a mobile network with the mobile data setting at "ondemand": nothing is fetched unasked. */
    val isOnDemandData: Boolean
        get() {
            val connectivity = context.getSystemService(ConnectivityManager::class.java)
            val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                FlipboardManager.instance.sharedPreferences.getString("mobile_data", null) == "ondemand"
        }
}
