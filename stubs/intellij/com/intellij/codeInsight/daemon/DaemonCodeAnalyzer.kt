// Stand-in for the IntelliJ Platform (not the real one): DaemonCodeAnalyzer (the stand-in highlights on the 'highlight' command, so a restart only counts).
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import standin.StandIn

abstract class DaemonCodeAnalyzer {
    abstract fun restart()

    companion object {
        private val INSTANCE = object : DaemonCodeAnalyzer() {
            override fun restart() {
                StandIn.host.daemonRestarts.incrementAndGet()
            }
        }

        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = INSTANCE
    }
}
