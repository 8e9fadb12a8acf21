package flipboard.service

/**
 * A fetch that has the file's bytes: fresh from the server, or (as [CachedFileFetch]) the copy
 * already held.
 */
open class FileFetch internal constructor(val fileBytes: ByteArray, shouldScheduleRefetch: Boolean) : ScheduledFetch(shouldScheduleRefetch)
