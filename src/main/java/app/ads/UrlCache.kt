package app.ads

import android.content.Context
import android.util.Pair
import app.settings.CacheSettingsFragment
import app.settings.CacheSettingsFragment.CacheLocation
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import flipboard.service.FlipboardManager
import reactive.AdIdResult
import java.io.File
import java.io.IOException
import io.reactivex.Observable
import util.MathUtils
import util.subscribeOnIo

/**
 * Downloads url to a local Cache.
 * Allows to read from that cache any time.
 */
object UrlCache {

    private const val cacheDirName = "download-cache"

    /**
     * Max cache size is 32 Mb.
     */
    private const val sizeLimit: Int = 32 * 1024 * 1024

    /**
     * Lazy create cache.
     */
    private val cache by lazy {
        // The old location's directory is removed once launch finishes, so switching storage
        // location discards the previous cache instead of leaving it on disk.
        val cacheDir = FlipboardManager.instance.appContext.resolveCacheDir(cacheDirName, deleteOldCache = true)
        Cache(cacheDir, sizeLimit.toLong())
    }

    /**
     * Cache aware okhttp client.
     */
    private val client: OkHttpClient by lazy {
        FlipboardManager.instance.networkManager.client.newBuilder().apply {
            interceptors().add(UserAgentHeaderInterceptor())
            addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val request = chain.request()
                    val httpUrl = request.url.toString()
                    // Rebuilds the request with the same URL string, so the request goes on
                    // unchanged apart from what the builder normalises.
                    return chain.proceed(request.newBuilder().url(httpUrl).build())
                }
            })

            // Responses from this client are stored in and served from the shared 32 MB cache,
            // which readCached and hasCached also read through.
            cache(cache)
        }.build()
    }

    /**
     * Clear any existing cached data.
     */
    @JvmStatic
    fun clearCache() {
        cache.evictAll()
    }

    /**
     * Download bytes in the background.
     * Returns them together with their content type.
     */
    @JvmStatic
    fun fetchBytesAsync(url: String): Observable<AdIdResult<Pair<ByteArray, String>>> {
        return Observable.just(url)
            .subscribeOnIo()
            .flatMap { fetchBytesAsyncWith(it, client) }
    }

    /**
     * Download bytes in the background using provided [client].
     * Returns them together with their content type.
     */
    fun fetchBytesAsyncWith(url: String, client: OkHttpClient): Observable<AdIdResult<Pair<ByteArray, String>>> {
        return Observable.just(url)
            .subscribeOnIo()
            .map { AdIdResult(downloadBytes(it, client)) }
    }

    /**
     * Returns null on a non-2xx status, a missing body or an IOException; callers get an
     * AdIdResult wrapping null in those cases.
     */
    private fun downloadBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var bytes: ByteArray
        var mediaTypeString: String
        try {
            val response = client.newCall(Request.Builder().url(url).build()).execute()
            if (!response.isSuccessful) {
                return null
            }

            val body = response.body ?: return null
            bytes = body.bytes()
            // String interpolation turns a missing content type into the text "null" rather than a
            // null value.
            mediaTypeString = "${body.contentType()}"
            body.close()
        } catch (e: IOException) {
            FlipLogger.MAIN.debug("%s %-E", "getBytes failed for url: $url", e)
            return null
        }
        return Pair(bytes, mediaTypeString)
    }

    /**
     * Picks the cache directory named [cacheDirName] and, if [deleteOldCache] is set,
     * deletes the directory that was not picked.
     */
    fun Context.resolveCacheDir(cacheDirName: String, deleteOldCache: Boolean): File {
        // The user's storage choice only wins when an external directory exists and can be read;
        // otherwise internal storage is used.
        val currentCacheLocation: CacheSettingsFragment.CacheLocation = CacheSettingsFragment.getCacheLocation()
        val internalCacheDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val oldExternalCacheDir = getExternalFilesDir(cacheDirName)
        var externalCacheDir: File? = null
        val isOldExternalDirPresent = oldExternalCacheDir != null && oldExternalCacheDir.canRead()
        if (isOldExternalDirPresent) {
            externalCacheDir = oldExternalCacheDir
        }
        val cacheDir = if (externalCacheDir == null || currentCacheLocation === CacheLocation.INTERNAL_STORAGE) {
            // no readable external directory or internal storage chosen - use the internal directory
            internalCacheDir
        } else {
            externalCacheDir
        }
        // the directory that is not used; may be null when there is no external directory
        val oldCacheDir = if (cacheDir === internalCacheDir) externalCacheDir else internalCacheDir
        if (deleteOldCache) {
            FlipboardManager.instance.runAfterLaunch {
                MathUtils.deleteDir(oldCacheDir)
            }
        }
        return cacheDir
    }

    /**
     * Get from cache the best match for the provided [url].
     * Returns null if no match is available.
     */
    @JvmStatic
    fun readCached(url: String): Pair<ByteArray, MediaType?>? {
        val client = client
        return readCachedFrom(url, client)
    }

    fun readCachedFrom(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {
        try {
            // FORCE_CACHE never goes to the network; a miss comes back as an unsuccessful response
            // with an empty body, which the emptiness check below turns into null.
            val response = client.newCall(Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url).build()).execute()
            val body = response.body ?: return null
            val bytes = body.bytes()
            body.close()
            // An empty cached body is treated the same as no match.
            if (bytes.isNotEmpty()) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            FlipLogger.MAIN.debug("%s %-E", "getFromCache failed for url: $url", e)
        }

        return null
    }

    /**
     * Fetch a response body and wrap it in a subscribable.
     */
    fun fetchBodyAsync(url: String, client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url)
            .subscribeOnIo()
            .map {
                // The body is returned unread and open; the subscriber must consume and close it.
                try {
                    val request = Request.Builder().url(it).build()
                    client.newCall(request)
                        .execute()
                        .body
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
            }
    }

    fun hasCached(url: String, client: OkHttpClient): Boolean {
        try {
            // A cache miss under FORCE_CACHE gives an unsuccessful response, so isSuccessful tells
            // whether the URL is cached.
            val response = client.newCall(Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url).build()).execute()
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            FlipLogger.MAIN.debug("%s %-E", "hasInCache failed for url: $url", e)
        } catch (iae: IllegalArgumentException) {
            FlipLogger.MAIN.debug("%s %-E", "hasInCache failed for url: $url", iae)
        }

        return false
    }
}
