// Stand-in for the IntelliJ Platform (not the real one): notifications (printed as [notification TYPE] text; 'notification-action N' runs an action).
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import standin.StandIn

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val content: String, val type: NotificationType) {
    val actions = ArrayList<AnAction>()

    fun addAction(action: AnAction): Notification = apply { actions.add(action) }

    fun notify(project: Project?) = StandIn.host.notify(this)
}

class NotificationGroup(val displayId: String) {
    fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
}

abstract class NotificationGroupManager {
    abstract fun getNotificationGroup(groupId: String): NotificationGroup

    companion object {
        @JvmStatic
        fun getInstance(): NotificationGroupManager = StandIn.host.notificationGroups
    }
}
