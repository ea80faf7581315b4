// Stand-in for the IntelliJ Platform (not the real one): popups (chooser, component, action group),
// the popup factory, and the console view; the host prints them and acts on them by command.
package standin

import com.intellij.execution.filters.Filter
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.ListPopup
import com.intellij.openapi.util.Disposer
import java.awt.event.InputEvent
import java.util.function.Consumer
import java.util.function.Function
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

abstract class StandInPopup(val title: String?) : View(), JBPopup {
    @Volatile
    override var isDisposed = false

    override val heading: String get() = title.orEmpty()

    /**
     * All four show methods below come here and only hand the popup to the host, which lists and
     * prints it. The platform JBPopup opens a window placed by the editor, the data context or the
     * focus, and nothing here reads those arguments.
     */
    fun show() = StandIn.host.showPopup(this)
    override fun showInBestPositionFor(editor: Editor) = show()
    override fun showInBestPositionFor(dataContext: DataContext) = show()
    override fun showCenteredInCurrentWindow(project: Project) = show()
    override fun showInFocusCenter() = show()
    /**
     * closeOk and cancel both just close the popup. On the platform they end it with different
     * results, OK or cancelled, and popup listeners see that difference.
     */
    override fun closeOk(e: InputEvent?) = close()
    override fun cancel() = close()
    override fun closeView() = cancel()

    fun close() {
        if (isDisposed) return
        StandIn.host.closePopup(this)
        Disposer.dispose(this)
    }

    override fun dispose() {
        isDisposed = true
    }
}

class ChooserPopup<T>(
    title: String?,
    private val items: List<T>,
    private val renderer: ListCellRenderer<in T>?,
    private val namer: Function<in T, String>?,
    private val callback: Consumer<in T>?,
    private val adText: String?,
) : StandInPopup(title) {
    private var filter = ""

    private fun visible(): List<T> = items.filter { filter.isEmpty() || name(it).contains(filter, ignoreCase = true) }

    private fun name(item: T): String = namer?.apply(item) ?: item.toString()

    @Suppress("UNCHECKED_CAST")
    override fun render(): String = buildString {
        append("[chooser] ").append(title.orEmpty())
        if (filter.isNotEmpty()) append("  (filter: ").append(filter).append(')')
        val list = JList<T>()
        visible().forEachIndexed { i, item ->
            val text = renderer?.let { Render.text((it as ListCellRenderer<T>).getListCellRendererComponent(list, item, i, false, false)) } ?: item.toString()
            append("\n  ").append(i + 1).append(") ").append(text)
        }
        if (visible().isEmpty()) append("\n  (nothing)")
        adText?.let { append("\n  ").append(it) }
    }

    override fun choose(n: Int) {
        val item = visible().getOrNull(n - 1) ?: return StandIn.host.emit("[error] no item $n")
        close()
        callback?.accept(item)
    }

    override fun fill(text: String) {
        filter = text
    }

    override fun ok() = choose(1)
}

class ComponentPopup(title: String?, override val content: JComponent, private val focus: JComponent?) : StandInPopup(title) {
    override fun render(): String = "[popup] ${title.orEmpty()}\n" + Render.block(content)

    override fun fill(text: String) {
        val field = (focus as? javax.swing.text.JTextComponent) ?: Render.find<javax.swing.text.JTextComponent>(content)
        if (field == null) StandIn.host.emit("[error] no text field") else field.text = text
    }

    override fun press(key: String) {
        val target = focus ?: content
        val consumed = Keys.press(target, key)
        if (!consumed && key.equals("ESCAPE", true) && !isDisposed) cancel()
    }

    override fun choose(n: Int) {
        val list = Render.find<JList<*>>(content) ?: return StandIn.host.emit("[error] no list")
        if (n < 1 || n > list.model.size) return StandIn.host.emit("[error] no item $n")
        list.selectedIndex = n - 1
        Keys.press(list, "ENTER")
    }

    override fun ok() {
        Keys.press(focus ?: content, "ENTER")
    }
}

class GroupPopup(title: String?, private val group: ActionGroup, private val dataContext: DataContext, private val showDisabled: Boolean) :
    StandInPopup(title), ListPopup {
    private var filter = ""

    private class Entry(val action: AnAction, val event: AnActionEvent)

    private fun entries(): List<Entry> = group.getChildren(null).map { action ->
        val event = AnActionEvent(dataContext, action.templatePresentation.clone(), ActionPlaces.POPUP)
        action.update(event)
        Entry(action, event)
    }.filter { it.event.presentation.isVisible && (showDisabled || it.event.presentation.isEnabled) }
        .filter { filter.isEmpty() || it.event.presentation.text.orEmpty().contains(filter, ignoreCase = true) }

    override fun render(): String = buildString {
        append("[menu] ").append(title.orEmpty())
        if (filter.isNotEmpty()) append("  (filter: ").append(filter).append(')')
        entries().forEachIndexed { i, e ->
            append("\n  ").append(i + 1).append(") ").append(e.event.presentation.text)
            if (!e.event.presentation.isEnabled) append("  (disabled)")
        }
    }

    override fun choose(n: Int) {
        val entry = entries().getOrNull(n - 1) ?: return StandIn.host.emit("[error] no item $n")
        if (!entry.event.presentation.isEnabled) return StandIn.host.emit("disabled")
        close()
        entry.action.actionPerformed(entry.event)
    }

    override fun fill(text: String) {
        filter = text
    }

    override fun ok() = choose(1)
}

class PopupFactory : JBPopupFactory() {
    override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = object : IPopupChooserBuilder<T> {
        var title: String? = null
        var renderer: ListCellRenderer<in T>? = null
        var namer: Function<in T, String>? = null
        var callback: Consumer<in T>? = null
        var adText: String? = null
        override fun setTitle(title: String) = apply { this.title = title }
        override fun setRenderer(renderer: ListCellRenderer<in T>) = apply { this.renderer = renderer }
        override fun setNamerForFiltering(namer: Function<in T, String>) = apply { this.namer = namer }
        override fun setItemChosenCallback(callback: Consumer<in T>) = apply { this.callback = callback }
        override fun setAdText(text: String?) = apply { adText = text }
        // setResizable, setMovable and setDimensionServiceKey return the builder and store
        // nothing, while the platform builder applies them to the popup window.
        override fun setResizable(resizable: Boolean) = this
        override fun setMovable(movable: Boolean) = this
        override fun setDimensionServiceKey(key: String?) = this
        override fun createPopup(): JBPopup = ChooserPopup(title, list.toList(), renderer, namer, callback, adText)
    }

    override fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
        object : ComponentPopupBuilder {
            var title: String? = null
            override fun setTitle(title: String?) = apply { this.title = title }
            override fun setResizable(resizable: Boolean) = this
            override fun setMovable(movable: Boolean) = this
            // Focus requests, cancelling on an outside click and the dimension key are also
            // dropped, so only the title reaches ComponentPopup.
            override fun setRequestFocus(requestFocus: Boolean) = this
            override fun setCancelOnClickOutside(cancel: Boolean) = this
            override fun setDimensionServiceKey(project: Project?, key: String?, useForXYLocation: Boolean) = this
            override fun createPopup(): JBPopup = ComponentPopup(title, content, preferableFocusComponent)
        }

    /**
     * selectionAidMethod is ignored in this stub, so the popup gets no numbering or mnemonics from
     * it as it would on the platform.
     */
    override fun createActionGroupPopup(
        title: String?,
        actionGroup: ActionGroup,
        dataContext: DataContext,
        selectionAidMethod: ActionSelectionAid?,
        showDisabledActions: Boolean,
    ): ListPopup = GroupPopup(title, actionGroup, dataContext, showDisabledActions)
}

/** Console text with the hyperlinks the filters found; the host prints links as «text»(link N). */
class StandInConsole(private val filters: List<Filter>) : ConsoleView {
    private val text = StringBuilder()
    private var scanned = 0
    val links = ArrayList<Filter.ResultItem>()

    inner class Panel : JPanel() {
        val console: StandInConsole get() = this@StandInConsole
    }

    override val component: JComponent = Panel()

    @Synchronized
    override fun print(text: String, contentType: ConsoleViewContentType) {
        this.text.append(text)
        scan(false)
    }

    @Synchronized
    private fun scan(all: Boolean) {
        while (scanned < text.length) {
            val nl = text.indexOf("\n", scanned)
            if (nl < 0 && !all) return
            val end = if (nl < 0) text.length else nl + 1
            val line = text.substring(scanned, end)
            for (f in filters) f.applyFilter(line, end)?.let { r -> links.addAll(if (r is Filter.Result) r.resultItems else listOf(r)) }
            scanned = end
        }
    }

    @Synchronized
    override fun clear() {
        text.setLength(0)
        scanned = 0
        links.clear()
    }

    override fun scrollTo(offset: Int) {}

    override fun dispose() {}

    @Synchronized
    fun render(numbering: MutableList<Filter.ResultItem>): String {
        scan(true)
        val out = StringBuilder()
        var pos = 0
        for (link in links.filter { it.hyperlinkInfo != null }.sortedBy { it.highlightStartOffset }) {
            if (link.highlightStartOffset < pos) continue
            out.append(text, pos, link.highlightStartOffset)
            numbering.add(link)
            out.append('«').append(text, link.highlightStartOffset, link.highlightEndOffset).append("»(link ").append(numbering.size).append(')')
            pos = link.highlightEndOffset
        }
        out.append(text, pos, text.length)
        return out.toString()
    }
}
