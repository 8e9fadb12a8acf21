// Stand-in for the app's server, which can't be had: a small working replacement on this machine
// that keeps accounts, feeds and usage events in memory, seeded from seed.json beside it, and
// answers the app's API from the requests and that state.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.InflaterInputStream

class FlapServer private constructor(private val server: HttpServer) {
    private val gson = Gson()
    private val seed = gson.fromJson(FlapServer::class.java.getResourceAsStream("seed.json")!!.reader(), Seed::class.java)
    private val accounts = seed.accounts.associateBy { it.email }.toMutableMap()
    private var nextUserId = (seed.accounts.maxOfOrNull { it.userid } ?: 0) + 1

    /** Usage events received, as the JSON objects the app sent. */
    val usageEvents = mutableListOf<JsonObject>()

    val baseUrl: String
        get() = "http://localhost:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/').split('/')
        val params = parse(exchange.requestURI.rawQuery) + body(exchange)
        val answer: Any = when (path.take(3).joinToString("/")) {
            "v1/flipboard/login" -> login(params.first("username"), params.first("password"))
            "v1/flipboard/connect" -> connect(params)
            "v1/flipboard/checkEmail" -> mapOf("success" to true, "valid" to (params.first("email") !in accounts),
                "errorcode" to if (params.first("email") in accounts) 3109 else 0)
            "v1/flipboard/checkUsername" -> mapOf("success" to true, "available" to accounts.values.none { it.username == params.first("username") })
            "v1/users/updateFeed" -> return feed(exchange, params)
            "v1/usage" -> usage(params.first("data"))
            else -> return reply(exchange, 404, """{"success":false,"errormessage":"unknown endpoint"}""")
        }
        reply(exchange, 200, gson.toJson(answer))
    }

    private fun login(username: String?, password: String?): Map<String, Any?> {
        val account = accounts.values.firstOrNull { it.email == username || it.username == username }
            ?: return failure(1100, "No account for $username")
        if (account.password != password) return failure(1101, "Wrong password")
        return account.info()
    }

    private fun connect(params: Map<String, List<String>>): Map<String, Any?> {
        val email = params.first("email") ?: return failure(1102, "An e-mail address is needed")
        if (email in accounts) return failure(3109, "$email has an account already")
        val account = Account(nextUserId++, email, email.substringBefore('@'), params.first("password") ?: "", params.first("realName") ?: "")
        accounts[email] = account
        return account.info()
    }

    /** A feed page: the section's items from the page key on, then the metadata item ending the stream. */
    private fun feed(exchange: HttpExchange, params: Map<String, List<String>>) {
        val sectionId = params.first("sections")
        val items = seed.sections[sectionId]?.items ?: return reply(exchange, 200, """{"type":"metadata","eos":true,"noItemStatus":404}""")
        val start = params.first("pageKey")?.toIntOrNull() ?: 0
        val end = (start + (params.first("limit")?.toIntOrNull() ?: 20)).coerceAtMost(items.size)
        val page = items.subList(start.coerceAtMost(end), end).map { gson.toJson(it) }
        val meta = mutableMapOf<String, Any>("type" to "metadata", "eos" to true)
        if (end < items.size) meta["pageKey"] = end.toString() else meta["neverLoadMore"] = true
        reply(exchange, 200, (page + gson.toJson(meta)).joinToString("\n"))
    }

    private fun usage(data: String?): Map<String, Any> {
        val events = gson.fromJson(data ?: "[]", Array<JsonObject>::class.java)
        synchronized(usageEvents) { usageEvents.addAll(events) }
        return mapOf("success" to true)
    }

    private fun failure(code: Int, message: String) = mapOf("success" to false, "errorcode" to code, "errormessage" to message)

    private fun body(exchange: HttpExchange): Map<String, List<String>> {
        val stream = if (exchange.requestHeaders.getFirst("Content-Encoding") == "deflate") InflaterInputStream(exchange.requestBody) else exchange.requestBody
        val text = stream.readBytes().toString(Charsets.UTF_8)
        return if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) parse(text) else emptyMap()
    }

    private fun parse(query: String?): Map<String, List<String>> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second })

    private fun Map<String, List<String>>.first(key: String) = get(key)?.firstOrNull()

    private operator fun Map<String, List<String>>.plus(other: Map<String, List<String>>) =
        (keys + other.keys).associateWith { get(it).orEmpty() + other[it].orEmpty() }

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Seed(val accounts: List<Account>, val sections: Map<String, SeedSection>)

    private class SeedSection(val title: String, val items: List<JsonObject>)

    private class Account(val userid: Long, val email: String, val username: String, val password: String, val realName: String) {
        fun info() = mapOf("success" to true, "userid" to userid, "username" to username, "realName" to realName, "email" to email)
    }

    companion object {
        /** Starts a server on a free port of this machine. */
        @JvmStatic
        fun start(): FlapServer {
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            return FlapServer(server).also { flap ->
                server.createContext("/") { exchange ->
                    try {
                        flap.handle(exchange)
                    } catch (e: Exception) {
                        flap.reply(exchange, 500, flap.gson.toJson(flap.failure(500, e.toString())))
                    } finally {
                        exchange.close()
                    }
                }
                server.start()
            }
        }
    }
}
