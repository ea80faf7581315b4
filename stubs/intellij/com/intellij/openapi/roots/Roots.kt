// Stand-in for the IntelliJ Platform (not the real one): ProjectRootManager, ModuleRootManager, ContentIterator, ProjectFileIndex.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn

abstract class ProjectRootManager {
    abstract val contentRoots: Array<VirtualFile>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectRootManager = StandIn.host.projectOf(project).rootManager
    }
}

abstract class ModuleRootManager {
    abstract val contentRoots: Array<VirtualFile>

    companion object {
        @JvmStatic
        fun getInstance(module: Module): ModuleRootManager = StandIn.host.moduleRoots(module)
    }
}

fun interface ContentIterator {
    fun processFile(fileOrDir: VirtualFile): Boolean
}

interface ProjectFileIndex {
    fun iterateContent(processor: ContentIterator): Boolean

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectFileIndex = StandIn.host.projectOf(project).fileIndex
    }
}
