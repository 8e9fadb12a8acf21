/*
 * Provides one lazily built DataCache, shared by every caller and stored through Gson in the app's
 * user-data-cache directory, which is created on first access.
 */
@file:JvmName("UserDataCache")

package flipboard.io

import flipboard.service.FlipboardManager
import gk.DataCache
import gk.FileStore
import com.google.gson.Gson
import java.io.File

private val lazyCache by lazy {
    File(FlipboardManager.instance.appContext.filesDir, "user-data-cache").let { directory ->
        directory.mkdir()
        val fileStore = FileStore(directory, Gson())
        DataCache(fileStore)
    }
}

/**
 * Gives access to the cached user data.
 */
fun getUserDataCache(): DataCache = lazyCache
