// Stand-in for the IntelliJ Platform (not the real one): WriteCommandAction (runs its block on the EDT).
package com.intellij.openapi.command

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import standin.StandIn

abstract class WriteCommandAction {
    companion object {
        @JvmStatic
        fun runWriteCommandAction(project: Project?, commandName: String?, groupID: String?, runnable: Runnable, vararg files: PsiFile) {
            StandIn.host.onEdtAndWait(runnable)
        }
    }
}
