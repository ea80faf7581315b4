/*
 * Runs the DoQA editor commands: linking a case to a test, pinning an autotest key as an id marker
 * in the source, showing test status, opening a linked case and copying the key. Each public entry
 * takes a TestTarget or FileTarget and reads the local key state through Coverage.local. Refusals
 * from JestWriter are checked before any dialog opens. Work that needs the DoQA catalog goes to
 * runDoqaTask with a callback. The internal chooseKey, confirmAndPin and describe take the catalog
 * answer. Source changes are planned by AnnotationWriter and applied with applyEdits. Before
 * writing, the file is parsed again, because the modal dialogs let the user edit it in the
 * meantime.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.CaseHit
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.DoqaNotifications
import app.draletro.ide.DoqaRunIcons
import app.draletro.ide.DoqaSpaces
import app.draletro.ide.SpaceRef
import app.draletro.ide.core.AnnotationWriter
import app.draletro.ide.core.Attribution
import app.draletro.ide.core.Blocker
import app.draletro.ide.core.CaseMatch
import app.draletro.ide.core.Coverage
import app.draletro.ide.core.JestWriter
import app.draletro.ide.core.ReadableKey
import app.draletro.ide.core.TestScanner
import app.draletro.ide.core.TestStatus
import app.draletro.ide.ui.CaseSearchPopup
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import java.awt.datatransfer.StringSelection

/**
 * Многошаговые команды DoQA: привязка кейса, закрепление ключа автотеста,
 * статус теста, ссылка на кейс и копирование ключа.
 */
object DoqaFlows {
    /**
     * Привязка кейса DoQA к тесту: ключ автотеста вычисляется или
     * спрашивается, кейс выбирается во всплывающем поиске.
     */
    fun linkCase(target: TestTarget) {
        val project = target.project
        // A refused LINK action ends the flow before the space lookup, the key dialog or the
        // popup.
        if (refused(target, JestWriter.Action.LINK)) return
        // Without a resolved space there is no DoQA project id for the search popup, so linking
        // stops here.
        val space = resolveSpace(project, target.virtualFile) ?: return
        val coverage = Coverage.local(target.test)
        // Only Jest tests can count as pin-refused. For any other test, pinRefused is always
        // false, whatever JestWriter would answer.
        val pinRefused = target.test.jest != null &&
            JestWriter.refusal(target.test, JestWriter.Action.PIN) != null
        // Jest-тест, которому ключ не закрепить, привязывается отдельным путём
        if (target.test.jest != null &&
            (coverage.blocker == Blocker.EACH_ROWS || (pinRefused && coverage.externalId == null))
        ) {
            // For example, a Jest test blocked by each rows goes here with eachRows = true. A Jest
            // test that may not be pinned and has no computed key goes here with eachRows = false.
            // A pin-refused Jest test that still has a computed key falls through to the normal
            // path below.
            linkInSource(target, space, eachRows = coverage.blocker == Blocker.EACH_ROWS)
            return
        }
        // If the dialog is cancelled or the entry is blank, the result is null and the popup never
        // opens.
        val key = externalIdOrAsk(target, "привязать кейс") ?: return
        val idMarker = AnnotationWriter.idMarker(target.scanned.language, target.test)
        // ключ введён вручную, а не вычислен из теста
        val freshKey = coverage.externalId == null && target.test.method.doqaId == null
        // Matching hints are built from the test and every line of the editor document. All the
        // state the callback needs is captured now, because the popup reports back later.
        CaseSearchPopup(
            spaceId = space.spaceId,
            title = "DoQA: кейс для ${target.test.methodName}",
            hints = CaseMatch.hintsFor(target.test, target.editor.document.text.lines()),
            onChosen = linkCaseCallback(project, target, pinRefused, key, space, freshKey, idMarker),
        ).show(target.editor)
    }

    /** Выбор кейса для Jest-теста, которому ключ не закрепить. */
    private fun linkInSource(
        target: TestTarget,
        space: SpaceRef,
        eachRows: Boolean,
    ) {
        CaseSearchPopup(
            spaceId = space.spaceId,
            title = "DoQA: кейс для ${target.test.methodName}",
            hints = CaseMatch.hintsFor(target.test, target.editor.document.text.lines()),
            onChosen = linkInSourceCallback(target, space, eachRows),
        ).show(target.editor)
    }

    /** Закрепляет ключ автотеста маркером id у отдельного теста. */
    fun pinId(target: TestTarget) {
        // The marker text depends on the language and on the test itself, so the same name is used
        // in every hint below.
        val idMarker = AnnotationWriter.idMarker(target.scanned.language, target.test)
        // маркер уже стоит на методе — работы нет
        target.test.method.doqaId?.let {
            hint(target.editor, "$idMarker уже стоит: $it")
            return
        }
        // ключ на классе распространяется на все его тесты
        target.test.enclosingClass.doqaId?.let { enclosing ->
            hint(
                target.editor,
                "Ключ задан на классе ($enclosing), под ним отчитываются все тесты " +
                    "класса. Чтобы закрепить ключ у отдельного теста, уберите $idMarker с класса.",
            )
            return
        }
        // The pin refusal is checked only after both marker checks. A test that already has a
        // marker gets that hint even if pinning would be refused.
        if (refused(target, JestWriter.Action.PIN)) return
        // Вычисленный и не сгенерированный ключ закрепляем как есть
        val local = Coverage.local(target.test)
        // A dynamic key is a template, not a key for one run, so it is treated as no current key.
        val keyNow = local.externalId?.takeIf { !local.dynamic }
        val readable = ReadableKey.of(target.test)
        // A computed, non-generated key is written at once, with no catalog check and no dialog. A
        // generated key, as decided by Attribution.isGeneratedExternalId, goes on to the
        // readable-key choice.
        if (keyNow != null && !Attribution.isGeneratedExternalId(keyNow)) {
            writeKey(target, keyNow)
            return
        }
        // Читаемого ключа нет — спрашиваем ключ у человека
        if (readable == null) {
            // If the current key is generated but not dynamic, externalIdOrAsk returns it without
            // a dialog and it is pinned as is. Only a missing or dynamic key opens the input.
            externalIdOrAsk(target, "закрепить $idMarker")?.let { writeKey(target, it) }
            return
        }
        // With no space, chooseKey gets known = null. It then skips the catalog-conflict and
        // new-test branches and falls through to the question dialog.
        if (DoqaSpaces.forFile(target.project, target.virtualFile) == null) {
            // Space не выбран — каталог DoQA не проверить
            chooseKey(target, keyNow, readable, known = null)
            return
        }
        runDoqaTask(
            target.project,
            "DoQA: проверка каталога…",
            pinIdCallback(target, keyNow, readable),
        )
    }

    /**
     * Решает, под каким ключом писать маркер id. Отмена диалога ничего не пишет.
     */
    internal fun chooseKey(
        target: TestTarget,
        keyNow: String?,
        readable: String,
        known: CatalogAnswer?,
    ) {
        val project = target.project
        val idMarker = AnnotationWriter.idMarker(target.scanned.language)
        val atReadable = known?.underReadable
        val atKeyNow = known?.underCurrent
        // Читаемый ключ занят другим автотестом — просим другой ключ
        if (atReadable != null && atReadable.externalId != keyNow) {
            val altKey = Messages.showInputDialog(
                project,
                "Ключ «$readable» уже есть в DoQA (автотест #${atReadable.id} " +
                    "${atReadable.name}). Укажите другой ключ для ${target.test.methodName}.",
                "DoQA: $idMarker",
                null,
                "$readable-2",
                null,
            )
            // Cancelling or entering only whitespace writes nothing. Any other entry is trimmed
            // before it is written.
            if (altKey != null && altKey.trim().isNotEmpty()) writeKey(target, altKey.trim())
            return
        }
        // Ключ не вычисляется — предлагаем читаемый, но решает человек
        if (keyNow == null) {
            val entered = Messages.showInputDialog(
                project,
                "${Coverage.unresolvedReason(Coverage.local(target.test))}." +
                    "\nЕсли тест уже запускался, его история в DoQA осталась под прежним ключом.",
                "DoQA: $idMarker",
                null,
                readable,
                null,
            )
            if (entered != null && entered.trim().isNotEmpty()) writeKey(target, entered.trim())
            return
        }
        // Каталог проверен и под текущим ключом автотеста нет — терять нечего
        if (known != null && atKeyNow == null) {
            writeKey(target, readable, "Новый тест: в DoQA его ещё нет, поэтому ключ читаемый.")
            return
        }
        // Reached only when keyNow is not null and either the catalog was not checked or an
        // autotest exists under the current key.
        val question =
            if (atKeyNow != null) {
                "Тест уже есть в DoQA под ключом-хэшем (автотест #${atKeyNow.id}). " +
                    "Читаемый ключ заведёт новый автотест: история прогонов останется у старого, " +
                    "привязки кейсов плагин перенесёт."
            } else {
                "Каталог DoQA не проверен: плагин не настроен. Если тест уже запускался, " +
                    "читаемый ключ заведёт новый автотест, и история прогонов останется у старого."
            }
        val message = "$question\n\nЧитаемый ключ: $readable\nТекущий ключ: $keyNow"
        val buttons = arrayOf("Читаемый ключ", "Сохранить историю", "Отмена")
        // при известной истории по умолчанию предлагаем её сохранить
        val highlight = if (atKeyNow != null) 1 else 0
        // showDialog returns the button index. "Cancel" (2) and closing the window match no
        // branch, so nothing is written.
        when (Messages.showDialog(
            project, message, "DoQA: $idMarker",
            buttons, highlight, null,
        )) {
            0 -> {
                val wrote = writeKey(target, readable)
                // writeKey also returns true when the marker is already present, so relinking can
                // still run. It runs only if the old autotest has linked cases.
                if (wrote && atKeyNow != null) {
                    atKeyNow.takeIf { it.linkedCaseIds.isNotEmpty() }
                        ?.let { relinkCases(target, it, readable) }
                }
            }
            // keyNow is known to be non-null here, because the null case returned earlier.
            1 -> writeKey(target, keyNow)
        }
    }

    /** Ключ в маркер id. Возвращает, применена ли правка. */
    private fun writeKey(
        target: TestTarget,
        key: String,
        note: String? = null,
    ): Boolean {
        val language = target.scanned.language
        // после модальных диалогов берём свежий разбор файла
        val fresh = retarget(target) ?: target
        val edits = AnnotationWriter.planPinDoqaId(fresh.scanned, fresh.test, key)
        // An empty plan counts as success, so callers treat the marker as in place.
        if (edits.isEmpty()) { // маркер уже стоит
            hint(target.editor, "${AnnotationWriter.idMarker(language)} уже стоит: $key")
            return true
        }
        // A failed apply returns false. chooseKey then skips relinking cases to the new key.
        if (!applyEdits(toFileTarget(fresh), edits)) {
            errorHint(
                target.editor,
                "Не удалось записать ${AnnotationWriter.pinnedText(language, key)} в файл.",
            )
            return false
        }
        hint(
            target.editor,
            buildString {
                append("Закреплено: ${AnnotationWriter.pinnedText(language, key)}")
                if (note != null) append("\n$note")
                append("\nОтменить — Ctrl+Z")
            },
        )
        return true
    }

    /** Переносит привязки кейсов старого автотеста на новый ключ. */
    private fun relinkCases(
        target: TestTarget,
        old: AutotestItem,
        key: String,
    ) {
        val project = target.project
        // Relinking talks to DoQA, so it runs as a background task. The old autotest, the new key
        // and the target go into the callback.
        runDoqaTask(
            project,
            "DoQA: перенос привязок кейсов…",
            relinkCasesCallback(old, key, project, target),
        )
    }

    /**
     * Закрепляет вычисленные ключи у всех тестов файла, у которых ещё нет
     * маркера id ни на методе, ни на классе.
     */
    fun pinIdsInFile(target: FileTarget) {
        val language = target.scanned.language
        val idMarker = AnnotationWriter.idMarker(language)
        // Each candidate is paired with its computed key. For example, in a file with three tests,
        // one under a class marker, one dynamic and one plain, only the plain test is kept.
        val candidates = target.scanned.tests
            .filter { it.method.doqaId == null && it.enclosingClass.doqaId == null }
            // тесты, которым закрепление запрещено, пропускаем
            .filter { JestWriter.refusal(it, JestWriter.Action.PIN) == null }
            .mapNotNull { test ->
                val local = Coverage.local(test)
                local.externalId?.takeIf { !local.dynamic }?.let { test to it }
            }
        if (candidates.isEmpty()) {
            hint(
                target.editor,
                "Закреплять нечего: у всех тестов файла уже есть $idMarker " +
                    "или ключ не вычисляется.")
            return
        }
        // If no space is chosen for the file, 0 is passed to the callback as the space id.
        val space = DoqaSpaces.forFile(target.project, target.virtualFile)
        runDoqaTask(target.project, "DoQA: проверка каталога…",
            pinIdsInFileCallback(candidates, space?.spaceId ?: 0, target))
    }

    /** Подтверждение и запись ключей по готовому плану для файла. */
    internal fun confirmAndPin(
        target: FileTarget,
        plan: List<Pair<TestScanner.ScannedTest, String>>,
        catalogUnknown: Boolean,
    ) {
        val idMarker = AnnotationWriter.idMarker(target.scanned.language)
        // Entries whose key equals the test's readable key count as new. The rest keep their
        // history. For example, a plan of 5 with 2 readable keys lists 2 readable and 3 current.
        val newKeys = plan.count { (test, key) -> key == ReadableKey.of(test) }
        val historyKept = plan.size - newKeys
        val quantified = buildList {
            if (newKeys > 0) add("читаемый ключ — у $newKeys (в DoQA их ещё нет)")
            if (historyKept > 0) add(
                "текущий ключ — у $historyKept (сохраняется история прогонов)")
        }.joinToString("; ")
        // The note is added only when the catalog answer was unavailable.
        val honestyNote = if (catalogUnknown)
            "\nКаталог DoQA не проверен, поэтому везде записываются текущие ключи." else ""
        val answer = Messages.showYesNoDialog(
            target.project,
            "Проставить $idMarker у ${plan.size} тест(ов): $quantified.$honestyNote",
            "DoQA",
            "Закрепить",
            "Отмена",
            null,
        )
        // Any answer other than YES, including closing the dialog, leaves the file untouched.
        if (answer != Messages.YES) return
        // The file is parsed again after the modal dialog. If that fails, pinning stops with no
        // message.
        val fresh = fileTarget(target.project, target.editor) ?: return
        val pins = plan.map { (old, key) ->
            // диалог согласия модален — за это время файл могли переписать
            val cur = fresh.scanned.tests.firstOrNull {
                it.methodName == old.methodName &&
                    it.fqcn == old.fqcn &&
                    it.declarationLine == old.declarationLine
            } ?: return hint(
                target.editor,
                "Тесты файла изменились, пока шла проверка. Запустите закрепление " +
                    "$idMarker ещё раз.")
            cur to key
        }
        // All markers go in as one edit plan built against the fresh parse.
        if (!applyEdits(fresh, AnnotationWriter.planPinDoqaIds(fresh.scanned, pins))) {
            return errorHint(target.editor, "Не удалось записать $idMarker в файл.")
        }
        hint(
            target.editor,
            "$idMarker проставлен у ${plan.size} тест(ов). Отменить — Ctrl+Z",
        )
    }

    /**
     * Shows the test's DoQA status as a hint. Without a space it shows the status from
     * DoqaCoverageService with catalogKnown = false. Otherwise the catalog lookup runs in a
     * background task.
     */
    fun showStatus(target: TestTarget) {
        val project = target.project
        val service = DoqaCoverageService.getInstance(project)
        // Нет Space — спрашивать DoQA не о чем, показываем локальный статус
        if (DoqaSpaces.forFile(project, target.virtualFile) == null) {
            hint(
                target.editor,
                describe(target, service.statusOf(target.virtualFile, target.test), null, false),
            )
            return
        }
        runDoqaTask(
            project,
            "DoQA: статус теста…",
            showStatusCallback(service, target),
        )
    }

    /** Открыть первый привязанный кейс в DoQA. */
    fun openCase(target: TestTarget) {
        // Cases come from the service status, not from Coverage.local. Only the first linked case
        // is opened.
        val status = DoqaCoverageService.getInstance(target.project)
            .statusOf(target.virtualFile, target.test)
        val firstCase = status.cases.firstOrNull()
        if (firstCase == null) {
            hint(target.editor, "К тесту не привязан ни один кейс.")
            return
        }
        // Без space'а ссылку строить не на чем
        val url = DoqaSpaces.caseUrl(DoqaSpaces.forFile(target.project, target.virtualFile), firstCase)
        if (url == null) {
            DoqaNotifications.warning(
                target.project,
                "Не выбран space DoQA: ссылку на кейс #$firstCase не построить.",
                DoqaNotifications.openSettingsAction(),
            )
            return
        }
        BrowserUtil.browse(url)
    }

    fun copyExternalId(target: TestTarget) {
        // externalId is used even when it is a dynamic template, so the template text is what gets
        // copied.
        val status = Coverage.local(target.test)
        val key = status.externalId ?: run {
            hint(target.editor, "${Coverage.unresolvedReason(status)}.")
            return
        }
        CopyPasteManager.getInstance().setContents(StringSelection(key))
        hint(target.editor, "Скопировано: $key")
    }

    /**
     * After the case is chosen: links it in DoQA under [key], records the link in the coverage
     * service and writes the case id into the source, together with the id marker [idMarker] when
     * the key was entered by hand ([freshKey]) and may be pinned.
     */
    private fun linkCaseCallback(
        project: Project,
        target: TestTarget,
        pinRefused: Boolean,
        key: String,
        space: SpaceRef,
        freshKey: Boolean,
        idMarker: String,
    ): (CaseHit) -> Unit = { hit ->
        runDoqaTask(project, "DoQA: привязка кейса…") {
            val result = DoqaApiClient.fromSettings().linkAutotest(hit.id, key)
            DoqaCoverageService.getInstance(project).onLinked(target.virtualFile, key, hit.id, result.autotestId)
            onEdt {
                // после запроса берём свежий разбор файла
                val fresh = retarget(target) ?: target
                // Ключ, введённый вручную, закрепляется в исходнике, иначе адаптер отчитается под другим.
                val pin = freshKey && !pinRefused
                val edits = if (pin) {
                    AnnotationWriter.planLinkAndPin(fresh.scanned, fresh.test, listOf(hit.id), key)
                } else {
                    AnnotationWriter.planLinkCases(fresh.scanned, fresh.test, listOf(hit.id))
                }
                val written = applyEdits(toFileTarget(fresh), edits)
                hint(
                    target.editor,
                    buildString {
                        append("Кейс #${hit.id} «${hit.name}» привязан к ${target.test.methodName}.")
                        if (pin && written) append("\nЗакреплено: $idMarker $key")
                        if (!written) append("\nРазметку в файл записать не удалось.")
                        else if (edits.isNotEmpty()) append("\nОтменить — Ctrl+Z")
                    },
                )
            }
        }
    }

    /**
     * After the case is chosen for a Jest test that can't carry a key: the case id goes into the
     * source only, and DoQA links it when the test runs.
     */
    private fun linkInSourceCallback(
        target: TestTarget,
        space: SpaceRef,
        eachRows: Boolean,
    ): (CaseHit) -> Unit = { hit ->
        val fresh = retarget(target) ?: target
        val edits = AnnotationWriter.planLinkCases(fresh.scanned, fresh.test, listOf(hit.id))
        if (!applyEdits(toFileTarget(fresh), edits)) {
            errorHint(target.editor, "Не удалось записать кейс #${hit.id} в файл.")
        } else {
            val why = if (eachRows) "у каждой строки each свой автотест" else "ключ у теста не закрепить"
            hint(
                target.editor,
                "Кейс #${hit.id} «${hit.name}» записан в ${AnnotationWriter.caseIdsMarker(fresh.scanned.language, fresh.test)}: " +
                    "$why, поэтому связь в DoQA появится после прогона.\nОтменить — Ctrl+Z",
            )
        }
    }

    /** Asks the catalog which of [keyNow] and [readable] DoQA knows, then lets [chooseKey] decide. */
    private fun pinIdCallback(
        target: TestTarget,
        keyNow: String?,
        readable: String,
    ): () -> Unit = fun() {
        val space = DoqaSpaces.forFile(target.project, target.virtualFile) ?: return
        val found = DoqaApiClient.fromSettings()
            .findAutotestsByExternalIds(space.spaceId, listOfNotNull(keyNow, readable))
            .associateBy { it.externalId }
        onEdt { chooseKey(target, keyNow, readable, CatalogAnswer(keyNow?.let { found[it] }, found[readable])) }
    }

    /** Links the cases of the [old] autotest to the new [key]. */
    private fun relinkCasesCallback(
        old: AutotestItem,
        key: String,
        project: Project,
        target: TestTarget,
    ): () -> Unit = {
        val client = DoqaApiClient.fromSettings()
        val service = DoqaCoverageService.getInstance(project)
        for (caseId in old.linkedCaseIds) {
            val result = client.linkAutotest(caseId, key)
            service.onLinked(target.virtualFile, key, caseId, result.autotestId)
        }
        hint(
            target.editor,
            "Кейсы ${old.linkedCaseIds.joinToString(", ") { "#$it" }} привязаны к ключу $key.",
        )
    }

    /**
     * Checks the catalog for the candidates of [pinIdsInFile] and plans the key of each: a
     * generated key that DoQA does not know yet gives way to a free readable key, every other
     * key stays. With no space ([spaceId] 0) the catalog is unknown and current keys stay.
     */
    private fun pinIdsInFileCallback(
        candidates: List<Pair<TestScanner.ScannedTest, String>>,
        spaceId: Int,
        target: FileTarget,
    ): () -> Unit = {
        val catalogUnknown = spaceId == 0
        val found = if (catalogUnknown) emptyMap() else DoqaApiClient.fromSettings()
            .findAutotestsByExternalIds(spaceId, candidates.flatMap { (test, key) -> listOfNotNull(key, ReadableKey.of(test)) })
            .associateBy { it.externalId }
        val plan = candidates.map { (test, keyNow) ->
            val readable = ReadableKey.of(test)
            val newTest = !catalogUnknown && Attribution.isGeneratedExternalId(keyNow) && found[keyNow] == null
            test to if (newTest && readable != null && found[readable] == null) readable else keyNow
        }
        onEdt { confirmAndPin(target, plan, catalogUnknown) }
    }

    /** Refreshes the catalog for the file, then shows the test's status as a hint. */
    private fun showStatusCallback(service: DoqaCoverageService, target: TestTarget): () -> Unit = {
        service.refresh(target.virtualFile, target.scanned, true)
        val status = service.statusOf(target.virtualFile, target.test)
        val item = service.itemOf(target.virtualFile, target.test)
        onEdt { hint(target.editor, describe(target, status, item, true)) }
    }

    /** Ответ каталога: автотесты под текущим и под читаемым ключом. */
    internal data class CatalogAnswer(val underCurrent: AutotestItem?, val underReadable: AutotestItem?)

    /**
     * Builds a multi-line status: case lines, framework, key and blocker reason, then the DoQA
     * autotest only when the catalog is known, then the last run when an item with a run status is
     * given. The final trim drops the trailing newline.
     */
    internal fun describe(
        target: TestTarget,
        status: TestStatus,
        item: AutotestItem?,
        catalogKnown: Boolean,
    ): String = buildString {
        Coverage.caseLines(status, AnnotationWriter.caseIdsMarker(target.scanned.language, target.test))
            .forEach { appendLine(it) }
        appendLine("Фреймворк: ${status.framework?.title ?: "не определён"}")
        appendLine("Ключ автотеста: ${status.externalId ?: "не вычислен"}")
        status.blocker?.let { appendLine("Ключ не вычислен: ${it.reason}") }
        if (catalogKnown) {
            status.autotestId?.let { appendLine("Автотест в DoQA: #$it ${status.autotestName.orEmpty()}".trim()) }
        } else {
            appendLine("Space DoQA для этого файла не выбран в настройках: каталог не проверен")
        }
        item?.lastRunStatus?.let { last ->
            val label = DoqaRunIcons.statusLabel(last).let {
                // The time is added only if lastRunAt parses, giving, say, "label, time · новый
                // сбой". Otherwise the label stands alone before the suffix.
                DoqaRunIcons.parseTime(item.lastRunAt)
                    ?.let { instant -> "$it, ${DoqaRunIcons.formatTime(instant)}" }
                    ?: it
            } +
                if (item.newFail) " · новый сбой" else ""
            appendLine("Последний прогон: $label")
            val stability = item.stabilityPercent?.let {
                "Стабильность: $it% ${DoqaRunIcons.ofRuns(item.runsCounted ?: 0)}"
            }
            // Stability and state share one line joined by " · ". The line is left out when both
            // are null.
            listOfNotNull(stability, DoqaRunIcons.stateLabel(item.state))
                .takeIf { it.isNotEmpty() }
                ?.let { appendLine(it.joinToString(" · ")) }
        }
        /**
         * Added only for a quarantined item whose state is not already "quarantined".
         */
        if (item?.isQuarantined == true && item.state != "quarantined") appendLine("В карантине")
    }.trim()

    /**
     * Вычисленный ключ автотеста или введённый вручную; для динамического
     * теста объясняем про плейсхолдер в маркере id.
     */
    private fun externalIdOrAsk(target: TestTarget, purpose: String): String? {
        val status = Coverage.local(target.test)
        // Any non-dynamic computed key is returned without a dialog, including a generated one.
        if (status.externalId != null && !status.dynamic) return status.externalId
        val why = when {
            status.dynamic ->
                "У теста плейсхолдер в ${AnnotationWriter.idMarker(target.scanned.language, target.test)}: у каждого набора параметров свой ключ."
            else -> "${Coverage.unresolvedReason(status)}."
        }
        // для динамического теста подставляем шаблон ключа, иначе читаемый ключ
        val initial = if (status.dynamic) status.externalId ?: "" else ReadableKey.of(target.test) ?: ""
        // A cancelled dialog or blank input gives null. Otherwise the trimmed entry is returned.
        return Messages.showInputDialog(
            target.project,
            "$why\nУкажите ключ автотеста (external id), чтобы $purpose.",
            "DoQA: ключ автотеста",
            null,
            initial,
            null,
        )?.trim()?.takeIf(String::isNotEmpty)
    }
}
