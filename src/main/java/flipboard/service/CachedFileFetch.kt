/*
 * Hands already loaded file bytes and the refetch flag straight to FileFetch.
 */
package flipboard.service

internal class CachedFileFetch internal constructor(fileBytes: ByteArray, shouldScheduleRefetch: Boolean) : FileFetch(fileBytes, shouldScheduleRefetch)
