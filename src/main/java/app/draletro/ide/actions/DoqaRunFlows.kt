/*
 * Runs the DoQA editor actions for the test under the caret: run history, the linked case card,
 * unlinking a case, toggling quarantine, and drafting a test from a case. Each flow first resolves
 * the space for the file and reads what DoqaCoverageService already holds. It calls the server
 * only inside runDoqaTask, and hands hints, dialogs and source edits back through onEdt. The
 * helpers withCatalogItem and chooseLinkedCase pick the autotest or case, then call the flow's
 * continuation either at once or after a background lookup or a popup. Source edits always go
 * through applyEdits, with plans built by AnnotationWriter or TestTemplate.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.CaseCard
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.core.AnnotationWriter
import app.draletro.ide.core.Coverage
import app.draletro.ide.core.JestWriter
import app.draletro.ide.core.TestTemplate
import app.draletro.ide.htmlToText
import app.draletro.ide.ui.CaseSearchPopup

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.SimpleListCellRenderer

/**
 * Сценарии DoQA для теста под курсором: история запусков, карточка привязанного кейса,
 * отвязка кейса, карантин автотеста и черновик теста из кейса.
 */
object DoqaRunFlows {

    // ─────────────────── история запусков ───────────────────

    /** Последние [HISTORY_LIMIT] прогонов автотеста. */
    fun showHistory(target: TestTarget) {
        val project = target.project
        // A null space ends the flow here, before any catalog lookup or hint.
        val space = resolveSpace(project, target.virtualFile) ?: return
        withCatalogItem(target) { item ->
            val service = DoqaCoverageService.getInstance(project)
            // The test counts as quarantined if either the catalog item's flag or the service's
            // quarantineOf says so; a null from quarantineOf counts as not quarantined. The hint
            // does not stop the history from loading.
            if (item.isQuarantined || service.quarantineOf(target.virtualFile, target.test) == true) {
                // The note is empty for a null or blank reason, otherwise ": reason", which lands
                // just before the closing period of the hint.
                val note = if (item.quarantineReason.isNullOrBlank()) "" else ": ${item.quarantineReason}"
                hint(target.editor, "Автотест «${item.name}» на карантине и не влияет на гейт качества$note.")
            }
            LoadRunHistory(project, target, space)(item)
        }
    }

    // ─────────────────── привязанный кейс ───────────────────

    fun showCaseCard(target: TestTarget) =
        chooseLinkedCase(target, "Карточка кейса") { showCaseCard(target.project, target.editor, target.virtualFile, it) }

    /** Карточка кейса: берётся с сервера, а без связи — из кэша. */
    fun showCaseCard(project: Project, editor: Editor, file: VirtualFile, caseId: Long) {
        val space = resolveSpace(project, file) ?: return
        // Кейс, уже лежащий в кэше, показывается, когда сервер недоступен.
        val cached = DoqaCoverageService.getInstance(project).cachedCase(file, caseId)
        // The cache read above happens on the calling thread; the background task fetches the
        // card and shows it in a popup.
        runDoqaTask(project, "DoQA: кейс #$caseId…",
            LoadCaseCard(caseId, cached, project, file, editor, space))
    }

    // ─────────────────── отвязка кейса ───────────────────

    /** Отвязать кейс от теста. */
    fun unlinkCase(target: TestTarget) = chooseLinkedCase(target, "Отвязать кейс") { confirmUnlink(target, it) }

    internal fun confirmUnlink(target: TestTarget, caseId: Long) {
        val project = target.project

        // When refused reports true for UNLINK, the flow stops before any annotation planning or
        // dialog.
        if (refused(target, JestWriter.Action.UNLINK)) return

        // Id, указанный на классе, для одного теста не снять — предупреждаем и отказываемся.
        val marker = AnnotationWriter.caseIdsMarker(target.scanned.language, target.test)
        // The plan has three meanings: null means the id cannot be removed for this one test, an
        // empty list means the id is not in the markup, and a non-empty list holds the edits that
        // remove it.
        val editsPeek = AnnotationWriter.planUnlinkCases(target.scanned, target.test, listOf(caseId))
        if (editsPeek == null) {
            hint(
                target.editor,
                "Кейс #$caseId указан в $marker на классе: для одного теста его не отвязать. " +
                    "Перенесите $marker на методы или уберите id с класса."
            )
            return
        }
        val methodIds = target.test.method.caseIds
        val classIds = target.test.enclosingClass.caseIds
        // For example, method ids [5] with class ids [1, 2] and caseId 5 are refused, because the
        // method would inherit #1 and #2. Method ids [5, 7] pass, and so does an empty class list.
        if (caseId in methodIds && methodIds.all { it == caseId } && classIds.isNotEmpty()) {
            // Последний id метода: без него адаптер подставит id класса.
            val classIdsText = classIds.joinToString(", ") { "#$it" }
            hint(
                target.editor,
                "#$caseId — последний id в $marker метода. Без него адаптер возьмёт id класса " +
                    "($classIdsText) и привяжет их к ${target.test.methodName}. " +
                    "Перенесите $marker с класса на методы или уберите id с класса."
            )
            return
        }
        val status = DoqaCoverageService.getInstance(project).statusOf(target.virtualFile, target.test)
        // Unlinking on the server needs both a known autotest and the id among its linked cases; a
        // case that only appears in the markup gives onServer false.
        val onServer = status.autotestId != null && caseId in status.linkedCaseIds
        val inAnnotation = editsPeek.isNotEmpty()
        val deferCaveat = JestWriter.unlinkCaveat(target.test)
        // With nothing to remove in either place, the flow only reports this, but it still passes
        // on the caveat if there is one.
        if (!onServer && !inAnnotation) {
            val tail = if (deferCaveat != null) " Но $deferCaveat." else ""
            hint(
                target.editor,
                "Кейс #$caseId не привязан к ${target.test.methodName} ни в DoQA, ни в $marker.$tail"
            )
            return
        }

        val caseTitle = caseTitle(target, caseId)
        // Only the sentences that apply are joined. With onServer true, inAnnotation false and no
        // caveat, the text is just "Связь в DoQA будет снята.".
        val consequence = listOfNotNull(
            if (onServer) "Связь в DoQA будет снята." else null,
            if (inAnnotation) "id уберётся из $marker." else null,
            deferCaveat?.let { "Внимание: $it." },
        ).joinToString(" ")
        val answer = Messages.showYesNoDialog(
            project,
            "Отвязать кейс #$caseId$caseTitle от теста ${target.test.methodName}?\n$consequence",
            "DoQA", "Отвязать", "Отмена", null
        )
        // Any answer other than YES, including closing the dialog, cancels with no changes made.
        if (answer != Messages.YES) return

        runDoqaTask(project, "DoQA: отвязка кейса…") {
            // The non-null assertion holds because onServer was true only when autotestId was
            // non-null.
            if (onServer) DoqaApiClient.fromSettings().unlinkCase(status.autotestId!!, caseId)
            onEdt {
                // Разметку перечитываем перед записью: за время запроса файл мог измениться.
                retarget(target)?.let { fresh ->
                    applyEdits(toFileTarget(fresh), AnnotationWriter.planUnlinkCases(fresh.scanned, fresh.test, listOf(caseId)) ?: listOf())
                }
                // The service's record is updated only when the status has an externalId.
                status.externalId?.let { DoqaCoverageService.getInstance(project).onUnlinked(target.virtualFile, it, caseId) }
                hint(target.editor, "Кейс #$caseId отвязан от ${target.test.methodName}.")
            }
        }
    }

    // ─────────────────── карантин ───────────────────

    /** Поставить автотест на карантин или снять с него: падения на карантине не влияют на гейт качества. */
    fun toggleQuarantine(target: TestTarget) {
        val project = target.project
        if (resolveSpace(project, target.virtualFile) == null) return
        withCatalogItem(target) { item -> toggleQuarantine(target, item) }
    }

    internal fun toggleQuarantine(target: TestTarget, item: AutotestItem) {
        val project = target.project
        // The direction comes from the item's flag as it was received, either cached or looked up.
        val toQuarantine = !item.isQuarantined

        // Esc returns null and exits. An empty string is a valid answer and is sent as the reason.
        val reason = if (toQuarantine) {
            Messages.showInputDialog(
                project,
                "Падения автотеста в карантине не влияют на гейт качества.\nПричина (необязательно):",
                "DoQA: карантин", null, "", null
            ) ?: return  // Esc — ничего не делаем
        } else {
            val answer = Messages.showYesNoDialog(
                project,
                "Снять ${target.test.methodName} с карантина? Его падения снова будут влиять на гейт.",
                "DoQA: карантин", "Снять", "Отмена", null
            )
            if (answer != Messages.YES) return
            // Lifting the quarantine sends a null reason.
            null
        }

        // The server call uses item.id, not the external key.
        runDoqaTask(project, "DoQA: карантин…",
            SetQuarantine(item, toQuarantine, reason, target, project))
    }

    // ─────────────────── создание теста из кейса ───────────────────

    /** Выбранный кейс разворачивается в черновик теста под курсором. */
    fun createTestFromCase(target: FileTarget) {
        val project = target.project
        val space = resolveSpace(project, target.virtualFile) ?: return
        // insertDraft resolves the file target again from the editor once the picked case is
        // loaded, so it uses the document as it is then.
        CaseSearchPopup(space.spaceId,
            title = "DoQA: тест из кейса",
            actionHint = "создать тест",
            onChosen = DraftTestFromCase(project, target),
        ).show(target.editor)
    }

    /** Вставляет черновик теста из кейса в файл, на строку курсора. */
    internal fun insertDraft(target: FileTarget, card: CaseCard) {
        // The target is re-resolved here too, so the plan is built from the current text and scan,
        // not from the caller's snapshot.
        val file = fileTarget(target.project, target.editor) ?: return
        val doc = file.editor.document
        // The plan uses the caret's logical line and the file name without its extension, along
        // with the case fields.
        val plan = try { TestTemplate.plan(
            doc.text, file.scanned, file.editor.caretModel.logicalPosition.line,
            file.virtualFile.nameWithoutExtension,
            TestTemplate.Case(
                id = card.id,
                title = card.title,
                // preconditions приходит HTML-ом — в исходник должен попасть чистый текст.
                preconditions = card.preconditions?.htmlToText(),
                steps = card.stepTexts(),
            ))
        // Шаблона для JS/TS нет: отказ показывается так же, как отказы JestWriter.
        } catch (e: UnsupportedOperationException) { return errorHint(file.editor, "${e.message}.") }

        if (!applyEdits(file, plan.edits)) return errorHint(file.editor, "Не удалось записать черновик в файл.")

        // Курсор — на начало сгенерированного метода; строка ищется по тексту уже после записи.
        val anchor = TestTemplate.declarationLineOf(doc.text, plan.draft.methodName)
        // A negative anchor means the method was not found after writing; the caret stays where it
        // was, but the hint is still shown.
        if (anchor >= 0) {
            file.editor.caretModel.moveToOffset(doc.getLineStartOffset(anchor))
            file.editor.scrollingModel.scrollToCaret(ScrollType.CENTER)
        }

        hint(
            file.editor,
            "Черновик из кейса #${card.id}: реализуйте шаги и включите тест.\n" +
                "Отменить — Ctrl+Z"
        )
    }

    // ─────────────────── общие вспомогательные ───────────────────

    /**
     * Найти автотест теста в каталоге DoQA и передать его дальше: из кэша сразу,
     * иначе — фоновым поиском. Тесты без однозначного ключа объясняются подсказкой.
     */
    private fun withCatalogItem(target: TestTarget, then: (AutotestItem) -> Unit) {
        // The local key is computed from the scanned test alone, with no server call.
        val local = Coverage.local(target.test)

        // A dynamic key is checked first, so its exact reason wins over the generic one from
        // unresolvedReason.
        if (local.externalId == null || local.dynamic) {
            // Динамический ключ в каталоге не найти — причина названа точно.
            val reason = if (local.dynamic)
                "У теста плейсхолдер в ключе: у каждого набора параметров свой автотест"
            else Coverage.unresolvedReason(local)
            hint(target.editor, "$reason. Автотест в DoQA не найти.")
            return
        }

        val service = DoqaCoverageService.getInstance(target.project)
        // A cached item runs the continuation right away on the calling thread. Otherwise the
        // lookup runs in the background and the continuation runs on the EDT.
        val item = service.itemOf(target.virtualFile, target.test)
        if (item != null) {
            then(item)

            return
        }
        runDoqaTask(target.project, "DoQA: поиск автотеста…",
            FindCatalogItem(service, target, local, then))
    }

    /** Один кейс — сразу, несколько — попап выбора. */
    private fun chooseLinkedCase(target: TestTarget, title: String, then: (Long) -> Unit) {
        val status = DoqaCoverageService.getInstance(target.project).statusOf(target.virtualFile, target.test)
        // Id из разметки и из ответа сервера могут совпадать.
        val cases = (status.cases + status.annotatedCaseIds).distinct()
        // For example, status.cases [3] with annotated ids [3, 4] gives [3, 4], so a popup opens;
        // [3] with [3] gives one case, and the action runs directly.
        when (cases.size) {
            0 -> hint(target.editor, "К тесту не привязан ни один кейс.")

            // A single case skips the popup entirely.
            1 -> then(cases.single())

            else -> JBPopupFactory.getInstance()
                .createPopupChooserBuilder(cases)
                .setTitle(title)
                .setRenderer(SimpleListCellRenderer.create<Long>("") { "#$it${caseTitle(target, it)}" })
                .setItemChosenCallback { then(it) }
                .createPopup()
                .showInBestPositionFor(target.editor)
        }
    }

    /** Название кейса из кэша в кавычках или пустая строка. */
    internal fun caseTitle(target: TestTarget, caseId: Long): String {
        // Newlines are replaced with spaces so the title stays on one line in popup rows and
        // dialog text.
        val title = DoqaCoverageService.getInstance(target.project)
            .cachedCase(target.virtualFile, caseId)?.title?.replace('\n', ' ')

        // The leading space lets callers append the result directly after "#id"; a case not in the
        // cache adds nothing.
        return title?.let { " «$it»" } ?: ""
    }
}
