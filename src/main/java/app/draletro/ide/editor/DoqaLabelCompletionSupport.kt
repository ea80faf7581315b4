/*
 * Shared helpers for the label completion classes. supported limits them to files that
 * DoqaScanning accepts, and textBefore cuts a bounded window ending at the caret. contextAt turns
 * that window into a LabelContext position, or null when the caret is outside a label or tag.
 */
package app.draletro.ide.editor

import app.draletro.ide.DoqaScanning
import app.draletro.ide.core.LabelContext
import app.draletro.ide.core.TestScanner
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Контекст метки или тега DoQA перед курсором. Для не-JS файлов — по тексту;
 * для JS — только если в файле найден вызов DoQA.
 */
internal fun contextAt(project: Project, file: VirtualFile, document: Document, before: String): LabelContext.At? {
    // Non-JS files, and files of unknown language, are judged by text alone; a JS file must first
    // scan to a DoQA callee before jsAt is consulted.
    if (TestScanner.languageOf(file.name)?.isJs() != true)
        return LabelContext.at(before)
    val scanned = DoqaScanning.scan(project, file, document) ?: return null
    return if (scanned.jest?.doqaCallee != null) LabelContext.jsAt(before) else null
}

/**
 * Текст перед [offset], не длиннее 400 символов.
 */
internal fun textBefore(document: Document, offset: Int): String {
    val chars = document.charsSequence
    // Example: offset 1000 gives a start of 600 and offset 150 gives 0, while the end is clamped
    // to the text length.
    val from = (offset - LabelContext.WINDOW).coerceAtLeast(0)
    return chars.subSequence(from, offset.coerceAtMost(chars.length)).toString()
}

/** Файл, который поддерживает [DoqaScanning]. */
internal fun supported(file: PsiFile?): Boolean {
    val virtual = file?.virtualFile ?: return false
    return DoqaScanning.isSupported(virtual)
}
