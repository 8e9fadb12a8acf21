/*
 * Chooses a player type for a video URL and keeps a cached set of cookie strings from a fixed
 * endpoint. The set and its fetch time are stored in shared preferences. refreshDomains skips
 * refetching for a day while a non-empty set is cached, unless forced. Otherwise it fetches on the
 * IO scheduler and stores the result after switching to the main thread.
 */
package app.ads

import android.net.Uri
import flipboard.service.AppConfig
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardPrefs
import observers.ErrorHandler
import io.reactivex.rxjava3.core.Observable
import okhttp3.Request
import util.ObservableUtils
import java.io.IOException
import java.util.concurrent.TimeUnit

object VideoSourceManager {
    private val ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1)

    @JvmStatic
    fun isUserLoggedOut(): Boolean {
        // Counts as logged out only when the user is neither logged in nor has a login pending.
        return !FlipboardManager.instance.user.isLoggedIn && !FlipboardManager.instance.user.hasPendingLogin()
    }

    @Throws(IOException::class)
    private fun fetchCookieDomains(): Set<String> {
        val request = Request.Builder()
            .url("https://c.ms.app.example/c")
            .build()
        val domains = mutableSetOf<String>()
        // This is a blocking network call that must not run on the main thread; refreshDomains
        // runs it on IO. use closes the response afterwards.
        FlipboardManager.instance.networkManager.client.newCall(request).execute().use { response ->
            response.headers.values("Set-Cookie").forEach {
                if (it.contains("Domain=ms.app.example")) {
                    // Only the part before the first ';' is kept. For example, "a=b;
                    // Domain=ms.app.example; Path=/" becomes "a=b", and duplicates collapse in the
                    // set.
                    val domain = it.split(';')[0]
                    domains.add(domain)
                }
            }
        }
        return domains.toSet()
    }

    private fun storeCookieDomains(domains: Set<String>) {
        val prefsEditor = FlipboardPrefs.getPreferences().edit()
        prefsEditor.putStringSet("pref_key_ftv_c_set", domains)
        // The timestamp is written together with the set so that refreshDomains can throttle on
        // it.
        prefsEditor.putLong("pref_key_ftv_c_last_fetch_timestamp", System.currentTimeMillis())
        prefsEditor.apply()
    }

    fun getCachedDomains(): Set<String>? {
        // Returns null until a set has been stored.
        return FlipboardPrefs.getPreferences().getStringSet("pref_key_ftv_c_set", null)
    }

    /**
     * Requests a refresh of the cookies from the /c url and stores them.
     * Without force, a non-empty cache fetched within the last day is kept.
     *
     * @param force ignores throttle if true
     */
    fun refreshDomains(force: Boolean) {
        if (!FlipboardManager.instance.isLoggedIn) {
            return
        }

        val lastFetchTimestamp = FlipboardPrefs.getPreferences().getLong("pref_key_ftv_c_last_fetch_timestamp", 0)
        if (!force) {
            val cachedDomains = getCachedDomains()
            // An empty cache counts as stale even within the day. A non-empty set fetched 23 hours
            // ago is kept, while one fetched 25 hours ago is refetched.
            if (cachedDomains != null && cachedDomains.isNotEmpty()
                && System.currentTimeMillis() - lastFetchTimestamp < ONE_DAY_MILLIS
            ) {
                return
            }
        }
        val request = Observable.fromCallable<Set<String>> { fetchCookieDomains() }
        // On an error nothing is stored, so the previous set and timestamp remain and the error
        // goes to ErrorHandler.
        ObservableUtils.observeOnMain<Set<String>>(ObservableUtils.subscribeOnIo(request)).doOnNext {
            storeCookieDomains(it)
        }.subscribe({}, ErrorHandler<Set<String>>()::onError)
    }

    /**
     * Determine a video source (and thereby a video player).
     *
     * @param videoUrl the video url
     * @param service  the name of the video's service
     */
    fun resolveVideoSource(videoUrl: String?, service: String?, h264Url: String?): VideoPlayerType {
        if (videoUrl == null) {
            return VideoPlayerType.INVALID
        }

        val uri = Uri.parse(videoUrl)
        val host = uri.host
        val path = uri.path
        // A YouTube match wins over every other rule, including a present h264Url.
        val isYoutubeUrl = "youtube" == service || host?.contains("youtube.com") == true

        if (isYoutubeUrl) {
            // Mode 1 maps to the app and 2 to the API; any other value, such as 0, falls back to
            // the webview.
            return when (YoutubePlayerPreference.getPlayerMode()) {
                1 -> VideoPlayerType.YOUTUBE_APP
                2 -> VideoPlayerType.YOUTUBE_API
                else -> VideoPlayerType.YOUTUBE_WEBVIEW
            }
        }

        // The order matters: an h264 URL wins, then a path ending in an allowed extension, then
        // hosts containing "app.example" are rejected, and anything else plays in a webview.
        return when {
            h264Url != null -> VideoPlayerType.NATIVE
            // A null path never matches. If the configured list holds ".mp4", then ".../clip.mp4"
            // plays natively.
            AppConfig.getConfig().allowedVideoFileExtensions.any { path != null && path.endsWith(it) } -> VideoPlayerType.NATIVE
            host?.contains("app.example") == true -> VideoPlayerType.INVALID
            else -> VideoPlayerType.WEBVIEW
        }
    }

    /**
     * Kind of player for a video, with its usage name.
     */
    enum class VideoPlayerType(val usageName: String) {
        NATIVE("watchview"),
        YOUTUBE_API("youtubeApi"),
        YOUTUBE_APP("youtubeApp"),
        YOUTUBE_WEBVIEW("youtubeWebview"),
        WEBVIEW("webview"),
        INVALID("invalid")
    }

}
