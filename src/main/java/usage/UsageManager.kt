/*
 * Supplies the library UsageManager with this app's version, product type and endpoint, and
 * serializes events through JsonUtils.mapper, one JSON text per event; the constructor also stores
 * itself in instance.
 */
package usage

import android.content.Context
import app.ads.CrashReporter
import flipboard.service.FlapEnvironment
import flipboard.toolbox.usage.UsageEvent
import json.JsonUtils
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.OutputStream

/** The app's usage manager: events go as JSON to the usage endpoint beside the app's server. */
class UsageManager(context: Context, httpClient: OkHttpClient) :
    flipboard.toolbox.usage.UsageManager(context, httpClient, logToServer = { e, message -> CrashReporter.logNonFatal(e, message) }) {

    // Computed once from the installed package: a missing versionName becomes an empty string, and
    // the long version code is cut to an Int.
    override val version: String = context.packageManager.getPackageInfo(context.packageName, 0).let {
        constructAppVersionString(it.versionName ?: "", it.longVersionCode.toInt(), false, false)
    }
    override val productType = UsageEvent.ProductType.flipboard
    // A getter, so the URL follows the current base URL each time it is read.
    override val usageUrl: String
        get() = FlapEnvironment.getBaseUrl() + "v1/usage"

    init {
        // instance is lateinit, so reading it before any UsageManager is constructed throws.
        instance = this
    }

    override fun serialize(usageEvent: Any): String = JsonUtils.mapper.toJson(usageEvent)

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        outputStream.write(serialize(usageEvent).toByteArray(Charsets.UTF_8))
    }

    /** Reads the cache: one event a line. */
    override fun readValues(inputStream: InputStream): List<UsageEvent> =
        inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.map { JsonUtils.mapper.fromJson(it, UsageEvent::class.java) }

    /** Nothing is kept of events once they are sent. */
    override fun onUsageEventsSent(usageEvents: List<UsageEvent>) {}

    companion object {
        @JvmStatic
        lateinit var instance: UsageManager
            private set
    }
}
