// Stand-in for the IntelliJ Platform (not the real one): what the host shows — popups, dialogs, settings
// pages, completion lists, editor banners — printed as text, and the commands that act on them.
package standin

import com.intellij.codeInsight.completion.CompletionConfidence
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler
import com.intellij.execution.filters.Filter
import com.intellij.lang.annotation.AnnotationBuilder
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.Annotator
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.FakePsiElement
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.DialogPanel
import com.intellij.ui.dsl.builder.StandInRow
import com.intellij.ui.table.JBTable
import com.intellij.util.ThreeState
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.util.IdentityHashMap
import javax.swing.AbstractButton
import javax.swing.DefaultCellEditor
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListCellRenderer
import javax.swing.text.JTextComponent

class CommandError(message: String) : Exception(message)

/** Something the host shows and the commands act on: a popup, a dialog, a settings page or a completion list. */
abstract class View {
    open val heading: String = ""
    open val content: JComponent? get() = null
    abstract fun render(): String

    protected fun unsupported(what: String): Nothing = throw CommandError("'$what' does not apply to ${javaClass.simpleName}")

    open fun choose(n: Int): Unit = unsupported("choose")
    open fun fill(text: String): Unit = unsupported("fill")
    open fun ok(): Unit = unsupported("ok")
    open fun apply(): Unit = unsupported("apply")
    open fun closeView() {}

    open fun press(key: String) {
        Keys.press(content ?: unsupported("press"), key)
    }

    open fun select(n: Int) {
        val root = content ?: unsupported("select")
        Render.find<JTable>(root)?.let { t ->
            if (n < 1 || n > t.rowCount) throw CommandError("no row $n")
            t.setRowSelectionInterval(n - 1, n - 1)
            return
        }
        val list = Render.find<JList<*>>(root) ?: throw CommandError("nothing to select in")
        if (n < 1 || n > list.model.size) throw CommandError("no item $n")
        list.selectedIndex = n - 1
    }

    open fun click(text: String): Boolean = content?.let { Render.click(it, text) } ?: false

    open fun set(label: String, value: String): Boolean = content?.let { Render.set(it, label, value) } ?: false
}

class DialogView(val dialog: DialogWrapper) : View() {
    override val heading: String get() = dialog.title.orEmpty()
    override val content: JComponent? get() = dialog.standInContent

    override fun render(): String = "[dialog] $heading\n" + (content?.let { Render.block(it) + "\n" } ?: "") +
        "  buttons: " + dialog.standInButtons().joinToString(" ") { "[${it.getValue(javax.swing.Action.NAME)}]" }

    override fun ok() = dialog.standInOk()
    override fun closeView() = dialog.doCancelAction()

    override fun click(text: String): Boolean {
        val action = dialog.standInButtons().firstOrNull { Render.matches(it.getValue(javax.swing.Action.NAME)?.toString(), text) }
        if (action != null) {
            action.actionPerformed(ActionEvent(this, ActionEvent.ACTION_PERFORMED, text))
            return true
        }
        return super.click(text)
    }
}

class SettingsView(private val ui: Ui, private val configurable: Configurable) : View() {
    override val content: JComponent? = configurable.createComponent()
    override val heading: String = configurable.getDisplayName()

    init {
        configurable.reset()
    }

    override fun render(): String = "[settings] $heading\n" + (content?.let { Render.block(it) } ?: "")

    override fun apply() {
        applied()
    }

    private fun applied(): Boolean {
        if (!configurable.isModified()) {
            StandIn.host.emit("[apply] nothing changed")
            return true
        }
        return try {
            configurable.apply()
            StandIn.host.emit("[applied]")
            true
        } catch (e: ConfigurationException) {
            StandIn.host.emit("[error] ${e.message}")
            false
        }
    }

    override fun ok() {
        if (applied()) closeView()
    }

    override fun closeView() {
        configurable.disposeUIResources()
        ui.remove(this)
        StandIn.host.emit("[closed] $heading")
    }
}

class LookupView(private val ui: Ui, private val editor: Host.EditorImpl, private val items: List<Pair<LookupElement, String>>, private val auto: Boolean) :
    View() {
    override fun render(): String = buildString {
        append(if (auto) "[autopopup]" else "[completion]")
        if (items.isEmpty()) append(" no items")
        items.forEachIndexed { i, (element, _) ->
            append("\n  ").append(i + 1).append(") ").append(element.lookupString)
            (element as? LookupElementBuilder)?.typeText?.let { append("  (").append(it).append(')') }
        }
    }

    override fun choose(n: Int) {
        val (element, prefix) = items.getOrNull(n - 1) ?: throw CommandError("no item $n")
        val end = editor.caret
        val start = end - prefix.length
        // Only the text is swapped in. The platform lookup also runs the element's insert handler
        // (handleInsert) after choosing, so nothing a handler would add appears in this stub.
        editor.document.replaceString(start, end, element.lookupString)
        editor.caret = start + element.lookupString.length
        closeView()
    }

    override fun ok() = choose(1)
    override fun closeView() = ui.remove(this)
}

object Keys {
    /** Sends key pressed/released to the component's key listeners; true if one consumed it. */
    fun press(target: Component, key: String): Boolean {
        val code = runCatching { KeyEvent::class.java.getField("VK_" + key.uppercase()).getInt(null) }.getOrNull()
            ?: throw CommandError("unknown key $key")
        val char = when (code) {
            KeyEvent.VK_ENTER -> '\n'
            KeyEvent.VK_ESCAPE -> 27.toChar()
            else -> KeyEvent.CHAR_UNDEFINED
        }
        var consumed = false
        for (id in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
            val event = KeyEvent(target, id, System.currentTimeMillis(), 0, code, char)
            // Listeners are called directly with the event. Key bindings registered through the
            // component's InputMap and ActionMap, which Swing dispatches itself, never fire here,
            // and nothing is routed to a focused child.
            for (l in target.keyListeners) if (id == KeyEvent.KEY_PRESSED) l.keyPressed(event) else l.keyReleased(event)
            consumed = consumed || event.isConsumed
        }
        return consumed
    }
}

/** Turns Swing components into text: one line per row, field or item. */
object Render {
    /** Console links numbered by the last rendering, for the 'link N' command. */
    val links = ArrayList<Filter.ResultItem>()

    fun block(c: Component): String = lines(c).joinToString("\n") { "  $it" }

    @Suppress("UNCHECKED_CAST")
    fun text(c: Component?): String = when (c) {
        null -> ""
        is SimpleColoredComponent -> c.standInText
        is JLabel -> (c.icon?.let { "[$it] " } ?: "") + Host.unHtml(c.text.orEmpty())
        else -> c.toString()
    }

    fun lines(c: Component): List<String> {
        if (!c.isVisible) return emptyList()
        return when (c) {
            is DialogPanel -> c.standInRows.flatMap { row(it) }
            is StandInConsole.Panel -> listOf("console:") + c.console.render(links).trimEnd('\n').lines().map { "  $it" }
            is EditorNotificationPanel -> listOf(c.text + c.standInLinks.joinToString("") { "  [${it.standInText}]" })
            is JScrollPane -> c.viewport.view?.let { lines(it) } ?: emptyList()
            is JTable -> table(c)
            is JList<*> -> list(c)
            is JLabel -> text(c).takeIf { it.isNotBlank() }?.lines() ?: emptyList()
            is JTextComponent -> if ('\n' in c.text) c.text.trimEnd().lines().map { "| $it" } else listOfNotNull(inline(c))
            else -> inline(c)?.let { listOf(it) } ?: (c as? Container)?.components?.flatMap { lines(it) } ?: emptyList()
        }
    }

    private fun row(row: StandInRow): List<String> {
        val out = ArrayList<String>()
        val head = StringBuilder(row.standInLabel.orEmpty())
        for (cell in row.standInCells) {
            val c = cell.component
            val one = if (c is JLabel) text(c) else if (c is JTextComponent && '\n' in c.text) null else inline(c)
            if (one != null) {
                if (head.isNotEmpty() && one.isNotEmpty()) head.append(' ')
                head.append(one)
            } else {
                out.addAll(lines(c).map { "  $it" })
            }
            cell.standInComment?.let { out.add("    $it") }
        }
        if (head.isNotEmpty()) out.add(0, head.toString())
        return out
    }

    @Suppress("UNCHECKED_CAST")
    fun inline(c: Component): String? = when (c) {
        is JComboBox<*> -> {
            val r = c.renderer as ListCellRenderer<Any?>
            val list = JList<Any?>()
            fun show(v: Any?, i: Int) = text(r.getListCellRendererComponent(list, v, i, false, false))
            "<" + show(c.selectedItem, -1) + ">" +
                if (c.model.size > 0) "  of: " + (0 until c.model.size).joinToString(" | ") { show(c.model.getElementAt(it), it) } else ""
        }
        is JCheckBox -> "[${if (c.isSelected) "x" else " "}] ${c.text}"
        is AbstractButton -> "[${c.text}]"
        is JPasswordField -> "[" + "*".repeat(c.password.size) + "]" +
            ((c as? JBPasswordField)?.emptyText?.text?.takeIf { c.password.isEmpty() && it.isNotEmpty() }?.let { "  ($it)" } ?: "")
        is JTextComponent -> "[${c.text}]" +
            ((c as? JBTextField)?.emptyText?.text?.takeIf { c.text.isEmpty() && it.isNotEmpty() }?.let { "  ($it)" } ?: "")
        is SimpleColoredComponent -> c.standInText
        is HyperlinkLabel -> "[${c.standInText}]"
        else -> null
    }

    private fun table(t: JTable): List<String> {
        val out = ArrayList<String>()
        out.add((0 until t.columnCount).joinToString(" | ") { t.getColumnName(it) })
        for (r in 0 until t.rowCount) {
            val selected = t.isRowSelected(r)
            out.add((if (selected) "> " else "  ") + "${r + 1}) " + (0 until t.columnCount).joinToString(" | ") { col ->
                text(t.getCellRenderer(r, col).getTableCellRendererComponent(t, t.getValueAt(r, col), selected, false, r, col))
            })
        }
        if (t.rowCount == 0) out.add("  (" + ((t as? JBTable)?.emptyText?.text ?: "empty") + ")")
        return out
    }

    @Suppress("UNCHECKED_CAST")
    private fun list(l: JList<*>): List<String> {
        val r = l.cellRenderer as ListCellRenderer<Any?>
        val out = (0 until l.model.size).map { i ->
            val selected = l.isSelectedIndex(i)
            (if (selected) "> " else "  ") + "${i + 1}) " + text(r.getListCellRendererComponent(l as JList<Any?>, l.model.getElementAt(i), i, selected, false))
        }
        return out.ifEmpty { listOf("  (" + ((l as? JBList<*>)?.emptyText?.text ?: "empty") + ")") }
    }

    inline fun <reified T> find(root: Component): T? = all(root).firstOrNull { it is T } as T?

    fun all(root: Component): List<Component> =
        listOf(root) + ((root as? Container)?.components?.flatMap { all(it) } ?: emptyList())

    private fun norm(s: String?) = s.orEmpty().trim().trimEnd(':', '…', '.').trim().lowercase()

    fun matches(actual: String?, wanted: String) = actual != null && norm(actual) == norm(wanted)

    fun click(root: Component, text: String): Boolean {
        for (c in all(root)) {
            if (c is HyperlinkLabel && matches(c.standInText, text)) {
                c.standInClick()
                return true
            }
            if (c is AbstractButton && matches(c.text, text)) {
                c.doClick(0)
                return true
            }
        }
        return false
    }

    fun set(root: Component, label: String, value: String): Boolean {
        for (panel in all(root).filterIsInstance<DialogPanel>()) {
            val row = panel.standInRows.firstOrNull { it.standInLabel != null && matches(it.standInLabel, label) } ?: continue
            setValue(row.standInCells.first().component, value)
            return true
        }
        all(root).filterIsInstance<JCheckBox>().firstOrNull { matches(it.text, label) }?.let {
            setValue(it, value)
            return true
        }
        for (t in all(root).filterIsInstance<JTable>()) {
            for (r in 0 until t.rowCount) {
                if (!matches(t.getValueAt(r, 0)?.toString(), label)) continue
                val col = (1 until t.columnCount).firstOrNull { t.isCellEditable(r, it) } ?: throw CommandError("row '$label' is not editable")
                val editor = (t.getCellEditor(r, col) as? DefaultCellEditor)?.component as? JComboBox<*>
                val item = if (editor == null) value else pick(editor, value)
                t.setValueAt(item, r, col)
                return true
            }
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun pick(combo: JComboBox<*>, value: String): Any? {
        val r = combo.renderer as ListCellRenderer<Any?>
        val list = JList<Any?>()
        val items = (0 until combo.model.size).map { combo.model.getElementAt(it) }
        val shown = items.mapIndexed { i, v -> text(r.getListCellRendererComponent(list, v, i, false, false)) }
        val i = shown.indexOfFirst { it.equals(value, true) }.takeIf { it >= 0 }
            ?: items.indexOfFirst { it.toString().equals(value, true) }.takeIf { it >= 0 }
            ?: value.toIntOrNull()?.minus(1)?.takeIf { it in items.indices }
            ?: shown.indexOfFirst { it.contains(value, true) }.takeIf { it >= 0 }
            ?: throw CommandError("no choice '$value' among: ${shown.joinToString(" | ")}")
        return items[i]
    }

    private fun setValue(c: JComponent, value: String) {
        when (c) {
            is JComboBox<*> -> c.selectedItem = pick(c, value)
            is JCheckBox -> c.isSelected = value.lowercase() in setOf("true", "yes", "on", "1", "x")
            is JTextComponent -> c.text = value
            else -> throw CommandError("cannot set ${c.javaClass.simpleName}")
        }
    }
}

class Ui(private val host: Host) {
    private val views = ArrayList<View>()
    private val printed = IdentityHashMap<View, String>()
    @Volatile
    private var autoPopup = false

    private fun onEdt(r: () -> Unit) = if (EventQueue.isDispatchThread()) r() else host.later(r)

    private val top: View get() = views.lastOrNull() ?: throw CommandError("nothing is shown")

    private fun add(view: View) {
        views.removeAll { (it is StandInPopup || it is LookupView).also { closing -> if (closing && it is StandInPopup) it.isDisposed = true } }
        views.add(view)
    }

    fun remove(view: View) {
        views.remove(view)
        printed.remove(view)
    }

    fun show(popup: StandInPopup) = onEdt { add(popup) }

    fun close(popup: StandInPopup) = onEdt { remove(popup) }

    fun showDialog(dialog: DialogWrapper) = onEdt { add(DialogView(dialog)) }

    fun closeDialog(dialog: DialogWrapper) = onEdt {
        views.filterIsInstance<DialogView>().filter { it.dialog === dialog }.forEach {
            remove(it)
            host.emit("[closed] ${it.heading}")
        }
    }

    private val configurables: List<Pair<String, Boolean>> by lazy {
        host.plugin.extensions.filter { it.first == "applicationConfigurable" || it.first == "projectConfigurable" }
            .map { (tag, a) -> (a["instance"] ?: a["provider"]!!) to (tag == "projectConfigurable") }
    }

    fun showSettings(configurableClass: Class<*>) = onEdt { openSettings(configurableClass.name) }

    private fun openSettings(className: String) {
        val configurable = host.instantiate(className, host.project) as Configurable
        add(SettingsView(this, configurable))
    }

    /** Prints the shown view if it changed since it was last printed. */
    fun flush() {
        val view = views.lastOrNull() ?: return
        Render.links.clear()
        val text = view.render()
        if (printed[view] != text) {
            host.emit(text)
            printed[view] = text
        }
    }

    fun requestAutoPopup() {
        autoPopup = true
    }

    // ------------------------------------------------------------ editors and banners
    private val providers by lazy { host.plugin.extensions("editorNotificationProvider").map { host.instantiate(it, host.project) as EditorNotificationProvider } }
    private val openListeners by lazy {
        host.plugin.projectListeners.filter { it.second == FileEditorManagerListener::class.java.name }
            .map { host.instantiate(it.first, host.project) as FileEditorManagerListener }
    }

    private fun banner(editor: Host.EditorImpl): String {
        editor.banners = providers.mapNotNull { it.collectNotificationData(host.project, editor.file)?.apply(editor.fileEditor) }
        return editor.banners.flatMap { Render.lines(it) }.joinToString("\n") { "[banner] $it" }
    }

    fun updateBanners() {
        for (editor in host.editors.values) {
            val text = banner(editor)
            if (text != editor.lastBanner) {
                editor.lastBanner = text
                if (editor === host.editor) host.emit(text.ifEmpty { "[banner] none" })
            }
        }
    }

    private fun editor(): Host.EditorImpl = host.editor ?: throw CommandError("no file is open")

    fun open(file: VirtualFile): Host.EditorImpl {
        host.editors[file]?.let {
            host.editor = it
            host.emit("[open] ${host.relativePath(file)}")
            return it
        }
        val document = host.documents.getDocument(file) as? Host.DocumentImpl ?: throw CommandError("not a text file: ${file.path}")
        val editor = host.EditorImpl(file, document)
        host.editors[file] = editor
        host.editor = editor
        host.emit("[open] ${host.relativePath(file)}")
        openListeners.forEach { it.fileOpened(host.fileEditorManager, file) }
        editor.lastBanner = banner(editor)
        if (editor.lastBanner!!.isNotEmpty()) host.emit(editor.lastBanner!!)
        return editor
    }

    fun navigate(file: VirtualFile, line: Int, column: Int) {
        host.emit("[navigate] ${host.relativePath(file)}:${line + 1}:${column + 1}")
        val editor = open(file)
        val doc = editor.document
        val l = line.coerceIn(0, doc.lineCount - 1)
        editor.caret = (doc.getLineStartOffset(l) + column).coerceAtMost(doc.getLineEndOffset(l))
    }

    private fun wordAt(editor: Host.EditorImpl): String {
        val text = editor.document.text
        var s = editor.caret.coerceAtMost(text.length)
        var e = s
        while (s > 0 && Character.isJavaIdentifierPart(text[s - 1])) s--
        while (e < text.length && Character.isJavaIdentifierPart(text[e])) e++
        return text.substring(s, e)
    }

    private fun leaf(editor: Host.EditorImpl): PsiElement = host.LeafElement(editor.psiFile, wordAt(editor))

    // ------------------------------------------------------------ extensions
    private inline fun <reified T> ext(tag: String): List<T> = host.plugin.extensions(tag).map { host.instantiate(it, host.project) as T }

    private val contributors by lazy { ext<CompletionContributor>("completion.contributor") }
    private val confidences by lazy { ext<CompletionConfidence>("completion.confidence") }
    private val typedHandlers by lazy { ext<TypedHandlerDelegate>("typedHandler") }
    private val annotators by lazy { ext<Annotator>("annotator") }
    private val intentions by lazy { ext<IntentionAction>("intentionAction") }
    private val gotoHandlers by lazy { ext<GotoDeclarationHandler>("gotoDeclarationHandler") }

    private fun complete(editor: Host.EditorImpl, auto: Boolean) {
        val text = editor.document.text
        var s = editor.caret
        while (s > 0 && Character.isJavaIdentifierPart(text[s - 1])) s--
        val items = ArrayList<Pair<LookupElement, String>>()
        var stopped = false

        class ResultSet(prefix: String) : CompletionResultSet(prefix) {
            override fun withPrefixMatcher(prefix: String): CompletionResultSet = ResultSet(prefix)
            override fun addElement(element: LookupElement) {
                // This is a plain case-insensitive prefix test, while the platform's default
                // prefix matcher also accepts camel-hump matches.
                // restartCompletionOnAnyPrefixChange below does nothing, because each command
                // builds the list once.
                if (element.lookupString.startsWith(prefix, ignoreCase = true) && items.none { it.first.lookupString == element.lookupString }) {
                    items.add(element to prefix)
                }
            }
            override fun stopHere() {
                stopped = true
            }
            override fun restartCompletionOnAnyPrefixChange() {}
        }

        val parameters = CompletionParameters(editor.psiFile, editor, editor.caret)
        for (c in contributors) {
            c.fillCompletionVariants(parameters, ResultSet(text.substring(s, editor.caret)))
            if (stopped) break
        }
        add(LookupView(this, editor, items, auto))
    }

    private fun type(editor: Host.EditorImpl, text: String) {
        autoPopup = false
        for (ch in text) {
            val psi = editor.psiFile
            // Only checkAutoPopup is asked of each typed-handler delegate. The platform also calls
            // beforeCharTyped and charTyped around inserting the character, and this stub never
            // does.
            for (h in typedHandlers) if (h.checkAutoPopup(ch, host.project, editor, psi) == TypedHandlerDelegate.Result.STOP) break
            val at = editor.caret
            editor.document.insertString(at, ch.toString())
            editor.caret = at + 1
        }
        if (autoPopup) {
            autoPopup = false
            val psi = editor.psiFile
            val skip = confidences.map { it.shouldSkipAutopopup(leaf(editor), psi, editor.caret) }.firstOrNull { it != ThreeState.UNSURE }
            if (skip != ThreeState.YES) complete(editor, auto = true)
        }
    }

    private fun highlight(editor: Host.EditorImpl) {
        val found = ArrayList<Triple<HighlightSeverity, String, TextRange?>>()
        val holder = object : AnnotationHolder {
            override fun newAnnotation(severity: HighlightSeverity, message: String): AnnotationBuilder = object : AnnotationBuilder {
                var range: TextRange? = null
                override fun range(range: TextRange) = apply { this.range = range }
                override fun create() {
                    found.add(Triple(severity, message, range))
                }
            }
        }
        val psi = editor.psiFile
        // Each annotator gets the file element once. The platform calls annotate for every PSI
        // element in the file, so an annotator that looks for smaller elements finds nothing to
        // mark here.
        annotators.forEach { it.annotate(psi, holder) }
        if (found.isEmpty()) host.emit("[highlight] no problems")
        val doc = editor.document
        fun pos(offset: Int): String {
            val line = doc.getLineNumber(offset)
            return "${line + 1}:${offset - doc.getLineStartOffset(line) + 1}"
        }
        for ((severity, message, range) in found) {
            // An annotation created without range() prints no position here. On the platform it
            // would cover the element being annotated.
            val where = range?.let { " ${pos(it.startOffset)}-${pos(it.endOffset)} «${doc.text.substring(it.startOffset, it.endOffset)}»" } ?: ""
            host.emit("[$severity$where] $message")
        }
    }

    // ------------------------------------------------------------ commands
    fun execute(line: String) {
        val parts = line.trim().split(Regex("\\s+"), limit = 2)
        val command = parts[0].lowercase()
        val rest = parts.getOrElse(1) { "" }.trim()
        fun number(): Int = rest.toIntOrNull() ?: throw CommandError("'$command' needs a number")
        if (command in setOf("open", "caret", "type", "complete", "goto")) views.removeAll { it is LookupView }
        when (command) {
            "open" -> open(host.vfs.findFileByPath(host.projectDir.resolve(rest).toString()) ?: throw CommandError("no file $rest"))
            "caret" -> {
                val editor = editor()
                val (l, c) = rest.split(':').map { it.trim().toIntOrNull() ?: throw CommandError("caret LINE[:COL]") }.let { it[0] to it.getOrElse(1) { 1 } }
                if (l < 1 || l > editor.document.lineCount) throw CommandError("no line $l")
                val start = editor.document.getLineStartOffset(l - 1)
                editor.caret = (start + c - 1).coerceIn(start, editor.document.getLineEndOffset(l - 1))
            }
            "print" -> editor().let { host.emit(StringBuilder(it.document.text).insert(it.caret, "<caret>").toString()) }
            "save" -> host.documents.saveAllDocuments()
            "action" -> host.perform(host.plugin.actions[rest] ?: throw CommandError("no action $rest"), ActionPlaces.EDITOR_POPUP)
            "type" -> type(editor(), rest.replace("\\n", "\n").replace("\\t", "\t"))
            "complete" -> complete(editor(), auto = false)
            "highlight" -> highlight(editor())
            "goto" -> {
                val editor = editor()
                val source = leaf(editor)
                // Only the first target of the first handler that returns any is used. The
                // platform offers a chooser when several targets are found.
                val target = gotoHandlers.firstNotNullOfOrNull { h -> h.getGotoDeclarationTargets(source, editor.caret, editor)?.firstOrNull() }
                if (target == null) host.emit("[goto] nothing") else {
                    host.emit("[goto] " + ((target as? FakePsiElement)?.getPresentableText() ?: target.text))
                    (target as? FakePsiElement)?.navigate(true)
                }
            }
            "intentions" -> {
                val editor = editor()
                val available = intentions.filter { it.isAvailable(host.project, editor, editor.psiFile) }
                host.emit("[intentions]" + if (available.isEmpty()) " none" else "")
                available.forEachIndexed { i, it -> host.emit("  ${i + 1}) ${it.getText()}") }
            }
            "intention" -> {
                val editor = editor()
                val available = intentions.filter { it.isAvailable(host.project, editor, editor.psiFile) }
                val chosen = rest.toIntOrNull()?.let { available.getOrNull(it - 1) }
                    ?: available.firstOrNull { it.getText().equals(rest, true) } ?: available.firstOrNull { it.getText().contains(rest, true) }
                    ?: throw CommandError("intention not available: $rest")
                chosen.invoke(host.project, editor, editor.psiFile)
            }
            "settings", "project-settings" -> {
                val project = command == "project-settings"
                openSettings(configurables.firstOrNull { it.second == project }?.first ?: throw CommandError("no such configurable in plugin.xml"))
            }
            "set" -> set(rest)
            "click" -> {
                if (views.lastOrNull()?.click(rest) == true) return
                val links = host.editor?.banners.orEmpty().flatMap { Render.all(it) }.filterIsInstance<HyperlinkLabel>()
                (links.firstOrNull { Render.matches(it.standInText, rest) } ?: throw CommandError("no button or link '$rest'")).standInClick()
            }
            "apply" -> top.apply()
            "ok" -> top.ok()
            "cancel" -> top.closeView()
            "choose" -> top.choose(number())
            "fill" -> top.fill(rest)
            "select" -> top.select(number())
            "press" -> top.press(rest)
            "answer" -> host.answers.add(rest)
            "notification-action" -> {
                val n = host.notifications.lastOrNull { it.actions.isNotEmpty() } ?: throw CommandError("no notification with actions")
                val action = (rest.toIntOrNull()?.let { n.actions.getOrNull(it - 1) } ?: if (rest.isEmpty()) n.actions.first()
                else n.actions.firstOrNull { Render.matches(it.templateText, rest) }) ?: throw CommandError("no action $rest")
                host.perform(action, ActionPlaces.NOTIFICATION)
            }
            "link" -> (Render.links.getOrNull(number() - 1)?.hyperlinkInfo ?: throw CommandError("no link $rest")).navigate(host.project)
            "help" -> host.emit(StandInIde.HELP)
            else -> throw CommandError("unknown command '$command' (try help)")
        }
    }

    private fun set(rest: String) {
        val view = top
        if (rest.startsWith("\"")) {
            val end = rest.indexOf('"', 1)
            if (end > 0 && view.set(rest.substring(1, end), rest.substring(end + 1).trim())) return
        }
        val words = rest.split(' ')
        for (i in 1..words.size) {
            if (view.set(words.take(i).joinToString(" "), words.drop(i).joinToString(" "))) return
        }
        throw CommandError("no field '$rest'")
    }
}
