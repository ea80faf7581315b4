/*
 * Lets the search field drive the result list, so the user never has to move focus.
 */
package app.draletro.ide.ui

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

/** Стрелки в строке поиска двигают выбор в списке, Enter выбирает кейс. */
internal class CaseSearchFieldKeyListener(private val popup: CaseSearchPopup) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        val list = popup.list
        when (e.keyCode) {
            // Up stops at index 0 and Down stops at size minus 1, so the selection never leaves
            // the list.
            KeyEvent.VK_UP -> if (list.selectedIndex > 0) list.selectedIndex = list.selectedIndex - 1
            KeyEvent.VK_DOWN -> if (list.selectedIndex < popup.model.size() - 1) list.selectedIndex = list.selectedIndex + 1
            KeyEvent.VK_ENTER -> popup.choose()
            else -> return
        }
        list.ensureIndexIsVisible(list.selectedIndex)
        e.consume()
    }
}
