// Stand-in for the IntelliJ Platform (not the real one): ProgressIndicator and Task.Backgroundable (runs on a pooled thread).
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import standin.StandIn

interface ProgressIndicator

abstract class Task(private val myProject: Project?, private val myTitle: String) {
    abstract fun queue()

    abstract class Backgroundable(project: Project?, title: String, private val canBeCancelled: Boolean) : Task(project, title) {
        abstract fun run(indicator: ProgressIndicator)

        override fun queue() {
            StandIn.host.pooled(Runnable {
                run(object : ProgressIndicator {})
            })
        }
    }
}
