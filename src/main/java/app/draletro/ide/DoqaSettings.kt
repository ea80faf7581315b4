package app.draletro.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage

/**
 * Global (application-level, shared across IDE projects) DoQA coordinates and
 * behaviour flags, persisted in `doqa.xml`. Per-project module name → DoQA
 * space mappings live separately in [DoqaProjectSettings].
 *
 * The API token is not stored here: it lives in [DoqaSecrets] (PasswordSafe).
 */
@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "DoqaSettings", storages = [Storage("doqa.xml")])
class DoqaSettings : PersistentStateComponent<DoqaSettings.State> {

    /**
     * Mutable vars with defaults let the platform serializer build and fill this state; zero ids
     * mean "not set".
     */
    data class State(
        var baseUrl: String = "",
        var defaultSpaceId: Int = 0,
        var defaultProjectId: Int = 0,
        var autoRefresh: Boolean = true,
        var setupBannerDismissed: Boolean = false,
    )

    private var state = State()

    override fun getState(): State = state

    /**
     * Replaces the whole state object, so property setters must always write through the current
     * state, never a saved copy.
     */
    override fun loadState(newState: State) {
        state = newState
    }

    var baseUrl: String
        get() = state.baseUrl
        set(value) {
            state.baseUrl = value.trim().trimEnd('/')
        }

    var defaultSpaceId: Int
        get() = state.defaultSpaceId
        set(value) {
            state.defaultSpaceId = value
        }

    var defaultProjectId: Int
        get() = state.defaultProjectId
        set(value) {
            state.defaultProjectId = value
        }

    var autoRefresh: Boolean
        get() = state.autoRefresh
        set(value) {
            state.autoRefresh = value
        }

    var setupBannerDismissed: Boolean
        get() = state.setupBannerDismissed
        set(value) {
            state.setupBannerDismissed = value
        }

    /**
     * Whether a base URL and a token are set. `null` means "haven't asked the
     * keychain yet" — callers decide whether a blocking check is acceptable
     * on their thread.
     */
    fun configuredCached(): Boolean? = when {
        // A blank URL short-circuits to false before any keychain cache lookup.
        baseUrl.isBlank() -> false
        else -> DoqaSecrets.cachedPresence(baseUrl)
    }

    companion object {
        /**
         * One shared instance per application, so every project sees the same base URL and flags.
         */
        fun getInstance(): DoqaSettings =
            ApplicationManager.getApplication().getService(DoqaSettings::class.java)
    }
}
