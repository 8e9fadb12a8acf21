/*
 * Loads the configuration file in the background and keeps its parsed settings in memory. load
 * runs fetch on an IO thread. fetch sends the stored ETag, so an unchanged file answers 304 and
 * the disk copy is reused, while a new body replaces both the disk copy and the tag.
 */
package flipboard.service

import android.content.Context
import app.ads.LauncherShortcuts
import flipboard.model.ConfigSetting
import io.reactivex.schedulers.Schedulers
import json.JsonUtils
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The app's configuration settings: the server's static file "config.json", kept in the app's files with its tag. */
object AppConfig {
    private const val FILE_NAME = "config.json"

    /**
     * Volatile because load assigns it on an IO thread while getConfig and settings read it from
     * any thread; the defaults hold until the first file is taken in.
     */
    @Volatile
    private var config = ConfigSetting()

    @JvmStatic
    fun getConfig(): ConfigSetting = config

    /**
     * Fetches the config on an IO thread and takes it in; a fetch that could not reach the server
     * keeps the copy held and is tried again later. The launcher entries follow the config.
     */
    @JvmStatic
    fun load(context: Context) {
        Schedulers.io().scheduleDirect {
            val fetch = fetch(File(context.filesDir, FILE_NAME))
            // A CachedFileFetch counts here too, so the disk copy is applied when the server can't
            // be reached; a null parse result keeps the settings already held.
            if (fetch is FileFetch) config = JsonUtils.fromJson(String(fetch.fileBytes), ConfigSetting::class.java) ?: config
            // The retry calls load again, so retries repeat every 15 minutes until a fetch comes
            // back without the flag.
            if (fetch.shouldScheduleRefetch) Schedulers.io().scheduleDirect({ load(context) }, 15, TimeUnit.MINUTES)
            if (fetch is FileFetch) LauncherShortcuts.updateLauncherAlias()
        }
    }

    /** The server's file when it changed (kept with its tag), the copy held when it did not or the server can't be reached, else nothing yet. */
    private fun fetch(file: File): ScheduledFetch {
        val prefs = FlipboardManager.instance.sharedPreferences
        val held = if (file.exists()) file.readBytes() else null
        val stale = held?.let { CachedFileFetch(it, true) } ?: RefetchingFetch()
        return try {
            val locale = Locale.getDefault()
            // The tag goes out only when a copy is on disk, since a 304 without one would leave
            // nothing to read.
            val eTag = if (held != null) prefs.getString("config_etag", null) else null
            val response = FlipboardManager.instance.flapClient.api.fetchStaticFile(FILE_NAME, eTag, null, locale.language, locale.toString()).execute()
            val body = response.body()
            when {
                response.code() == 304 && held != null -> CachedFileFetch(held, false)
                response.isSuccessful && body != null -> FileFetch(body.bytes(), false).also {
                    file.writeBytes(it.fileBytes)
                    // Stored only after the file is written, so a failed write skips the tag; a
                    // missing ETag header writes null, which removes the key and makes the next
                    // fetch ask for the whole file.
                    prefs.edit().putString("config_etag", response.headers()["ETag"]).apply()
                }
                else -> stale
            }
        } catch (e: IOException) {
            stale
        }
    }

    /** The same settings, as the pre-roll ad manager asks for them. */
    @JvmStatic
    fun settings(): ConfigSetting = config
}
