// Stand-in for the issue tracker that the report screen (flipboard.jira.ReportIssueActivity) files
// to, which can't be had: a small working replacement on this machine that keeps the issues and
// attachments it receives in memory, searches the users of tracker.json beside it, and answers the
// tracker's REST paths that the app calls.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class TrackerServer private constructor(private val server: HttpServer) {
    private val gson = Gson()
    private val seed = gson.fromJson(TrackerServer::class.java.getResourceAsStream("tracker.json")!!.reader(), Seed::class.java)
    private val nextNumbers = mutableMapOf<String, Int>()

    /** The issues filed, by key ("APP-1"), in the order they came. */
    val issues = linkedMapOf<String, Issue>()

    val baseUrl: String
        get() = "http://localhost:${server.address.port}/"

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trimStart('/').split('/')
        val body = exchange.requestBody.readBytes()
        if (path.take(3) != listOf("rest", "api", "3")) return reply(exchange, 404, """{"errorMessages":["unknown path"]}""")
        val rest = path.drop(3)
        when {
            rest == listOf("issue") && exchange.requestMethod == "POST" -> createIssue(exchange, body)
            rest.size == 3 && rest[0] == "issue" && rest[2] == "attachments" -> addAttachments(exchange, rest[1], body)
            rest.size == 2 && rest[0] == "issue" -> (issues[rest[1]] ?: issues.values.firstOrNull { it.id == rest[1] })?.let { reply(exchange, 200, gson.toJson(it.view(baseUrl))) }
                ?: reply(exchange, 404, """{"errorMessages":["Issue does not exist"]}""")
            rest == listOf("user", "search") -> {
                val query = query(exchange)["query"].orEmpty().trim().lowercase()
                reply(exchange, 200, gson.toJson(seed.users.filter { query.isNotEmpty() && it.get("displayName").asString.lowercase().contains(query) }))
            }
            // The attachment's bytes come straight back with status 200, whereas the tracker by
            // default answers this path with a redirect to the content unless redirect=false is
            // sent.
            rest.size == 3 && rest[0] == "attachment" && rest[1] == "content" -> attachment(rest[2])?.let { reply(exchange, 200, it.content, it.contentType) }
                ?: reply(exchange, 404, """{"errorMessages":["No attachment"]}""")
            else -> reply(exchange, 404, """{"errorMessages":["unknown path"]}""")
        }
    }

    private fun createIssue(exchange: HttpExchange, body: ByteArray) {
        val fields = gson.fromJson(body.toString(Charsets.UTF_8), JsonObject::class.java)?.getAsJsonObject("fields")
        val missing = listOf("project", "issuetype", "reporter", "summary").filter { fields?.get(it) == null || fields.get(it).isJsonNull }
        val projectId = fields?.getAsJsonObject("project")?.get("id")?.asString
        val projectKey = seed.projects[projectId]
        val summary = fields?.get("summary")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
        if (missing.isNotEmpty() || projectKey == null || summary.isBlank()) {
            val errors = (missing + listOfNotNull("project".takeIf { projectKey == null }, "summary".takeIf { summary.isBlank() })).distinct()
            return reply(exchange, 400, gson.toJson(mapOf("errors" to errors.associateWith { "$it is required" })))
        }
        val number = (nextNumbers[projectKey] ?: 0) + 1
        nextNumbers[projectKey] = number
        val issue = Issue("${10000 + issues.size + 1}", "$projectKey-$number", fields!!)
        issues[issue.key] = issue
        reply(exchange, 201, gson.toJson(mapOf("id" to issue.id, "key" to issue.key, "self" to "${baseUrl}rest/api/3/issue/${issue.id}")))
    }

    private fun addAttachments(exchange: HttpExchange, key: String, body: ByteArray) {
        // Only an issue key finds the issue here, so a numeric issue id in this path gives 404,
        // while the tracker's own attachments path accepts either the id or the key.
        val issue = issues[key] ?: return reply(exchange, 404, """{"errorMessages":["Issue does not exist"]}""")
        if (exchange.requestHeaders.getFirst("X-Atlassian-Token") != "no-check") return reply(exchange, 403, """{"errorMessages":["XSRF check failed"]}""")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return reply(exchange, 415, """{"errorMessages":["multipart body expected"]}""")
        val added = parts(body, boundary).filter { it.name == "file" && it.filename != null }.map { part ->
            Attachment("${20000 + attachmentCount()}", part.filename!!, part.contentType ?: "application/octet-stream", part.content)
                .also { issue.attachments.add(it) }
        }
        reply(exchange, 200, gson.toJson(added.map { it.view(baseUrl) }))
    }

    private fun attachmentCount() = issues.values.sumOf { it.attachments.size } + 1

    private fun attachment(id: String) = issues.values.flatMap { it.attachments }.firstOrNull { it.id == id }

    /** The parts of a multipart/form-data [body]: each one's name, file name, type and bytes. */
    private fun parts(body: ByteArray, boundary: String): List<Part> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
            val headers = chunk.substring(0, headerEnd).trim().lines().associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
            val disposition = headers["content-disposition"].orEmpty()
            fun param(name: String) = Regex("$name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            Part(param("name"), param("filename"), headers["content-type"], content)
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun reply(exchange: HttpExchange, status: Int, text: String) = reply(exchange, status, text.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun reply(exchange: HttpExchange, status: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Seed(val users: List<JsonObject>, val projects: Map<String, String>)

    private class Part(val name: String?, val filename: String?, val contentType: String?, val content: ByteArray)

    class Attachment(val id: String, val filename: String, val contentType: String, val content: ByteArray) {
        fun view(baseUrl: String) = mapOf("id" to id, "filename" to filename, "mimeType" to contentType, "size" to content.size,
            "content" to "${baseUrl}rest/api/3/attachment/content/$id")
    }

    class Issue(val id: String, val key: String, val fields: JsonObject) {
        val attachments = mutableListOf<Attachment>()

        fun view(baseUrl: String) = mapOf("id" to id, "key" to key,
            "fields" to (fields.entrySet().associate { it.key to it.value } + ("attachment" to attachments.map { it.view(baseUrl) })))
    }

    companion object {
        /** Starts a server on a free port of this machine. */
        @JvmStatic
        fun start(): TrackerServer {
            val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
            return TrackerServer(server).also { tracker ->
                server.createContext("/") { exchange ->
                    try {
                        tracker.handle(exchange)
                    } catch (e: Exception) {
                        tracker.reply(exchange, 500, tracker.gson.toJson(mapOf("errorMessages" to listOf(e.toString()))))
                    } finally {
                        exchange.close()
                    }
                }
                server.start()
            }
        }
    }
}
