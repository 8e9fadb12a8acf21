/*
 * Batches usage events and posts them to the subclass's usageUrl, and keeps batches that fail to
 * send in a local file until the network returns. submit pushes each event onto eventBus. The
 * pipeline built in init collects events until the bus has been quiet for GROUPING_TIME, then
 * deflate turns the batch into a compressed form body and upload enqueues an HTTP POST. A failed
 * call or a non-success response appends the batch to the cache file through addToCache.
 * networkBecameAvailable reads and deletes that file on an IO thread and sends its contents
 * through the same deflate and upload path.
 */
package flipboard.toolbox.usage

import android.content.Context
import io.reactivex.schedulers.Schedulers
import observers.ErrorHandler
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import io.reactivex.Observable
import util.EncodingUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {},
        private val logToServer: (Throwable, String) -> Unit
) {

    companion object {
        private const val GROUPING_TIME: Long = 1000 // ms
        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isFlipsterBuild: Boolean, isDebugBuild: Boolean): String {
            // A debug flag wins over the Flipster flag: "4.2", 1234 gives "4.2-1234d" for debug,
            // "4.2-1234b" for a Flipster build, and "4.2-1234" for neither.
            return "$versionName-$versionCode${if (isDebugBuild) "d" else if (isFlipsterBuild) "b" else ""}"
        }
    }

    // toSerialized keeps onNext calls made from several threads from overlapping inside the buffer
    // and debounce pipeline.
    val eventBus: Subject<UsageEvent> = PublishSubject.create<UsageEvent>().toSerialized()
    val utcOffsetMinutes: Int
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
    // Holds one serialized event per line; addToCache appends to it and getAndEmptyCache removes
    // it whole.
    private val usageCacheFile: File = File(context.filesDir, "usage-events.json")
    // Only grows in onResponse, so calls that fail with an IOException add nothing.
    val bytesTransferred = AtomicLong()
    abstract val version: String
    open val activatedVersion: String?
        get() = null
    abstract val productType: UsageEvent.ProductType
    open val variant: String?
        get() = null
    open val runningExperiments: String?
        get() = null
    open val isInDarkTheme: Boolean
        get() = false
    open val contentGuideEdition: String?
        get() = null
    open val appMode: String?
        get() = null
    open val userId: Long
        get() = 0
    open val udid: String?
        get() = null
    open val sessionId: String?
        get() = null
    open val referringCampaign: String?
        get() = null
    open val network: String?
        get() = null
    open val networkOperatorName: String?
        get() = null

    // Adapter for how to organize the data in the request.
    abstract fun serialize(usageEvent: Any): String
    abstract fun serialize(usageEvent: Any, outputStream: OutputStream)
    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    abstract fun onUsageEventsSent(usageEvents: List<UsageEvent>)

    // Optional overrides
    open val fromBriefing: Boolean?
        get() = null

    // The whole list is serialized, encoded and sent as the form field "data", then deflated to
    // match the Content-Encoding header; the list goes along so upload can re-cache or recycle
    // those same events.
    private fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> =
            Pair(usageEvents, "data=${EncodingUtils.encode(serialize(usageEvents))}".toByteArray(Charsets.UTF_8)
                    .let(EncodingUtils::deflate))

    @Synchronized // with addToCache, and with each other: a resend takes the kept events once
    @Throws(FileNotFoundException::class)
    private fun getAndEmptyCache(): List<UsageEvent> {
        // Stays empty when no file exists, and upload then makes no request.
        var merged: List<UsageEvent> = emptyList()
        if (usageCacheFile.exists()) {
            FileInputStream(usageCacheFile).use {
                merged = readValues(it).toList()
                // The file is deleted only after readValues returns, so a parse error leaves the
                // events on disk and the exception goes to the subscriber.
                usageCacheFile.delete()
            }
        }
        return merged
    }

    private fun getSimpleString(usageEvent: UsageEvent): String = "${usageEvent.event_category}/${usageEvent.event_action}"

    private fun upload(usageEvents: List<UsageEvent>, data: ByteArray) {
        // Skips empty batches, such as those coming from an absent cache file.
        if (usageEvents.isEmpty()) return
        httpClient.newCall(Request.Builder()
                .url(usageUrl)
                .addHeader("Content-Encoding", "deflate")
                .post(data.toRequestBody("application/x-www-form-urlencoded;charset=UTF-8".toMediaType())).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Kept events are resent at the next networkBecameAvailable.
                        addToCache(usageEvents)
                        // Recycling comes after addToCache because addToCache serializes the
                        // events first.
                        UsageEvent.recycle(usageEvents)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (!response.isSuccessful) {
                            addToCache(usageEvents)
                        } else {
                            onUsageEventsSent(usageEvents)
                        }
                        // contentLength is -1 when the size is unknown and is coerced to 0; a
                        // 500-byte request with an unknown response size adds 500.
                        val outBytes = 0L.coerceAtLeast(response.request.body?.contentLength() ?: -1)
                        val inBytes = 0L.coerceAtLeast(response.body?.contentLength() ?: -1)
                        bytesTransferred.addAndGet(outBytes + inBytes)
                        UsageEvent.recycle(usageEvents)
                        // Closes the response body so OkHttp can release the connection.
                        response.body?.close()
                    }
                })
    }

    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        try {
            // Append mode lets new failed batches add to events already kept.
            FileOutputStream(usageCacheFile, true).use {
                for (event in usageEvents) {
                    serialize(event, it)
                    it.write('\n'.toInt())
                }
            }
        } catch (e: IOException) {
            // When the write fails, these events are lost; only their category/action pairs are
            // reported.
            logToServer(e, "Missed ${usageEvents.size} events: ${usageEvents.map { getSimpleString(it) }}")
        }
    }

    /**
     * Most recent connection changed, so attempt to send events.
     */
    fun networkBecameAvailable() {
        // Reading the cache file, compressing and enqueuing all run on the IO scheduler, and
        // ErrorHandler receives errors such as a failed read.
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map { getAndEmptyCache() }
                .map(this::deflate)
                .doOnNext { upload(it.first, it.second) }
                .subscribe(ErrorHandler())
    }
    /**
     * Add event to queue and submit in a batch with others after a time.
     */
    fun submit(usageEvent: UsageEvent, trackFirebase: Boolean) {
        // The init pipeline batches the event; Firebase receives it right away, but only on
        // request.
        eventBus.onNext(usageEvent)
        if (trackFirebase) sendToFirebase(usageEvent)
    }

    init {
        // Zone offset plus DST offset, in milliseconds, becomes minutes: 3600000 + 3600000 =
        // 7200000 ms gives 120. It is computed once, at construction.
        utcOffsetMinutes = Calendar.getInstance().let { calendar ->
            val zoneOffsetMillis = calendar.get(Calendar.ZONE_OFFSET)
            val dstOffsetMillis = calendar.get(Calendar.DST_OFFSET)
            (zoneOffsetMillis + dstOffsetMillis) / 60 / 1000
        }
        // Each debounce emission closes the current buffer, so events that keep arriving less than
        // 1000 ms apart all join one batch.
        eventBus.buffer(eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS))
                .map(this::deflate)
                .subscribe { upload(it.first, it.second) }
    }
}
