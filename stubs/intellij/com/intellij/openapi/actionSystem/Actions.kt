// Stand-in for the IntelliJ Platform (not the real one): the action system (AnAction, ActionGroup, events, data keys, ActionManager).
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn

enum class ActionUpdateThread { BGT, EDT }

class DataKey<T> private constructor(val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun getData(dataContext: DataContext): T? = dataContext.getData(name) as T?

    companion object {
        @JvmStatic
        fun <T> create(name: String): DataKey<T> = DataKey(name)
    }
}

interface DataContext {
    fun getData(dataId: String): Any?
}

class CommonDataKeys {
    companion object {
        @JvmField
        val PROJECT: DataKey<Project> = DataKey.create("project")
        @JvmField
        val EDITOR: DataKey<Editor> = DataKey.create("editor")
        @JvmField
        val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
    }
}

class Presentation {
    var text: String? = null
    var description: String? = null
    var isEnabled: Boolean = true
    var isVisible: Boolean = true

    fun clone(): Presentation = Presentation().also {
        it.text = text
        it.description = description
        it.isEnabled = isEnabled
        it.isVisible = isVisible
    }
}

class AnActionEvent(val dataContext: DataContext, val presentation: Presentation, val place: String) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    fun <T> getData(key: DataKey<T>): T? = key.getData(dataContext)
}

abstract class AnAction {
    val templatePresentation = Presentation()

    constructor()

    constructor(text: String?) {
        templatePresentation.text = text
    }

    val templateText: String? get() = templatePresentation.text

    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)

    /**
     * Defaults to EDT here; the platform defaults to the deprecated OLD_EDT, which this stub
     * lacks.
     */
    open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}

abstract class ActionGroup : AnAction {
    constructor()
    constructor(text: String?) : super(text)

    abstract fun getChildren(e: AnActionEvent?): Array<AnAction>

    override fun actionPerformed(e: AnActionEvent) {}
}

abstract class ActionManager {
    abstract fun getAction(id: String): AnAction?

    companion object {
        @JvmStatic
        fun getInstance(): ActionManager = StandIn.host.actionManager
    }
}

class ActionPlaces {
    companion object {
        const val EDITOR_POPUP = "EditorPopup"
        const val POPUP = "popup"
        const val NOTIFICATION = "Notification"
    }
}
