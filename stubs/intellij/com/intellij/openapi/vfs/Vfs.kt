// Stand-in for the IntelliJ Platform (not the real one): VirtualFile (the project folder's files), LocalFileSystem, VfsUtilCore, VirtualFileManager.
package com.intellij.openapi.vfs

import standin.StandIn
import java.io.IOException

abstract class VirtualFile {
    abstract val name: String
    abstract val path: String
    abstract val url: String
    abstract val isValid: Boolean
    abstract val isDirectory: Boolean
    abstract val modificationStamp: Long
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')
    override fun toString() = "file://$path"
}

abstract class LocalFileSystem {
    abstract fun findFileByPath(path: String): VirtualFile?

    companion object {
        @JvmStatic
        fun getInstance(): LocalFileSystem = StandIn.host.vfs
    }
}

class VfsUtilCore {
    companion object {
        /** The file's text: the open document's if it has one, else the disk's. */
        @JvmStatic
        @Throws(IOException::class)
        fun loadText(file: VirtualFile): String = StandIn.host.vfs.loadText(file)

        @JvmStatic
        fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean {
            if (ancestor.path == file.path) return !strict
            return file.path.startsWith(ancestor.path.trimEnd('/') + "/")
        }
    }
}

abstract class VirtualFileManager {
    abstract fun findFileByUrl(url: String): VirtualFile?

    companion object {
        @JvmStatic
        fun getInstance(): VirtualFileManager = StandIn.host.vfsManager
    }
}
