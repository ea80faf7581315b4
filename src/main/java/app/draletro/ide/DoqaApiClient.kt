package app.draletro.ide

import app.draletro.ide.core.ApiErrors
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.util.io.HttpRequests
import com.intellij.util.net.HttpConfigurable
import java.net.URLConnection
import java.net.URLEncoder

/**
 * HTTP-клиент DoQA API. Ошибки HTTP и сети маппятся в понятные сообщения
 * через [exec] → [DoqaApiException].
 */
class DoqaApiClient private constructor(
    private val baseUrl: String,
    private val token: String,
) {
    private val gson = Gson()
    private val userAgent = "doqa-idea/0.2.0"

    /** Проверка токена (`users/whoami`). */
    fun whoami(): Whoami =
        gson.fromJson(get("users/whoami"), Whoami::class.java)

    /**
     * Первая страница автотестов space с необязательным поиском.
     */
    fun listAutotests(spaceId: Int, search: String? = null, limit: Int = 100): AutotestPage {
        val query = StringBuilder("autotests?spaceId=$spaceId&limit=$limit")
        // A blank search is treated the same as no search and adds no parameter.
        if (!search.isNullOrBlank()) query.append("&search=").append(encode(search))
        return gson.fromJson(get(query.toString()), AutotestPage::class.java)
    }

    /**
     * Автотесты по точным externalId; запросы идут пачками по [EXTERNAL_ID_CHUNK].
     */
    fun findAutotestsByExternalIds(spaceId: Int, externalIds: Collection<String>): List<AutotestItem> {
        // Blank and repeated ids are dropped so that they never take a slot in a batch. With an
        // empty input no request is sent and an empty list is returned.
        val unique = externalIds.filter { it.isNotBlank() }.distinct()
        val result = mutableListOf<AutotestItem>()
        for (chunk in unique.chunked(EXTERNAL_ID_CHUNK)) {
            // The limit matches the batch size so that one page covers every id sent. An id that
            // matches several autotests could push results past that page.
            val query = StringBuilder("autotests?spaceId=$spaceId&limit=${chunk.size}")
            for (externalId in chunk) {
                query.append("&externalId[]=").append(encode(externalId))
            }
            val page = gson.fromJson(get(query.toString()), AutotestPage::class.java)
            result.addAll(page.items)
        }
        return result
    }

    /**
     * Статус покрытия автотестами для набора кейсов.
     */
    fun coverageStatus(spaceId: Int, caseIds: List<Long>): List<CoverageStatus> {
        val body = gson.toJson(mapOf("spaceId" to spaceId, "caseIds" to caseIds))
        val type = CoverageStatusListType().type
        return gson.fromJson(post("cases/coverage-status", body), type)
    }

    /**
     * Привязать автотест к кейсу по externalId (`POST /cases/{id}/link-autotest`).
     */
    fun linkAutotest(caseId: Long, externalId: String): LinkResult {
        val body = gson.toJson(mapOf("externalId" to externalId))
        return gson.fromJson(post("cases/$caseId/link-autotest", body), LinkResult::class.java)
    }

    /**
     * Карточка кейса по id.
     */
    fun getCase(caseId: Long): CaseCard =
        gson.fromJson(get("cases/$caseId"), CaseCard::class.java)

    /**
     * История прогонов автотеста; [withTrace] добавляет trace в ответ.
     */
    fun history(autotestId: Int, limit: Int = 30, withTrace: Boolean = false): HistoryPage =
        tokenCheckedOn(ApiErrors.Feature.HISTORY) {
            gson.fromJson(
                get("autotests/$autotestId/history?limit=$limit${if (withTrace) "&withTrace=1" else ""}"),
                HistoryPage::class.java,
            )
        }

    /**
     * Снять связь автотест↔кейс (`DELETE /autotests/{id}/cases/{caseId}`).
     */
    fun unlinkCase(autotestId: Int, caseId: Long) {
        tokenCheckedOn(ApiErrors.Feature.UNLINK) {
            send("DELETE", "autotests/$autotestId/cases/$caseId", null)
        }
    }

    /**
     * Поставить (POST) или снять (DELETE) карантин автотестов через
     * `autotests/bulk/quarantine`; [reason] передаётся, только если он не пустой.
     */
    fun setQuarantine(autotestIds: List<Int>, quarantined: Boolean, reason: String? = null) {
        val body = gson.toJson(
            buildMap<String, Any> {
                put("autotestIds", autotestIds)
                // A null or blank reason is left out of the request body entirely instead of being
                // sent as an empty value.
                if (!reason.isNullOrBlank()) put("reason", reason)
            },
        )
        tokenCheckedOn(ApiErrors.Feature.QUARANTINE) {
            // One endpoint serves both directions; only the HTTP method tells setting apart from
            // removing.
            send(if (quarantined) "POST" else "DELETE", "autotests/bulk/quarantine", body)
        }
    }

    /**
     * При 401 проверяем тот же токен через whoami и формируем вердикт через
     * [ApiErrors.unauthorized]; прочие ошибки пробрасываются как есть.
     */
    private fun <T> tokenCheckedOn(feature: ApiErrors.Feature, block: () -> T): T = try {
        block()
    } catch (e: DoqaApiException) {
        // Only a 401 gets the token check; every other status and the status-0 network errors pass
        // through unchanged.
        if (e.status != 401) throw e
        // whoami runs with the same token, and any failure it hits, including a network error,
        // counts as the token being invalid. The 401 is thrown again with the verdict's message
        // and needsSettings.
        val verdict = ApiErrors.unauthorized(feature, tokenWorks = runCatching { whoami() }.isSuccess)
        throw DoqaApiException(401, verdict.message, verdict.needsSettings)
    }

    /**
     * Поиск кейсов в space по строке: обход папок в ширину через `POST /cases/list`,
     * заходя только в папки с `totalCount > 0`.
     *
     * @param maxRequests предел числа запросов.
     * @param maxResults потолок числа результатов: `truncated` сообщает, что выборка неполная.
     */
    fun searchCases(
        spaceId: Int,
        search: String,
        maxRequests: Int = 12,
        maxResults: Int = 50,
    ): CaseSearchResult {
        val hits = LinkedHashMap<Long, CaseHit>()
        val queue = ArrayDeque<Pair<Int?, String>>()       // (folderId, имя) — null = корень
        queue.addLast(null to "")
        var requests = 0
        var truncated = false

        while (queue.isNotEmpty()) {
            // Both limits are checked before a request is sent, so at most maxRequests requests go
            // out; a break with folders still queued marks the result incomplete.
            if (requests >= maxRequests || hits.size >= maxResults) {
                truncated = true                            // очередь не иссякла — ответ неполный
                break
            }
            val (folderId, folderNameHint) = queue.removeFirst()
            requests++

            val body = gson.toJson(
                buildMap<String, Any> {
                    put("spaceId", spaceId)
                    put("search", search)
                    if (folderId != null) put("folderId", folderId)
                },
            )
            val root = gson.fromJson(post("cases/list", body), JsonObject::class.java)
                .getAsJsonObject("data") ?: continue

            // У корня имя берём из самого узла, у папки — из хинта записи очереди.
            val folderName = folderNameHint.ifEmpty {
                root.getAsJsonObject("data")?.get("name")?.takeIf { !it.isJsonNull }?.asString.orEmpty()
            }
            val children = root.getAsJsonArray("children") ?: continue
            for (childEl in children) {
                val data = childEl.asJsonObject.getAsJsonObject("data") ?: continue
                val id = data.get("id")?.takeIf { !it.isJsonNull }?.asLong ?: continue
                val name = data.get("name")?.takeIf { !it.isJsonNull }?.asString ?: "#$id"
                val isFolder = data.get("isFolder")?.takeIf { !it.isJsonNull }?.asBoolean ?: false
                if (isFolder) {
                    val subtotal = data.get("totalCount")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                    // Folders whose totalCount is zero or missing are never queued, which saves
                    // requests against maxRequests. The id is narrowed to Int because folderId in
                    // the queue is Int.
                    if (subtotal > 0) queue.addLast(id.toInt() to name)
                } else if (data.has("offset")) {
                    // Узел пагинации: выборка неполная.
                    truncated = true
                } else {
                    // Keying by id keeps a case that shows up in more than one response only once,
                    // and LinkedHashMap preserves the order in which cases were first found.
                    hits[id] = CaseHit(id, name, folderName, data.get("automationStatus")?.takeIf { !it.isJsonNull }?.asString)
                }
            }
        }
        // hits can exceed maxResults, because a single response adds all of its children; the cap
        // is applied here and marks the result incomplete. With maxResults = 50 and 48 hits before
        // a page of 10 cases, 58 are gathered and 50 are returned as truncated.
        return CaseSearchResult(hits.values.take(maxResults), truncated || hits.size > maxResults)
    }

    private fun get(path: String): String = exec {
        HttpRequests.request(url(path)).tuner { conn -> applyHeaders(conn, false) }.readString()
    }

    private fun post(path: String, body: String): String = exec {
        // connect is required so the body can be written before the response is read.
        HttpRequests.post(url(path), "application/json").tuner { conn -> applyHeaders(conn, true) }.connect { req ->
            req.write(body)
            req.readString()
        }
    }

    /**
     * Request with an arbitrary HTTP method via HttpURLConnection.
     */
    private fun send(method: String, path: String, body: String?): String = exec {
        val conn = HttpConfigurable.getInstance().openHttpConnection(url(path))
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            // A Content-Type header is sent only when there is a body, so a DELETE without a body
            // goes out without one.
            applyHeaders(conn, body != null)
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            // HttpURLConnection throws on inputStream for error statuses, so the status is turned
            // into the same exception HttpRequests raises, and exec maps it to a message.
            if (status >= 400) {
                throw HttpRequests.HttpStatusException("HTTP $status", status, url(path))
            }
            conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            // disconnect runs on both success and failure, after the streams have been closed.
            conn.disconnect()
        }
    }

    private fun applyHeaders(conn: URLConnection, json: Boolean) {
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", userAgent)
        if (json) conn.setRequestProperty("Content-Type", "application/json")
    }

    private fun url(path: String) = "$baseUrl/api/$path"

    /**
     * HttpStatusException is caught before Exception because it is a subtype; with the order
     * swapped, every HTTP status would be reported as a lost connection.
     */
    private inline fun exec(block: () -> String): String = try {
        block()
    } catch (e: HttpRequests.HttpStatusException) {
        throw DoqaApiException(e.statusCode, mapMessage(e.statusCode))
    } catch (e: Exception) {
        throw DoqaApiException(0, "Нет связи с DoQA: ${e.message}")
    }

    private fun mapMessage(status: Int): String = when (status) {
        401 -> "DoQA отклонил токен: он недействителен или истёк"
        403 -> "Нет доступа к space: проверьте права владельца токена"
        404 -> "Кейс или space не найдены либо к ним нет доступа"
        else -> "Запрос к DoQA не выполнен (HTTP $status)"
    }

    companion object {
        // Размер пачки externalId в одном запросе.
        private const val EXTERNAL_ID_CHUNK = 50

        /**
         * Every externalId and search value is encoded so that characters such as & or = cannot
         * break the query string.
         */
        private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)

        /** Клиент из текущих настроек и сохранённого токена. */
        fun fromSettings(): DoqaApiClient {
            val settings = DoqaSettings.getInstance()
            val baseUrl = settings.baseUrl
            // needsSettings marks both errors as configuration problems rather than connection
            // failures.
            if (baseUrl.isBlank()) throw DoqaApiException(0, "Не задан адрес DoQA", needsSettings = true)
            val token = DoqaSecrets.getToken(baseUrl)
                ?: throw DoqaApiException(0, "Не задан токен DoQA", needsSettings = true)
            return DoqaApiClient(baseUrl, token)
        }

        /** Клиент под явно заданные реквизиты. */
        fun of(baseUrl: String, token: String) =
            DoqaApiClient(baseUrl.trim().trimEnd('/'), token.trim())
    }
}
