/*
 * Settings page that edits a server address, an API token, a default space and an auto-refresh
 * flag, storing the token through DoqaSecrets and everything else in DoqaSettings. createComponent
 * builds the form, reset loads saved values into it, and apply validates them and writes them
 * back. Blocking work runs on pooled threads, and results are posted to the UI thread through
 * onUi: looking up a stored token, calling whoami and saving the token. Shared state ties these
 * together: tokenSaved is written from background threads, checkGeneration lets stale whoami
 * results be dropped, and root supplies the dialog's modality.
 */
package app.draletro.ide.settings

import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.DoqaNotifications
import app.draletro.ide.DoqaSecrets
import app.draletro.ide.DoqaSettings
import app.draletro.ide.WhoamiSpace
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.EditorNotifications
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.columns
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent

/**
 * Settings page for DoQA: base URL, API token and the default space.
 */
class DoqaConfigurable : Configurable {

    internal val baseUrlField = JBTextField()
    internal val tokenField = JBPasswordField()
    /**
     * Filled by reset with a placeholder for the saved space, then replaced by the spaces that a
     * successful whoami call returns.
     */
    internal val spaceModel = CollectionComboBoxModel<WhoamiSpace>()
    internal val spaceBox = ComboBox(spaceModel)
    internal val autoRefreshBox = JBCheckBox("Подтягивать статусы при открытии файла с тестами")
    internal val statusLabel = JBLabel()

    /**
     * Kept only so onUi can run callbacks in the dialog's modality; it is cleared when the UI is
     * disposed.
     */
    private var root: JComponent? = null

    /** Bumped to discard results of outdated connection checks. */
    internal var checkGeneration = 0

    /** Whether a token is known to be stored for the saved base URL. */
    @Volatile
    internal var tokenSaved = false

    override fun getDisplayName(): String = "DoQA"

    override fun createComponent(): JComponent {
        // The text given first is shown when no space is selected; each space is shown as its name
        // followed by its id.
        spaceBox.renderer = SimpleListCellRenderer.create("Не выбран") { "${it.name} (#${it.id})" }
        tokenField.emptyText.text = "Создаётся в DoQA: Профиль → API-токены"
        statusLabel.foreground = UIUtil.getContextHelpForeground()

        val panel = panel {
            row("Адрес DoQA:") {
                cell(baseUrlField)
                    .columns(36)
                    .comment("Например https://qa-server.example или адрес вашей установки")
            }
            row("API-токен:") {
                cell(tokenField)
                    .columns(36)
                    .comment("Хранится в хранилище паролей IDE, в файлы проекта не попадает")
            }
            // These rows are built by separate classes that receive this configurable.
            row(init = ConnectionCheckRow(this@DoqaConfigurable))
            row("Space:", DefaultSpaceRow(this@DoqaConfigurable))
            row(init = AutoRefreshRow(this@DoqaConfigurable))
        }
        root = panel
        return panel
    }

    override fun isModified(): Boolean {
        val settings = DoqaSettings.getInstance()
        // The token field is never filled from storage, so any typed token counts as a change; a
        // space id of 0 means no space is selected.
        return normalizedUrl() != settings.baseUrl
            || tokenField.password.isNotEmpty()
            || (selectedSpace()?.id ?: 0) != settings.defaultSpaceId
            || autoRefreshBox.isSelected != settings.autoRefresh
    }

    override fun apply() {
        val settings = DoqaSettings.getInstance()
        val newBaseUrl = normalizedUrl()
        val newToken = String(tokenField.password).trim()

        // Validate before writing anything — a throw aborts the whole Apply.
        if (newToken.isNotEmpty() && !newToken.startsWith("doqa_")) {
            throw ConfigurationException("API-токен DoQA начинается с doqa_")
        }
        if (newBaseUrl.isNotEmpty() && !newBaseUrl.startsWith("http://") && !newBaseUrl.startsWith("https://")) {
            throw ConfigurationException("Адрес DoQA должен начинаться с https:// или http://")
        }

        // A token known to be stored for the old address says nothing about the new one.
        if (newBaseUrl != settings.baseUrl) tokenSaved = false
        // Non-secret settings are written right away.
        settings.baseUrl = newBaseUrl
        // With no selection, both the space id and the project id are written as 0.
        settings.defaultSpaceId = selectedSpace()?.id ?: 0
        settings.defaultProjectId = selectedSpace()?.projectId ?: 0
        settings.autoRefresh = autoRefreshBox.isSelected
        // Clearing the typed token here lets isModified report false again once the other fields
        // match the saved settings.
        tokenField.text = ""

        // Store the token on a pooled thread and read it back; a token that
        // cannot be read back is reported as a failed save.
        ApplicationManager.getApplication().executeOnPooledThread {
            // An empty token field leaves any stored token unchanged, and a token is stored only
            // together with a non-empty address.
            if (newToken.isNotEmpty() && newBaseUrl.isNotEmpty()) {
                // Any exception from the secrets store becomes false, so it is reported the same
                // way as a token that reads back differently.
                val saved = runCatching {
                        DoqaSecrets.setToken(newBaseUrl, newToken)
                        DoqaSecrets.getToken(newBaseUrl) == newToken
                    }.getOrDefault(false)
                if (!saved) {
                    DoqaNotifications.error(
                        null,
                        "Не удалось сохранить токен DoQA в хранилище паролей IDE. " +
                            "Выберите другое хранилище в Settings → Appearance & Behavior → " +
                            "System Settings → Passwords и введите токен снова.",
                        DoqaNotifications.openSettingsAction(),
                    )
                }
                // Written from the pooled thread, which is why the field is volatile.
                tokenSaved = saved
            }
            // Drop coverage fetched with the old settings.
            for (project in ProjectManager.getInstance().openProjects) {
                DoqaCoverageService.getInstance(project).reset()
                EditorNotifications.getInstance(project).updateAllNotifications()
            }
        }
        // This runs before the background save finishes, so the hint reflects tokenSaved as it
        // stands now, which is false when the address changed.
        updateTokenHint()
    }

    override fun reset() {
        val settings = DoqaSettings.getInstance()
        baseUrlField.text = settings.baseUrl
        tokenField.text = ""
        autoRefreshBox.isSelected = settings.autoRefresh
        statusLabel.text = ""

        spaceModel.removeAll()
        if (settings.defaultSpaceId > 0) {
            // A placeholder named only by its id stands in until a connection check returns the
            // real space names.
            val current = WhoamiSpace(settings.defaultSpaceId, "Space #${settings.defaultSpaceId}", settings.defaultProjectId)
            spaceModel.add(current)
            spaceModel.selectedItem = current
        }
        // Assume nothing is stored until the background lookup answers.
        tokenSaved = false
        updateTokenHint()

        // Check for a stored token off the EDT and report back on the UI thread.
        val baseUrl = settings.baseUrl
        if (baseUrl.isBlank()) return
        ApplicationManager.getApplication().executeOnPooledThread {
            // Only the presence of a stored value is checked, not whether it is valid.
            val saved = DoqaSecrets.getToken(baseUrl) != null
            onUi(TokenSavedUpdate(this, saved))
        }
    }

    override fun disposeUIResources() {
        root = null
        // Bumping the generation makes any whoami result still in flight discard itself.
        checkGeneration++
    }

    /** Call whoami with what is currently in the fields and fill the space list. */
    internal fun checkConnection() {
        val baseUrl = normalizedUrl()
        val typedToken = String(tokenField.password).trim()
        // A check needs an address plus either a typed token or one already known to be stored.
        if (baseUrl.isEmpty() || (typedToken.isEmpty() && !tokenSaved)) {
            statusLabel.text = "Укажите адрес и токен"
            return
        }
        // Example: a first click gets generation 1 and a second click gets 2; when the first reply
        // arrives, 1 differs from 2, so it is ignored.
        val generation = ++checkGeneration
        // Falling back to the saved default keeps the user's choice selected after the list is
        // replaced.
        val keepSpaceId = selectedSpace()?.id ?: DoqaSettings.getInstance().defaultSpaceId
        statusLabel.text = "Проверяю…"

        ApplicationManager.getApplication().executeOnPooledThread {
            val result = runCatching {
                // A typed token takes priority; if nothing is stored, an empty token is sent and
                // whoami reports the failure.
                val token = typedToken.ifEmpty { DoqaSecrets.getToken(baseUrl).orEmpty() }
                DoqaApiClient.of(baseUrl, token).whoami()
            }
            onUi {
                // The panel may have been closed, or the fields edited, meanwhile.
                if (generation != checkGeneration) return@onUi
                result.onSuccess { me ->
                    spaceModel.replaceAll(me.spaces)
                    // When the kept id is no longer in the list, the first space is chosen; an
                    // empty list leaves no selection.
                    val selected = me.spaces.firstOrNull { it.id == keepSpaceId } ?: me.spaces.firstOrNull()
                    spaceModel.selectedItem = selected
                    statusLabel.text = if (me.spaces.isEmpty()) {
                        "Вход выполнен (${me.email}), но доступных space нет"
                    } else {
                        "Вход выполнен: ${me.email}"
                    }
                }
                result.onFailure { e -> statusLabel.text = e.message ?: "Не удалось подключиться" }
            }
        }
    }

    private fun onUi(block: () -> Unit) {
        val component = root
        val modality = if (component != null) {
            // Using the panel's modality lets the callback run while the modal settings dialog is
            // open; once root is cleared, any modality is used.
            ModalityState.stateForComponent(component)
        } else {
            ModalityState.any()
        } ?: ModalityState.any()
        ApplicationManager.getApplication().invokeLater(block, modality)
    }

    internal fun updateTokenHint() {
        // Only claim a saved token for the URL it was actually saved for.
        tokenField.emptyText.text =
            if (tokenSaved && normalizedUrl() == DoqaSettings.getInstance().baseUrl) {
                "Токен сохранён. Введите новый, чтобы заменить"
            } else {
                "Создаётся в DoQA: Профиль → API-токены"
            }
        tokenField.repaint()
    }

    private fun selectedSpace(): WhoamiSpace? = spaceModel.selected

    private fun normalizedUrl(): String = baseUrlField.text.trim().trimEnd('/')
}
