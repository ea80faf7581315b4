/*
 * Turns a picked autotest into a quarantine toggle for this target.
 */
package app.draletro.ide.actions

import app.draletro.ide.AutotestItem

internal class ToggleQuarantineFor(private val target: TestTarget) : (AutotestItem) -> Unit {
    override fun invoke(item: AutotestItem) {
        DoqaRunFlows.toggleQuarantine(target, item)
    }
}
