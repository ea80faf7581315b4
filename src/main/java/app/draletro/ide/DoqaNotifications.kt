package app.draletro.ide

import app.draletro.ide.settings.DoqaConfigurable
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project

/**
 * Балуны DoQA через группу уведомлений из plugin.xml. Вызываются и из фоновых потоков.
 */
object DoqaNotifications {
    /** Id группы уведомлений, объявленной в plugin.xml. */
    const val GROUP_ID = "DoQA"

    fun info(project: Project?, text: String) = notify(project, text, NotificationType.INFORMATION, null)

    fun warning(project: Project?, text: String, action: AnAction) = notify(project, text, NotificationType.WARNING, action)

    fun error(project: Project?, text: String, action: AnAction) = notify(project, text, NotificationType.ERROR, action)

    /** Ошибка API: текст исключения; если дело в настройках — с кнопкой настроек. */
    fun apiError(project: Project?, e: Exception) {
        val action = if (e is DoqaApiException && e.needsSettings) openSettingsAction() else null
        notify(project, e.message ?: e.toString(), NotificationType.ERROR, action)
    }

    /** Открывает страницу настроек DoQA. */
    fun openSettings(project: Project?) {
        ShowSettingsUtil.getInstance().showSettingsDialog(project, DoqaConfigurable::class.java)
    }

    /** Кнопка уведомления, открывающая настройки DoQA. */
    fun openSettingsAction(): AnAction = object : AnAction("Настроить DoQA") {
        override fun actionPerformed(e: AnActionEvent) = openSettings(e.project)
    }

    private fun notify(project: Project?, text: String, type: NotificationType, action: AnAction?) {
        val notification = NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
            .createNotification(text, type)
        if (action != null) notification.addAction(action)
        notification.notify(project)
    }
}
