package app.draletro.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import javax.swing.JComponent

/**
 * Shows a one-line setup banner on supported files that contain tests but
 * resolve to no DoQA space.
 *
 * Uses only cached information on the EDT; the keychain lookup runs on a
 * pooled thread.
 */
class DoqaSetupNotificationProvider : EditorNotificationProvider, DumbAware {

    override fun collectNotificationData(
        project: Project,
        file: VirtualFile,
    ): java.util.function.Function<in FileEditor, out JComponent?>? {
        if (!DoqaScanning.isSupported(file)) return null

        val settings = DoqaSettings.getInstance()
        // Once dismissed, the banner is hidden for every project, because the flag lives in
        // application-level settings.
        if (settings.setupBannerDismissed) return null

        val configured = settings.configuredCached()
        when {
            // Configured but unresolved files still fall through to the banner, since forFile can
            // still return null here.
            configured == true -> {
                // Existing mapping / default covers this file — nothing to show.
                if (DoqaSpaces.forFile(project, file) != null) return null
            }
            // Returns no banner now; once getToken has filled the cache, the refresh reruns this
            // method with a definite true or false.
            configured == null -> {
                // Keychain presence not cached yet: do the (potentially
                // blocking) lookup off the EDT and refresh the notifications.
                ApplicationManager.getApplication().executeOnPooledThread {
                    // The result is discarded; the call only matters for filling the DoqaSecrets
                    // cache.
                    DoqaSecrets.getToken(settings.baseUrl)
                    EditorNotifications.getInstance(project).updateAllNotifications()
                }
                return null
            }
            // else: configured == false → not configured → fall through to banner
        }

        // Only show the banner when the file actually has tests.
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
        // Scanning is the costly step, so it runs only after the cheaper settings checks have
        // passed.
        val scanned = DoqaScanning.scan(project, file, document) ?: return null
        if (scanned.tests.isEmpty()) return null

        return java.util.function.Function { fileEditor ->
            val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Info)
            panel.text = "DoQA не настроен: не видно, какие тесты привязаны к ручным кейсам"
            panel.createActionLabel("Настроить") {
                DoqaNotifications.openSettings(project)
            }
            panel.createActionLabel("Не показывать") {
                // Settings are saved before the refresh so the rerun hits the dismissed check and
                // removes the banner.
                settings.setupBannerDismissed = true
                EditorNotifications.getInstance(project).updateAllNotifications()
            }
            panel
        }
    }
}
