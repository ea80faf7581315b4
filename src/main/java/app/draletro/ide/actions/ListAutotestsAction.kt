/*
 * Lists the space's autotest catalog in a searchable popup and acts on the chosen entry.
 * actionPerformed resolves the space and fetches one capped page of the catalog inside a DoQA
 * task. It then hands the items and the server's total to show on the EDT. show builds the chooser
 * popup, which sends each pick to choose and draws each row with Renderer.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaNotifications
import app.draletro.ide.DoqaSpaces
import app.draletro.ide.SpaceRef

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes

import java.awt.datatransfer.StringSelection

import javax.swing.JList

/** "Все автотесты": тянет каталог автотестов space и показывает его в поповере с поиском по
 * имени/ключу. Выбор открывает привязанный кейс, а если кейсов нет — копирует ключ автотеста в
 * буфер и сообщает, что привязанных кейсов нет. */
class ListAutotestsAction : AnAction() {

    /**
     * Update checks for this action are scheduled on a background thread rather than the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project
        // Nothing happens unless a space can be resolved from the project and the event's virtual
        // file.
        val space = resolveSpace(project, e.getData(CommonDataKeys.VIRTUAL_FILE)) ?: return
        runDoqaTask(project, "DoQA: загрузка каталога…") {
            // A single request returns at most CATALOG_LIMIT items, while total counts the whole
            // catalog, so total can exceed items.size.
            val page = DoqaApiClient.fromSettings()
                .listAutotests(space.spaceId, null, CATALOG_LIMIT)
            // Popups are Swing UI, so building them is deferred to the EDT once the request has
            // returned.
            onEdt { show(project, space, page.items, page.total) }
        }
    }

    private fun show(project: Project?, space: SpaceRef, items: List<AutotestItem>, total: Int) {
        // An empty page means there is nothing to choose, so the user gets an info notice and no
        // popup.
        if (items.isEmpty()) {
            DoqaNotifications.info(
                project,
                "В каталоге автотестов space пока пусто: автотесты появляются после первого прогона.",
            )
            return
        }
        // Каталог мог быть обрезан лимитом: тогда в заголовке "<показано> из <всего>".
        val title = if (total > items.size) "Автотесты DoQA: ${items.size} из $total — наберите часть имени"
        else "Автотесты DoQA: $total"
        // Filtering on name plus key lets typing either one narrow the list; the dimension key
        // makes the popup's size remembered between openings.
        val popup = JBPopupFactory.getInstance()
            .createPopupChooserBuilder(items)
            .setTitle(title)
            .setRenderer(Renderer())
            // Фильтруем в поповере по имени и ключу автотеста.
            .setNamerForFiltering { "${it.name} ${it.externalId.orEmpty()}" }
            .setItemChosenCallback { choose(project, space, it) }
            .setAdText("Enter — открыть привязанный кейс или скопировать ключ")
            .setResizable(true)
            .setMovable(true)
            .setDimensionServiceKey("DoQA.AutotestCatalog")
            .createPopup()
        // Without a project, the popup is centred on whatever has focus.
        if (project != null) {
            popup.showCenteredInCurrentWindow(project)
        } else {
            popup.showInFocusCenter()
        }
    }

    /**
     * Only the first linked case is opened: linkedCaseIds [12, 40] opens case 12, provided caseUrl
     * yields a URL; otherwise the key-copy path runs.
     */
    private fun choose(project: Project?, space: SpaceRef, item: AutotestItem) {
        item.linkedCaseIds.firstOrNull()?.let { DoqaSpaces.caseUrl(space, it) }?.let {
            BrowserUtil.browse(it)
            return
        }
        // An item with no usable case URL and no external key ends here silently.
        val key = item.externalId ?: return
        CopyPasteManager.getInstance().setContents(StringSelection(key))
        DoqaNotifications.info(project, "Кейсы к автотесту не привязаны. Ключ скопирован: $key")
    }

    private class Renderer : ColoredListCellRenderer<AutotestItem>() {
        override fun customizeCellRenderer(
            list: JList<out AutotestItem>,
            value: AutotestItem,
            index: Int,
            selected: Boolean,
            hasFocus: Boolean,
        ) {
            // Fallback order is name, then key, then id: a blank name with a null key and id 7
            // shows "#7".
            val title = value.name.ifBlank { value.externalId ?: "#${value.id}" }
            append(title)
            // Ключ автотеста следом, серым — если заголовок сам не является ключом.
            if (value.externalId != title) {
                // A keyless item whose title is "#7" gets a grey "без ключа" after it.
                append("   ${value.externalId ?: "без ключа"}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
            // The case suffix is italic grey when empty and regular text when it lists IDs.
            val cases = value.linkedCaseIds
            append(
                if (cases.isEmpty()) "   кейсов нет"
                else "   кейсы: ${cases.joinToString(", ")}",
                if (cases.isEmpty()) SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES
                else SimpleTextAttributes.REGULAR_ATTRIBUTES,
            )
        }
    }

    private companion object {
        /** Верхняя граница листа каталога на один вызов. */
        const val CATALOG_LIMIT = 200
    }
}
