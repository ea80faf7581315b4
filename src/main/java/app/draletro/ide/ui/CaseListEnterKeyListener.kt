/*
 * Lets Enter in the case list pick the selected case through popup.choose.
 */
package app.draletro.ide.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/** Enter в списке выбирает кейс. */
internal class CaseListEnterKeyListener(private val popup: CaseSearchPopup) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        if (e.keyCode != KeyEvent.VK_ENTER) return
        popup.choose()
        // Consuming the event keeps Enter from reaching other handlers after the choice is made.
        e.consume()
    }
}
