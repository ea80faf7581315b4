package app.draletro.ide.intentions

import app.draletro.ide.actions.DoqaFlows
import app.draletro.ide.actions.TestTarget

/** `alt+enter` on a test method to link a manual case. */
class LinkCaseIntention : DoqaIntention() {
    override fun getText(): String = "DoQA: привязать ручной кейс"

    /**
     * Offered on every test signature; linking does not depend on an existing link or id.
     */
    override fun run(target: TestTarget) = DoqaFlows.linkCase(target)
}
