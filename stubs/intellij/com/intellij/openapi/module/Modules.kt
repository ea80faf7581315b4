// Stand-in for the IntelliJ Platform (not the real one): Module and ModuleManager (the project folder, plus each direct sub-folder with its own build or test config).
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import standin.StandIn

interface Module {
    val name: String
}

abstract class ModuleManager {
    abstract val modules: Array<Module>
    abstract fun findModuleByName(name: String): Module?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ModuleManager = StandIn.host.projectOf(project).moduleManager
    }
}
