// Stand-in for the IntelliJ Platform (not the real one): FileStatus, FileStatusManager, AbstractVcs, ProjectLevelVcsManager, answered by git on the project folder.
package com.intellij.openapi.vcs

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.StandIn

interface FileStatus {
    val id: String

    companion object {
        private fun of(id: String) = object : FileStatus {
            override val id = id
            override fun toString() = id
        }

        @JvmField
        val NOT_CHANGED: FileStatus = of("NOT_CHANGED")
        @JvmField
        val MODIFIED: FileStatus = of("MODIFIED")
        @JvmField
        val ADDED: FileStatus = of("ADDED")
        @JvmField
        val UNKNOWN: FileStatus = of("UNKNOWN")
        @JvmField
        val IGNORED: FileStatus = of("IGNORED")
    }
}

abstract class FileStatusManager {
    abstract fun getStatus(file: VirtualFile): FileStatus

    companion object {
        /**
         * Ignores the project and returns the host's single git-backed instance, where the
         * platform gives each project its own service.
         */
        @JvmStatic
        fun getInstance(project: Project): FileStatusManager = StandIn.host.git
    }
}

abstract class AbstractVcs(val name: String)

abstract class ProjectLevelVcsManager {
    abstract fun getVcsFor(file: VirtualFile?): AbstractVcs?

    companion object {
        @JvmStatic
        fun getInstance(project: Project): ProjectLevelVcsManager = StandIn.host.git.manager
    }
}
