package flipboard.service

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import java.util.UUID

/**
 * The app's manager singleton: made once per process by the core start-up, then reached through
 * [instance].
 */
class FlipboardManager(val appContext: Context) {

    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    /** The signed-in user, or the anonymous one (uid "0") before an account exists. */
    val user = User(sharedPreferences.getString("uid", null) ?: "0")

    /** The client of the app's server, made on first use from the base URL in the settings. */
    val flapClient by lazy { FlapClient(FlapEnvironment.getBaseUrl()) { user.uid } }

    init {
        instance = this
    }

    /** An id made on first use and kept in the settings, so it stays the same across restarts. */
    fun getInstallationId(): String =
        sharedPreferences.getString("installation_id", null)
            ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("installation_id", it).apply() }

    companion object {
        @JvmStatic
        lateinit var instance: FlipboardManager
            private set

        val isInitialized: Boolean
            get() = ::instance.isInitialized
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun postOnMain(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    fun postDelayed(delayMillis: Long, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMillis)
    }

    /** Runs [block] at once on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Runs [block] on the main thread once the start-up work now queued there is done. */
    fun runAfterLaunch(block: () -> Unit) {
        mainHandler.post(block)
    }

    /** The typeface of the font family [name]; an unknown family gives the default one. */
    fun getTypeface(name: String): Typeface = Typeface.create(name, Typeface.NORMAL)

    /** True on a device that the system counts as low on memory, where costly effects are left out. */
    fun isLowPerformanceMode(): Boolean = appContext.getSystemService(ActivityManager::class.java).isLowRamDevice
}
