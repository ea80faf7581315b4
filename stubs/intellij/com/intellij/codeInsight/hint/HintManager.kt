// Stand-in for the IntelliJ Platform (not the real one): HintManager (hints are printed as [hint] / [error-hint]).
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import standin.StandIn

abstract class HintManager {
    abstract fun showInformationHint(editor: Editor, text: String)
    abstract fun showErrorHint(editor: Editor, text: String)

    companion object {
        private val INSTANCE = object : HintManager() {
            override fun showInformationHint(editor: Editor, text: String) = StandIn.host.emitHtml("[hint] ", text)
            override fun showErrorHint(editor: Editor, text: String) = StandIn.host.emitHtml("[error-hint] ", text)
        }

        @JvmStatic
        fun getInstance(): HintManager = INSTANCE
    }
}
