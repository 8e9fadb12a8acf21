// Stand-in for the app's server, which can't be had: a small working replacement on this machine
// that keeps accounts, feeds, magazines, communities, comments and usage events in memory, seeded from seed.json beside it, and
// answers the app's API from the requests and that state.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.InflaterInputStream

/**
 * Only start builds it, and start routes every request to handle. No executor is set on the
 * HttpServer, so the JDK runs exchanges one after another on the thread that start creates. All
 * accounts, magazines, comments and reports live in the fields below and end with this instance.
 * The public members (reports, usageEvents, config, stateOf, magicLinkToken and the others) let
 * whoever runs the server check or steer what the app did.
 */
class FlapServer private constructor(private val server: HttpServer) {
    /**
     * One Gson serves seed parsing, request bodies and every reply. With Gson's default settings,
     * a map entry whose value is null is left out of the JSON it writes.
     */
    private val gson = Gson()
    /**
     * seed.json is loaded from the same package as this class, and the !! makes construction fail
     * when it is absent. Gson fills Seed's fields by reflection, so a list missing from the file
     * stays null despite its non-null Kotlin type and throws where it is first used.
     */
    private val seed = gson.fromJson(FlapServer::class.java.getResourceAsStream("seed.json")!!.reader(), Seed::class.java)
    /**
     * This runs after seed is set: property initializers run in the order they are declared, and
     * favorite reads seed.sections.
     */
    private val accounts = seed.accounts.map { seeded ->
        Account(seeded.userid, seeded.email, seeded.username, seeded.password, seeded.realName).apply {
            // Each seeded favourite id becomes a carousel entry with the seeded section's title,
            // or with the id itself as the title.
            seeded.favorites?.forEach { favorites.add(favorite(it, null, null)) }
            // Service name to access token; loginWithToken and connectWithSSOWithToken look an
            // account up by this pair.
            seeded.tokens?.let { tokens.putAll(it) }
            // The seeded topics go under "topics" in the user state, which getState answers and
            // putState replaces whole.
            seeded.topics?.let { stateData.add("topics", gson.toJsonTree(it)) }
            seeded.experiments?.let { experiments.putAll(it) }
        }
    }.toMutableList()
    /**
     * One counter for magazine, comment, flip, ad report and short URL ids, so no two of these
     * share a number. With two seeded magazines, for example, they take m-1 and m-2, and the first
     * seeded comment becomes c-3.
     */
    private var nextId = 1
    /**
     * Seeded magazines are all "public" and get their ids in seed order; remoteid derives from the
     * id, e.g. "flipboard/magazine/m-1".
     */
    private val magazines = seed.magazines.map { m ->
        Magazine("m-${nextId++}", m.owner, m.title, m.description, "public", m.inviteToken).apply { items.addAll(m.items.orEmpty()); invited.addAll(m.invited.orEmpty()) }
    }.toMutableList()
    /**
     * These are the seed's own objects, so join and unjoin change the members lists inside the
     * seed itself.
     */
    private val communities = seed.communities
    /**
     * Seeded comments have no parent, so all of them read as top-level comments and not as
     * responses.
     */
    private val comments = seed.comments.map { c -> Comment("c-${nextId++}", c.oid, c.userid, c.text, null, c.dateCreated) }.toMutableList()
    /**
     * Item oid to the ids of the users who liked it; a set, so a second like by the same user
     * counts once.
     */
    private val likes = mutableMapOf<String, MutableSet<Long>>()
    /**
     * Comment id to each voter's vote in upper case; comment looks a comment's vote up by the
     * comment's id here.
     */
    private val votes = mutableMapOf<String, MutableMap<Long, String>>()
    /**
     * Upload ids that uploadUrl handed out and that no PUT has used yet.
     */
    private val uploads = mutableSetOf<String>()
    /**
     * Short code to the URL it stands for, or null for a reserved code.
     */
    private val shortUrls = mutableMapOf<String, String?>()

    /** Flags, user reports and ad reports received, as the fields they came with; an ad report's upload under "upload". */
    val reports = mutableListOf<MutableMap<String, Any?>>()
    /**
     * One above the highest seeded user id, or 1 with no seeded accounts; seeded ids 1, 2 and 7,
     * for example, make the first new account 8.
     */
    private var nextUserId = (seed.accounts.maxOfOrNull { it.userid } ?: 0) + 1
    /**
     * E-mail address to its last token; a new request replaces the old one, and loginWithMagicLink
     * removes it when it matches, so each token works once.
     */
    private val magicLinks = mutableMapOf<String, String>()
    /**
     * Image id to its bytes, served under v1/images/<id>; seeded pictures, direct uploads and PUT
     * uploads all land here.
     */
    private val images = mutableMapOf<String, ByteArray>()
    init {
        // The seed's pictures, which its items name by the path "v1/images/<name>" on this server.
        seed.images?.forEach { (name, data) -> images[name] = java.util.Base64.getDecoder().decode(data) }
    }
    /**
     * Counts boards over all accounts, so board ids are unique on the whole server and not just
     * per user.
     */
    private var nextBoardId = 1

    /** Usage events received, as the JSON objects the app sent. */
    val usageEvents = mutableListOf<JsonObject>()

    /**
     * The port is the one the system chose at start; every URL this server hands out is built on
     * this value.
     */
    val baseUrl: String
        get() = "http://localhost:${server.address.port}/"

    /**
     * A delay of 0 stops the server without waiting for exchanges still running.
     */
    fun stop() = server.stop(0)

    /**
     * Requests are checked in a fixed order: image fetches, one-time upload PUTs, ad report PUTs,
     * then the endpoint table keyed by the first three path segments. Most answers are JSON maps
     * sent with status 200 even when they report a failure, so the app reads "success" and
     * "errorcode". feed, relatedStories and staticFile write their own replies.
     */
    private fun handle(exchange: HttpExchange) {
        // rawPath keeps percent-escapes as sent; "/v1/flipboard/userInfo/12", for example, splits
        // into ["v1", "flipboard", "userInfo", "12"].
        val path = exchange.requestURI.rawPath.trimStart('/').split('/')
        // The body is read once, here and before any routing, because the stream can be read only
        // once and the form parser, the PUT handlers and putState all need the same bytes.
        val body = body(exchange)
        // Query and form fields are merged through the plus operator below, which joins lists and
        // does not replace them: "?a=1" with a body of "a=2" gives a = ["1", "2"], and first("a")
        // is "1".
        val params = parse(exchange.requestURI.rawQuery) + form(exchange, body)
        // The user a call is made for: the uid that ends the path.
        val user = accounts.firstOrNull { it.userid.toString() == path.getOrNull(3) }
        // A caller with no matching account gets failure 1104 in a 200 reply; answer runs only
        // when the path names an account.
        fun signedIn(answer: (Account) -> Any) = user?.let(answer) ?: failure(1104, "Not signed in")
        // Images answer to any method; an unknown name gets 404 with the body "{}".
        if (path.take(2) == listOf("v1", "images")) {
            return images[path.getOrNull(2)]?.let { reply(exchange, 200, it, "image/png") } ?: reply(exchange, 404, "{}")
        }
        // The URLs that requestUploadUrl and flagAd hand out take one PUT each.
        if (exchange.requestMethod == "PUT" && path.take(2) == listOf("v1", "upload") && uploads.remove(path.getOrNull(2))) {
            // The upload id becomes the image id, so the picture is then served at v1/images/<id>.
            // remove succeeds only once, so a second PUT to the same URL falls through to the
            // endpoint table and gets its 404.
            return reply(exchange, 200, gson.toJson(mapOf("success" to true, "result" to storeImage(body, path[2]))))
        }
        // The PUT body goes to the report that flagAd made with this id. A report that already has
        // its upload, or an unknown id, gets 404.
        if (exchange.requestMethod == "PUT" && path.take(2) == listOf("v1", "adReport")) {
            val report = reports.firstOrNull { it["id"] == path.getOrNull(2) && it["upload"] == null } ?: return reply(exchange, 404, "{}")
            report["upload"] = body
            return reply(exchange, 200, """{"success":true}""")
        }
        // Only the first three segments pick the endpoint, so the user id segment and anything
        // after it do not change which branch runs.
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
            "v1/flipboard/loginWithToken", "v1/flipboard/connectWithSSOWithToken" ->
                accounts.firstOrNull { it.tokens[params.first("service")] == params.first("access_token") && params.first("access_token") != null }
                    ?.info() ?: failure(1112, "Unknown token")
            "v1/flipboard/deleteBoards" -> signedIn { a -> a.boards.removeAll { it["boardId"] in params["boardId"].orEmpty() }; mapOf("success" to true) }
            "v1/flipboard/requestUploadUrl" -> signedIn { uploadUrl() }
            "v1/userstate/getCarouselFavorites" -> signedIn { favorites(it) }
            "v1/userstate/addCarouselFavorites" -> signedIn { addFavorites(it, params) }
            "v1/userstate/removeCarouselFavorites" -> signedIn { removeFavorites(it, params["sections"].orEmpty()) }
            "v1/userstate/moveCarouselFavorite" -> signedIn { moveFavorite(it, params) }
            "v1/userstate/optoutCarouselFavorite" -> signedIn { optOut(it, params) }
            "v1/flipboard/createBoard" -> signedIn { createBoard(it, params) }
            "v1/flipboard/boards" -> signedIn { boards(it, params.first("boardIds")?.split(',')) }
            "v1/flipboard/updateBoard" -> signedIn { updateBoard(it, params) }
            "v1/flipboard/recommendBoards" -> mapOf("success" to true, "recommendedResults" to seed.topics, "editorialResults" to seed.topics)
            "v1/social/getMyThanksLists" -> myLists(params.first("pageKey"))
            "v1/social/sectionSearch" -> search(params.first("q").orEmpty())
            "v1/social/getState" -> signedIn { userState(it) }
            "v1/social/putState" -> signedIn { putUserState(it, params.first("revision")?.toIntOrNull(), body) }
            "v1/users/updateFeed" -> return feed(exchange, params, user)
            "v1/content/relatedStories" -> return relatedStories(exchange, params.first("section"), user)
            "v1/users/edu" -> mapOf("success" to true, "results" to seed.edu.filter { params["edu_id"] == null || it["id"].asString in params["edu_id"]!! })
            "v1/static/config.json" -> return staticFile(exchange, gson.toJson(config))
            "v1/static/contentGuide.json" -> mapOf("success" to true, "editions" to seed.editions)
            "v1/social/comments", "v1/social/activity" -> commentary(params["oid"].orEmpty(), user)
            "v1/social/commentary" -> commentaryWithCounts(params["oid"].orEmpty(), user)
            "v1/social/reply" -> signedIn { reply(it, params) }
            "v1/social/replyRemove" -> signedIn { removeReply(it, params.first("oid"), params.first("target")) }
            "v1/social/vote" -> signedIn {
                // A missing oid files the vote under "", and a missing vote stores ""; "up"
                // becomes "UP", and a later vote by the same user replaces the earlier one.
                votes.getOrPut(params.first("oid") ?: "") { mutableMapOf() }[it.userid] = params.first("vote").orEmpty().uppercase(); mapOf("success" to true)
            }
            "v1/social/like" -> signedIn { likes.getOrPut(params.first("oid") ?: "") { mutableSetOf() }.add(it.userid); mapOf("success" to true) }
            "v1/social/unlike" -> signedIn { likes[params.first("oid")]?.remove(it.userid); mapOf("success" to true) }
            "v1/social/shareToMagazines" -> signedIn { shareToMagazines(it, params) }
            "v1/social/compose" -> signedIn { a ->
                a.posts.add(params.mapValues { it.value.joinToString(",") }); mapOf("success" to true, "result" to "post-${a.posts.size}")
            }
            "v1/social/shortenURL" -> signedIn { shorten(params.first("url")) }
            "v1/social/reserveURL" -> signedIn { shorten(null) }
            "v1/social/flagItem" -> signedIn { flag(it, params) }
            "v1/social/flagAd" -> signedIn { flagAd(it, params, body) }
            "v1/social/follow" -> signedIn { it.follows.addAll(params["serviceUserid"].orEmpty()); mapOf("success" to true) }
            "v1/social/unfollow" -> signedIn { it.follows.removeAll(params["serviceUserid"].orEmpty()); mapOf("success" to true) }
            "v1/social/followers" -> followers(params.first("serviceUserid"), params.first("pageKey"))
            "v1/social/blocks" -> signedIn { a -> mapOf("success" to true, "items" to a.blocks.map { mapOf("serviceUserid" to it, "displayName" to byId(it)?.realName) }) }
            "v1/social/block" -> signedIn { it.blocks.addAll(params["serviceUserid"].orEmpty()); mapOf("success" to true) }
            "v1/social/unblock" -> signedIn { it.blocks.removeAll(params["serviceUserid"].orEmpty()); mapOf("success" to true) }
            "v1/social/unreadCount" -> signedIn { mapOf("success" to true, "unreadCount" to unreadNotifications(it.email)) }
            "v1/social/markUnread" -> signedIn { it.unread.addAll(params["oid"].orEmpty()); mapOf("success" to true, "result" to mapOf("oid" to params["oid"].orEmpty())) }
            "v1/social/registerNotification" -> signedIn { it.registrations.add(params.first("registrationId").orEmpty()); mapOf("success" to true) }
            "v1/social/unregisterNotification" -> signedIn { it.registrations.remove(params.first("registrationId")); mapOf("success" to true) }
            "v1/community/join" -> signedIn { join(it, params.first("target"), true) }
            "v1/community/unjoin" -> signedIn { join(it, params.first("target"), false) }
            "v1/community/member", "v1/community/list" -> communitiesOf((params.first("ownerid") ?: params.first("userid"))?.toLongOrNull() ?: user?.userid)
            "v1/community/members" -> members(params)
            "v1/packages/listPackages" -> mapOf("success" to true, "packages" to emptyList<Any>())
            "v1/curator/magazines" -> magazineList { it.owner == (params.first("ownerid")?.toLongOrNull() ?: user?.userid) }
            "v1/curator/contributorMagazines" -> magazineList { params.first("contributorid")?.toLongOrNull() in it.contributors }
            "v1/curator/createMagazine" -> signedIn { createMagazine(it, params) }
            "v1/curator/editMagazine" -> signedIn { owned(it, params.first("target")) { m -> editMagazine(m, params["key"].orEmpty(), params["value"].orEmpty()) } }
            "v1/curator/deleteMagazine" -> signedIn { owned(it, params.first("target")) { m -> magazines.remove(m); mapOf("success" to true) } }
            "v1/curator/resetMagazineCover" -> signedIn { owned(it, params.first("target")) { m -> m.image = null; mapOf("success" to true) } }
            "v1/curator/moveMagazineAfterMagazine" -> signedIn { owned(it, params.first("moveId")) { m -> moveMagazine(m, params.first("anchorId")) } }
            "v1/curator/acceptContributorInvite" -> signedIn { acceptInvite(it, params.first("target"), params.first("inviteToken")) }
            "v1/curator/removeContributor" -> signedIn { removeContributor(it, params.first("target"), params.first("contributorid")?.toLongOrNull()) }
            "v1/curator/contributorInviteLink" -> signedIn { contributorInviteLink(it, params.first("target")) }
            "v1/curator/magazineContributors" -> magazine(params.first("sectionid"))?.let { contributors(it) } ?: failure(1113, "No such magazine")
            "v1/usage" -> usage(params.first("data"))
            else -> return reply(exchange, 404, """{"success":false,"errormessage":"unknown endpoint"}""")
        }
        // Failures from failure() land here as well, so they too go out with HTTP 200. Thrown
        // exceptions are answered in start.
        reply(exchange, 200, gson.toJson(answer))
    }

    /**
     * The address and the username are both accepted in one field. A null argument finds an
     * account only if a seeded email or username is itself null.
     */
    private fun account(emailOrUsername: String?) = accounts.firstOrNull { it.email == emailOrUsername || it.username == emailOrUsername }

    /**
     * Failures are told apart by code: 1100 for an unknown name, 1101 for a wrong password;
     * success answers the account's info.
     */
    private fun login(username: String?, password: String?): Map<String, Any?> {
        val account = account(username) ?: return failure(1100, "No account for $username")
        if (account.password != password) return failure(1101, "Wrong password")
        return account.info()
    }

    /**
     * Signs up a new account from the form. An address already in use, as email or as username,
     * gets 3109, the same code checkEmail reports.
     */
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
        // account(null) finds no account, so email is not null past this check.
        if (account(email) == null) return failure(1100, "No account for $email")
        // Each request makes a new random token and replaces any earlier one for the address.
        magicLinks[email!!] = java.util.UUID.randomUUID().toString()
        return mapOf("success" to true)
    }

    /** The last token made for [email]: what the mailed link would carry. */
    fun magicLinkToken(email: String) = magicLinks[email]

    /**
     * A username already held by another account fails with 1105 before any field changes. A
     * username equal to the account's own passes.
     */
    private fun updateProfile(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val username = params.first("username")
        if (username != null && username != account.username && account(username) != null) return failure(1105, "$username is taken")
        username?.let { account.username = it }
        params.first("realName")?.let { account.realName = it }
        params.first("image")?.let { account.image = it }
        params.first("description")?.let { account.description = it }
        // toBoolean is true only for "true" in any case; any other text makes the profile public.
        params.first("privateProfile")?.let { account.privateProfile = it.toBoolean() }
        return account.info()
    }

    /**
     * The only format check is that the address contains '@'.
     */
    private fun updateEmail(account: Account, email: String?): Map<String, Any?> {
        if (email == null || '@' !in email) return failure(1102, "An e-mail address is needed")
        // Setting the account's own current address again passes; only another account holding it
        // gives 3109.
        if (account(email).let { it != null && it !== account }) return failure(3109, "$email has an account already")
        account.email = email
        return mapOf("success" to true, "result" to email)
    }

    /**
     * The current password must match first. An empty or missing new one gives 1106 and leaves the
     * password as it was.
     */
    private fun changePassword(account: Account, password: String?, newPassword: String?): Map<String, Any?> {
        if (account.password != password) return failure(1101, "Wrong password")
        if (newPassword.isNullOrEmpty()) return failure(1106, "A new password is needed")
        account.password = newPassword
        return mapOf("success" to true)
    }

    /**
     * The same shape answers every favourites call, so each change returns the whole list, its new
     * version and the opt-outs.
     */
    private fun favorites(account: Account) = mapOf("success" to true, "version" to account.favoritesVersion,
        "results" to account.favorites, "optOut" to mapOf("feedSections" to account.optOuts))

    /** Favourites are sections by id, each with what the carousel shows of it; any change moves the version on. */
    private fun addFavorites(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        // A single sectionId, with an optional title and image, takes precedence; without it, each
        // id in "sections" is added with only what favorite finds for it.
        val added = params.first("sectionId")?.let { listOf(favorite(it, params.first("title"), params.first("imageURL"))) }
            ?: params["sections"].orEmpty().map { favorite(it, null, null) }
        // An id already among the favourites is not added again; the check is against the existing
        // list, not among the new ids themselves.
        added.filter { new -> account.favorites.none { it["remoteid"] == new["remoteid"] } }.let { account.favorites.addAll(it) }
        // Adding a section again also clears any opt-out for it.
        account.optOuts.removeAll { out -> added.any { it["remoteid"] == out["remoteid"] } }
        // The version moves on even when nothing was added.
        account.favoritesVersion++
        return favorites(account)
    }

    /**
     * A seeded section's title wins over the title sent; otherwise the sent title is used, or the
     * id. An "image" key appears only when a URL was given.
     */
    private fun favorite(remoteId: String, title: String?, imageUrl: String?): MutableMap<String, Any?> =
        (seed.sections[remoteId]?.let { mutableMapOf<String, Any?>("remoteid" to remoteId, "title" to it.title, "feedType" to "section") }
            ?: mutableMapOf<String, Any?>("remoteid" to remoteId, "title" to (title ?: remoteId), "feedType" to "section")).apply {
            imageUrl?.let { put("image", it) }
        }

    /**
     * Unknown ids are ignored, but the version still moves on.
     */
    private fun removeFavorites(account: Account, remoteIds: List<String>): Map<String, Any?> {
        account.favorites.removeAll { it["remoteid"] in remoteIds }
        account.favoritesVersion++
        return favorites(account)
    }

    /**
     * Both indexes must name existing places in the list as it stands before the move; otherwise
     * the call fails with 1107.
     */
    private fun moveFavorite(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val from = params.first("fromIndex")?.toIntOrNull() ?: return failure(1107, "fromIndex is needed")
        val to = params.first("toIndex")?.toIntOrNull() ?: return failure(1107, "toIndex is needed")
        if (from !in account.favorites.indices || to !in account.favorites.indices) return failure(1107, "No favourite at that place")
        // The favourite is removed first and then inserted at the target index. For [A, B, C],
        // from 0 to 2 leaves [B, C] and then gives [B, C, A]; inserting at index 2 of a two-item
        // list appends, so this works.
        account.favorites.add(to, account.favorites.removeAt(from))
        account.favoritesVersion++
        return favorites(account)
    }

    /** An opted-out favourite stays off the carousel; removing the opt-out puts it back. */
    private fun optOut(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        // An opted-out entry moves from favourites to optOuts, keeping its title and image; an id
        // that is not a favourite is skipped.
        for (remoteId in params["addSections"].orEmpty()) {
            account.favorites.firstOrNull { it["remoteid"] == remoteId }?.let { account.favorites.remove(it); account.optOuts.add(it) }
        }
        // Taking an opt-out back appends the entry at the end of the favourites, not at its old
        // place.
        for (remoteId in params["removeSections"].orEmpty()) {
            account.optOuts.firstOrNull { it["remoteid"] == remoteId }?.let { account.optOuts.remove(it); account.favorites.add(it) }
        }
        // The version moves on even when neither list held any of the ids.
        account.favoritesVersion++
        return favorites(account)
    }

    /**
     * A blank or missing title fails with 1108. Boards start at version 1 with the sections sent
     * as "addSection" and no exclusions.
     */
    private fun createBoard(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val title = params.first("title")?.takeIf { it.isNotBlank() } ?: return failure(1108, "A board needs a title")
        val boardId = "board-${nextBoardId++}"
        // Sections and exclusions are mutable lists, because updateBoard casts them and changes
        // them in place.
        val board = mutableMapOf<String, Any?>("boardId" to boardId, "remoteid" to "flipboard/board/$boardId", "title" to title,
            "description" to params.first("description"), "rootTopic" to params.first("rootTopic")?.let { mapOf("remoteid" to it) }, "version" to 1,
            "sections" to params["addSection"].orEmpty().toMutableList(), "exclusions" to mutableListOf<String>())
        account.boards.add(board)
        return mapOf("success" to true, "results" to listOf(boardJson(board)))
    }

    /**
     * Without boardIds every board of the account is answered; boardIds is a comma-separated list.
     */
    private fun boards(account: Account, boardIds: List<String>?) =
        mapOf("success" to true, "results" to account.boards.filter { boardIds == null || it["boardId"] in boardIds }.map { boardJson(it) })

    /** One call for every change to a board: sections and exclusions in or out, title, description; the version must be current. */
    @Suppress("UNCHECKED_CAST")
    private fun updateBoard(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        // Boards are looked up only among the caller's own boards.
        val board = account.boards.firstOrNull { it["boardId"] == params.first("boardId") } ?: return failure(1109, "No such board")
        // A missing or stale version fails with 1110. With version 1 on the board, a request
        // carrying 1 passes and the board becomes 2; a second request that still carries 1 is then
        // refused.
        if (params.first("version")?.toIntOrNull() != board["version"]) return failure(1110, "The board has changed since")
        val sections = board["sections"] as MutableList<String>
        val exclusions = board["exclusions"] as MutableList<String>
        (params["addSection"].orEmpty() + params["addMagazines"].orEmpty()).forEach { if (it !in sections) sections.add(it) }
        sections.removeAll(params["removeSection"].orEmpty())
        // Exclusions are appended as sent, with no check for duplicates.
        exclusions.addAll(params["addExclusion"].orEmpty())
        exclusions.removeAll(params["removeExclusion"].orEmpty())
        params.first("title")?.let { board["title"] = it }
        params.first("description")?.let { board["description"] = it }
        // Every successful update moves the version on by one, even one that changed nothing.
        board["version"] = (board["version"] as Int) + 1
        return mapOf("success" to true, "results" to listOf(boardJson(board)))
    }

    /**
     * Without an id a random UUID names the image; the absolute URL that comes back is what the
     * app stores and fetches.
     */
    private fun storeImage(bytes: ByteArray, id: String = java.util.UUID.randomUUID().toString()): String {
        synchronized(images) { images[id] = bytes }
        return "${baseUrl}v1/images/$id"
    }

    /** A feed page: the section's items from the page key on, then the metadata item ending the stream. */
    private fun feed(exchange: HttpExchange, params: Map<String, List<String>>, user: Account?) {
        // The section to page comes from the "sections" field; only its first value is used.
        val sectionId = params.first("sections")
        val community = communities.firstOrNull { it.remoteid == sectionId }
        // Sources are tried in this order: seeded section, magazine, the notifications section, a
        // search story feed, a board, a community. The first that knows the id supplies the items,
        // and items whose id the user flagged are left out. A community with no items gives an
        // empty feed, not the no-items reply.
        val items = (seed.sections[sectionId]?.items ?: magazine(sectionId)?.items ?: notifications(user, sectionId) ?: stories(sectionId) ?: boardItems(sectionId) ?: community?.items.orEmpty().takeIf { community != null })?.filter { user == null || it["id"]?.asString !in user.flagged }
            ?: return reply(exchange, 200, """{"type":"metadata","eos":true,"noItemStatus":404}""")
        // pageKey is an index into the items; a missing limit means 20.
        val start = params.first("pageKey")?.toIntOrNull() ?: 0
        // With 45 items, pageKey 20 gives items 20 to 39; pageKey 40 gives 40 to 44 and ends
        // there.
        val end = (start + (params.first("limit")?.toIntOrNull() ?: 20)).coerceAtMost(items.size)
        // Each item is copied before sectionID is added, so the seed's items stay unchanged. Image
        // paths that start a JSON string with "v1/images/" become absolute URLs on this server.
        val page = items.subList(start.coerceAtMost(end), end).map { gson.toJson(it.deepCopy().apply { addProperty("sectionID", sectionId) }) }
            .map { it.replace("\"v1/images/", "\"${baseUrl}v1/images/") }
        val meta = mutableMapOf<String, Any>("type" to "metadata", "eos" to true, "sectionID" to sectionId!!)
        // A full page carries the next page key; the last page says never to load more instead.
        if (end < items.size) meta["pageKey"] = end.toString() else meta["neverLoadMore"] = true
        // The invitation is added only for a magazine feed whose viewer is invited and not yet a
        // contributor.
        invite(user, magazine(sectionId))?.let { meta["invite"] = it }
        // The user's experiments come first, in a "userMetadata" item; a group's feed says what the group is and whether the user is in it, a seeded section its title.
        val head = listOfNotNull(user?.takeIf { it.experiments.isNotEmpty() }?.let { mapOf("type" to "userMetadata", "user" to mapOf("userid" to it.userid, "experiments" to it.experiments)) },
            community?.let { mapOf("type" to "metadata", "sectionID" to sectionId, "section" to communityJson(it) + mapOf("joinTarget" to it.remoteid, "isMember" to (user?.userid in it.members))) }
                ?: seed.sections[sectionId]?.let { mapOf("type" to "metadata", "sectionID" to sectionId, "section" to mapOf("remoteid" to sectionId, "title" to it.title)) })
        // The reply is one JSON object per line: the head items, then the page's items, then the
        // metadata item last.
        reply(exchange, 200, (head.map { gson.toJson(it) } + page + gson.toJson(meta)).joinToString("\n"))
    }

    /** The feed of a board ("flipboard/board/<id>"): the items of its sections. */
    @Suppress("UNCHECKED_CAST")
    private fun boardItems(sectionId: String?) = accounts.flatMap { it.boards }.firstOrNull { it["remoteid"] == sectionId }
        ?.let { board -> (board["sections"] as List<String>).flatMap { seed.sections[it]?.items.orEmpty() } }

    /** Sections and topics whose title holds [query], and people whose name or username does, as one category of results. */
    private fun search(query: String): Map<String, Any?> {
        // Matching ignores case, and an empty query matches every title and every person.
        val sections = seed.sections.filter { it.value.title.contains(query, ignoreCase = true) }
            .map { mapOf("remoteid" to it.key, "title" to it.value.title, "feedType" to "section") }
        // A topic whose remoteid is already a matching section is left out, so it is not listed
        // twice.
        val topics = seed.topics.filter { it["title"].asString.contains(query, ignoreCase = true) && sections.none { s -> s["remoteid"] == it["remoteid"].asString } }
            .map { mapOf("remoteid" to it["remoteid"].asString, "title" to it["title"].asString, "feedType" to "topic") }
        // The story entry points at the "flipboard/search/<query>" feed that stories answers, and
        // it is offered only when that feed has at least one item.
        val stories = listOf(mapOf("remoteid" to "flipboard/search/$query", "title" to query, "feedType" to "story")).filter { stories("flipboard/search/$query")!!.isNotEmpty() }
        // People match on real name or username; each result links to "flipboard/user/<userid>"
        // with "@username" as its description.
        val people = accounts.filter { it.realName.contains(query, ignoreCase = true) || it.username.contains(query, ignoreCase = true) }.map {
            mapOf("remoteid" to "flipboard/user/${it.userid}", "title" to it.realName, "feedType" to "profile", "userid" to it.userid.toString(), "description" to "@${it.username}")
        }
        return mapOf("success" to true, "searchResultCategories" to listOf(mapOf("searchResultItems" to sections + topics + stories + people)))
    }

    /**
     * The revision answered here is what putState must send back for its change to be taken.
     */
    private fun userState(account: Account) = mapOf("success" to true, "revision" to account.stateRevision,
        "state" to mapOf("data" to account.stateData))

    /** The user's state is replaced by the form field "data" (sent deflated) when [revision] is the current one. */
    private fun putUserState(account: Account, revision: Int?, body: ByteArray): Map<String, Any?> {
        // A stale or missing revision fails with 1111 and leaves the state as it was.
        if (revision != account.stateRevision) return failure(1111, "The state has changed since")
        // The body was already inflated when the request said Content-Encoding deflate; this also
        // inflates a deflated body sent without that header. Text that does not inflate is read as
        // it is.
        val form = runCatching { InflaterInputStream(body.inputStream()).readBytes() }.getOrDefault(body).toString(Charsets.UTF_8)
        // The "data" field is parsed out of the body here and replaces the whole state; without it
        // the state becomes an empty object.
        account.stateData = gson.fromJson(parse(form).first("data") ?: "{}", JsonObject::class.java)
        // Revision 1 becomes 2 after one accepted put, so the app must use the revision it just
        // received for its next put.
        account.stateRevision++
        return userState(account)
    }

    /** The user state kept for the account of [email], as the app last put it. */
    fun stateOf(email: String) = account(email)?.stateData

    /** A new address for an account whose password confirms it; the answer names the account among the user's services. */
    private fun changeEmail(account: Account, email: String?, password: String?): Map<String, Any?> {
        // The password is checked before the address; updateEmail's failures (1102, 3109) are
        // answered unchanged.
        if (account.password != password) return failure(1101, "Wrong password")
        updateEmail(account, email).takeIf { it["success"] != true }?.let { return it }
        return account.info() + ("myServices" to listOf(mapOf("service" to "flipboard", "userid" to account.userid.toString(),
            "name" to account.realName, "username" to account.username, "email" to account.email, "profileImageUrl" to account.image)))
    }

    /** Commentary; the key of a profile's posts ("flipboard-_posts_:m:<userid>-0") also brings that profile's counts. */
    private fun commentaryWithCounts(oids: List<String>, user: Account?): Map<String, Any?> {
        // Only the first oid in the profile-posts form gives counts; without such an oid the
        // answer is plain commentary.
        val userid = oids.firstNotNullOfOrNull { Regex("flipboard-_posts_:m:(\\d+)-0").matchEntire(it)?.groupValues?.get(1) }
            ?: return commentary(oids, user)
        // Followers are accounts whose follows hold this id as text, since follow stores the
        // serviceUserid strings as sent.
        val followers = accounts.count { userid in it.follows }
        // "favorite" counts the items this user has liked, not the likes the user received.
        val liked = likes.values.count { userid.toLong() in it }
        // "articles" sums the items of every magazine the user owns, seeded items included.
        val flips = magazines.filter { it.owner.toString() == userid }.sumOf { it.items.size }
        return commentary(oids, user) + ("profileMetrics" to listOf("follower" to followers, "favorite" to liked, "articles" to flips)
            .map { (type, n) -> mapOf("type" to type, "value" to n.toString(), "raw" to n) })
    }

    /** The notifications section's items for [user]: its notifications, newest first; a fetch marks them all read. */
    private fun notifications(user: Account?, sectionId: String?): List<JsonObject>? {
        // Only the signed-in user's "auth/flipboard/notifications" section is answered here; any
        // other id returns null so that feed tries the next source.
        if (user == null || sectionId != "auth/flipboard/notifications") return null
        // dateCreated must be a number in every seeded notification; the newest comes first.
        val mine = seed.notifications.filter { it["userid"].asLong == user.userid }.sortedByDescending { it["dateCreated"].asLong }
        // Fetching marks every one of the user's notifications read, including those past the page
        // that is answered.
        mine.forEach { readNotifications.add(it["id"].asString) }
        // The copy drops the owner's userid and is typed "notification" for the app, leaving the
        // seed unchanged.
        return mine.map { it.deepCopy().apply { remove("userid"); addProperty("type", "notification") } }
    }

    /** How many notifications of the account with [email] are not read yet. */
    fun unreadNotifications(email: String) =
        seed.notifications.count { it["userid"].asLong == account(email)?.userid && it["id"].asString !in readNotifications }

    /**
     * Notification ids that any notifications feed has returned; the ids are global, so one set
     * serves all users.
     */
    private val readNotifications = mutableSetOf<String>()

    /** The user ids of a community's members. */
    fun communityMembers(remoteId: String?) = communities.firstOrNull { it.remoteid == remoteId }?.members?.toList().orEmpty()

    /** The user ids of a magazine's contributors. */
    fun magazineContributors(target: String?) = magazine(target)?.contributors?.toList().orEmpty()

    /** The stories of the section [sectionId] (an item's "more stories" link) as one group item, less those the user flagged. */
    private fun relatedStories(exchange: HttpExchange, sectionId: String?, user: Account?) {
        // An unknown section answers a group with no items; flagged items are left out as in feed.
        val items = seed.sections[sectionId]?.items.orEmpty().filter { user == null || it["id"]?.asString !in user.flagged }
        // The items go out as in the seed: unlike feed, no sectionID is added and image paths are
        // not made absolute.
        reply(exchange, 200, gson.toJson(mapOf("type" to "group", "items" to items)))
    }

    /** The settings the app reads as the static file "config.json"; whoever runs the stand-in sets them. */
    val config = mutableMapOf<String, Any?>()

    /** A static file tagged with the hash of its text: a request naming that tag gets 304 and no body. */
    private fun staticFile(exchange: HttpExchange, text: String) {
        // The tag is the quoted hash of the JSON text, so any change to config makes a new tag,
        // except where two texts share a hash.
        val tag = "\"${text.hashCode()}\""
        exchange.responseHeaders.add("ETag", tag)
        // An absent or different If-None-Match gets the full text with status 200.
        if (exchange.requestHeaders.getFirst("If-None-Match") != tag) return reply(exchange, 200, text)
        // A length of -1 tells HttpExchange that no body follows the 304.
        exchange.sendResponseHeaders(304, -1)
        exchange.close()
    }

    /** The feed of "flipboard/search/<query>" that search names for its stories: the posts whose title holds the query. */
    private fun stories(sectionId: String?): List<JsonObject>? {
        // Any other section id returns null, so feed moves on to the board and community sources.
        val query = sectionId?.takeIf { it.startsWith("flipboard/search/") }?.removePrefix("flipboard/search/") ?: return null
        // Searches the titles of every seeded section's items, ignoring case; an item in two
        // sections appears twice.
        return seed.sections.values.flatMap { it.items }.filter { it["title"]?.asString.orEmpty().contains(query, ignoreCase = true) }
    }

    /** The sections of the seed's list [pageKey] (the "local" TV stations, ranked by how near they are). */
    private fun myLists(pageKey: String?): Map<String, Any?> {
        // The seed file is read again on each call because Seed has no field for "lists". A key
        // not found there gives an empty array.
        val lists = gson.fromJson(FlapServer::class.java.getResourceAsStream("seed.json")!!.reader(), JsonObject::class.java).getAsJsonObject("lists")
        return mapOf("success" to true, "items" to (lists?.getAsJsonArray(pageKey) ?: com.google.gson.JsonArray()))
    }

    /** The owner's link inviting contributors: it carries the magazine's invite token, which acceptContributorInvite takes. */
    private fun contributorInviteLink(account: Account, target: String?): Map<String, Any?> {
        // Only the owner gets the link, with 1120 for anyone else; the token in the link is the
        // one acceptInvite checks.
        val magazine = magazine(target) ?: return failure(1113, "No such magazine")
        if (account.userid != magazine.owner) return failure(1120, "Not the magazine's owner")
        return mapOf("success" to true, "result" to "${baseUrl}invite?target=${magazine.id}&inviteToken=${magazine.inviteToken}")
    }

    /** A board as the app reads it: its sections also as links (subsections) with their titles. */
    @Suppress("UNCHECKED_CAST")
    private fun boardJson(board: Map<String, Any?>) = board + ("subsections" to (board["sections"] as List<String>).map { id ->
        mapOf("remoteid" to id, "title" to (seed.sections[id]?.title ?: seed.topics.firstOrNull { it["remoteid"]?.asString == id }?.get("title")?.asString))
    })

    /**
     * data is a JSON array of event objects, and a missing field counts as an empty array.
     */
    private fun usage(data: String?): Map<String, Any> {
        val events = gson.fromJson(data ?: "[]", Array<JsonObject>::class.java)
        // Events are kept in the order received, over all requests.
        synchronized(usageEvents) { usageEvents.addAll(events) }
        return mapOf("success" to true)
    }

    /**
     * Ids are compared as text, so a Long, a String or a JSON number all find the same account:
     * "12" and 12L match the same user.
     */
    private fun byId(userid: Any?) = accounts.firstOrNull { it.userid.toString() == userid.toString() }

    /** A user as a row of commentary or of a contributors list. */
    private fun person(account: Account?, userid: Long, type: String) = mutableMapOf<String, Any?>("type" to type, "userid" to userid.toString(),
        "service" to "flipboard", "authorDisplayName" to account?.realName, "authorUsername" to account?.username)

    /** Each item's comments (replies included) and likes, with their counts. */
    private fun commentary(oids: List<String>, user: Account?) = mapOf("success" to true, "items" to oids.map { oid ->
        val itemComments = comments.filter { it.oid == oid }
        // The item's comments come first in its commentary, then one "like" row for each user who
        // liked it.
        val likers = likes[oid].orEmpty()
        mapOf("id" to oid, "commentCount" to itemComments.size, "likeCount" to likers.size,
            "commentary" to itemComments.map { comment(it, user) } + likers.map { person(byId(it), it, "like") })
    })

    /**
     * The row starts as the author's person row; an author with no account gives null names, which
     * the JSON leaves out.
     */
    private fun comment(comment: Comment, user: Account?) = person(byId(comment.userid), comment.userid, "comment").apply {
        // canDelete is true only for the comment's own author; a user who has not voted reads
        // "NONE".
        putAll(mapOf("id" to comment.id, "text" to comment.text, "dateCreated" to comment.dateCreated, "canDelete" to (comment.userid == user?.userid),
            "isResponse" to (comment.parent != null), "commentVoteState" to (votes[comment.id]?.get(user?.userid) ?: "NONE")))
        if (user != null && comment.userid.toString() in user.blocks) put("hidden", true) // a blocked author's comments come hidden
        // Only replies made through reply have mention links; seeded comments have none.
        mentions[comment.id]?.let { put("sectionLinks", it) }
    }

    /** The users mentioned in each reply, by the reply's id. */
    private val mentions = mutableMapOf<String, List<Map<String, String?>>>()

    /** Mentions as the app sends them (MentionLink JSON), kept as the links to the users' profiles that the app reads. */
    private fun mentionLinks(sent: List<String>?) = sent.orEmpty().map { gson.fromJson(it, JsonObject::class.java) }.map { m ->
        mapOf("type" to "user", "feedType" to "profile", "service" to m["service"]?.asString, "remoteid" to "flipboard/user/${m["userid"]?.asString}",
            "userID" to m["userid"]?.asString, "title" to m["displayName"]?.asString)
    }

    /**
     * The oid and non-blank text are required, with 1114 or 1115 otherwise. "parent" makes the
     * reply a response to another comment.
     */
    private fun reply(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val oid = params.first("oid") ?: return failure(1114, "An item is needed")
        val text = params.first("text")?.takeIf { it.isNotBlank() } ?: return failure(1115, "A reply needs text")
        // dateCreated is in seconds since the epoch, the same unit as the seeded comments.
        val reply = Comment("c-${nextId++}", oid, account.userid, text, params.first("parent"), System.currentTimeMillis() / 1000)
        comments.add(reply)
        // Each "link" field is one mention in JSON; a reply with none keeps an empty list.
        mentions[reply.id] = mentionLinks(params["link"])
        return mapOf("success" to true, "result" to comment(reply, account))
    }

    /** Only its author takes a reply back. */
    private fun removeReply(account: Account, oid: String?, target: String?): Map<String, Any?> {
        // Both the item oid and the comment id must match; 1116 otherwise.
        val reply = comments.firstOrNull { it.oid == oid && it.id == target } ?: return failure(1116, "No such reply")
        if (reply.userid != account.userid) return failure(1117, "Not the reply's author")
        // Responses to the removed comment stay; only the comment itself goes.
        comments.remove(reply)
        return mapOf("success" to true, "result" to mapOf("id" to target))
    }

    /**
     * A community is addressed by its remoteid both as the feed id and as the magazine target.
     */
    private fun communityJson(community: SeedCommunity) = mapOf("remoteid" to community.remoteid, "magazineTarget" to community.remoteid,
        "title" to community.title, "feedType" to "community", "service" to "flipboard")

    /**
     * The communities whose members include the id; a null id matches none.
     */
    private fun communitiesOf(userid: Long?) =
        mapOf("success" to true, "communities" to communities.filter { userid in it.members }.map { communityJson(it) })

    /**
     * Unknown communities fail with 1118; the answer is the caller's communities after the change.
     */
    private fun join(account: Account, target: String?, join: Boolean): Map<String, Any?> {
        val community = communities.firstOrNull { it.remoteid == target } ?: return failure(1118, "No such community")
        // Joining twice keeps one entry, and leaving a community the user is not in changes
        // nothing.
        if (join && account.userid !in community.members) community.members.add(account.userid) else if (!join) community.members.remove(account.userid)
        return communitiesOf(account.userid)
    }

    /** A page of a community's members (its experts with filter=experts), from the page key on. */
    private fun members(params: Map<String, List<String>>): Map<String, Any?> {
        // filter=experts pages the seeded experts; any other filter pages all members.
        val community = communities.firstOrNull { it.remoteid == params.first("target") } ?: return failure(1118, "No such community")
        val members = if (params.first("filter") == "experts") community.experts else community.members
        // Rows come out under "contributors", paged by the shared page helper.
        return page(members.map { person(byId(it), it, "member") }, params.first("pageKey"), params.first("limit")?.toIntOrNull(), "contributors")
    }

    /**
     * Rows are sliced by index: with 45 rows, pageKey "40" gives rows 40 to 44 and no next key,
     * and pageKey "50" is clamped to 45 and gives none.
     */
    private fun page(rows: List<Any>, pageKey: String?, limit: Int?, name: String): Map<String, Any?> {
        val start = pageKey?.toIntOrNull()?.coerceIn(0, rows.size) ?: 0
        // A missing, zero or negative limit means 20 rows.
        val end = (start + (limit?.takeIf { it > 0 } ?: 20)).coerceAtMost(rows.size)
        // The next page key is present only while rows remain after this page.
        return mapOf("success" to true, name to rows.subList(start, end), "pageKey" to end.takeIf { it < rows.size }?.toString())
    }

    /**
     * Followers are the accounts whose follows hold the given id as text, in account order, 20 to
     * a page.
     */
    private fun followers(userid: String?, pageKey: String?) = page(accounts.filter { userid in it.follows }.map {
        mapOf("remoteid" to "flipboard/user/${it.userid}", "type" to "user", "feedType" to "profile", "service" to "flipboard",
            "title" to it.realName, "userID" to it.userid.toString())
    }, pageKey, null, "items")

    /**
     * A magazine can be named by its short id ("m-3") or by its remoteid
     * ("flipboard/magazine/m-3").
     */
    private fun magazine(target: String?) = magazines.firstOrNull { it.id == target || it.remoteid == target }

    /**
     * magazineTarget is the short id that the curator calls take as "target"; image appears only
     * once one is set.
     */
    private fun magazineJson(magazine: Magazine) = mapOf("remoteid" to magazine.remoteid, "magazineTarget" to magazine.id, "service" to "flipboard",
        "feedType" to "magazine", "title" to magazine.title, "description" to magazine.description, "image" to magazine.image?.let { mapOf("largeURL" to it) },
        "magazineVisibility" to magazine.visibility, "magazineContributorsCanInviteOthers" to magazine.canInvite,
        "author" to mapOf("userid" to magazine.owner.toString(), "authorDisplayName" to byId(magazine.owner)?.realName))

    /**
     * Magazines keep their stored order, which moveMagazine changes.
     */
    private fun magazineList(which: (Magazine) -> Boolean) = mapOf("success" to true, "magazines" to magazines.filter(which).map { magazineJson(it) })

    /**
     * A blank title fails with 1119; visibility defaults to "public", and each magazine gets its
     * own random invite token.
     */
    private fun createMagazine(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        val title = params.first("title")?.takeIf { it.isNotBlank() } ?: return failure(1119, "A magazine needs a title")
        val magazine = Magazine("m-${nextId++}", account.userid, title, params.first("description"), params.first("magazineVisibility") ?: "public",
            java.util.UUID.randomUUID().toString())
        magazines.add(magazine)
        return mapOf("success" to true, "magazine" to magazineJson(magazine))
    }

    /** Only the magazine's owner changes it. */
    private fun owned(account: Account, target: String?, change: (Magazine) -> Map<String, Any?>): Map<String, Any?> {
        // 1113 means the magazine is unknown, 1120 that the caller is not its owner; change runs
        // only for the owner.
        val magazine = magazine(target) ?: return failure(1113, "No such magazine")
        if (magazine.owner != account.userid) return failure(1120, "Not the magazine's owner")
        return change(magazine)
    }

    /** The keys and values are paired by position. */
    private fun editMagazine(magazine: Magazine, keys: List<String>, values: List<String>): Map<String, Any?> {
        // Pairs run to the shorter list, and keys other than the four below are ignored without an
        // error.
        keys.zip(values).forEach { (key, value) ->
            when (key) {
                "title" -> magazine.title = value
                "description" -> magazine.description = value
                "magazineVisibility" -> magazine.visibility = value
                "magazineContributorsCanInviteOthers" -> magazine.canInvite = value.toBoolean()
            }
        }
        // The reply does not echo the changed magazine.
        return mapOf("success" to true)
    }

    /** Puts the magazine right after [anchorId], or first without one. */
    private fun moveMagazine(magazine: Magazine, anchorId: String?): Map<String, Any?> {
        // The anchor's index is taken after the removal. For [A, B, C], moving A after C gives [B,
        // C] and then [B, C, A]. An anchor that is unknown, or the magazine itself, puts it first.
        magazines.remove(magazine)
        magazines.add(magazine(anchorId)?.let { magazines.indexOf(it) + 1 } ?: 0, magazine)
        return mapOf("success" to true)
    }

    /**
     * The token must equal the magazine's invite token; 1121 otherwise.
     */
    private fun acceptInvite(account: Account, target: String?, token: String?): Map<String, Any?> {
        val magazine = magazine(target) ?: return failure(1113, "No such magazine")
        if (token != magazine.inviteToken) return failure(1121, "The invitation is not valid")
        // created is false for the owner and for an existing contributor, who stay as they were;
        // the call still succeeds.
        val created = account.userid != magazine.owner && account.userid !in magazine.contributors
        if (created) magazine.contributors.add(account.userid)
        return mapOf("success" to true, "created" to created, "results" to listOf(mapOf("remoteid" to magazine.remoteid, "feedType" to "magazine",
            "service" to "flipboard", "title" to magazine.title, "description" to magazine.description, "userid" to magazine.owner.toString())))
    }

    /** The invitation of [magazine] to [user], while the user was invited and is not a contributor yet. */
    private fun invite(user: Account?, magazine: Magazine?) = magazine?.takeIf { user != null && user.userid in it.invited && user.userid !in it.contributors }?.let {
        // Named by the short id with the token, which is what acceptContributorInvite takes as
        // target and inviteToken.
        mapOf("magazineTarget" to it.id, "inviteToken" to it.inviteToken, "title" to it.title, "authorDisplayName" to byId(it.owner)?.realName)
    }

    /** The owner takes anyone off; a contributor only themself. */
    private fun removeContributor(account: Account, target: String?, contributor: Long?): Map<String, Any?> {
        // Permission is checked before membership, so a non-owner naming someone else gets 1120
        // even when that person is not a contributor.
        val magazine = magazine(target) ?: return failure(1113, "No such magazine")
        if (account.userid != magazine.owner && account.userid != contributor) return failure(1120, "Not the magazine's owner")
        // A missing or non-numeric contributor id removes nobody and gives 1122.
        if (!magazine.contributors.remove(contributor)) return failure(1122, "Not a contributor")
        return mapOf("success" to true)
    }

    /**
     * The owner is listed first, then the contributors in the order they joined.
     */
    private fun contributors(magazine: Magazine) = mapOf("success" to true, "contributors" to
        listOf(person(byId(magazine.owner), magazine.owner, "owner")) + magazine.contributors.map { person(byId(it), it, "contributor") })

    /** The shared item goes first in each magazine the user owns or contributes to. */
    private fun shareToMagazines(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        // An unknown target returns from shareToMagazines at once with 1113, before any magazine
        // changes.
        val targets = params["target"].orEmpty().map { magazine(it) ?: return failure(1113, "No such magazine: $it") }
        if (targets.isEmpty()) return failure(1113, "No magazine to share to")
        // All targets are checked before any is changed, so one magazine the user cannot post to
        // refuses the whole share.
        if (targets.any { account.userid != it.owner && account.userid !in it.contributors }) return failure(1120, "Not a contributor")
        // Every copy of the shared item carries the same id, which is also the reply's result.
        val id = "flip-${nextId++}"
        targets.forEach { magazine ->
            magazine.items.add(0, JsonObject().apply {
                // The text sent becomes the post's title, and url its source link.
                addProperty("type", "post"); addProperty("id", id); addProperty("sourceURL", params.first("url"))
                addProperty("title", params.first("text")); addProperty("service", params.first("service"))
                // Mentions arrive as "mentions" fields here and as "link" fields in reply; both
                // are read by mentionLinks.
                add("sectionLinks", gson.toJsonTree(mentionLinks(params["mentions"])))
            })
        }
        return mapOf("success" to true, "result" to id)
    }

    /**
     * Each URL takes one PUT; handle removes the id when that PUT arrives.
     */
    private fun uploadUrl(): Map<String, Any?> {
        val id = java.util.UUID.randomUUID().toString()
        synchronized(uploads) { uploads.add(id) }
        return mapOf("success" to true, "result" to "${baseUrl}v1/upload/$id")
    }

    /** A short URL for [url]; with none, one reserved for later. */
    private fun shorten(url: String?): Map<String, Any?> {
        // Codes draw on the shared id counter, e.g. "s5"; a reserved code maps to null.
        val code = "s${nextId++}"
        shortUrls[code] = url
        return mapOf("success" to true, "result" to "${baseUrl}s/$code")
    }

    /** A flagged item leaves the user's feeds; a reported user is kept with the report. */
    private fun flag(account: Account, params: Map<String, List<String>>): Map<String, Any?> {
        // Flagging an item hides it from this user's feeds and related stories; a flag with no oid
        // hides nothing but is still kept as a report.
        params.first("oid")?.let { account.flagged.add(it) }
        synchronized(reports) { reports.add(mutableMapOf("by" to account.userid, "fields" to params)) }
        return mapOf("success" to true)
    }

    /** The report is kept; with needsSignedUrl its screenshot goes by PUT to the URL answered. */
    private fun flagAd(account: Account, params: Map<String, List<String>>, body: ByteArray): Map<String, Any?> {
        // Ad report ids come from the shared counter, e.g. "ad-7"; the request body is kept as
        // text beside the fields.
        val id = "ad-${nextId++}"
        synchronized(reports) { reports.add(mutableMapOf("id" to id, "by" to account.userid, "fields" to params, "report" to body.toString(Charsets.UTF_8))) }
        // The URL is given only when needsSignedUrl is exactly "true"; otherwise the value is
        // null, and the JSON leaves the key out.
        return mapOf("success" to true, "presignedUrl" to "${baseUrl}v1/adReport/$id".takeIf { params.first("needsSignedUrl") == "true" })
    }

    /**
     * Failures go out with HTTP 200 and success false; the code and message tell the app which
     * check failed.
     */
    private fun failure(code: Int, message: String) = mapOf("success" to false, "errorcode" to code, "errormessage" to message)

    /**
     * Only a body sent with Content-Encoding deflate is inflated here; any other body is read as
     * it came.
     */
    private fun body(exchange: HttpExchange): ByteArray =
        (if (exchange.requestHeaders.getFirst("Content-Encoding") == "deflate") InflaterInputStream(exchange.requestBody) else exchange.requestBody).readBytes()

    /**
     * Form fields are read only from form-urlencoded bodies; JSON or binary bodies add no params.
     */
    private fun form(exchange: HttpExchange, body: ByteArray): Map<String, List<String>> =
        if (exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) parse(body.toString(Charsets.UTF_8)) else emptyMap()

    /**
     * A field with no '=' gets "" as its value; URLDecoder turns '+' into a space, so "a=x+y"
     * gives "x y". Values of a repeated key keep the order they were sent in.
     */
    private fun parse(query: String?): Map<String, List<String>> =
        query.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }.groupBy({ it.first }, { it.second })

    /**
     * The first value of a key, or null when the key is absent or has no values.
     */
    private fun Map<String, List<String>>.first(key: String) = get(key)?.firstOrNull()

    /**
     * Declared in the class, this extension is used in place of the standard Map plus, so a key
     * present on both sides keeps all values, left side first.
     */
    private operator fun Map<String, List<String>>.plus(other: Map<String, List<String>>) =
        (keys + other.keys).associateWith { get(it).orEmpty() + other[it].orEmpty() }

    /**
     * JSON replies are UTF-8, and their length is counted in bytes, not characters.
     */
    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    /**
     * The length is sent before the body is written, and the body stream is closed once the bytes
     * are written.
     */
    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * Filled by Gson from seed.json; images may be absent, and the lists are expected to be
     * present.
     */
    private class Seed(val accounts: List<SeedAccount>, val sections: Map<String, SeedSection>, val topics: List<JsonObject>,
                       val magazines: List<SeedMagazine>, val communities: List<SeedCommunity>, val comments: List<SeedComment>,
                       val editions: List<JsonObject>, val edu: List<JsonObject>, val notifications: List<JsonObject>,
                       val images: Map<String, String>?)

    /**
     * favorites, tokens, topics and experiments may be left out of a seeded account.
     */
    private class SeedAccount(val userid: Long, val email: String, val username: String, val password: String, val realName: String,
                              val favorites: List<String>?, val tokens: Map<String, String>?, val topics: List<String>?, val experiments: Map<String, String>?)

    /**
     * Each seeded magazine carries its own invite token and an optional list of invited user ids.
     */
    private class SeedMagazine(val owner: Long, val title: String, val description: String?, val inviteToken: String, val items: List<JsonObject>?, val invited: List<Long>?)

    /**
     * members is changed in place by join and unjoin; experts stay as seeded.
     */
    private class SeedCommunity(val remoteid: String, val title: String, val members: MutableList<Long>, val experts: List<Long>, val items: List<JsonObject>?)

    private class SeedComment(val oid: String, val userid: Long, val text: String, val dateCreated: Long)

    /**
     * parent is null for a top-level comment; dateCreated is in seconds.
     */
    private class Comment(val id: String, val oid: String, val userid: Long, val text: String, val parent: String?, val dateCreated: Long)

    /**
     * Only the owner may edit, delete, move or reset the magazine, through owned.
     */
    private class Magazine(val id: String, val owner: Long, var title: String, var description: String?, var visibility: String, val inviteToken: String) {
        val remoteid get() = "flipboard/magazine/$id"
        var image: String? = null
        /**
         * Off until an edit sets magazineContributorsCanInviteOthers.
         */
        var canInvite = false
        val contributors = mutableListOf<Long>()
        /**
         * Shares are inserted at index 0, so the newest flip comes first.
         */
        val items = mutableListOf<JsonObject>()
        /** Users invited to contribute: the magazine's feed carries the invitation to them until they accept it. */
        val invited = mutableListOf<Long>()
    }

    private class SeedSection(val title: String, val items: List<JsonObject>)

    /**
     * The userid never changes; the email, username, password and name can.
     */
    private class Account(val userid: Long, var email: String, var username: String, var password: String, var realName: String) {
        var image: String? = null
        var description: String? = null
        /**
         * Any change to favourites or opt-outs raises this by one.
         */
        var favoritesVersion = 1
        val favorites: MutableList<MutableMap<String, Any?>> = mutableListOf()
        val optOuts: MutableList<MutableMap<String, Any?>> = mutableListOf()
        val boards: MutableList<MutableMap<String, Any?>> = mutableListOf()
        /**
         * putState accepts a state only with this revision and then raises it by one.
         */
        var stateRevision = 1
        var stateData = JsonObject()
        var privateProfile = false
        val tokens = mutableMapOf<String, String>()
        /**
         * Ids of the users this account follows, kept as the text sent; followers and profile
         * counts compare against these strings.
         */
        val follows = mutableSetOf<String>()
        /**
         * Ids of the users this account blocks, as text; a blocked author's comments are marked
         * hidden for this account.
         */
        val blocks = mutableSetOf<String>()
        /**
         * Ids of items this account flagged, left out of its feeds.
         */
        val flagged = mutableSetOf<String>()
        val unread = mutableSetOf<String>()
        val registrations = mutableSetOf<String>()
        val posts = mutableListOf<Map<String, String>>()
        /** The group of each experiment the server put the user in, by experiment id. */
        val experiments = mutableMapOf<String, String>()

        /**
         * Answers login, sign-up and profile calls; null image or description are left out of the
         * JSON.
         */
        fun info() = mapOf("success" to true, "userid" to userid, "username" to username, "realName" to realName, "email" to email,
            "image" to image, "description" to description, "privateProfile" to privateProfile)
    }

    companion object {
        /** Starts a server on a free port of this machine. */
        @JvmStatic
        fun start(): FlapServer {
            // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            return FlapServer(server).also { flap ->
                server.createContext("/") { exchange ->
                    try {
                        flap.handle(exchange)
                    } catch (e: Exception) {
                        // Any exception from a handler is answered with status 500 and a failure
                        // whose code is also 500, carrying the exception's text.
                        flap.reply(exchange, 500, flap.gson.toJson(flap.failure(500, e.toString())))
                    } finally {
                        // The exchange is closed in every case.
                        exchange.close()
                    }
                }
                // The context is registered before start, so every request from the first on
                // reaches handle.
                server.start()
            }
        }
    }
}
