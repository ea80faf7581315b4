package app.draletro.ide

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile

/**
 * Resolves which DoQA space a given open file belongs to, in this order:
 * module with a mapping wins, then the project-wide mapping, then the global
 * default. Returns `null` when nothing is configured anywhere.
 *
 * This class never touches the network; it only builds deep-link URLs off
 * explicit mappings.
 */
object DoqaSpaces {

    /** Resolves on every call; nothing is cached. */
    fun forFile(project: Project, file: VirtualFile?): SpaceRef? {
        val projectSettings = DoqaProjectSettings.getInstance(project)
        val moduleMap = projectSettings.moduleSpaces()

        // A disposed project has no usable module model, so module lookup is skipped and
        // resolution falls back to the project and global mappings.
        if (file != null && moduleMap.isNotEmpty() && !project.isDisposed) {
            moduleOf(project, file, moduleMap.keys)?.let { moduleName ->
                return moduleMap.getValue(moduleName)
            }
        }

        projectSettings.projectSpace?.let { return it }

        val global = DoqaSettings.getInstance()
        // A space id of 0 or below means no global default; the project id may still be 0, which
        // makes caseUrl return null.
        return global.defaultSpaceId.takeIf { it > 0 }?.let {
            SpaceRef(it, global.defaultProjectId)
        }
    }

    /** Deepest (longest content-root path) module whose name is mapped and
     *  whose content root contains [file]. */
    private fun moduleOf(project: Project, file: VirtualFile, mappedNames: Set<String>): String? {
        // Mapped names with no matching module are silently skipped.
        val moduleManager = ModuleManager.getInstance(project)
        return mappedNames
            .mapNotNull { moduleManager.findModuleByName(it) }
            .flatMap { module ->
                ModuleRootManager.getInstance(module).contentRoots.map { module.name to it }
            }
            .filter { (_, root) -> VfsUtilCore.isAncestor(root, file, false) }
            .maxByOrNull { (_, root) -> root.path.length }
            ?.first
    }

    /** Deep link to a DoQA case. `null` when no base URL is configured, the
     *  space is unknown or has no project id. */
    fun caseUrl(space: SpaceRef?, caseId: Long): String? {
        val base = DoqaSettings.getInstance().baseUrl
        if (base.isBlank() || space == null || space.projectId <= 0) return null
        return "$base/home/detail/${space.projectId}/${space.spaceId}/cases?selected=$caseId"
    }

    fun autotestUrl(space: SpaceRef?, autotestId: Int): String? {
        val base = DoqaSettings.getInstance().baseUrl
        if (base.isBlank() || space == null || space.projectId <= 0) return null
        return "$base/home/detail/${space.projectId}/${space.spaceId}/autotests?selected=$autotestId"
    }
}
