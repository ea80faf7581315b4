/*
 * Edits the project-level space and per-module overrides stored by DoqaProjectSettings through a
 * combo box and a two-column module table. reset() seeds the shared choices list from saved refs,
 * so the panel shows the stored selection before the network answers. loadSpaces() then calls
 * whoami() on a pooled thread and merges the result into choices on the UI thread. refreshChoices
 * rebuilds the project combo model and the module column editor from choices. apply() writes both
 * selections back, then resets coverage and refreshes editor notifications.
 */
package app.draletro.ide.settings

import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.DoqaProjectSettings
import app.draletro.ide.DoqaSettings
import app.draletro.ide.SpaceRef

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.EditorNotifications
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import javax.swing.DefaultCellEditor
import javax.swing.table.AbstractTableModel

/**
 * Настройки space для конкретного проекта — [DoqaProjectSettings]: проектный space и
 * переопределения по модулям. Модули берутся из `ModuleManager` проекта, переопределение
 * привязано к имени модуля; модуль без переопределения использует проектный space.
 */
class DoqaProjectConfigurable(private val project: Project) : Configurable {

    /** Пункт списка: `ref == null` означает наследуемый выбор (из настроек IDE или проекта). */
    internal data class Choice(val ref: SpaceRef?, val label: String) {
        override fun toString() = label
    }

    /**
     * Both inherit entries carry a null ref, so selectedProjectSpace and moduleSpaces drop them;
     * they differ only by label.
     */
    private val inherit = Choice(null, "Как в настройках IDE")

    private val inheritProject = Choice(null, "Как у проекта")

    /** Space для combobox'ов; обновляется после загрузки через `whoami()`. */
    internal val choices = mutableListOf<Choice>()

    private val projectModel = CollectionComboBoxModel<Choice>()
    private val projectBox = ComboBox(projectModel)

    /**
     * Module names are read once and sorted, so row indexes in ModuleModel stay stable; modules
     * added later are not listed by this instance.
     */
    private val modules = ModuleManager.getInstance(project).modules.map { it.name }.sorted()

    /** Выбор по каждому модулю — всегда Choice, не null (инвариант таблицы). */
    private val moduleChoices = linkedMapOf<String, Choice>()

    private val statusLabel = JBLabel()

    private val moduleModel = ModuleModel()

    internal val moduleTable = JBTable(moduleModel)

    /**
     * Корень панели: по нему берётся [ModalityState] для ответа загрузки списка space.
     */
    private var root: javax.swing.JComponent? = null

    override fun getDisplayName() = "Space проекта"

    override fun createComponent(): javax.swing.JComponent {
        statusLabel.foreground = UIUtil.getContextHelpForeground()
        moduleTable.setShowGrid(false)
        moduleTable.rowHeight = JBUI.scale(26)

        val content = panel {
            row("Space проекта:") {
                cell(projectBox)
                    .columns(36)
                    .comment("Хранится в .idea/doqa.xml: команда получает его вместе с репозиторием")
            }
            row { cell(statusLabel) }
            // таблица модулей показывается, только когда модулей больше одного
            if (modules.size > 1) {
                row(init = ModuleTableCaptionRow)
                row(init = ModuleTableRow(this@DoqaProjectConfigurable))
            }
        }

        root = content
        return content
    }

    override fun isModified(): Boolean {
        val settings = DoqaProjectSettings.getInstance(project)
        // Map comparison ignores order, so the linked order of moduleChoices never counts as a
        // change.
        return selectedProjectSpace() != settings.projectSpace ||
            moduleSpaces() != settings.moduleSpaces()
    }

    override fun apply() {
        val settings = DoqaProjectSettings.getInstance(project)
        settings.projectSpace = selectedProjectSpace()
        settings.setModuleSpaces(moduleSpaces())
        // Runs after both settings are written, so the coverage reset and the notification refresh
        // see the new spaces.
        DoqaCoverageService.getInstance(project).reset()
        EditorNotifications.getInstance(project).updateAllNotifications()
    }

    override fun reset() {
        val settings = DoqaProjectSettings.getInstance(project)
        choices.clear()
        // Saved refs become deduplicated placeholder choices labelled by id; e.g. project space 7
        // with modules on 7 and 9 gives two entries, #7 and #9.
        for (ref in (listOfNotNull(settings.projectSpace) + settings.moduleSpaces().values).distinct()) {
            choices += Choice(ref, "Space #${ref.spaceId}")
        }
        moduleChoices.clear()
        for (module in modules) {
            val ref = settings.moduleSpace(module)
            // first{} finds a match, because every saved module ref was added to choices just
            // above.
            moduleChoices[module] = if (ref == null) inheritProject else choices.first { it.ref == ref }
        }
        refreshChoices(settings.projectSpace)
        // Loading starts after the placeholders are in place, so a failed fetch still leaves the
        // saved choices selectable.
        loadSpaces()
    }

    override fun disposeUIResources() {
        root = null
    }

    /**
     * Список space загружается через `whoami()` на пуле потоков, ответ применяется
     * под ModalityState открытого диалога.
     */
    private fun loadSpaces() {
        // Without a base URL no request is sent, and the placeholders remain the only choices.
        if (DoqaSettings.getInstance().baseUrl.isBlank()) {
            statusLabel.text = "Сначала укажите адрес и токен на странице DoQA"
            return
        }
        statusLabel.text = "Загружаю список space…"

        ApplicationManager.getApplication().executeOnPooledThread {
            val outcome = runCatching { DoqaApiClient.fromSettings().whoami() }
            // The modality comes from the panel root while it exists; after disposeUIResources
            // clears root, any() still lets the callback run.
            val modalityState = root?.let { ModalityState.stateForComponent(it) }
                ?: ModalityState.any()
            ApplicationManager.getApplication().invokeLater({
                outcome
                    .onSuccess { me ->
                        val selected = selectedProjectSpace()
                        // Each fetched space becomes a choice labelled with its name and id, e.g.
                        // "Backend (#12)".
                        val fetched = me.spaces.map {
                            Choice(SpaceRef(it.id, it.projectId), "${it.name} (#${it.id})")
                        }
                        // сохранённые пункты, которых нет в ответе, остаются в списке
                        val stale = choices.filter { old -> fetched.none { it.ref?.spaceId == old.ref?.spaceId } }
                        choices.clear()
                        choices += fetched + stale
                        moduleChoices.replaceAll(ModuleChoiceRefresh(this))
                        // The selection is read before choices is cleared; its spaceId is then in
                        // either the fetched or the stale part, so first{} succeeds and yields the
                        // fetched ref when one exists.
                        refreshChoices(selected?.let { ref -> choices.first { it.ref?.spaceId == ref.spaceId }.ref })
                        statusLabel.text = ""
                    }
                    .onFailure {
                        // On failure, choices and selections are left unchanged; only the status
                        // text reports the error.
                        statusLabel.text = it.message ?: "Не удалось загрузить список space"
                    }
            }, modalityState)
        }
    }

    private fun refreshChoices(selected: SpaceRef?) {
        projectModel.replaceAll(listOf(inherit) + choices)
        // Falls back to inherit when the ref is null or no longer in the list.
        projectModel.selectedItem = choices.firstOrNull { it.ref == selected } ?: inherit
        // редактор колонки Space — combobox с актуальным списком
        moduleTable.columnModel.getColumn(1).cellEditor =
            DefaultCellEditor(ComboBox((listOf(inheritProject) + choices).toTypedArray()))
        // Redraws every row so module cells show labels from the current choices.
        moduleModel.fireTableDataChanged()
    }

    private fun selectedProjectSpace(): SpaceRef? = projectModel.selected?.ref

    private fun moduleSpaces(): Map<String, SpaceRef> =
        moduleChoices.mapNotNull { (module, choice) -> choice.ref?.let { module to it } }.toMap()

    private inner class ModuleModel : AbstractTableModel() {
        override fun getRowCount() = modules.size
        override fun getColumnCount() = 2
        override fun getColumnName(column: Int) = if (column == 0) "Модуль" else "Space"
        override fun getValueAt(row: Int, column: Int): Any =
            if (column == 0) modules[row] else moduleChoices[modules[row]] ?: inheritProject
        // Only the Space column is editable; module names are fixed.
        override fun isCellEditable(row: Int, column: Int) = column == 1
        // A value that is not a Choice is ignored, leaving the previous selection in place.
        override fun setValueAt(value: Any?, row: Int, column: Int) {
            (value as? Choice)?.let { moduleChoices[modules[row]] = it }
        }
    }
}
