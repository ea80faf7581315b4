/*
 * Shows a popup that searches the cases of one space and lets the user pick one. Searches run on a
 * pooled thread and results come back to the UI thread. Each `schedule` call bumps `generation`,
 * cancels pending work and queues `find`. `find` issues one or more `searchCases` calls and
 * publishes the ranked, merged pool after each one. `onUi` drops any callback from an older
 * generation or a disposed popup. `show` must run first, because it creates the `popup` and
 * `alarm` that the other methods use.
 */
package app.draletro.ide.ui

import app.draletro.ide.CaseHit
import app.draletro.ide.CaseSearchResult
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.core.CaseMatch
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SearchTextField
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.Alarm
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.DefaultListModel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class CaseSearchPopup(
    private val spaceId: Int,
    private val title: String,
    private val hints: List<String> = emptyList(),
    private val actionHint: String = "привязать",
    private val onChosen: (CaseHit) -> Unit
) {

    internal val model = DefaultListModel<CaseHit>()
    /**
     * IDs from the latest published result whose score reached `SIMILAR_SCORE`; the renderer reads
     * this set to bold those rows and mark them.
     */
    private val similar = HashSet<Long>()
    internal val list = JBList(model)
    internal val search = SearchTextField(false)
    internal val status = JBLabel()
    private lateinit var popup: JBPopup
    private lateinit var alarm: Alarm
    /**
     * Only the UI thread changes this; each search captures its value so `onUi` can tell whether a
     * newer query has replaced it.
     */
    @Volatile
    private var generation = 0

    fun show(editor: Editor) {
        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = Renderer()
        list.emptyText.text = "Кейсы не найдены"
        status.foreground = UIUtil.getContextHelpForeground()
        status.border = JBUI.Borders.empty(4, 8)

        val content = JPanel(BorderLayout()).apply {
            add(search, BorderLayout.NORTH)
            add(JBScrollPane(list), BorderLayout.CENTER)
            add(status, BorderLayout.SOUTH)
            preferredSize = Dimension(JBUI.scale(560), JBUI.scale(380))
        }
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, search.textEditor)
            .setTitle(title)
            .setResizable(true)
            .setMovable(true)
            .setRequestFocus(true)
            .setCancelOnClickOutside(true)
            .setDimensionServiceKey(null, "DoQA.CaseSearchPopup", true)
            .createPopup()
        // The popup is the alarm's parent disposable, so queued requests are cancelled when the
        // popup is disposed.
        alarm = Alarm(Alarm.ThreadToUse.POOLED_THREAD, popup)

        search.addDocumentListener(CaseSearchQueryListener(this))
        search.textEditor.addKeyListener(CaseSearchFieldKeyListener(this))
        list.addMouseListener(CaseListDoubleClickListener(this))
        list.addKeyListener(CaseListEnterKeyListener(this))

        popup.showInBestPositionFor(editor)
        // Runs an immediate empty-query search so the list fills as soon as the popup opens; with
        // hints, this also triggers the keyword queries.
        schedule("", delayMs = 0)
    }

    internal fun schedule(query: String, delayMs: Int = 300) {
        generation++
        val current = generation
        status.text = "Поиск…"
        list.emptyText.text = "Поиск…"
        // Cancelling here means fast typing collapses into one request, sent after the 300 ms
        // quiet period.
        alarm.cancelAllRequests()
        alarm.addRequest({
            try {
                // `find` may publish several times; every call reuses the same captured
                // generation.
                find(query) { result, similarIds, isFinal -> showResults(current, result, similarIds, isFinal) }
            } catch (e: Exception) {
                onUi(current) {
                    model.clear()
                    list.emptyText.text = "Кейсы не найдены"
                    status.text = e.message ?: "Не удалось выполнить поиск"
                }
            }
        }, delayMs)
    }

    internal fun showResults(current: Int, result: CaseSearchResult, similarIds: Set<Long>, isFinal: Boolean) = onUi(current) {
        // Keeps the selection by ID across the repeated refreshes of a multi-query search. If the
        // selected case moved from index 3 to index 0, index 0 is selected. If it vanished, the
        // first row is selected.
        val selectedId = list.selectedValue?.id
        model.clear()
        similar.clear()
        similar.addAll(similarIds)
        result.hits.forEach(model::addElement)
        if (!model.isEmpty) {
            val keep = result.hits.indexOfFirst { it.id == selectedId }
            list.selectedIndex = if (keep >= 0) keep else 0
        }
        // Until the final result arrives, an empty list keeps saying "searching" instead of "not
        // found".
        if (isFinal) list.emptyText.text = "Кейсы не найдены"
        status.text = when {
            !isFinal -> "Ищу похожие на тест…"
            result.hits.isEmpty() -> ""
            result.truncated -> "Показаны не все совпадения — уточните запрос"
            similarIds.isNotEmpty() -> "Сверху — похожие на тест. Enter — $actionHint, Esc — закрыть"
            else -> "Enter — $actionHint, Esc — закрыть"
        }
    }

    /**
     * `ModalityState.any()` lets the update run while the popup is showing.
     */
    private fun onUi(current: Int, block: () -> Unit) {
        ApplicationManager.getApplication().invokeLater({
            if (current == generation && !popup.isDisposed) block()
        }, ModalityState.any())
    }

    private fun find(query: String, publish: (CaseSearchResult, Set<Long>, Boolean) -> Unit) {
        val client = DoqaApiClient.fromSettings()
        // With an empty query and some hints, the empty query runs first, followed by one query
        // per keyword from the hints. Otherwise a single query is sent.
        val queries = when {
            query.isNotEmpty() || hints.isEmpty() -> listOf(query)
            else -> listOf("") + CaseMatch.keywords(hints)
        }
        val pool = LinkedHashMap<Long, CaseHit>()
        var truncated = false
        queries.forEachIndexed { index, q ->
            val part = client.searchCases(spaceId, q, if (q == query) 12 else 6)
            // Only the user's query can set `truncated`, so capped keyword queries never trigger
            // the "refine your query" message.
            truncated = truncated || (q == query && part.truncated)
            // The first hit seen for an ID wins, and the map keeps arrival order for ranking.
            for (hit in part.hits) pool.putIfAbsent(hit.id, hit)
            val (ordered, similarIds) = rank(pool.values.toList())
            publish(CaseSearchResult(ordered, truncated), similarIds, index == queries.lastIndex)
        }
    }

    /**
     * Without hints, hits keep their arrival order and none are marked. With hints, hits are
     * sorted by score, and ties keep arrival order. Hits at or above the threshold are marked
     * similar. For example, scores 0.1, 0.6 and 0.3 give the order 0.6, 0.3, 0.1, with the first
     * two marked.
     */
    private fun rank(hits: List<CaseHit>): Pair<List<CaseHit>, Set<Long>> {
        if (hints.isEmpty()) return hits to emptySet()
        val scores = hits.associate { it.id to CaseMatch.score(hints, it.name) }
        val ordered = hits.sortedByDescending { scores[it.id] ?: 0.0 }
        val similarIds = ordered
            .filter { (scores[it.id] ?: 0.0) >= SIMILAR_SCORE }
            .map { it.id }
            .toSet()
        return ordered to similarIds
    }

    /**
     * Does nothing when no row is selected; the popup closes before `onChosen` runs.
     */
    internal fun choose() {
        val hit = list.selectedValue ?: return
        popup.closeOk(null)
        onChosen(hit)
    }

    private inner class Renderer : ColoredListCellRenderer<CaseHit>() {
        override fun customizeCellRenderer(
            list: JList<out CaseHit>,
            value: CaseHit,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean
        ) {
            append("#${value.id}  ", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            append(
                value.name,
                if (similar.contains(value.id)) SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
                else SimpleTextAttributes.REGULAR_ATTRIBUTES
            )
            if (similar.contains(value.id)) {
                append("  похож", SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES)
            }
            // Leaves out an empty folder name and a null automation label, then joins whatever
            // remains with a middle dot.
            val meta = listOfNotNull(
                value.folderName.takeIf { it.isNotEmpty() },
                CaseCardPopup.automationLabel(value.automationStatus)
            )
            if (meta.isNotEmpty()) {
                append("   " + meta.joinToString(" · "), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
        }
    }

    private companion object {
        /**
         * Minimum `CaseMatch.score` at which a hit counts as similar and is sorted into the marked
         * group.
         */
        const val SIMILAR_SCORE = 0.25
    }
}
