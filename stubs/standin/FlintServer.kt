// Stand-in for the ad server (Flint), which is not rebuilt: a small working replacement on this
// machine that makes an ad for each request from the section it is asked for, and records the
// requests, impressions, clicks and metrics it is sent, so that the app's own ad logic runs on it.
package standin

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class FlintServer private constructor(private val server: HttpServer) {
    private val gson = Gson()
    private var nextAdId = 1

    /** Each ad request, as its query parameters. */
    val adRequests = mutableListOf<Map<String, String>>()
    /** Each event ("impression", "unplaced", "click"...) with the ad value it was sent for. */
    val events = mutableListOf<Pair<String, String>>()
    /** Each metric value sent, and each tracking URL path called. */
    val metrics = mutableListOf<String>()
    val trackingHits = mutableListOf<String>()
    /** While set, ad answers wait for it (the request is counted first). */
    @Volatile var holdAds: java.util.concurrent.CountDownLatch? = null

    val baseUrl: String
        get() = "http://localhost:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/')
        val params = parse(exchange.requestURI.rawQuery)
        val answer: Any = when {
            path == "v3/ads" -> ads(params)
            path == "v3/event" -> {
                events.add((params["event"] ?: "") to (params["value"] ?: ""))
                mapOf("success" to true)
            }
            path == "v3/metric" -> {
                metrics.add(params["metric"] ?: "")
                mapOf("success" to true)
            }
            path.startsWith("track/") -> {
                trackingHits.add(path)
                mapOf("success" to true)
            }
            else -> return reply(exchange, 404, "{}")
        }
        reply(exchange, 200, gson.toJson(answer))
    }

    /**
     * The ads for one request: the ad ids of the override in turn if one is set, else a new ad for
     * the section, with a second one as its brand-safety backup. When the app asks for brand-safe
     * targeting (cust_params brand_safety=1), the first ad is sold on it (sub type brand_safety);
     * an override id starting with "mraid" is an MRAID ad.
     */
    private fun ads(params: Map<String, String>): Map<String, Any> {
        adRequests.add(params)
        holdAds?.await()
        val section = params["section_id"] ?: "unknown"
        val ids = params["ad_override"]?.split(',')?.filter { it.isNotBlank() } ?: listOf("${nextAdId++}", "${nextAdId++}")
        val brandSafety = params["cust_params"].orEmpty().split('&').contains("brand_safety=1")
        return mapOf("success" to true, "ads" to ids.mapIndexed { i, id -> ad(id, section, if (brandSafety && i == 0) "brand_safety" else "flint") })
    }

    private fun ad(id: String, section: String, subType: String) = mapOf(
        "ad_id" to id,
        "flint_ad_id" to "flint-$id",
        "ad_type" to if (id.startsWith("mraid")) "standard" else "native",
        "opensdk_preembedded" to id.startsWith("mraid"), // an MRAID ad's page embeds the measurement SDK
        "sub_type" to subType,
        "width" to 300,
        "height" to 250,
        "queryId" to id.hashCode().toLong(),
        "orderId" to "order-$section",
        "impressionValue" to "impression-$id",
        "impression_tracking_urls" to listOf("${baseUrl}track/impression/$id"),
        "item" to mapOf(
            "type" to if (id.startsWith("mraid")) "mraid" else "nativeAd",
            "id" to "ad-$id",
            "script" to "<div>Sponsored in $section</div>".takeIf { id.startsWith("mraid") },
            "size" to mapOf("width" to 300, "height" to 250),
            "title" to "Sponsored in $section",
            "sourceURL" to "${baseUrl}landing/$id",
            "clickValue" to "click-$id",
            "clickTrackingUrls" to listOf("${baseUrl}track/click/$id"),
            "metricValues" to mapOf("viewed" to "viewed-$id", "tap_to_expand" to "${baseUrl}track/expand/$id")
        )
    )

    private fun parse(query: String?): Map<String, String> = query.orEmpty().split('&').filter { it.contains('=') }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** Starts a server on [port] of this machine (8081 is where the app's Flint base URL points by default), else on a free port. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0): FlintServer {
            val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
            return FlintServer(server).also { flint ->
                server.createContext("/") { exchange ->
                    try {
                        flint.handle(exchange)
                    } catch (e: Exception) {
                        flint.reply(exchange, 500, "{\"success\":false}")
                    } finally {
                        exchange.close()
                    }
                }
                server.start()
            }
        }
    }
}
