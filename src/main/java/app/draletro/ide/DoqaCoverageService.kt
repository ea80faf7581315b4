package app.draletro.ide

import app.draletro.ide.core.Coverage
import app.draletro.ide.core.TestScanner
import app.draletro.ide.core.TestStatus

import com.google.gson.Gson
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Alarm

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * DoQA-часть покрытия: кеш каталога автотестов по externalId и карточек кейсов
 * по пространствам DoQA. Кеш пространства поднимается с диска при первом обращении
 * и сохраняется на диск с задержкой после изменений.
 */
@Service(Service.Level.PROJECT)
class DoqaCoverageService(private val project: Project) : Disposable {

    internal class SpaceCache {
        val catalog = ConcurrentHashMap<String, CatalogEntry>()
        val caseCards = ConcurrentHashMap<Long, CaseCard>()
        val labels = ConcurrentHashMap.newKeySet<String>()
        val tags = ConcurrentHashMap.newKeySet<String>()
        @Volatile var labelsLoadedAt = 0L
        @Volatile var offlineSince = 0L
        /** Попытка поднять кеш этого пространства с диска уже сделана. */
        @Volatile var loaded = false
    }

    /** Кеши по id пространства. */
    private val spaces = ConcurrentHashMap<Int, SpaceCache>()
    /** "пространство|externalId" -> время последнего неудачного fetch: подавляет повторы. */
    private val failedAt = ConcurrentHashMap<String, Long>()
    /** (пространство, externalId) ожидающие подгрузки каталога. */
    private val pending = ConcurrentHashMap.newKeySet<Pair<Int, String>>()

    private val alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    private val saveAlarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, this)
    private val gson = Gson()

    /** Итоговый статус теста: локальный из [Coverage.local], дополненный записью каталога,
     *  если она есть в кеше. */
    fun statusOf(file: VirtualFile?, test: TestScanner.ScannedTest): TestStatus =
        join(spaceIdOf(file), Coverage.local(test))

    /** Автотест из кеша каталога для теста; null — тест dynamic, нет пространства или записи. */
    fun itemOf(file: VirtualFile?, test: TestScanner.ScannedTest): AutotestItem? {
        val local = Coverage.local(test)
        val externalId = local.externalId?.takeIf { !local.dynamic } ?: return null
        val spaceId = spaceIdOf(file) ?: return null
        return cacheOf(spaceId).catalog[externalId]?.item
    }

    /** Флаг карантина автотеста теста из кеша каталога; null — записи нет. */
    fun quarantineOf(file: VirtualFile?, test: TestScanner.ScannedTest): Boolean? =
        itemOf(file, test)?.isQuarantined

    /** Время загрузки записи каталога и признак, что сервер стал недоступен уже после неё. */
    fun freshnessOf(file: VirtualFile?, test: TestScanner.ScannedTest): Pair<Long, Boolean>? {
        val local = Coverage.local(test)
        val externalId = local.externalId?.takeIf { !local.dynamic } ?: return null
        val spaceId = spaceIdOf(file) ?: return null
        val cache = cacheOf(spaceId)
        val entry = cache.catalog[externalId] ?: return null
        // True only if the server went offline after this entry was fetched; offlineSince of 0
        // always gives false.
        return entry.fetchedAt to (cache.offlineSince > entry.fetchedAt)
    }

    /** Кешированная карточка DoQA-кейса, без сетевого ожидания.
     *  null — ещё не подгружена. */
    fun cachedCase(file: VirtualFile?, caseId: Long): CaseCard? =
        spaceIdOf(file)?.let { spaceId -> cacheOf(spaceId).caseCards[caseId] }

    /** Запомнить загруженную карточку в кеше пространства. */
    fun rememberCase(file: VirtualFile?, card: CaseCard) {
        spaceIdOf(file)?.let {
            cacheOf(it).caseCards[card.id] = card
            scheduleSave(it)
        }
    }

    /** Лейблы и теги пространства из кеша каталога. Раз в [LABELS_TTL_MS] они
     *  подгружаются из листинга автотестов в фоне; пока грузится — отдаётся то,
     *  что в кеше. [blocking] — самая первая подгрузка в текущем потоке. */
    fun labelsOf(file: VirtualFile?, blocking: Boolean = false): Pair<Set<String>, Set<String>> {
        val spaceId = spaceIdOf(file) ?: return emptySet<String>() to emptySet()
        val cache = cacheOf(spaceId)
        // Captured before labelsLoadedAt is overwritten; blocking loading applies only while
        // nothing has ever been loaded for this space.
        val firstTime = cache.labelsLoadedAt == 0L
        if (System.currentTimeMillis() - cache.labelsLoadedAt > LABELS_TTL_MS) {
            // The timestamp is moved before loading starts, so concurrent callers within the TTL
            // do not start a second load.
            cache.labelsLoadedAt = System.currentTimeMillis()
            if (blocking && firstTime) {
                loadLabels(spaceId)
            } else {
                ApplicationManager.getApplication().executeOnPooledThread { loadLabels(spaceId) }
            }
        }
        return cache.labels.toSet() to cache.tags.toSet()
    }

    /**
     * Поставить в очередь подгрузку каталога для тестов файла, которых нет в кеше или чья
     * запись устарела. Сам запрос выполняется в фоне с задержкой, одной пачкой.
     */
    fun requestMissing(file: VirtualFile?, scanned: TestScanner.ScannedFile) {
        val settings = DoqaSettings.getInstance()
        // Авторефреш выключен или сервер не задан — в сеть не ходим, работает только кеш.
        val spaceId = spaceIdOf(file) ?: return
        if (!settings.autoRefresh || settings.baseUrl.isBlank()) return
        val cache = cacheOf(spaceId)
        val now = System.currentTimeMillis()
        val missing = idsOf(scanned).filter { id ->
            val fresh = cache.catalog[id]?.let { now - it.fetchedAt <= CATALOG_TTL_MS } ?: false
            // An id with no recorded failure counts as failed at time 0, so it always passes the
            // retry check.
            !fresh && now - (failedAt["$spaceId|$id"] ?: 0L) > RETRY_AFTER_MS
        }
        if (missing.isEmpty()) return
        // addAll is true only if at least one pair is new, so rescans of a file whose ids are
        // already queued do not push the batch back by FETCH_DELAY_MS.
        if (pending.addAll(missing.map { spaceId to it })) {
            alarm.cancelAllRequests()
            alarm.addRequest({ fetchPending() }, FETCH_DELAY_MS)
        }
    }

    /** Явный refresh по файлу. force — поднимает ошибку сети в UI, авто — глушит. */
    fun refresh(file: VirtualFile?, scanned: TestScanner.ScannedFile, force: Boolean) {
        val spaceId = spaceIdOf(file)
        if (spaceId == null) {
            // Status 0 with needsSettings set to true, so this reads as a settings problem and not
            // as the server being offline.
            if (force) throw DoqaApiException(0, "Не выбран space DoQA", true)
            return
        }
        try {
            fetch(spaceId, idsOf(scanned))
        } catch (e: Exception) {
            // Automatic refresh swallows every error; fetch has already marked the space offline
            // if the server was unreachable.
            if (force) throw e
        }
    }

    /** Локальная мутация после привязки кейса: запись каталога обновляется сразу,
     *  не дожидаясь сервера, а карточка кейса подгружается в фоне. */
    fun onLinked(file: VirtualFile?, externalId: String, caseId: Long, autotestId: Int) {
        val spaceId = spaceIdOf(file) ?: return
        update(spaceId, externalId, AddLinkedCase(autotestId, externalId, caseId))
        // Карточку грузим в фоне, чтобы не ходить в сеть на EDT.
        ApplicationManager.getApplication().executeOnPooledThread {
            // A failed prefetch is ignored, but repaint still runs so the updated catalog entry is
            // shown.
            runCatching { prefetchCaseCards(spaceId, listOf(caseId)) }
            repaint()
        }
    }

    /** Локальная мутация после отвязки кейса. */
    fun onUnlinked(file: VirtualFile?, externalId: String, caseId: Long) {
        val spaceId = spaceIdOf(file) ?: return
        update(spaceId, externalId, RemoveLinkedCase(caseId))
    }

    /** Локальная мутация после смены карантина автотеста. */
    fun onQuarantine(file: VirtualFile?, externalId: String, quarantined: Boolean) {
        val spaceId = spaceIdOf(file) ?: return
        update(spaceId, externalId, SetQuarantined(quarantined))
    }

    fun reset() {
        // Loaded flags go away with the caches, so the next access reads the disk file again;
        // pending fetches are kept.
        spaces.clear()
        failedAt.clear()
        repaint()
    }

    override fun dispose() {}

    fun spaceIdOf(file: VirtualFile?): Int? = DoqaSpaces.forFile(project, file)?.spaceId

    private fun update(spaceId: Int, externalId: String, changed: (AutotestItem?) -> AutotestItem?) {
        val cache = cacheOf(spaceId)
        val current = cache.catalog[externalId]
        // A closure returning null means no change: the entry, the save and the repaint are all
        // skipped.
        val next = changed(current?.item) ?: return
        // The local change counts as freshly fetched, so requestMissing does not overwrite it with
        // a server result within CATALOG_TTL_MS.
        cache.catalog[externalId] = CatalogEntry(next, System.currentTimeMillis())
        scheduleSave(spaceId)
        repaint()
    }

    private fun fetchPending() {
        // Snapshot and removal are separate steps: an id queued between them stays in pending for
        // the next batch, and one queued again before removal is dropped until requestMissing sees
        // it as missing once more.
        val batch = pending.toList().also { pending.removeAll(it.toSet()) }
        for ((spaceId, ids) in batch.groupBy({ it.first }, { it.second })) {
            try {
                fetch(spaceId, ids)
            } catch (e: Exception) {
                // Запоминаем сбой, чтобы не повторять запрос раньше RETRY_AFTER_MS.
                val now = System.currentTimeMillis()
                for (id in ids) failedAt["$spaceId|$id"] = now
            }
        }
    }

    private fun fetch(spaceId: Int, ids: Collection<String>) {
        if (ids.isEmpty()) return
        val cache = cacheOf(spaceId)
        val found = try {
            DoqaApiClient.fromSettings().findAutotestsByExternalIds(spaceId, ids)
                .filter { it.externalId != null }
                .associateBy { it.externalId!! }
        } catch (e: Exception) {
            // Сервер недоступен (а не ошибка настроек): отмечаем оффлайн и перерисовываем.
            if (e is DoqaApiException && e.status == 0 && !e.needsSettings) {
                cache.offlineSince = System.currentTimeMillis()
                repaint()
            }
            throw e
        }
        // Any successful response ends the offline period, so freshnessOf stops reporting entries
        // as stale.
        cache.offlineSince = 0L
        val now = System.currentTimeMillis()
        for (id in ids) {
            // Every requested id gets an entry, with a null item when the server did not return
            // it; join reads that as "not found on the server" and marks the test failed, while an
            // absent entry leaves the local status untouched.
            cache.catalog[id] = CatalogEntry(found[id], now)
            failedAt.remove("$spaceId|$id")
        }
        // Лейблы только добавляются, отсутствующие в ответе не удаляются.
        for (item in found.values) rememberLabels(cache, item)
        val caseIds = found.values.flatMap { it.linkedCaseIds }
        prefetchCaseCards(spaceId, caseIds)
        scheduleSave(spaceId)
        repaint()
    }

    /** Первая страница листинга автотестов (до [LABELS_PAGE]) — источник лейблов и тегов. */
    private fun loadLabels(spaceId: Int) {
        val cache = cacheOf(spaceId)
        try {
            val page = DoqaApiClient.fromSettings().listAutotests(spaceId, null, LABELS_PAGE)
            for (item in page.items) rememberLabels(cache, item)
            scheduleSave(spaceId)
        } catch (ignored: Throwable) {
            // Лейблы необязательны; при сбое повтор через TTL/10.
            cache.labelsLoadedAt = System.currentTimeMillis() - LABELS_TTL_MS + RETRY_AFTER_MS
        }
    }

    private fun rememberLabels(cache: SpaceCache, item: AutotestItem) {
        for (label in item.labels) {
            if (label.name.isBlank()) continue
            if (label.kind == "tag") cache.tags.add(label.name)
            else cache.labels.add(label.name)
        }
    }

    /** Дополняет локальный статус записью каталога. Запись без автотеста —
     *  тест не найден на сервере. */
    private fun join(spaceId: Int?, local: TestStatus): TestStatus {
        val externalId = local.externalId
        if (spaceId == null || externalId == null || local.dynamic) return local
        val entry = cacheOf(spaceId).catalog[externalId] ?: return local
        val item = entry.item ?: return local.copy(missingInCatalog = true)
        return local.copy(
            autotestId = item.id,
            autotestName = item.name,
            linkedCaseIds = item.linkedCaseIds,
        )
    }

    private fun idsOf(scanned: TestScanner.ScannedFile): List<String> =
        scanned.tests.asSequence()
            .map(LocalTestStatus)
            .filter(NonDynamicWithExternalId)
            .mapNotNull(ExternalIdOfStatus)
            .distinct()
            .toList()

    private fun prefetchCaseCards(spaceId: Int, caseIds: Collection<Long>) {
        val cache = cacheOf(spaceId)
        // At most CASE_CARD_PREFETCH_LIMIT (20) distinct cases per call; the rest load on later
        // calls or through rememberCase.
        val wanted = caseIds.asSequence().distinct()
            .filter(CaseCardNotCached(cache))
            .take(CASE_CARD_PREFETCH_LIMIT)
            .toList()
        if (wanted.isEmpty()) return
        val client = DoqaApiClient.fromSettings()
        for (caseId in wanted) {
            try {
                // Requests run one by one on the calling thread; a failure on one case does not
                // stop the others.
                cache.caseCards[caseId] = client.getCase(caseId)
            } catch (ignored: Exception) {
                // Некритично: карточку можно подгрузить позже.
            }
        }
    }

    // -- кеш на диске: поднимается лениво, пишется с задержкой --

    internal data class DiskCache(
        val catalog: Map<String, AutotestItem?> = emptyMap(),
        val fetchedAt: Map<String, Long> = emptyMap(),
        val caseCards: Map<Long, CaseCard> = emptyMap(),
        val labels: List<String> = emptyList(),
        val tags: List<String> = emptyList(),
    )

    internal data class CatalogEntry(val item: AutotestItem?, val fetchedAt: Long)

    private fun cacheOf(spaceId: Int): SpaceCache {
        val cache = spaces.computeIfAbsent(spaceId, NewSpaceCache)
        /**
         * Double-checked under the cache's own lock: loaded is set before loadFromDisk, so a
         * re-entrant call from the same thread returns the cache as is instead of loading twice,
         * and other threads wait until the disk data is merged.
         */
        if (!cache.loaded) synchronized(cache) {
            if (!cache.loaded) {
                cache.loaded = true
                loadFromDisk(spaceId, cache)
            }
        }
        return cache
    }

    private fun diskPath(spaceId: Int): Path? {
        val base = DoqaSettings.getInstance().baseUrl
        if (base.isBlank()) return null
        // Отдельный файл на каждый сервер: короткий хеш baseUrl в имени.
        val serverKey = MessageDigest.getInstance("SHA-1").digest(base.toByteArray())
            .joinToString("", transform = ByteToHex).take(12)
        // File per server and space, for example catalog-<12 hex>-7.json for space 7, under the
        // IDE system directory.
        return Path.of(PathManager.getSystemPath(), "doqa", "catalog-$serverKey-$spaceId.json")
    }

    private fun loadFromDisk(spaceId: Int, cache: SpaceCache) {
        // With no baseUrl there is no file, so the cache stays memory only.
        val path = diskPath(spaceId) ?: return
        if (!Files.isRegularFile(path)) return
        // An unreadable or broken file is ignored and the cache starts empty; loaded is already
        // true, so it is not tried again.
        val disk = runCatching {
            gson.fromJson<DiskCache>(Files.readString(path), DiskCacheType().type)
        }.getOrNull() ?: return
        // Дисковая запись старше памяти — не перетирает свежий результат сессии.
        disk.catalog.forEach { (k, v) ->
            cache.catalog.putIfAbsent(k, CatalogEntry(v, disk.fetchedAt[k] ?: 0L))
        }
        disk.caseCards.forEach { (k, v) -> cache.caseCards.putIfAbsent(k, v) }
        cache.labels.addAll(disk.labels)
        cache.tags.addAll(disk.tags)
    }

    private fun scheduleSave(spaceId: Int) {
        saveAlarm.cancelAllRequests()
        // The request saves every space in memory, not only spaceId, so cancelling a pending save
        // for another space loses nothing; a burst of changes within SAVE_DELAY_MS (2 s) collapses
        // into one write.
        saveAlarm.addRequest({
            for (id in spaces.keys) saveToDisk(id)
        }, SAVE_DELAY_MS)
    }

    private fun saveToDisk(spaceId: Int) {
        val path = diskPath(spaceId) ?: return
        val cache = spaces[spaceId] ?: return
        runCatching {
            val disk = DiskCache(
                catalog = cache.catalog.mapValues { it.value.item },
                fetchedAt = cache.catalog.mapValues { it.value.fetchedAt },
                caseCards = cache.caseCards.toMap(),
                labels = cache.labels.toList(),
                tags = cache.tags.toList(),
            )
            Files.createDirectories(path.parent)
            // Атомарная запись: убитый процесс не оставит обрывок кеша.
            val tmp = path.resolveSibling("${path.fileName}.tmp")
            Files.writeString(tmp, gson.toJson(disk))
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE)
        }
    }

    private fun repaint() {
        ApplicationManager.getApplication().invokeLater {
            // Restarting analysis redraws statuses; the check skips projects closed before the
            // posted call runs.
            if (!project.isDisposed) DaemonCodeAnalyzer.getInstance(project).restart()
        }
    }

    companion object {
        fun getInstance(project: Project): DoqaCoverageService =
            project.getService(DoqaCoverageService::class.java)

        private const val CASE_CARD_PREFETCH_LIMIT = 20
        private const val FETCH_DELAY_MS = 700
        private const val RETRY_AFTER_MS = 60_000L
        private const val CATALOG_TTL_MS = 120_000L
        private const val SAVE_DELAY_MS = 2_000
        private const val LABELS_TTL_MS = 600_000L
        private const val LABELS_PAGE = 200
    }
}
