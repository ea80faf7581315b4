/*
 * Shared helpers for DoQA editor actions. They turn an action event into a FileTarget or
 * TestTarget by scanning the open document and finding the test at the caret, report failures as
 * editor hints or balloons, and write line edits back into the document. The calls build on each
 * other: currentTest uses currentFile, which uses fileTarget, and testTarget and testOnSignature
 * add caret checks on top. Long work runs through runDoqaTask, and hints are posted to the EDT
 * with onEdt. After edits, retarget rescans the file to find the test again, because its line
 * numbers may have moved.
 */
package app.draletro.ide.actions

import app.draletro.ide.DoqaNotifications
import app.draletro.ide.DoqaScanning
import app.draletro.ide.DoqaSettings
import app.draletro.ide.DoqaSpaces
import app.draletro.ide.SpaceRef
import app.draletro.ide.core.AnnotationWriter
import app.draletro.ide.core.JestWriter
import app.draletro.ide.core.TestScanner
import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import kotlin.math.abs

internal const val TITLE = "DoQA"

/** Runs [work] on a background task, surfacing any API error as a balloon. */
internal fun runDoqaTask(project: Project?, title: String, work: () -> Unit) {
    // The third argument makes the task cancellable, and queue() starts it asynchronously, so the
    // caller returns at once.
    object : Task.Backgroundable(project, title, true) {
        override fun run(indicator: ProgressIndicator) {
            try {
                work()
            } catch (e: Exception) {
                DoqaNotifications.apiError(project, e)
            }
        }
    }.queue()
}

/** Runs [block] on the EDT. */
internal fun onEdt(block: () -> Unit) {
    // invokeLater always queues the block, so it runs later even when the caller is already on the
    // EDT.
    ApplicationManager.getApplication().invokeLater { block() }
}

/** A small info balloon. */
internal fun info(project: Project?, message: String) {
    DoqaNotifications.info(project, message)
}

/** A quick in-editor information hint at the cursor. */
internal fun hint(editor: Editor, message: String) {
    onEdt {
        // The editor may close between queueing and running, so disposal is checked on the EDT
        // just before the hint is shown.
        if (!editor.isDisposed) {
            // escapeHtml replaces & first so the entities it adds are not escaped again; newlines
            // become <br> only after escaping, so multi-line messages keep their breaks as markup.
            HintManager.getInstance().showInformationHint(editor, escapeHtml(message).replace("\n", "<br>"))
        }
    }
}

/** A quick in-editor error hint (the red variant, for a problem at the cursor). */
internal fun errorHint(editor: Editor, message: String) {
    onEdt {
        if (!editor.isDisposed) {
            HintManager.getInstance().showErrorHint(editor, escapeHtml(message))
        }
    }
}

/** Escapes text before embedding it in hint HTML. */
internal fun escapeHtml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Resolves the active space for a file/project, or warns how to configure it. */
internal fun resolveSpace(project: Project?, file: VirtualFile?): SpaceRef? {
    val settings = DoqaSettings.getInstance()
    // With no project the space is null, so the warning path is taken.
    val space = project?.let { DoqaSpaces.forFile(it, file) }
    // Both a non-blank base URL and a resolved space are required; if either is missing, the
    // caller gets null after the warning.
    return if (settings.baseUrl.isNotBlank() && space != null) {
        space
    } else {
        // The warning carries an action that opens the settings.
        DoqaNotifications.warning(
            project,
            "DoQA не настроен: укажите адрес, токен и space.",
            DoqaNotifications.openSettingsAction(),
        )
        null
    }
}

/** Shared prelude for file-level actions: the open file and its scan. */
internal fun fileTarget(project: Project, editor: Editor): FileTarget? {
    // Returns null silently when the document has no backing file or the scanner rejects it;
    // currentFile is the one that reports this.
    val virtualFile = FileDocumentManager.getInstance().getFile(editor.document) ?: return null
    val scanned = DoqaScanning.scan(project, virtualFile, editor.document) ?: return null
    return FileTarget(project, editor, virtualFile, scanned)
}

/** File prelude plus the enclosing test at the caret. */
internal fun testTarget(project: Project, editor: Editor): TestTarget? {
    val target = fileTarget(project, editor) ?: return null
    // The caret's logical line is zero-based.
    val line = editor.caretModel.logicalPosition.line
    val test = target.scanned.testAtLine(line) ?: return null
    return TestTarget(project, editor, target.virtualFile, target.scanned, test)
}

/** Test target while the caret sits between the test's annotation and its declaration line. */
internal fun testOnSignature(project: Project, editor: Editor): TestTarget? {
    val target = testTarget(project, editor) ?: return null
    val line = editor.caretModel.logicalPosition.line
    // Accepts annotationLine <= line <= declarationLine: with the annotation on 10 and the
    // declaration on 12, a caret on 11 passes and a caret on 13 returns null.
    if (line > target.test.declarationLine || target.test.annotationLine > line) return null
    return target
}

/** Narrow the event's call site to a [FileTarget], or report why none exists. */
internal fun currentFile(e: AnActionEvent): FileTarget? {
    val project = e.project ?: return null
    // Without a project or editor no hint can be shown, so these returns are silent.
    val editor = e.getData(CommonDataKeys.EDITOR) ?: return null
    val target = fileTarget(project, editor)
    if (target == null) {
        errorHint(editor, "DoQA работает с тестами на Java, Kotlin, Python и с тестами Jest на JavaScript и TypeScript.")
    }
    return target
}

/** Narrow the event's call site to a [TestTarget], or report why none exists. */
internal fun currentTest(e: AnActionEvent): TestTarget? {
    val target = currentFile(e) ?: return null
    // testTarget scans the file a second time.
    val test = testTarget(target.project, target.editor)
    if (test == null) {
        // The wording switches to Jest tests when the scan found a Jest structure.
        val message = if (target.scanned.jest != null)
            "Поставьте курсор на тест Jest (test, it или doqa.test)."
        else
            "Поставьте курсор в тестовый метод."
        errorHint(target.editor, message)
    }
    return test
}

/**
 * Writes [edits] into the open document as one undoable command. Returns
 * `false` when the IDE forbids writing to the file; nothing is changed then.
 */
internal fun applyEdits(target: FileTarget, edits: List<AnnotationWriter.LineEdit>): Boolean {
    // An empty list counts as success without asking for write access.
    if (edits.isEmpty()) return true
    val document = target.editor.document
    // requestWriting can refuse, for example on a read-only file, and then the document is left
    // untouched.
    if (!FileDocumentManager.getInstance().requestWriting(document, target.project)) return false
    WriteCommandAction.runWriteCommandAction(target.project, "DoQA: аннотация", null, {
        applyToDocument(document, edits)
        // Committing brings the PSI in line with the edited document so the next scan sees the new
        // text.
        PsiDocumentManager.getInstance(target.project).commitDocument(document)
    })
    return true
}

/** Apply [edits] bottom-up (highest line first keeps lower targets valid). */
internal fun applyToDocument(document: Document, edits: List<AnnotationWriter.LineEdit>) {
    // Sorts by line, highest first, with INSERT after REPLACE and DELETE on the same line, so
    // these still hit the original line; edits at 3, 8 and INSERT 8 run as 8, then INSERT 8,
    // then 3.
    val ordered = edits.sortedWith(compareByDescending<AnnotationWriter.LineEdit> { it.line }
        .thenBy { if (it.kind == AnnotationWriter.Kind.INSERT) 1 else 0 })
    for (edit in ordered) {
        // Edits beyond the end of the document are dropped without notice.
        if (edit.line > document.lineCount) continue
        // The line past the last one can only be reached by appending,
        // and a missing trailing newline must be supplied first.
        if (edit.kind != AnnotationWriter.Kind.INSERT && edit.line >= document.lineCount) continue
        if (edit.line == document.lineCount) {
            val end = document.textLength
            val separator =
                if (end > 0 && document.charsSequence[end - 1] != '\n') "\n" else ""
            document.insertString(end, separator + edit.text + "\n")
            continue
        }
        val start = document.getLineStartOffset(edit.line)
        when (edit.kind) {
            // Text plus a newline goes in at the line start, which pushes the existing line down.
            AnnotationWriter.Kind.INSERT -> document.insertString(start, edit.text + "\n")
            // getLineEndOffset excludes the line break, so the line keeps its newline.
            AnnotationWriter.Kind.REPLACE -> document.replaceString(start, document.getLineEndOffset(edit.line), edit.text)
            AnnotationWriter.Kind.DELETE -> {
                // Deleting up to the next line's start removes the newline too; on the last line
                // only its text goes.
                val end = if (edit.line + 1 < document.lineCount)
                    document.getLineStartOffset(edit.line + 1) else document.getLineEndOffset(edit.line)
                document.deleteString(start, end)
            }
        }
    }
}

/**
 * Re-reads the open file and returns the same-named test nearest the old
 * position. Overloads can leave several candidates; the nearest wins.
 */
internal fun retarget(target: TestTarget): TestTarget? {
    val file = fileTarget(target.project, target.editor) ?: return null
    val test = file.scanned.tests
        .filter { it.methodName == target.test.methodName && it.fqcn == target.test.fqcn }
        .minByOrNull { abs(it.declarationLine - target.test.declarationLine) }
        ?: return null
    return TestTarget(target.project, target.editor, file.virtualFile, file.scanned, test)
}

/** Shows why a Jest action can't apply to the test; returns `true` if it can't. */
internal fun refused(target: TestTarget, action: JestWriter.Action): Boolean {
    // A null refusal means the action is allowed.
    val refusal = JestWriter.refusal(target.test, action) ?: return false
    // A period is appended to the refusal text.
    errorHint(target.editor, "$refusal.")
    return true
}

/** Display name of the id marker for the file's kind of test. */
internal fun idMarkerTitle(file: TestScanner.ScannedFile): String =
    if (file.jest != null) "id в doqa.test" else AnnotationWriter.idMarker(file.language)

/** Drops the test from [target], keeping its file. */
internal fun toFileTarget(target: TestTarget): FileTarget =
    FileTarget(target.project, target.editor, target.virtualFile, target.scanned)
