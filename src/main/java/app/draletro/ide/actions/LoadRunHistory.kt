/*
 * Fetches a catalog autotest's run history inside a DoQA task, then opens a dialog on the EDT. The
 * dialog shows those runs under the target test's method name, with the autotest's link in the
 * given space.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.DoqaApiClient
import app.draletro.ide.DoqaSpaces
import app.draletro.ide.SpaceRef
import app.draletro.ide.ui.RunHistoryDialog

import com.intellij.openapi.project.Project

internal class LoadRunHistory(
    private val project: Project,
    private val target: TestTarget,
    private val space: SpaceRef,
) : (AutotestItem) -> Unit {
    override fun invoke(item: AutotestItem) {
        runDoqaTask(project, "DoQA: история прогонов…") {
            // Only the returned items reach the dialog.
            val runs = DoqaApiClient.fromSettings().history(item.id, 30, true).items
            onEdt {
                RunHistoryDialog(project, target.test.methodName, item, runs,
                    DoqaSpaces.autotestUrl(space, item.id)).show()
            }
        }
    }
}
