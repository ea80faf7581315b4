// Stand-in for the IntelliJ Platform (not the real one): Project, DumbAware, DumbService, ProjectManager (only what the DoQA plug-in calls).
package com.intellij.openapi.project

import standin.StandIn

interface Project {
    val basePath: String?
    val isDisposed: Boolean
    val name: String
    fun <T> getService(serviceClass: Class<T>): T
}

interface DumbAware

/** The stand-in never indexes, so it is never dumb. */
abstract class DumbService {
    companion object {
        @JvmStatic
        fun isDumb(project: Project): Boolean = false
    }
}

abstract class ProjectManager {
    abstract val openProjects: Array<Project>

    companion object {
        @JvmStatic
        fun getInstance(): ProjectManager = StandIn.host.projectManager
    }
}
