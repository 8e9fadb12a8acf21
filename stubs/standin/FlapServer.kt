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
    private val accounts = seed.accounts.toMutableList()
    private var nextUserId = (seed.accounts.maxOfOrNull { it.userid } ?: 0) + 1
    private val magicLinks = mutableMapOf<String, String>()
    private val images = mutableMapOf<String, ByteArray>()

    /** Usage events received, as the JSON objects the app sent. */
    val usageEvents = mutableListOf<JsonObject>()

    val baseUrl: String
        get() = "http://localhost:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/').split('/')
        val body = body(exchange)
        val params = parse(exchange.requestURI.rawQuery) + form(exchange, body)
        // The user a call is made for: the uid that ends the path.
        val user = accounts.firstOrNull { it.userid.toString() == path.getOrNull(3) }
        val answer: Any = when (path.take(3).joinToString("/")) {
            "v1/flipboard/login" -> login(params.first("username"), params.first("password"))
            "v1/flipboard/connect" -> connect(params)
            "v1/flipboard/checkEmail" -> mapOf("success" to true, "valid" to (account(params.first("email")) == null),
                "errorcode" to if (account(params.first("email")) != null) 3109 else 0)
            "v1/flipboard/checkUsername" -> mapOf("success" to true, "available" to (account(params.first("username")) == null))
            "v1/flipboard/requestMagicLink" -> requestMagicLink(params.first("email"))
            "v1/flipboard/loginWithMagicLink" -> params.first("email")?.takeIf { magicLinks.remove(it) == params.first("token") }
                ?.let { account(it)?.info() } ?: failure(1103, "This link has expired")
            "v1/flipboard/userInfo" -> user?.info() ?: failure(1104, "Not signed in")
            "v1/flipboard/updateAccountProfile" -> user?.let { updateProfile(it, params) } ?: failure(1104, "Not signed in")
            "v1/flipboard/updateEmail" -> user?.let { updateEmail(it, params.first("email")) } ?: failure(1104, "Not signed in")
            "v1/flipboard/changePassword" -> user?.let { changePassword(it, params.first("password"), params.first("newPassword")) }
                ?: failure(1104, "Not signed in")
            "v1/flipboard/uploadImage" -> mapOf("success" to true, "result" to storeImage(body))
            "v1/flipboard/logout" -> mapOf("success" to true)
            "v1/images" -> return images[path.getOrNull(2)]?.let { reply(exchange, 200, it, "image/png") } ?: reply(exchange, 404, "{}")
            "v1/users/updateFeed" -> return feed(exchange, params)
            "v1/usage" -> usage(params.first("data"))
            else -> return reply(exchange, 404, """{"success":false,"errormessage":"unknown endpoint"}""")
        }
        reply(exchange, 200, gson.toJson(answer))
    }

    private fun account(emailOrUsername: String?) = accounts.firstOrNull { it.email == emailOrUsername || it.username == emailOrUsername }

    private fun login(username: String?, password: String?): Map<String, Any?> {
        val account = account(username) ?: return failure(1100, "No account for $username")
        if (account.password != password) return failure(1101, "Wrong password")
        return account.info()
    }

    private fun connect(params: Map<String, List<String>>): Map<String, Any?> {
        val email = params.first("email") ?: return failure(1102, "An e-mail address is needed")
        if (account(email) != null) return failure(3109, "$email has an account already")
        val account = Account(nextUserId++, email, email.substringBefore('@'), params.first("password") ?: "", params.first("realName") ?: "")
        account.image = params.first("image")
        accounts.add(account)
        return account.info()
    }

    /** Keeps a one-time token for the address; the link that would be mailed carries it. */
    private fun requestMagicLink(email: String?): Map<String, Any?> {
        if (account(email) == null) return failure(1100, "No account for $email")
        magicLinks[email!!] = java.util.UUID.randomUUID().toString()
        return mapOf("success" to true)
    }

    /** The last token made for [email]: what the mailed link would carry. */
    fun magicLinkToken(email: String) = magicLinks[email]

    private fun updateProfile(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val username = params.first("username")
        if (username != null && username != account.username && account(username) != null) return failure(1105, "$username is taken")
        username?.let { account.username = it }
        params.first("realName")?.let { account.realName = it }
        params.first("image")?.let { account.image = it }
        params.first("description")?.let { account.description = it }
        return account.info()
    }

    private fun updateEmail(account: Account, email: String?): Map<String, Any?> {
        if (email == null || '@' !in email) return failure(1102, "An e-mail address is needed")
        if (account(email) != null) return failure(3109, "$email has an account already")
        account.email = email
        return mapOf("success" to true, "result" to email)
    }

    private fun changePassword(account: Account, password: String?, newPassword: String?): Map<String, Any?> {
        if (account.password != password) return failure(1101, "Wrong password")
        if (newPassword.isNullOrEmpty()) return failure(1106, "A new password is needed")
        account.password = newPassword
        return mapOf("success" to true)
    }

    private fun storeImage(bytes: ByteArray): String {
        val id = java.util.UUID.randomUUID().toString()
        synchronized(images) { images[id] = bytes }
        return "${baseUrl}v1/images/$id"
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

    private fun body(exchange: HttpExchange): ByteArray =
        (if (exchange.requestHeaders.getFirst("Content-Encoding") == "deflate") InflaterInputStream(exchange.requestBody) else exchange.requestBody).readBytes()

    private fun form(exchange: HttpExchange, body: ByteArray): Map<String, List<String>> =
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) parse(body.toString(Charsets.UTF_8)) else emptyMap()

    private fun parse(query: String?): Map<String, List<String>> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second })

    private fun Map<String, List<String>>.first(key: String) = get(key)?.firstOrNull()

    private operator fun Map<String, List<String>>.plus(other: Map<String, List<String>>) =
        (keys + other.keys).associateWith { get(it).orEmpty() + other[it].orEmpty() }

    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Seed(val accounts: List<Account>, val sections: Map<String, SeedSection>)

    private class SeedSection(val title: String, val items: List<JsonObject>)

    private class Account(val userid: Long, var email: String, var username: String, var password: String, var realName: String) {
        var image: String? = null
        var description: String? = null

        fun info() = mapOf("success" to true, "userid" to userid, "username" to username, "realName" to realName, "email" to email,
            "image" to image, "description" to description)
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
