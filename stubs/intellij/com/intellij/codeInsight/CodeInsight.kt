// Stand-in for the IntelliJ Platform (not the real one): AutoPopupController and DaemonCodeAnalyzer.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import standin.StandIn

/** The host runs completion after the typed text is in, when a handler asked for the auto-popup. */
abstract class AutoPopupController {
    abstract fun scheduleAutoPopup(editor: Editor)

    companion object {
        private val INSTANCE = object : AutoPopupController() {
            override fun scheduleAutoPopup(editor: Editor) = StandIn.host.requestAutoPopup(editor)
        }

        @JvmStatic
        fun getInstance(project: Project): AutoPopupController = INSTANCE
    }
}
