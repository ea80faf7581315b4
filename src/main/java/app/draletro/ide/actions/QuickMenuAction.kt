/*
 * Opens the registered "Doqa.ToolbarGroup" action group as a popup positioned for the current
 * context, with speed search so typing filters the actions.
 */
package app.draletro.ide.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.popup.JBPopupFactory

/** Показывает группу действий DoQA поповером с быстрым поиском. */
class QuickMenuAction : AnAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        // If the group is not registered or is not an ActionGroup, the action does nothing.
        val group = ActionManager.getInstance().getAction("Doqa.ToolbarGroup") as? ActionGroup ?: return
        // The trailing true keeps disabled actions visible in the popup instead of hiding them.
        JBPopupFactory.getInstance()
            .createActionGroupPopup(
                "DoQA",
                group,
                e.dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                true,
            )
            .showInBestPositionFor(e.dataContext)
    }
}
