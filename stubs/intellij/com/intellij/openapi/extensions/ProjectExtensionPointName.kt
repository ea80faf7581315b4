// Stand-in for the IntelliJ Platform (not the real one): ProjectExtensionPointName (extensions come from plugin.xml, as the host registered them).
package com.intellij.openapi.extensions

import com.intellij.openapi.project.Project
import standin.StandIn

class ProjectExtensionPointName<T>(val name: String) {
    fun getExtensions(project: Project): List<T> = StandIn.host.projectExtensions(name, project)
}
