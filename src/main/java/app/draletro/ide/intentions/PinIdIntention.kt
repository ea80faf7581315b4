package app.draletro.ide.intentions

import app.draletro.ide.actions.DoqaFlows
import app.draletro.ide.actions.TestTarget

/** `alt+enter` on a test method without a DoQA id to pin one. */
class PinIdIntention : DoqaIntention() {
    override fun getText(): String = "DoQA: закрепить ключ автотеста"

    /**
     * Offered only while the test method has no DoQA id yet, so a pinned id is never replaced from
     * here.
     */
    override fun isAvailableFor(target: TestTarget): Boolean = target.test.method.doqaId == null

    override fun run(target: TestTarget) = DoqaFlows.pinId(target)
}
