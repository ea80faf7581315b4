// Stand-in for the IntelliJ Platform (not the real one): the com.intellij.ui classes the plug-in calls, as thin subclasses of Swing ones.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextField
import standin.StandIn
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Graphics
import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentListener
import javax.swing.table.TableCellRenderer

class CollectionComboBoxModel<T>() : AbstractListModel<T>(), ComboBoxModel<T> {
    private val items = ArrayList<T>()
    private var selection: Any? = null

    fun add(item: T) {
        items.add(item)
        fireIntervalAdded(this, items.size - 1, items.size - 1)
    }

    fun removeAll() {
        val size = items.size
        items.clear()
        selection = null
        if (size > 0) fireIntervalRemoved(this, 0, size - 1)
    }

    fun replaceAll(elements: List<T>) {
        items.clear()
        items.addAll(elements)
        fireContentsChanged(this, -1, -1)
    }

    @Suppress("UNCHECKED_CAST")
    val selected: T? get() = selection as T?

    override fun setSelectedItem(anItem: Any?) {
        selection = anItem
        fireContentsChanged(this, -1, -1)
    }

    override fun getSelectedItem(): Any? = selection
    override fun getSize(): Int = items.size
    override fun getElementAt(index: Int): T = items[index]
}

class SimpleTextAttributes private constructor(val name: String) {
    companion object {
        @JvmField
        val REGULAR_ATTRIBUTES = SimpleTextAttributes("regular")
        @JvmField
        val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes("bold")
        @JvmField
        val GRAYED_ATTRIBUTES = SimpleTextAttributes("grayed")
        @JvmField
        val GRAY_ITALIC_ATTRIBUTES = SimpleTextAttributes("grayItalic")
        @JvmField
        val GRAYED_ITALIC_ATTRIBUTES = SimpleTextAttributes("grayedItalic")
    }
}

/** Keeps the appended fragments, so the host can print what a renderer drew. */
open class SimpleColoredComponent : JComponent() {
    private val fragments = ArrayList<Pair<String, SimpleTextAttributes>>()
    var icon: Icon? = null

    fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

    /**
     * Only records the fragment: this stub never paints it, unlike the platform component, which
     * draws each fragment in its attributes.
     */
    fun append(fragment: String, attributes: SimpleTextAttributes) {
        fragments.add(fragment to attributes)
    }

    fun clear() {
        fragments.clear()
        icon = null
    }

    /** What the component shows, as text: the icon's name in brackets, then the fragments. */
    val standInText: String
        get() = (icon?.let { "[$it] " } ?: "") + fragments.joinToString("") { it.first }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean)

    override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, selected: Boolean, hasFocus: Boolean): Component {
        clear()
        customizeCellRenderer(list, value, index, selected, hasFocus)
        return this
    }
}

abstract class ColoredTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
    protected abstract fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int)

    override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        clear()
        customizeCellRenderer(table, value, selected, hasFocus, row, column)
        return this
    }
}

abstract class SimpleListCellRenderer<T> : JLabel(), ListCellRenderer<T> {
    companion object {
        @JvmStatic
        fun <T> create(nullValue: String, getter: java.util.function.Function<in T, String>): SimpleListCellRenderer<T> =
            object : SimpleListCellRenderer<T>() {
                override fun getListCellRendererComponent(list: JList<out T>?, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
                    text = if (value == null) nullValue else getter.apply(value)
                    return this
                }
            }
    }
}

/** A clickable label; the host's 'click TEXT' runs it. */
class HyperlinkLabel(val standInText: String, private val action: Runnable) : JComponent() {
    fun standInClick() = action.run()
}

open class EditorNotificationPanel(val fileEditor: FileEditor?, val status: Status) : JPanel() {
    enum class Status { Info, Warning, Error, Success, Promo }

    var text: String = ""
    val standInLinks = ArrayList<HyperlinkLabel>()

    fun createActionLabel(text: String, action: Runnable): HyperlinkLabel =
        HyperlinkLabel(text, action).also {
            standInLinks.add(it)
            add(it)
        }

    fun createActionLabel(text: String, actionId: String): HyperlinkLabel =
        createActionLabel(text, Runnable { StandIn.host.runActionById(actionId) })
}

interface EditorNotificationProvider {
    fun collectNotificationData(project: Project, file: VirtualFile): java.util.function.Function<in FileEditor, out JComponent?>?
}

abstract class EditorNotifications {
    abstract fun updateAllNotifications()

    companion object {
        private val INSTANCE = object : EditorNotifications() {
            override fun updateAllNotifications() = StandIn.host.updateBannersLater()
        }

        // Ignores the project, so all projects share one instance, unlike the platform, where each
        // project has its own service.
        @JvmStatic
        fun getInstance(project: Project): EditorNotifications = INSTANCE
    }
}

/**
 * The layout ignores vertical and proportion: the first component always goes to the top and the
 * second fills the rest, with no divider, unlike the platform splitter.
 */
open class JBSplitter(val vertical: Boolean, val proportion: Float) : JPanel(BorderLayout()) {
    var firstComponent: JComponent? = null
        set(value) {
            field?.let { remove(it) }
            field = value
            value?.let { add(it, BorderLayout.NORTH) }
        }

    var secondComponent: JComponent? = null
        set(value) {
            field?.let { remove(it) }
            field = value
            value?.let { add(it, BorderLayout.CENTER) }
        }
}

class LayeredIcon(private val icons: Array<out Icon>) : Icon {
    override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) = icons.forEach { it.paintIcon(c, g, x, y) }
    override fun getIconWidth(): Int = icons.maxOfOrNull { it.iconWidth } ?: 0
    override fun getIconHeight(): Int = icons.maxOfOrNull { it.iconHeight } ?: 0
    override fun toString() = icons.joinToString("+")

    companion object {
        @JvmStatic
        fun layeredIcon(icons: Array<out Icon>): LayeredIcon = LayeredIcon(icons)
    }
}

/**
 * historyEnabled is ignored here; the platform field uses it to keep a search history.
 */
open class SearchTextField(historyEnabled: Boolean) : JPanel(BorderLayout()) {
    val textEditor = JBTextField()

    init {
        add(textEditor, BorderLayout.CENTER)
    }

    fun addDocumentListener(listener: DocumentListener) = textEditor.document.addDocumentListener(listener)

    var text: String
        get() = textEditor.text
        set(value) {
            textEditor.text = value
        }
}
