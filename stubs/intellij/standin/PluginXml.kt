// Stand-in for the IntelliJ Platform (not the real one): reads META-INF/plugin.xml from the class path
// and keeps what it declares (actions and groups, extensions, listeners, notification groups).
package standin

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class PluginXml private constructor(root: Element) {
    /** Extensions of the com.intellij namespace: tag name -> attributes (child elements' text included). */
    val extensions = ArrayList<Pair<String, Map<String, String>>>()
    val projectListeners = ArrayList<Pair<String, String>>()
    val actions = LinkedHashMap<String, AnAction>()
    val notificationGroups = LinkedHashSet<String>()

    init {
        for (ext in root.children("extensions")) {
            for (e in ext.children()) {
                val attrs = LinkedHashMap<String, String>()
                for (i in 0 until e.attributes.length) attrs[e.attributes.item(i).nodeName] = e.attributes.item(i).nodeValue
                for (c in e.children()) attrs[c.tagName] = c.textContent.trim()
                extensions.add(e.tagName to attrs)
                if (e.tagName == "notificationGroup") notificationGroups.add(attrs.getValue("id"))
            }
        }
        for (l in root.children("projectListeners").flatMap { it.children("listener") }) {
            projectListeners.add(l.getAttribute("class") to l.getAttribute("topic"))
        }
        for (a in root.children("actions")) readChildren(a)
    }

    fun extensions(tag: String): List<String> =
        extensions.filter { it.first == tag }.mapNotNull { (_, a) -> a["implementation"] ?: a["implementationClass"] ?: a["instance"] ?: a["className"] }

    private fun readChildren(parent: Element): List<AnAction> = parent.children().mapNotNull { e ->
        when (e.tagName) {
            "action" -> {
                // Actions are created as soon as plugin.xml is read, while IntelliJ creates them
                // lazily.
                val action = Class.forName(e.getAttribute("class")).getDeclaredConstructor().newInstance() as AnAction
                action.templatePresentation.text = e.getAttribute("text")
                action.templatePresentation.description = e.getAttribute("description")
                actions[e.getAttribute("id")] = action
                action
            }
            "group" -> {
                // A group's class attribute is ignored, so the group is always a plain Group,
                // while IntelliJ instantiates the declared class.
                val group = Group(e.getAttribute("text"))
                actions[e.getAttribute("id")] = group
                group.children.addAll(readChildren(e))
                group
            }
            "reference" -> actions[e.getAttribute("ref")]
            else -> null
        }
    }

    /** A group declared in plugin.xml: its children are the actions listed in it. */
    class Group(text: String) : ActionGroup(text) {
        val children = ArrayList<AnAction>()
        override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
    }

    companion object {
        fun load(): PluginXml {
            val url = PluginXml::class.java.classLoader.getResource("META-INF/plugin.xml") ?: error("META-INF/plugin.xml is not on the class path")
            val document = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
            return PluginXml(document.documentElement)
        }

        private fun Element.children(tag: String? = null): List<Element> {
            val list = ArrayList<Element>()
            val nodes = childNodes
            for (i in 0 until nodes.length) {
                val n = nodes.item(i)
                if (n is Element && (tag == null || n.tagName == tag)) list.add(n)
            }
            return list
        }
    }
}
