package app.draletro.ide.intentions

import app.draletro.ide.DoqaCoverageService
import app.draletro.ide.actions.DoqaFlows
import app.draletro.ide.actions.TestTarget

/** `alt+enter` on a test method with a DoQA link to open the linked case. */
class OpenCaseIntention : DoqaIntention() {
    override fun getText(): String = "DoQA: открыть привязанный кейс"

    /**
     * Offered only when the coverage service reports this test as already linked.
     */
    override fun isAvailableFor(target: TestTarget): Boolean = DoqaCoverageService.getInstance(target.project).statusOf(target.virtualFile, target.test).linked

    override fun run(target: TestTarget) = DoqaFlows.openCase(target)
}
