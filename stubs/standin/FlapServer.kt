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
    private val accounts = seed.accounts.map { seeded ->
        Account(seeded.userid, seeded.email, seeded.username, seeded.password, seeded.realName).apply {
            seeded.favorites?.forEach { favorites.add(favorite(it, null, null)) }
        }
    }.toMutableList()
    private var nextUserId = (seed.accounts.maxOfOrNull { it.userid } ?: 0) + 1
    private val magicLinks = mutableMapOf<String, String>()
    private val images = mutableMapOf<String, ByteArray>()
    private var nextBoardId = 1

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
        fun signedIn(answer: (Account) -> Any) = user?.let(answer) ?: failure(1104, "Not signed in")
        if (path.take(2) == listOf("v1", "images")) {
            return images[path.getOrNull(2)]?.let { reply(exchange, 200, it, "image/png") } ?: reply(exchange, 404, "{}")
        }
        val answer: Any = when (path.take(3).joinToString("/")) {
            "v1/flipboard/login" -> login(params.first("username"), params.first("password"))
            "v1/flipboard/connect" -> connect(params)
            "v1/flipboard/checkEmail" -> mapOf("success" to true, "valid" to (account(params.first("email")) == null),
                "errorcode" to if (account(params.first("email")) != null) 3109 else 0)
            "v1/flipboard/checkUsername" -> mapOf("success" to true, "username" to params.first("username"),
                "available" to (account(params.first("username")) == null))
            "v1/flipboard/requestMagicLink" -> requestMagicLink(params.first("email"))
            "v1/flipboard/loginWithMagicLink" -> params.first("email")?.takeIf { magicLinks.remove(it) == params.first("token") }
                ?.let { account(it)?.info() } ?: failure(1103, "This link has expired")
            "v1/flipboard/userInfo" -> signedIn { it.info() }
            "v1/flipboard/updateAccountProfile" -> signedIn { updateProfile(it, params) }
            "v1/flipboard/updateEmail" -> signedIn { updateEmail(it, params.first("email")) }
            "v1/flipboard/changeEmail" -> signedIn { changeEmail(it, params.first("email"), params.first("password")) }
            "v1/flipboard/changePassword" -> signedIn { changePassword(it, params.first("password"), params.first("newPassword")) }
            "v1/flipboard/uploadImage" -> mapOf("success" to true, "result" to storeImage(body))
            "v1/flipboard/logout" -> mapOf("success" to true)
            "v1/userstate/getCarouselFavorites" -> signedIn { favorites(it) }
            "v1/userstate/addCarouselFavorites" -> signedIn { addFavorites(it, params) }
            "v1/userstate/removeCarouselFavorites" -> signedIn { removeFavorites(it, params["sections"].orEmpty()) }
            "v1/userstate/moveCarouselFavorite" -> signedIn { moveFavorite(it, params) }
            "v1/userstate/optoutCarouselFavorite" -> signedIn { optOut(it, params) }
            "v1/flipboard/createBoard" -> signedIn { createBoard(it, params) }
            "v1/flipboard/boards" -> signedIn { boards(it, params.first("boardIds")?.split(',')) }
            "v1/flipboard/updateBoard" -> signedIn { updateBoard(it, params) }
            "v1/flipboard/recommendBoards" -> mapOf("success" to true, "recommendedResults" to seed.topics, "editorialResults" to emptyList<Any>())
            "v1/social/sectionSearch" -> search(params.first("q").orEmpty())
            "v1/social/getState" -> signedIn { userState(it) }
            "v1/social/putState" -> signedIn { putUserState(it, params.first("revision")?.toIntOrNull(), body) }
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

    private fun favorites(account: Account) = mapOf("success" to true, "version" to account.favoritesVersion,
        "results" to account.favorites, "optOut" to mapOf("feedSections" to account.optOuts))

    /** Favourites are sections by id, each with what the carousel shows of it; any change moves the version on. */
    private fun addFavorites(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val added = params.first("sectionId")?.let { listOf(favorite(it, params.first("title"), params.first("imageURL"))) }
            ?: params["sections"].orEmpty().map { favorite(it, null, null) }
        added.filter { new -> account.favorites.none { it["remoteid"] == new["remoteid"] } }.let { account.favorites.addAll(it) }
        account.optOuts.removeAll { out -> added.any { it["remoteid"] == out["remoteid"] } }
        account.favoritesVersion++
        return favorites(account)
    }

    private fun favorite(remoteId: String, title: String?, imageUrl: String?): MutableMap<String, Any?> =
        (seed.sections[remoteId]?.let { mutableMapOf<String, Any?>("remoteid" to remoteId, "title" to it.title, "feedType" to "section") }
            ?: mutableMapOf<String, Any?>("remoteid" to remoteId, "title" to (title ?: remoteId), "feedType" to "section")).apply {
            imageUrl?.let { put("image", it) }
        }

    private fun removeFavorites(account: Account, remoteIds: List<String>): Map<String, Any?> {
        account.favorites.removeAll { it["remoteid"] in remoteIds }
        account.favoritesVersion++
        return favorites(account)
    }

    private fun moveFavorite(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val from = params.first("fromIndex")?.toIntOrNull() ?: return failure(1107, "fromIndex is needed")
        val to = params.first("toIndex")?.toIntOrNull() ?: return failure(1107, "toIndex is needed")
        if (from !in account.favorites.indices || to !in account.favorites.indices) return failure(1107, "No favourite at that place")
        account.favorites.add(to, account.favorites.removeAt(from))
        account.favoritesVersion++
        return favorites(account)
    }

    /** An opted-out favourite stays off the carousel; removing the opt-out puts it back. */
    private fun optOut(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        for (remoteId in params["addSections"].orEmpty()) {
            account.favorites.firstOrNull { it["remoteid"] == remoteId }?.let { account.favorites.remove(it); account.optOuts.add(it) }
        }
        for (remoteId in params["removeSections"].orEmpty()) {
            account.optOuts.firstOrNull { it["remoteid"] == remoteId }?.let { account.optOuts.remove(it); account.favorites.add(it) }
        }
        account.favoritesVersion++
        return favorites(account)
    }

    private fun createBoard(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val title = params.first("title")?.takeIf { it.isNotBlank() } ?: return failure(1108, "A board needs a title")
        val boardId = "board-${nextBoardId++}"
        val board = mutableMapOf<String, Any?>("boardId" to boardId, "remoteid" to "flipboard/board/$boardId", "title" to title,
            "description" to params.first("description"), "rootTopic" to params.first("rootTopic")?.let { mapOf("remoteid" to it) }, "version" to 1,
            "sections" to params["addSection"].orEmpty().toMutableList(), "exclusions" to mutableListOf<String>())
        account.boards.add(board)
        return mapOf("success" to true, "results" to listOf(board))
    }

    private fun boards(account: Account, boardIds: List<String>?) =
        mapOf("success" to true, "results" to account.boards.filter { boardIds == null || it["boardId"] in boardIds })

    /** One call for every change to a board: sections and exclusions in or out, title, description; the version must be current. */
    @Suppress("UNCHECKED_CAST")
    private fun updateBoard(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val board = account.boards.firstOrNull { it["boardId"] == params.first("boardId") } ?: return failure(1109, "No such board")
        if (params.first("version")?.toIntOrNull() != board["version"]) return failure(1110, "The board has changed since")
        val sections = board["sections"] as MutableList<String>
        val exclusions = board["exclusions"] as MutableList<String>
        (params["addSection"].orEmpty() + params["addMagazines"].orEmpty()).forEach { if (it !in sections) sections.add(it) }
        sections.removeAll(params["removeSection"].orEmpty())
        exclusions.addAll(params["addExclusion"].orEmpty())
        exclusions.removeAll(params["removeExclusion"].orEmpty())
        params.first("title")?.let { board["title"] = it }
        params.first("description")?.let { board["description"] = it }
        board["version"] = (board["version"] as Int) + 1
        return mapOf("success" to true, "results" to listOf(board))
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
        val page = items.subList(start.coerceAtMost(end), end).map { gson.toJson(it.deepCopy().apply { addProperty("sectionID", sectionId) }) }
        val meta = mutableMapOf<String, Any>("type" to "metadata", "eos" to true, "sectionID" to sectionId!!)
        if (end < items.size) meta["pageKey"] = end.toString() else meta["neverLoadMore"] = true
        reply(exchange, 200, (page + gson.toJson(meta)).joinToString("\n"))
    }

    /** Sections and topics whose title holds [query], as one category of results. */
    private fun search(query: String): Map<String, Any?> {
        val sections = seed.sections.filter { it.value.title.contains(query, ignoreCase = true) }
            .map { mapOf("remoteid" to it.key, "title" to it.value.title, "feedType" to "section") }
        val topics = seed.topics.filter { it["title"].asString.contains(query, ignoreCase = true) && sections.none { s -> s["remoteid"] == it["remoteid"].asString } }
            .map { mapOf("remoteid" to it["remoteid"].asString, "title" to it["title"].asString, "feedType" to "topic") }
        return mapOf("success" to true, "searchResultCategories" to listOf(mapOf("searchResultItems" to sections + topics)))
    }

    private fun userState(account: Account) = mapOf("success" to true, "revision" to account.stateRevision,
        "state" to mapOf("data" to account.stateData))

    /** The user's state is replaced by the form field "data" (sent deflated) when [revision] is the current one. */
    private fun putUserState(account: Account, revision: Int?, body: ByteArray): Map<String, Any?> {
        if (revision != account.stateRevision) return failure(1111, "The state has changed since")
        val form = runCatching { InflaterInputStream(body.inputStream()).readBytes() }.getOrDefault(body).toString(Charsets.UTF_8)
        account.stateData = gson.fromJson(parse(form).first("data") ?: "{}", JsonObject::class.java)
        account.stateRevision++
        return userState(account)
    }

    /** A new address for an account whose password confirms it; the answer names the account among the user's services. */
    private fun changeEmail(account: Account, email: String?, password: String?): Map<String, Any?> {
        if (account.password != password) return failure(1101, "Wrong password")
        updateEmail(account, email).takeIf { it["success"] != true }?.let { return it }
        return account.info() + ("myServices" to listOf(mapOf("service" to "flipboard", "userid" to account.userid.toString(),
            "name" to account.realName, "username" to account.username, "email" to account.email, "profileImageUrl" to account.image)))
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

    private class Seed(val accounts: List<SeedAccount>, val sections: Map<String, SeedSection>, val topics: List<JsonObject>)

    private class SeedAccount(val userid: Long, val email: String, val username: String, val password: String, val realName: String,
                              val favorites: List<String>?)

    private class SeedSection(val title: String, val items: List<JsonObject>)

    private class Account(val userid: Long, var email: String, var username: String, var password: String, var realName: String) {
        var image: String? = null
        var description: String? = null
        var favoritesVersion = 1
        val favorites: MutableList<MutableMap<String, Any?>> = mutableListOf()
        val optOuts: MutableList<MutableMap<String, Any?>> = mutableListOf()
        val boards: MutableList<MutableMap<String, Any?>> = mutableListOf()
        var stateRevision = 1
        var stateData = JsonObject()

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
