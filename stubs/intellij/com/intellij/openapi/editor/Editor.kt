// Stand-in for the IntelliJ Platform (not the real one): Document, Editor, caret and scrolling models.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

interface Document {
    val text: String
    val charsSequence: CharSequence
    val lineCount: Int
    val textLength: Int
    val modificationStamp: Long
    fun getLineNumber(offset: Int): Int
    fun getLineStartOffset(line: Int): Int
    fun getLineEndOffset(line: Int): Int
    fun insertString(offset: Int, s: CharSequence)
    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence)
    fun deleteString(startOffset: Int, endOffset: Int)
}

class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int) {
    override fun toString() = "LogicalPosition($line, $column)"
}

interface CaretModel {
    val logicalPosition: LogicalPosition
    val offset: Int
    fun moveToOffset(offset: Int)
}

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

interface ScrollingModel {
    fun scrollToCaret(scrollType: ScrollType)
}

interface Editor {
    val document: Document
    val project: Project?
    val caretModel: CaretModel
    val scrollingModel: ScrollingModel
    val isDisposed: Boolean
}
