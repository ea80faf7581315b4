/*
 * An IDE action that asks DoqaNotifications to open settings for the event's project, which may be
 * null.
 */
package app.draletro.ide.actions

import app.draletro.ide.DoqaNotifications

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class ConfigureAction : AnAction() {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        DoqaNotifications.openSettings(e.project)
    }
}
