// Stand-in for the IntelliJ Platform (not the real one): GlobalSearchScope and FilenameIndex (a walk over the project folder).
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn

abstract class GlobalSearchScope(val project: Project) {
    companion object {
        @JvmStatic
        fun projectScope(project: Project): GlobalSearchScope = object : GlobalSearchScope(project) {}
    }
}

class FilenameIndex {
    companion object {
        @JvmStatic
        fun getVirtualFilesByName(name: String, scope: GlobalSearchScope): Collection<VirtualFile> {
            val found = ArrayList<VirtualFile>()
            StandIn.host.projectOf(scope.project).fileIndex.iterateContent { file ->
                if (!file.isDirectory && file.name == name) found.add(file)
                true
            }
            return found
        }
    }
}
