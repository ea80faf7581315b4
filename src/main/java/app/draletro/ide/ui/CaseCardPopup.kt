/*
 * Builds a plain-text card for a test case and shows it in a popup next to the editor caret.
 * `text` turns the card's fields into labelled lines and sections, skipping any that are empty,
 * and calls `automationLabel` to put the automation status into words. `show` places that text in
 * a read-only, word-wrapping area inside a scroll pane. It adds a browser button only when a web
 * URL is given, then builds a movable, resizable popup.
 */
package app.draletro.ide.ui

import app.draletro.ide.CaseCard
import app.draletro.ide.htmlToText
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Карточка кейса во всплывающем окне у курсора: статус, приоритет, автоматизация, папка,
 * предусловия, шаги «шаг → результат», ожидаемый результат и ссылка на кейс в DoQA.
 */
object CaseCardPopup {

    fun show(editor: Editor, card: CaseCard, webUrl: String?) {
        val text = JTextArea(text(card)).apply {
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            border = JBUI.Borders.empty(8, 8)
        }
        val content = JPanel(BorderLayout()).apply {
            add(JBScrollPane(text), BorderLayout.CENTER)
            // Ссылка на кейс — только когда её есть из чего построить.
            if (webUrl != null) add(JButton("Открыть в DoQA").apply { addActionListener { BrowserUtil.browse(webUrl) } }, BorderLayout.SOUTH)
            // Both dimensions go through JBUI.scale, so 520 by 360 grows with the IDE scale
            // factor.
            preferredSize = Dimension(JBUI.scale(520), JBUI.scale(360))
        }
        // The text area is passed as the preferred focus component, so with setRequestFocus the
        // keyboard lands in the text and not on the button.
        JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, text)
            .setTitle("DoQA: кейс #${card.id} ${card.title}")
            .setResizable(true)
            .setMovable(true)
            .setRequestFocus(true)
            .createPopup()
            .showInBestPositionFor(editor)
    }

    /** Статус автоматизации кейса словами; null — показывать нечего. */
    fun automationLabel(status: String?): String? = when (status) {
        // Null and empty status both mean there is no row to show. Unknown values are not
        // translated and pass through unchanged, so "flaky" stays "flaky".
        null, "" -> null
        "automated" -> "автоматизирован"
        "manual" -> "ручной"
        else -> status
    }

    /**
     * Header fields come first and need no leading blank line. Later sections start with "\n" to
     * set them apart. The final trim drops that leading newline when a card has no header fields.
     */
    private fun text(card: CaseCard): String = buildString {
        card.status?.let { appendLine("Статус: $it") }
        card.priority?.let { appendLine("Приоритет: $it") }
        automationLabel(card.automationStatus)?.let { appendLine("Автоматизация: $it") }
        if (card.path.isNotEmpty()) appendLine("Папка: ${card.path.joinToString(" / ")}")
        // HTML preconditions that reduce to blank text drop the whole section, heading included.
        card.preconditions?.htmlToText()?.takeIf { it.isNotBlank() }?.let { appendLine("\nПредусловия:\n$it") }
        val steps = card.stepTexts()
        if (steps.isNotEmpty()) {
            appendLine("\nШаги:")
            // Steps are numbered from 1. A step whose result is blank prints only its own line,
            // with no arrow line under it.
            steps.forEachIndexed { i, (step, result) ->
                appendLine("${i + 1}. $step")
                if (result.isNotBlank()) appendLine("   → $result")
            }
        }
        card.expectedResult?.htmlToText()?.takeIf { it.isNotBlank() }?.let { appendLine("\nОжидаемый результат:\n$it") }
    }.trim()
}
