// Stand-in for the DoQA test-management service: a small in-memory replacement that answers the
// /api/ endpoints DoqaApiClient calls, seeded from seed.json beside this file.
package doqaserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID

class User(val id: Int = 0, val email: String = "", val name: String = "", val token: String = "")
class Space(val id: Int = 0, val name: String = "", val projectId: Int = 0)
class Folder(val id: Long = 0, val spaceId: Int = 0, val parentId: Long? = null, val name: String = "")
class Step(val step: String = "", val result: String = "")
class Case(
    val id: Long = 0, val spaceId: Int = 0, val folderId: Long? = null, val title: String = "",
    val status: String? = null, val priority: String? = null, var automationStatus: String = "manual",
    val preconditions: String? = null, val expectedResult: String? = null, val steps: List<Step> = emptyList(),
    var version: Int = 1, var updatedAt: String = "2025-01-01T00:00:00Z",
)
class Label(val name: String = "", val kind: String? = null)
class Autotest(
    val id: Int = 0, val spaceId: Int = 0, val externalId: String = "", val name: String = "",
    val title: String? = null, var linkedCaseIds: MutableList<Long> = mutableListOf(), val state: String? = null,
    var isQuarantined: Boolean = false, var quarantineReason: String? = null, val labels: List<Label> = emptyList(),
)
class Run(
    val id: Long = 0, val autotestId: Int = 0, val runId: Long = 0, val runNumber: Int? = null,
    val status: String? = null, val duration: Long? = null, val isFlaky: Boolean = false, val attemptNo: Int? = null,
    val errorClusterId: Long? = null, val environment: String? = null, val branch: String? = null,
    val commitSha: String? = null, val errorMessage: String? = null, val errorTrace: String? = null,
    val createdAt: String = "",
)
class Seed(
    val user: User = User(), val spaces: List<Space> = emptyList(), val pageSize: Int = 5,
    val folders: List<Folder> = emptyList(), val cases: MutableList<Case> = mutableListOf(),
    val autotests: MutableList<Autotest> = mutableListOf(), val runs: List<Run> = emptyList(),
)

/** Not answered: the status goes back to the client as is. */
class HttpError(val status: Int, message: String) : RuntimeException(message)

/**
 * The replacement server. [start] listens on 127.0.0.1 ([port] 0 picks a free one) and returns the
 * port; [stop] ends it. The store is read from [seedFile] (or the class path) at construction.
 */
class DoqaServer(seedFile: File? = null) {
    private val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val store: Seed = gson.fromJson(readSeed(seedFile), Seed::class.java)
    private var server: HttpServer? = null

    /** The seeded user's token. */
    val token: String get() = store.user.token

    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/api/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            if (exchange.requestHeaders.getFirst("Authorization") != "Bearer ${store.user.token}") {
                throw HttpError(401, "unauthorized")
            }
            val answer = synchronized(store) { route(exchange) }
            200 to gson.toJson(answer)
        } catch (e: HttpError) {
            e.status to gson.toJson(mapOf("error" to e.message))
        } catch (e: Exception) {
            400 to gson.toJson(mapOf("error" to e.toString()))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath.removePrefix("/api/").trimEnd('/').split('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body by lazy {
            exchange.requestBody.readBytes().toString(Charsets.UTF_8).let {
                if (it.isBlank()) JsonObject() else gson.fromJson(it, JsonObject::class.java)
            }
        }
        return when {
            method == "GET" && path == listOf("users", "whoami") -> whoami()
            method == "GET" && path == listOf("autotests") -> autotests(query)
            method == "POST" && path == listOf("cases", "coverage-status") -> coverage(body)
            method == "POST" && path == listOf("cases", "list") -> listCases(body)
            method == "POST" && path.size == 3 && path[0] == "cases" && path[2] == "link-autotest" ->
                link(caseOf(path[1]), body.get("externalId").asString)
            method == "GET" && path.size == 2 && path[0] == "cases" -> card(caseOf(path[1]))
            method == "GET" && path.size == 3 && path[0] == "autotests" && path[2] == "history" ->
                history(autotestOf(path[1]), query)
            method == "DELETE" && path.size == 4 && path[0] == "autotests" && path[2] == "cases" ->
                unlink(autotestOf(path[1]), path[3].toLong())
            path == listOf("autotests", "bulk", "quarantine") && (method == "POST" || method == "DELETE") ->
                quarantine(body, method == "POST")
            else -> throw HttpError(404, "no such endpoint: $method ${exchange.requestURI.rawPath}")
        }
    }

    private fun whoami() = mapOf(
        "id" to store.user.id, "email" to store.user.email, "name" to store.user.name,
        "spaces" to store.spaces.map { mapOf("id" to it.id, "name" to it.name, "projectId" to it.projectId) },
    )

    private fun spaceOf(id: Int?): Space =
        store.spaces.firstOrNull { it.id == id } ?: throw HttpError(403, "no access to space $id")

    private fun caseOf(id: String): Case =
        store.cases.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "case $id not found")

    private fun autotestOf(id: String): Autotest =
        store.autotests.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "autotest $id not found")

    private fun autotests(query: Map<String, List<String>>): Any {
        val space = spaceOf(query["spaceId"]?.firstOrNull()?.toIntOrNull())
        val limit = query["limit"]?.firstOrNull()?.toIntOrNull() ?: 100
        val search = query["search"]?.firstOrNull()?.lowercase()
        val exact = query["externalId[]"]
        val matches = store.autotests.filter { a ->
            a.spaceId == space.id &&
                (exact == null || a.externalId in exact) &&
                (search == null || search in a.name.lowercase() || search in a.externalId.lowercase())
        }
        return mapOf("items" to matches.take(limit).map(::item), "total" to matches.size, "limit" to limit, "offset" to 0)
    }

    /** An AutotestItem: run figures are worked out from the autotest's runs. */
    private fun item(a: Autotest): Map<String, Any?> {
        val runs = store.runs.filter { it.autotestId == a.id }.sortedBy { it.createdAt }
        val last = runs.lastOrNull()
        val passed = runs.count { it.status == "passed" }
        val failed = runs.count { it.status == "failed" }
        val ticks = runs.takeLast(10).map {
            when (it.status) { "passed" -> "ok"; "failed" -> "fail"; "broken", "blocked" -> "warn"; else -> "skip" }
        }
        val flips = runs.zipWithNext().count { (x, y) -> x.status != y.status }
        return mapOf(
            "id" to a.id, "externalId" to a.externalId, "name" to a.name, "title" to a.title,
            "linkedCaseIds" to a.linkedCaseIds, "lastRunStatus" to last?.status, "lastRunAt" to last?.createdAt,
            "lastRunBranch" to last?.branch, "state" to if (a.isQuarantined) "quarantined" else a.state,
            "stabilityPercent" to if (runs.isEmpty()) null else passed * 100 / runs.size,
            "flakinessScore" to if (runs.size < 2) null else flips.toDouble() / (runs.size - 1),
            "runsCounted" to runs.size, "passCount" to passed, "failCount" to failed,
            "isQuarantined" to a.isQuarantined, "quarantineReason" to a.quarantineReason, "ticks" to ticks,
            "newFail" to (last?.status == "failed" && runs.getOrNull(runs.size - 2)?.status == "passed"),
            "labels" to a.labels,
        )
    }

    private fun linksOf(c: Case) = store.autotests.filter { c.id in it.linkedCaseIds }

    private fun coverage(body: JsonObject): Any {
        val space = spaceOf(body.get("spaceId")?.asInt)
        return body.getAsJsonArray("caseIds").map { it.asLong }.mapNotNull { id ->
            store.cases.firstOrNull { it.id == id && it.spaceId == space.id }
        }.map { c ->
            val first = linksOf(c).firstOrNull()
            mapOf(
                "caseId" to c.id, "automationStatus" to c.automationStatus, "autotestId" to first?.id,
                "externalId" to first?.externalId, "version" to c.version.toString(), "updatedAt" to c.updatedAt,
                "linked" to (first != null),
            )
        }
    }

    private fun touch(c: Case) {
        c.version++
        c.updatedAt = Instant.now().toString()
    }

    private fun link(c: Case, externalId: String): Any {
        val autotest = store.autotests.firstOrNull { it.spaceId == c.spaceId && it.externalId == externalId }
            ?: Autotest(
                id = (store.autotests.maxOfOrNull { it.id } ?: 0) + 1, spaceId = c.spaceId,
                externalId = externalId, name = externalId.substringAfterLast(' ').substringAfterLast('.'),
            ).also { store.autotests.add(it) }
        if (c.id !in autotest.linkedCaseIds) autotest.linkedCaseIds.add(c.id)
        c.automationStatus = "automated"
        touch(c)
        return mapOf(
            "caseId" to c.id, "autotestId" to autotest.id, "externalId" to autotest.externalId,
            "automationStatus" to c.automationStatus, "linked" to true,
        )
    }

    private fun unlink(a: Autotest, caseId: Long): Any {
        val removed = a.linkedCaseIds.remove(caseId)
        store.cases.firstOrNull { it.id == caseId }?.let { c ->
            if (removed) touch(c)
            if (linksOf(c).isEmpty()) c.automationStatus = "manual"
        }
        return mapOf("autotestId" to a.id, "caseId" to caseId, "removed" to removed)
    }

    private fun card(c: Case): Any {
        val path = generateSequence(store.folders.firstOrNull { it.id == c.folderId }) { f ->
            store.folders.firstOrNull { it.id == f.parentId }
        }.map { it.name }.toList().reversed()
        return mapOf(
            "id" to c.id, "title" to c.title, "status" to c.status, "priority" to c.priority,
            "automationStatus" to c.automationStatus, "path" to path,
            "versionUuid" to UUID.nameUUIDFromBytes("case-${c.id}-v${c.version}".toByteArray()).toString(),
            "preconditions" to c.preconditions, "expectedResult" to c.expectedResult, "steps" to c.steps,
        )
    }

    private fun history(a: Autotest, query: Map<String, List<String>>): Any {
        val limit = query["limit"]?.firstOrNull()?.toIntOrNull() ?: 30
        val withTrace = query["withTrace"]?.firstOrNull().let { it == "1" || it == "true" }
        val runs = store.runs.filter { it.autotestId == a.id }.sortedByDescending { it.createdAt }
        val items = runs.take(limit).map { r ->
            gson.toJsonTree(r).asJsonObject.apply {
                remove("autotestId")
                if (!withTrace) remove("errorTrace")
            }
        }
        return mapOf("items" to items, "total" to runs.size)
    }

    private fun quarantine(body: JsonObject, on: Boolean): Any {
        val ids = body.getAsJsonArray("autotestIds").map { it.asInt }
        val reason = body.get("reason")?.takeIf { !it.isJsonNull }?.asString
        val hit = store.autotests.filter { it.id in ids }
        if (hit.size != ids.distinct().size) throw HttpError(404, "unknown autotest in $ids")
        for (a in hit) {
            a.isQuarantined = on
            a.quarantineReason = if (on) reason else null
        }
        return mapOf("updated" to hit.size, "isQuarantined" to on)
    }

    /** The folder (the space's root without folderId): subfolders with totalCount, then matching cases. */
    private fun listCases(body: JsonObject): Any {
        val space = spaceOf(body.get("spaceId")?.asInt)
        val search = body.get("search")?.takeIf { !it.isJsonNull }?.asString?.trim()?.lowercase().orEmpty()
        val folderId = body.get("folderId")?.takeIf { !it.isJsonNull }?.asLong
        val folder = folderId?.let { id ->
            store.folders.firstOrNull { it.id == id && it.spaceId == space.id } ?: throw HttpError(404, "folder $id not found")
        }
        fun matches(c: Case) = search.isEmpty() || search in c.title.lowercase() || search.removePrefix("#") == c.id.toString()
        fun below(id: Long): List<Long> = listOf(id) + store.folders.filter { it.parentId == id }.flatMap { below(it.id) }
        val subfolders = store.folders.filter { it.spaceId == space.id && it.parentId == folderId }.map { f ->
            val inside = below(f.id)
            mapOf("data" to mapOf(
                "id" to f.id, "name" to f.name, "isFolder" to true,
                "totalCount" to store.cases.count { it.folderId in inside && matches(it) },
            ))
        }
        val cases = store.cases.filter { it.spaceId == space.id && it.folderId == folderId && matches(it) }.map { c ->
            mapOf("data" to mapOf("id" to c.id, "name" to c.title, "isFolder" to false, "automationStatus" to c.automationStatus))
        }
        val all = subfolders + cases
        val children = if (all.size <= store.pageSize) all else
            all.take(store.pageSize) + mapOf("data" to mapOf("id" to (folderId ?: 0L), "name" to "…", "offset" to store.pageSize))
        val total = if (folder == null) store.cases.count { it.spaceId == space.id && matches(it) }
            else store.cases.count { it.folderId in below(folder.id) && matches(it) }
        return mapOf("data" to mapOf(
            "data" to mapOf("id" to (folder?.id ?: 0L), "name" to (folder?.name ?: space.name), "isFolder" to true, "totalCount" to total),
            "children" to children,
        ))
    }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            val key = URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8)
            key to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })

    companion object {
        const val SEED = "stubs/doqa-server/seed.json"

        private fun readSeed(file: File?): String {
            val path = file ?: File(SEED)
            if (path.isFile) return path.readText()
            return DoqaServer::class.java.getResource("/seed.json")?.readText()
                ?: throw IllegalStateException("seed not found: $path")
        }
    }
}
