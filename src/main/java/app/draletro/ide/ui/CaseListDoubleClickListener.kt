package app.draletro.ide.ui

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/** Двойной щелчок по строке списка выбирает кейс. */
internal class CaseListDoubleClickListener(private val popup: CaseSearchPopup) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) popup.choose()
    }
}
