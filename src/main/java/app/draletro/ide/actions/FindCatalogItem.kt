package app.draletro.ide.actions

import app.draletro.ide.AutotestItem
import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.core.TestStatus

/** Refreshes the catalog, then runs [then] on the EDT with the resolved item, or hints that it isn't known yet. */
internal class FindCatalogItem(
    val service: DoqaCoverageService,
    val target: TestTarget,
    val local: TestStatus,
    val then: (AutotestItem) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Forces a refresh so a test that just ran can be found in the catalog.
        service.refresh(target.virtualFile, target.scanned, true)
        val item = service.itemOf(target.virtualFile, target.test)
        // Null means the server has not seen this test yet, which happens before its first run.
        if (item == null) {
            hint(target.editor, "Автотеста ${local.externalId} ещё нет в DoQA: он появится после первого прогона.")
        } else {
            onEdt { then(item) }
        }
    }
}
