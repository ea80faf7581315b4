/*
 * Forwards every insert, removal or attribute change to popup.schedule. It passes the field's full
 * current text, so each search uses the whole query and not the single edit.
 */
package app.draletro.ide.ui

import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/** Каждая правка строки поиска запускает поиск заново (с задержкой). */
internal class CaseSearchQueryListener(private val popup: CaseSearchPopup) : DocumentListener {
    override fun insertUpdate(e: DocumentEvent) = popup.schedule(popup.search.text)

    override fun removeUpdate(e: DocumentEvent) = popup.schedule(popup.search.text)

    override fun changedUpdate(e: DocumentEvent) = popup.schedule(popup.search.text)
}
