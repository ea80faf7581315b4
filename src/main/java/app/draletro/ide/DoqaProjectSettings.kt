/*
 * Keeps the project's space and project ids as two ints and each module's pair as a
 * "spaceId:projectId" string, turning both into SpaceRef on read.
 */
package app.draletro.ide

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project

/**
 * Project-scoped DOQA configuration persisted to `doqa.xml`.
 *
 * State only remembers the project's `space:project` and which `space:project`
 * each IntelliJ module belongs to.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "DoqaProjectSettings", storages = [Storage("doqa.xml")])
class DoqaProjectSettings : PersistentStateComponent<DoqaProjectSettings.State> {

    class State {
        var spaceId: Int = 0
        var projectId: Int = 0
        var moduleSpaces: Map<String, String> = LinkedHashMap()
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(newState: State) {
        state = newState
    }

    /**
     * A space id of zero or less reads as no project space, and setting null writes zero to both
     * ids.
     */
    var projectSpace: SpaceRef?
        get() = state.spaceId.takeIf { it > 0 }?.let { SpaceRef(it, state.projectId) }
        set(value) {
            state.spaceId = value?.spaceId ?: 0
            state.projectId = value?.projectId ?: 0
        }

    fun moduleSpace(moduleName: String): SpaceRef? =
        state.moduleSpaces[moduleName]?.let(::parse)

    /**
     * Entries whose stored string does not parse are silently dropped.
     */
    fun moduleSpaces(): Map<String, SpaceRef> =
        state.moduleSpaces.mapNotNull { (module, value) -> parse(value)?.let { module to it } }.toMap()

    fun setModuleSpaces(spaces: Map<String, SpaceRef>) {
        // Replaces the whole stored map rather than merging, in the format parse expects.
        state.moduleSpaces = spaces.mapValues { (_, ref) -> "${ref.spaceId}:${ref.projectId}" }
    }

    private fun parse(value: String): SpaceRef? {
        val parts = value.split(':')
        // "3:7" gives SpaceRef(3, 7); "3" or "3:x" gives SpaceRef(3, 0); "0:5" or "x:5" gives
        // null.
        val spaceId = parts.getOrNull(0)?.toIntOrNull()?.takeIf { it > 0 } ?: return null
        return SpaceRef(spaceId, parts.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    companion object {
        fun getInstance(project: Project): DoqaProjectSettings =
            project.getService(DoqaProjectSettings::class.java)
    }
}
