/*
 * Plans and applies line-level edits that add, update or remove the DoQA ID and case-ID
 * annotations in Kotlin, Java and Python tests, and hands files with Jest data to JestWriter. Each
 * plan method reads the scanner's results for one test, such as annotation spans, imports and
 * indent. It builds the wanted annotation text and returns LineEdits, plus any import line to
 * insert or drop. Combined plans pass through dedupeImports so a shared import line is inserted
 * once. Every line index refers to the unedited document, so apply must get the whole batch at
 * once.
 */
package app.draletro.ide.core

/**
 * Pure-function writers for the client-local annotations (`@DoqaId`, `@DoqaCaseIds`, their Python
 * `@doqa.id` / `@doqa.case_ids` twins, and the Jest equivalents handled by [JestWriter]).
 *
 * It only ever returns [LineEdit]s; the caller writes them back into the document. The text
 * manipulation itself is pure.
 */
object AnnotationWriter {

    /**
     * Joined with a simple name to build the fully qualified name that planImport writes and that
     * planDropImport matches against.
     */
    const val ANNOTATIONS_PACKAGE = "app.draletro.annotations"

    /** A single-line edit. [line] is a 0-based index into the document's line list. */
    data class LineEdit(val kind: Kind, val line: Int, val text: String)

    /**
     * Declaration order matters: compareByDescendingEdit breaks ties on the enum after putting
     * INSERT last, so at the same line REPLACE sorts before DELETE, and both before INSERT.
     */
    enum class Kind { INSERT, REPLACE, DELETE }

    /** `@DoqaId("key")` — method-level opt-in / override for truly dynamic-name tests. */
    fun doqaIdAnnotation(externalId: String): String =
        "@DoqaId(\"${escape(externalId)}\")"

    /** `@DoqaCaseIds(101, 102)` (Kotlin) / `@doqa.case_ids(101, 102)` (Python) / `@DoqaCaseIds({101, 102})` (Java). */
    fun caseIdsAnnotation(caseIds: List<Long>, language: TestScanner.Language): String {
        // Gives a canonical order, e.g. [102, 101, 102] becomes "101, 102", so re-planning the
        // same set yields identical text.
        val ids = caseIds.distinct().sorted().joinToString(", ")
        return when (language) {
            TestScanner.Language.KOTLIN -> "@DoqaCaseIds($ids)"
            TestScanner.Language.PYTHON -> "@doqa.case_ids($ids)"
            else -> "@DoqaCaseIds({$ids})"
        }
    }

    /** The marker that carries the DoQA ID for the given language. */
    fun idMarker(language: TestScanner.Language, test: TestScanner.ScannedTest? = null): String = when {
        // For JS tests the marker names a property; when the scanned Jest test has a runtime ID
        // the label points at doqa.metadata instead.
        language.isJs() -> if (test?.jest?.runtimeId == true) "id в doqa.metadata" else "id"
        language == TestScanner.Language.PYTHON -> "@doqa.id"
        else -> "@DoqaId"
    }

    /** The marker that carries linked case IDs for the given language. */
    fun caseIdsMarker(language: TestScanner.Language, test: TestScanner.ScannedTest? = null): String = when {
        // Falls back to "caseIds" when the test or its Jest data is absent.
        language.isJs() -> test?.jest?.let(JestWriter::caseIdsMarker) ?: "caseIds"
        language == TestScanner.Language.PYTHON -> "@doqa.case_ids"
        else -> "@DoqaCaseIds"
    }

    /** The text that pins [key] in the given language. */
    fun pinnedText(language: TestScanner.Language, key: String): String =
        if (language.isJs()) "id: '$key'" else "${idMarker(language)}(\"$key\")"

    /**
     * Plan the edits that (re)pin the stable [externalId] on [test], editing the existing value in place when
     * it is already an annotation. Nothing is planned when the test already carries that ID.
     */
    fun planPinDoqaId(
        file: TestScanner.ScannedFile,
        test: TestScanner.ScannedTest,
        externalId: String,
    ): List<LineEdit> {
        val span = test.method.doqaIdSpan
        // Skips only when an annotation span exists and already holds this exact ID; an ID without
        // a span is still re-planned.
        if (span != null && test.method.doqaId == externalId) return emptyList()
        // Jest files get a single id change from JestWriter, with no import handling
        // here.
        if (file.jest != null) {
            return JestWriter.planChanges(
                file,
                listOf(JestWriter.Change(test = test, id = externalId)),
            )
        }
        if (file.language == TestScanner.Language.PYTHON) {
            // Resolves how doqa.id is reachable at the test's annotation line, possibly with an
            // "import doqa" insert that is appended below.
            val callee = pythonCallee(file, "id", test.annotationLine)
            return annotationEdits(test, span, "@${callee.name}(\"${escapePython(externalId)}\")") +
                listOfNotNull(callee.`import`)
        }
        // JVM path: the import edit is null when the name is already imported or the package is
        // star-imported.
        // In Kotlin a '$' would start a string template, so it is escaped there.
        val annotation = doqaIdAnnotation(externalId)
        return annotationEdits(test, span, if (file.language == TestScanner.Language.KOTLIN) annotation.replace("$", "\\$") else annotation) +
            listOfNotNull(planImport(file, "DoqaId"))
    }

    /**
     * Plan the edits that link [caseIds] onto [test]. If it already carries an own `@DoqaCaseIds`, the
     * given IDs are unioned into it; otherwise a fresh annotation (with the required import) is inserted
     * directly above the test's declaration.
     */
    fun planLinkCases(
        file: TestScanner.ScannedFile,
        test: TestScanner.ScannedTest,
        caseIds: List<Long>,
    ): List<LineEdit> {
        // Merge with what the test already links — unless they're identical, in which case there is
        // nothing to do.
        val current = test.effectiveCaseIds
        // Example: current [101, 102] plus [102] merges to [101, 102], the same set, so nothing is
        // planned; adding [103] gives [101, 102, 103]. When the current IDs come from the class,
        // the inserted method annotation lists the full union.
        val merged = (current + caseIds).distinct().sorted()
        if (merged.size == current.distinct().size && merged.toSet() == current.toSet()) return emptyList()

        if (file.jest != null) {
            // JestWriter receives the whole merged list, not only the new IDs.
            return JestWriter.planChanges(file, listOf(JestWriter.Change(test, merged)))
        }
        if (file.language == TestScanner.Language.PYTHON) {
            val callee = pythonCallee(file, "case_ids", test.annotationLine)
            // With no caseIdsSpan this inserts a fresh decorator at the declaration line;
            // otherwise it rewrites the existing one.
            return annotationEdits(test, test.method.caseIdsSpan, "@${callee.name}(${merged.joinToString(", ")})") +
                listOfNotNull(callee.`import`)
        }

        return annotationEdits(
            test,
            test.method.caseIdsSpan,
            caseIdsAnnotation(merged, file.language),
        ) + listOfNotNull(planImport(file, "DoqaCaseIds"))
    }

    /**
     * Plan the edits that unlink [caseIds] from [test]. Mirrors [planLinkCases] but subtracts:
     *  - the test owns `@DoqaCaseIds` → drop [caseIds] from it; remove the whole block (and the now-unused
     *    import) once nothing remains;
     *  - otherwise the IDs resolve through the enclosing class annotation, which can't be narrowed per method
     *    → return `null`.
     */
    fun planUnlinkCases(
        file: TestScanner.ScannedFile,
        test: TestScanner.ScannedTest,
        caseIds: List<Long>,
    ): List<LineEdit>? {
        // Jest files use JestWriter's own unlink rules, including its null and empty results.
        if (file.jest != null) return JestWriter.planUnlink(file, test, caseIds)
        val own = test.method.caseIds
        if (own.isEmpty()) {
            // IDs come from the enclosing class annotation — can't narrow a single method.
            return if (caseIds.any { it in test.enclosingClass.caseIds }) null else emptyList()
        }
        val remaining = own.filterNot { it in caseIds }.distinct().sorted()
        if (remaining.size == own.distinct().size) return emptyList() // nothing of these IDs was linked
        // Without a span there is no source text to rewrite.
        val span = test.method.caseIdsSpan ?: return emptyList()
        if (remaining.isNotEmpty()) {
            // Only the callee name is used here; its optional import edit is not added to the
            // result.
            val annotation = if (file.language == TestScanner.Language.PYTHON) {
                val callee = pythonCallee(file, "case_ids", test.annotationLine)
                "@${callee.name}(${remaining.joinToString(", ")})"
            } else {
                caseIdsAnnotation(remaining, file.language)
            }
            return annotationEdits(test, span, annotation)
        }
        // Nothing left linked: delete the whole annotation block.
        val rest = (span.prefix + span.suffix.trimStart()).trimEnd()
        val first = if (rest.isBlank()) LineEdit(Kind.DELETE, span.line, "")
        else LineEdit(Kind.REPLACE, span.line, rest)
        // Deletes the continuation lines of a multi-line annotation; the range is empty when
        // endLine equals line.
        val conts = (span.line + 1..span.endLine).map { LineEdit(Kind.DELETE, it, "") }
        // Python imports are never removed by this path.
        val unusedImport = if (file.language == TestScanner.Language.PYTHON) null
            else planDropImport(file, "DoqaCaseIds")
        // Edit order in the list does not matter, because apply sorts by line.
        return listOfNotNull(unusedImport) + (listOf(first) + conts)
    }

    /** Plan the case link and the ID pin together as one deduped batch. */
    fun planLinkAndPin(
        file: TestScanner.ScannedFile,
        test: TestScanner.ScannedTest,
        caseIds: List<Long>,
        key: String?,
    ): List<LineEdit> {
        if (file.jest != null) {
            // The Jest path is folded into one Change so link and pin reach JestWriter together.
            // linked is null when no new ID is added, and pinned is null when there is no key or
            // it already matches.
            val current = test.effectiveCaseIds
            val merged = (current + caseIds).distinct()
            val linked = if (merged.size == current.distinct().size) null else merged
            val pinned = if (key != null && test.method.doqaId != key) key else null
            if (linked == null && pinned == null) return emptyList()
            return JestWriter.planChanges(file, listOf(JestWriter.Change(test, linked, pinned)))
        }
        // Both plans can emit the same import text, such as the Python "import doqa", and
        // dedupeImports keeps it once.
        val link = planLinkCases(file, test, caseIds)
        val pin = if (key != null) planPinDoqaId(file, test, key) else emptyList()
        return dedupeImports(link + pin)
    }

    /**
     * Pins many tests in one file; Jest drops tests whose ID already matches and issues one
     * planChanges call, while the other languages plan each test and dedupe shared imports.
     */
    fun planPinDoqaIds(
        file: TestScanner.ScannedFile,
        pins: List<Pair<TestScanner.ScannedTest, String>>,
    ): List<LineEdit> {
        if (file.jest != null) {
            val changes = pins.filter { (test, key) -> test.method.doqaId != key }
                .map { (test, key) -> JestWriter.Change(test, id = key) }
            return JestWriter.planChanges(file, changes)
        }
        return dedupeImports(pins.flatMap { (test, key) -> planPinDoqaId(file, test, key) })
    }

    /**
     * The edit that removes the `import app.draletro.annotations.<simpleName>` line that
     * [planUnlinkCases] just left unused — but only when [simpleName] refers to the Doqa annotation and
     * its import-usage count is 1 (this member's own annotation). A null return means "leave the import alone".
     */
    private fun planDropImport(file: TestScanner.ScannedFile, simpleName: String): LineEdit? {
        val fqn = "$ANNOTATIONS_PACKAGE.$simpleName"
        // Only an import bound to this package's annotation counts, and only if its single
        // recorded use is the annotation being deleted.
        if (file.imports[simpleName] != fqn) return null
        if (file.importUses[simpleName] != 1) return null // another reference — keep it
        // Static imports are ignored; if no plain statement with that name is found, the result is
        // null.
        val statement = file.importStatements.firstOrNull { !it.isStatic && it.name == fqn }
        return statement?.let { LineEdit(Kind.DELETE, it.line, "") }
    }

    // === construction ======================================================

    /**
     * The edit(s) that write [annotation] onto [test]: replace an existing block (keeping the text
     * around it on its first line and deleting its continuation lines) or insert a fresh line above
     * the declaration at the test's indent.
     */
    private fun annotationEdits(
        test: TestScanner.ScannedTest,
        span: TestScanner.AnnotationSpan?,
        annotation: String,
    ): List<LineEdit> {
        return if (span == null) {
            // The insert lands at the declaration line, pushing the declaration down one line, so
            // the annotation sits directly above it at the same indent.
            listOf(LineEdit(Kind.INSERT, test.declarationLine, test.indent + annotation))
        } else {
            // The first line keeps its surrounding text, and any continuation lines of the old
            // block are deleted.
            listOf(LineEdit(Kind.REPLACE, span.line, span.prefix + annotation + span.suffix)) +
                ((span.line + 1..span.endLine).map { LineEdit(Kind.DELETE, it, "") })
        }
    }

    /**
     * The import edit adding `import app.draletro.annotations.<simpleName>` (Kotlin: no trailing `;`)
     * at the line chosen by [importLine], or null if the file already imports that name or
     * star-imports the whole package.
     */
    fun planImport(file: TestScanner.ScannedFile, simpleName: String): LineEdit? {
        // The keys of file.imports are simple names, so a same-named import from any package also
        // suppresses the insert.
        if (simpleName in file.imports || ANNOTATIONS_PACKAGE in file.wildcardImports) return null
        val statement = when (file.language) {
            TestScanner.Language.KOTLIN -> "import $ANNOTATIONS_PACKAGE.$simpleName"
            else -> "import $ANNOTATIONS_PACKAGE.$simpleName;"
        }
        val fqn = "$ANNOTATIONS_PACKAGE.$simpleName"
        // The fully qualified name, not the statement text, decides the sorted position.
        return LineEdit(Kind.INSERT, importLine(file, fqn), statement)
    }

    /**
     * The line to insert a new import at, keeping the import block in alphabetical order:
     * [name] goes above the first existing plain (non-static) import whose fully-qualified name sorts
     * after it, otherwise directly below the last plain import. With no plain import present it lands
     * at the file's import anchor line.
     */
    fun importLine(file: TestScanner.ScannedFile, name: String): Int {
        // Uses plain String ordering. Example: imports "a.b.X" at 3 and "org.junit.Test" at 4;
        // "app.draletro.annotations.DoqaId" sorts between them, so it returns 4 and pushes the org
        // import down.
        val plain = file.importStatements.filter { !it.isStatic }
        return if (plain.isEmpty()) {
            file.importAnchorLine
        } else {
            (plain.firstOrNull { it.name > name }?.line ?: (plain.last().line + 1))
        }
    }

    /**
     * The caller must include the import edit, when present, for name to resolve.
     */
    data class PythonCallee(val name: String, val `import`: LineEdit?)

    fun pythonCallee(
        file: TestScanner.ScannedFile,
        function: String,
        beforeLine: Int = Int.MAX_VALUE,
    ): PythonCallee {
        /**
         * Order of preference: a local alias of the doqa module bound before the line, then a
         * local name whose target is doqa.<function>, then a fallback that adds an import.
         */
        pythonModuleName(file, beforeLine)?.let { module ->
            return PythonCallee("$module.$function", null)
        }
        file.imports.entries
            .firstOrNull { (name, target) ->
                target == "doqa.$function" && isBoundBefore(file, beforeLine, name)
            }
            ?.let { return PythonCallee(it.key, null) }
        /**
         * Each call returns the same insert text at the anchor, which lets dedupeImports collapse
         * repeats in a batch.
         */
        return PythonCallee(
            "doqa.$function",
            LineEdit(Kind.INSERT, file.importAnchorLine, "import doqa"),
        )
    }

    /**
     * The default beforeLine of Int.MAX_VALUE accepts an import on any line.
     */
    fun pythonModuleName(file: TestScanner.ScannedFile, beforeLine: Int = Int.MAX_VALUE): String? =
        file.imports.entries.firstOrNull { it.value == "doqa" && isBoundBefore(file, beforeLine, it.key) }?.key

    /** Whether the local import [name] is bound on a line before [beforeLine]. */
    private fun isBoundBefore(file: TestScanner.ScannedFile, beforeLine: Int, name: String): Boolean =
        file.importLines[name]?.let { importLine -> importLine < beforeLine } ?: false

    /** Drop duplicate import writes when one action emits both DoqaId and DoqaCaseIds. */
    fun dedupeImports(edits: List<LineEdit>): List<LineEdit> {
        val seen = linkedSetOf<String>()
        // Non-import edits always pass. Import detection ignores leading whitespace, but
        // duplicates are matched on the exact text, and the first occurrence wins.
        return edits.filter { edit -> !edit.text.trimStart().startsWith("import ") || seen.add(edit.text) }
    }

    /**
     * Apply edits to [text], ordered bottom-up so each edit's coordinate is still valid when applied.
     * Pure; line breaks in the result are normalised to `\n`.
     */
    fun apply(text: String, edits: List<LineEdit>): String {
        // Accepts CRLF, CR or LF, so the line indices match the scanner's view whatever the file's
        // line endings.
        val lines = text.split(Regex("\r\n|\r|\n")).toMutableList()
        // Applying from the bottom up means an insert or delete never shifts lines that are still
        // waiting to be edited. The sort is stable, so equal keys keep their input order.
        for (edit in edits.sortedWith(compareByDescendingEdit())) {
            when (edit.kind) {
                // REPLACE and DELETE throw on an index outside the list, while INSERT at
                // lines.size appends.
                Kind.REPLACE -> lines[edit.line] = edit.text
                Kind.INSERT -> lines.add(edit.line, edit.text)
                Kind.DELETE -> lines.removeAt(edit.line)
            }
        }
        return lines.joinToString("\n")
    }

    /**
     * Sort so larger lines are applied first; ties go REPLACE, then DELETE, then INSERT, then input
     * order, so a REPLACE or DELETE still hits the original line and not one inserted above it.
     */
    private fun compareByDescendingEdit(): Comparator<LineEdit> =
        compareByDescending<LineEdit> { it.line }
            .thenBy { it.kind == Kind.INSERT }
            .thenBy { it.kind }

    /**
     * The backslash is escaped first, so the backslashes added before quotes are not doubled
     * again.
     */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Unlike escape, this also turns newline, carriage return and tab into escape sequences, so
     * the Python string literal stays on one line.
     */
    fun escapePython(value: String): String = buildString {
        value.forEach { ch ->
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
    }
}
