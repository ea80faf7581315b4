/*
 * Plans edits that write doqa annotations into Jest test sources, and never writes to the file
 * itself. refusal and its helpers first decide whether a link, pin or unlink can be written for a
 * scanned test. planChanges and planUnlink then describe each edit as a Splice, a character range
 * of the file's original source plus its replacement text. splicesToLineEdits turns those splices
 * into REPLACE and DELETE line edits, grouping splices whose lines touch. withImport then adds the
 * package import when a change introduced a doqa name that the file did not already have. All
 * offsets point into the unedited source, so the splices planned in one call must not overlap.
 */
package app.draletro.ide.core

/**
 * Writes doqa annotations into Jest test files: the `id`/`caseIds`
 * metadata of a `doqa.test` call and `doqa.metadata({ caseIds })` calls in
 * a test's body. Edits are planned from the current source as line edits,
 * without touching the file.
 */
object JestWriter {

    /**
     * Package name used in the import or require statement built by doqaImport.
     */
    const val DOQA_JEST_PACKAGE = "@doqa-tms/jest"

    /** What a refusal is asked about. */
    enum class Action { LINK, PIN, UNLINK }

    /** One planned change to a test; a null field is left untouched. */
    data class Change(
        val test: TestScanner.ScannedTest,
        val caseIds: List<Long>? = null,
        val id: String? = null,
    )

    /**
     * Why [action] cannot be written for [test], as a message for the user.
     *
     * @return a user-facing refusal, or null when the case is writable (or
     *         the test is not a Jest test)
     */
    fun refusal(test: TestScanner.ScannedTest, action: Action): String? {
        /**
         * A test without Jest data gets no refusal, whatever the action.
         */
        val j = test.jest ?: return null
        /**
         * Linking has its own rules, because its caseIds may go into the test body rather than
         * into the call's metadata.
         */
        if (action == Action.LINK) return linkRefusal(j)
        // An unlink only needs one caseIds entry or runtime call it can edit.
        if (action == Action.UNLINK && unlinkEditable(j)) return null
        /**
         * Reached by a pin, and by an unlink with nothing it can edit.
         */
        if (j.metadataOpaque) return "метаданные doqa.test заданы не объектом в самом вызове — поправьте их вручную"
        if (action == Action.UNLINK) {
            if (j.caseIdsOpaque || j.caseIdsByName) {
                return "caseIds в метаданных задан не списком чисел в самом вызове — поправьте его вручную"
            }
            // Cases added by a doqa.metadata call the plugin cannot read.
            if (j.runtimeCasesOpaque) {
                return "кейсы добавляет и вызов doqa.metadata, который по тексту не прочитать (не литерал, в условии, хуке, функции или после return) — поправьте вручную"
            }
            // A runtime call without readable metadata names cases that cannot be removed.
            if (j.runtimeCases.any { it.metadata == null }) {
                return "caseIds передан в doqa.metadata не списком чисел в самом вызове — поправьте его вручную"
            }
            // Nothing is opaque and nothing is editable, so there is no refusal, and planUnlink
            // then produces no edits.
            return null
        }
        /**
         * Only pins get this far, and a new metadata object is inserted right after the name.
         */
        if (j.nameEnd == null) return "у вызова теста нет названия"
        if (j.runtimeId) return "id задаётся вызовом doqa.metadata в теле теста — поправьте его там"
        if (test.method.doqaIdUnknownReason == Blocker.RUNTIME_ID) {
            return "id может заменить вызов doqa.metadata во время прогона — закреплённый ключ не сработал бы"
        }
        /**
         * From here on, pin checks concern converting the call; a call that is already doqa.test
         * skips the conversion checks below.
         */
        if (j.taggedEach) {
            return "таблица each задана шаблонной строкой, а doqa.test.each принимает только массив строк"
        }
        // A plain Jest call would have to become doqa.test.
        if (!j.doqa) {
            if ("todo" in j.modifiers) return "у test.todo нет тела, а doqa.test требует функцию теста"
            if ("failing" in j.modifiers) return "у doqa.test нет режима failing"
            if (j.each) {
                return "у test.each каждая строка данных — отдельный автотест, а doqa.test.each свёл бы их в один: строки потеряли бы историю"
            }
            if (j.callbackParams) {
                return "тест принимает колбэк done, а doqa.test его не передаёт — перепишите тест на async"
            }
            if (j.wrapUnsafe) {
                return "функция теста задана не в самом вызове: doqa.test не передал бы ей колбэк done, если она его ждёт"
            }
        }
        return null
    }

    /** Whether an unlink has something to edit: a readable caseIds entry in
     *  the test's metadata, or a readable `doqa.metadata` call. */
    private fun unlinkEditable(j: JestScanner.JestTest): Boolean {
        // Editable in the metadata only when the object has a caseIds key that was read as a plain
        // list.
        val metadata = j.metadata
        val inMetadata = metadata != null && !j.caseIdsOpaque && !j.caseIdsByName &&
            lastIndexOfKey(metadata.entries, "caseIds") >= 0
        return inMetadata || j.runtimeCases.any { it.metadata != null }
    }

    /** A warning for an unlink: some of the test's cases are set where the
     *  plugin cannot read or edit them. */
    fun unlinkCaveat(test: TestScanner.ScannedTest): String? {
        val j = test.jest ?: return null
        // Uses the same opacity tests that refusal applies to unlinks, but here they only warn, so
        // an unlink that does go ahead can still be flagged.
        val invisible =
            j.metadataOpaque || j.caseIdsOpaque || j.caseIdsByName || j.runtimeCasesOpaque ||
            j.runtimeCases.any { it.metadata == null }
        return if (invisible) {
            "кейсы теста задаются и там, где плагин их не прочитает или не поправит (caseIds не списком в самом вызове, doqa.metadata в условии, хуке, функции или после return) — проверьте их вручную"
        } else null
    }

    /**
     * Whether caseIds for [j] are written into its body as
     * `doqa.metadata` rather than into the test call's metadata.
     */
    fun caseIdsInBody(j: JestScanner.JestTest): Boolean {
        // For a doqa.test call, the body is used when its metadata cannot take caseIds; for a
        // plain Jest call, it is used when conversion to doqa.test is blocked. For example, a
        // plain test.each is obstructed, so its caseIds go into the body.
        if (if (j.doqa) j.taggedEach || j.metadataOpaque || j.caseIdsOpaque || j.caseIdsByName else obstructed(j)) {
            return true
        }
        // Otherwise the body is used only when it already leads with a readable doqa.metadata
        // call, and that call never runs for a skipped test.
        return !skipped(j) && leadingCall(j) != null
    }

    /**
     * The conditions under which a plain Jest call cannot become doqa.test; they match refusal's
     * conversion checks, plus the tagged-template each.
     */
    private fun obstructed(j: JestScanner.JestTest) =
        j.taggedEach || j.each || j.callbackParams || j.wrapUnsafe ||
            "failing" in j.modifiers || "todo" in j.modifiers

    /** The first readable `doqa.metadata` call that leads the body. */
    private fun leadingCall(j: JestScanner.JestTest): JestScanner.RuntimeCases? =
        j.runtimeCases.firstOrNull { it.metadata != null && it.leading }

    /**
     * Matches xit, xtest and any .skip modifier: the body of such a test does not run.
     */
    private fun skipped(j: JestScanner.JestTest): Boolean =
        j.base == "xit" || j.base == "xtest" || "skip" in j.modifiers

    private fun linkRefusal(j: JestScanner.JestTest): String? {
        // On the metadata route, the only requirement is a name to insert the object after.
        if (!caseIdsInBody(j)) {
            return if (j.nameEnd == null) "у вызова теста нет названия" else null
        }
        if ("todo" in j.modifiers) return "у test.todo нет тела: привяжите кейс, когда тест будет написан"
        // An existing leading call in a test that runs can simply be extended.
        if (leadingCall(j) != null && !skipped(j)) return null
        if (skipped(j)) {
            return "тест пропускается (skip), а doqa.metadata в его теле не выполнится — кейс не привязался бы, пока тест пропущен"
        }
        if (j.body == null) {
            return "функция теста задана не в самом вызове — добавьте doqa.metadata({ caseIds: [...] }) в её тело вручную"
        }
        // With doqa shadowed, an inserted doqa.metadata call would reach the wrong binding.
        if (j.doqaShadowed) {
            return "имя doqa внутри теста занято параметром или локальным объявлением — переименуйте его, и плагин сможет привязать кейс"
        }
        return null
    }

    // ---------- planning ----------

    /**
     * The line edits that apply [changes] to [file], computed without
     * touching it. A change whose caseIds cannot be linked is skipped; a
     * refused pin is dropped.
     */
    fun planChanges(
        file: TestScanner.ScannedFile,
        changes: List<Change>,
    ): List<AnnotationWriter.LineEdit> {
        // A file without Jest data yields no edits.
        val jf = file.jest ?: return emptyList()
        val splices = mutableListOf<Splice>()
        // Becomes true once any change introduces the doqa name into a file that has no doqa
        // callee yet.
        var imports = false
        for (change in changes) {
            val j = change.test.jest ?: continue
            // The change's pin is dropped as well, since the loop moves on to the next change.
            if (change.caseIds != null && refusal(change.test, Action.LINK) != null) continue
            val entries = mutableListOf<Pair<String, String>>()
            val pinId = change.id
            // The id is quoted in the test's own quote style.
            if (pinId != null && refusal(change.test, Action.PIN) == null) {
                entries.add("id" to jsString(pinId, j.quote))
            }
            if (change.caseIds != null && caseIdsInBody(j)) {
                val (inBody, needsImport) = bodySplices(jf, j, change.caseIds)
                splices.addAll(inBody)
                imports = imports || needsImport
            } else if (change.caseIds != null) {
                // A case some runtime call already names stays with that call.
                val elsewhere = j.runtimeCases.flatMap { it.caseIds }.toSet()
                val own = change.caseIds.filter { it !in elsewhere }
                if (own.isNotEmpty() || elsewhere.isEmpty()) {
                    // Through metadataSplices, this replaces any existing caseIds value in the
                    // metadata, rather than appending to it.
                    entries.add("caseIds" to idList(own))
                }
            }
            // With nothing to write, the call is not converted to doqa.test either.
            if (entries.isEmpty()) continue
            // A plain Jest call becomes doqa.test with the same modifiers.
            if (!j.doqa) {
                // For example, xit('a', fn) becomes doqa.test.skip('a', fn), using whatever name
                // doqaCallee returns.
                splices.add(Splice(j.calleeStart, j.calleeEnd, doqaCallee(jf) + ".test" + doqaModifiers(j)))
                imports = imports || jf.doqaCallee == null
            }
            val metadata = j.metadata
            if (metadata == null) {
                // Both link and pin refusals reject a test without a name, so entries reach this
                // point only when nameEnd is set.
                val nameEnd = j.nameEnd!!
                // Adds the object as the second argument, for example test('a', { id: 'k' }, fn).
                splices.add(Splice(nameEnd, nameEnd,
                    ", { " + entries.joinToString(", ") { (key, value) -> "$key: $value" } + " }"))
                continue
            }
            // An existing metadata object is edited in place: keys it already has get new values,
            // and missing keys are appended.
            splices.addAll(metadataSplices(jf.source, metadata.start, metadata.end, metadata.entries, entries))
        }
        val edits = splicesToLineEdits(jf.source, splices)
        // The import is added once per file, after all changes have been planned.
        return if (imports) withImport(file, edits) else edits
    }

    /**
     * Splices that put [intended] into the test's body: into the leading
     * `doqa.metadata` call when there is one, else as a new call inserted
     * into the body. The flag tells whether the plugin's import is needed.
     */
    private fun bodySplices(
        jf: JestScanner.JestFile,
        j: JestScanner.JestTest,
        intended: List<Long>,
    ): Pair<List<Splice>, Boolean> {
        val target = leadingCall(j)
        // Cases named anywhere else in the test are not written again.
        val elsewhere = (j.metadataCaseIds + j.runtimeCases.filter { it !== target }.flatMap { it.caseIds }).toSet()
        val own = target?.caseIds ?: emptyList()
        // For example, own [4], intended [2, 4, 7] and elsewhere {7} give [2, 4].
        val neededIds = (own + intended.filter { it !in elsewhere }).distinct().sorted()

        if (target != null) {
            // Equal sizes mean no new id was added, so the target is left as it is.
            if (neededIds.size == own.distinct().size) return Pair(emptyList(), false)
            // leadingCall only returns calls with readable metadata, so this is never null.
            val metadata = target.metadata!!
            return Pair(
                metadataSplices(jf.source, metadata.start, metadata.end, metadata.entries,
                    listOf("caseIds" to idList(neededIds))),
                false,
            )
        }

        val body = j.body
        if (neededIds.isNotEmpty() && body != null) {
            val statement = "${doqaCallee(jf)}.metadata({ caseIds: ${idList(neededIds)} })"
            // The import is needed only when the file had no doqa callee of its own.
            return Pair(listOf(bodyInsert(jf, body, statement)), jf.doqaCallee == null)
        }
        return Pair(emptyList(), false)
    }

    /**
     * Inserts [statement] at the start of the body, after its directive
     * prologue; an expression body is turned into a block that returns the
     * expression.
     */
    private fun bodyInsert(
        jf: JestScanner.JestFile,
        body: JestScanner.Body,
        statement: String,
    ): Splice {
        val s = jf.source
        // A file written without semicolons gets none on the new lines, except where another rule
        // in this method adds one.
        val semicolon = if (jf.semicolons) ";" else ""
        val unit = indentUnit(jf)

        // For example, () => expect(x) becomes a block that runs the statement and then returns
        // expect(x), so the test's result is kept.
        if (!body.block) {
            val expression = s.substring(body.start, body.end)
            val arrow = body.arrowEnd
            // The expression starts on a line of its own below the arrow.
            if (arrow != null && lineAt(s, body.start) > lineAt(s, arrow) &&
                jsTrim(s.substring(arrow, body.start)).isEmpty()) {
                val inner = indentAt(s, body.start)
                val indent = indentAt(s, arrow)
                return Splice(arrow, body.end, " {\n$inner$statement$semicolon\n${inner}return $expression$semicolon\n$indent}")
            }
            val indent = indentAt(s, body.start)
            // For example, an expression on a line indented by 4 spaces, with a 2-space unit, gets
            // a 6-space inner indent.
            val inner = indent + unit
            return Splice(body.start, body.end, "{\n$inner$statement$semicolon\n${inner}return $expression$semicolon\n$indent}")
        }

        // A block body spans from its opening brace to one past its closing brace.
        val open = body.start
        val close = body.end - 1
        // The statement goes after a directive prologue such as 'use strict', otherwise right
        // after the opening brace.
        val anchor = body.prologueEnd ?: (open + 1)
        // A prologue without a closing `;` needs one before the statement.
        val bare = body.prologueEnd != null && s[anchor - 1] != ';'
        val anchorLine = lineAt(s, anchor - 1)
        // The first statement of the body, or the closing brace when the body is empty.
        val next = body.first ?: close

        // When the next code sits on the anchor's line, the statement is written inline instead of
        // on a line of its own.
        if (lineAt(s, next) == anchorLine) {
            // An empty one-line block: the statement fills it.
            if (body.first == null && body.prologueEnd == null &&
                jsTrim(s.substring(open + 1, close)).isEmpty()) {
                // For example, {} becomes { doqa.metadata(...); }.
                return Splice(open + 1, close, " $statement$semicolon ")
            }
            // The statement always ends with a semicolon here, because code follows it on the same
            // line.
            return Splice(anchor, anchor, "${if (bare) ";" else ""} $statement;")
        }

        var line = anchorLine + 1
        // A line of unknown depth is not written on; failing both candidate
        // lines, the statement goes inline before the next code.
        if ((jf.lineDepths.getOrNull(line) ?: -1) < 0) {
            line = lineAt(s, next)
            if ((jf.lineDepths.getOrNull(line) ?: -1) < 0) {
                return Splice(next, next, "${if (bare) "; " else ""}$statement; ")
            }
        }

        val nextLineStart = lineStartOf(s, next)
        val firstLine = body.first
        val firstOnLine = firstLine != null && jsTrim(s.substring(nextLineStart, firstLine)).isEmpty()
        val indent = when {
            // The first statement's own leading whitespace is copied, so the new line lines up
            // with it.
            firstOnLine -> s.substring(nextLineStart, firstLine!!)
            body.prologueEnd != null -> indentAt(s, anchor - 1)
            else -> indentAt(s, open) + unit
        }
        // Inserting at the start of the line pushes that line down below the new statement.
        val at = lineStartAt(s, line)
        // Without semicolons, a `;` still guards a first statement that could
        // otherwise continue the inserted one.
        val tail = semicolon.ifEmpty { if (body.firstHazard) ";" else "" }
        return Splice(at, at, "$indent$statement$tail\n")
    }

    // ---------- removal ----------

    /**
     * Removes [caseIds] from the test's metadata and its `doqa.metadata`
     * calls, as line edits; empty when the unlink is refused. A call left
     * with no caseIds and nothing else is removed, with its lines when it
     * has them to itself.
     */
    fun planUnlink(
        file: TestScanner.ScannedFile,
        test: TestScanner.ScannedTest,
        caseIds: List<Long>,
    ): List<AnnotationWriter.LineEdit> {
        val jf = file.jest ?: return emptyList()
        val j = test.jest ?: return emptyList()
        // A refused unlink yields no edits at all, not even partial ones.
        if (refusal(test, Action.UNLINK) != null) return emptyList()
        fun removed(id: Long) = id in caseIds

        val splices = mutableListOf<Splice>()
        val deletes = mutableListOf<AnnotationWriter.LineEdit>()
        val metadata = j.metadata
        val at = if (metadata == null) -1 else lastIndexOfKey(metadata.entries, "caseIds")
        // The metadata is touched only when it actually names one of the ids being removed.
        if (metadata != null && at >= 0 && !j.caseIdsByName && j.metadataCaseIds.any { removed(it) }) {
            val entries = metadata.entries
            val left = j.metadataCaseIds.filterNot { removed(it) }
            // Metadata holding only caseIds goes away whole.
            if (left.isNotEmpty()) splices.add(valueSplice(entries[at], idList(left)))
            else if (entries.size == 1) splices.add(Splice(j.nameEnd!!, metadata.end, ""))
            else splices.add(entryRemoval(entries, at))
        }
        for (call in j.runtimeCases) {
            val runtime = call.metadata ?: continue
            val key = lastIndexOfKey(runtime.entries, "caseIds")
            if (key < 0) continue
            // Calls that name none of the removed ids are left alone.
            if (!call.caseIds.any { removed(it) }) continue
            val left = call.caseIds.filterNot { removed(it) }
            if (left.isNotEmpty()) {
                splices.add(valueSplice(runtime.entries[key], idList(left)))
                continue
            }
            if (runtime.entries.size > 1) {
                // Other keys keep the call, and only its caseIds entry goes.
                splices.add(entryRemoval(runtime.entries, key))
                continue
            }
            val lines = wholeLines(jf.source, call.start, call.end)
            if (lines == null) {
                // The call shares its lines: cut it with the blanks after it,
                // and with those before it too when a `}` follows.
                val s = jf.source
                // For example, { a(); CALL } becomes { a();}, because trailing blanks and, before
                // a closing brace, leading blanks are cut with the call.
                val after = s.substring(call.end).takeWhile { it == ' ' || it == '\t' }.length
                val before = if (s.getOrNull(call.end + after) == '}')
                    s.substring(0, call.start).takeLastWhile { it == ' ' || it == '\t' }.length else 0
                splices.add(Splice(call.start - before, call.end + after, ""))
                continue
            }
            // The call has its lines to itself, so each of them is deleted whole.
            for (line in lines.first..lines.second) {
                deletes.add(AnnotationWriter.LineEdit(AnnotationWriter.Kind.DELETE, line, ""))
            }
        }
        // Deletes for whole lines come after the splice edits, and both refer to lines of the
        // unedited source.
        return splicesToLineEdits(jf.source, splices) + deletes
    }

    /** An entry goes away with its separator: the comma after it, unless it
     *  is last, then the one before it. */
    private fun entryRemoval(entries: List<JestScanner.Entry>, at: Int): Splice =
        if (at == entries.lastIndex) Splice(entries[at - 1].end, entries[at].end, "")
        else Splice(entries[at].start, entries[at + 1].start, "")

    /**
     * Removes duplicates and sorts, so [5, 3, 5] becomes "[3, 5]".
     */
    private fun idList(ids: List<Long>) = "[" + ids.distinct().sorted().joinToString(", ") + "]"

    /** The lines of [start,end), only when nothing but whitespace shares them. */
    private fun wholeLines(s: String, start: Int, end: Int): Pair<Int, Int>? {
        val open = s.substring(lineStartOf(s, start), start)
        val eol = s.indexOf('\n', end).let { if (it < 0) s.length else it }
        val close = s.substring(end, eol)
        if (jsTrim(open).isEmpty() && jsTrim(close).isEmpty()) {
            // Returns an inclusive, 0-based line range. The end is taken at end - 1 so the line
            // after the span is not included, and maxOf keeps an empty span on its own line.
            return lineAt(s, start) to lineAt(s, maxOf(start, end - 1))
        }
        return null
    }

    // ---------- formatting ----------

    /**
     * The file's indent unit: the smallest space indent among lines of known
     * depth, or a tab when a tab indent comes first; two spaces when nothing
     * is found.
     */
    fun indentUnit(jf: JestScanner.JestFile): String {
        var unit = 0
        jf.source.split("\n").forEachIndexed { line, text ->
            val indent = text.takeWhile { it == ' ' || it == '\t' }
            // Lines that are blank, or hold only whitespace, say nothing about indentation.
            if (indent.isEmpty() || indent.length == text.length) return@forEachIndexed
            if ((jf.lineDepths.getOrNull(line) ?: -1) < 0) return@forEachIndexed
            if (indent[0] == '\t') {
                // A tab decides the unit only when it is seen before any space indent.
                if (unit == 0) return "\t"
                return@forEachIndexed
            }
            val width = indent.takeWhile { it == ' ' }.length
            // The smallest width wins: lines indented by 4 and 2 spaces give a 2-space unit.
            if (unit == 0 || width < unit) unit = width
        }
        return " ".repeat(if (unit == 0) 2 else unit)
    }

    /** 0-based line of offset [pos], by scanning. */
    private fun lineAt(s: String, pos: Int): Int {
        var line = 0
        var i = s.indexOf('\n')
        // Counts the line breaks before pos, scanning the string on every call.
        while (i in 0 until pos) { line++; i = s.indexOf('\n', i + 1) }
        return line
    }

    /** Offset of the first char of the line containing [pos]. */
    private fun lineStartOf(s: String, pos: Int): Int = s.lastIndexOf('\n', pos - 1) + 1

    /** Offset of the first char of 0-based [line]. */
    private fun lineStartAt(s: String, line: Int): Int {
        var start = 0
        repeat(line) {
            val nl = s.indexOf('\n', start)
            // A line past the end of the file maps to the file's length.
            if (nl < 0) return s.length
            start = nl + 1
        }
        return start
    }

    /** The leading whitespace of the line containing [pos]. */
    private fun indentAt(s: String, pos: Int): String =
        s.substring(lineStartOf(s, pos)).takeWhile { it == ' ' || it == '\t' }

    /** The name doqa is called by in the file: its existing callee, else the import name. */
    fun doqaCallee(file: JestScanner.JestFile): String = file.doqaCallee ?: file.importName

    /** Replaces one entry's value; a shorthand entry is written out as
     *  `key: value`. */
    private fun valueSplice(entry: JestScanner.Entry, value: String): Splice =
        if (entry.valueStart == entry.start) Splice(entry.start, entry.end, "${entry.key}: $value")
        else Splice(entry.valueStart, entry.valueEnd, value)

    // ---------- writing a declaration ----------

    /** The modifier chain for `doqa.test`: `xit`/`xtest` become `.skip`,
     *  `fit` becomes `.only`, then the call's own modifiers. */
    private fun doqaModifiers(j: JestScanner.JestTest): String {
        val list = buildList {
            // For example, fit.each gives .only.each, and xit.skip gives a single .skip because
            // duplicates are dropped.
            when (j.base) { "xit", "xtest" -> add("skip"); "fit" -> add("only") }
            for (m in j.modifiers) if (m !in this) add(m)
        }
        return list.joinToString("") { ".$it" }
    }

    /**
     * Splices that set [values] in the metadata object at [spanStart,spanEnd):
     * an existing key gets its value replaced; new entries go after the last
     * entry, on that line for a one-line object, else each on a line of its
     * own indented like the last entry.
     */
    private fun metadataSplices(
        s: String, spanStart: Int, spanEnd: Int,
        entries: List<JestScanner.Entry>, values: List<Pair<String, String>>,
    ): List<Splice> {
        val splices = mutableListOf<Splice>()
        val added = mutableListOf<String>()
        for ((key, value) in values) {
            val i = lastIndexOfKey(entries, key)
            // Only the last occurrence of a key is replaced, because that occurrence is the one
            // that takes effect in an object literal.
            if (i >= 0) splices += valueSplice(entries[i], value) else added += "$key: $value"
        }
        if (added.isEmpty()) return splices

        if (entries.isEmpty()) {
            // The span includes the braces, so the text between them is checked for anything other
            // than whitespace.
            return splices + if (jsTrim(s.substring(spanStart + 1, spanEnd - 1)).isEmpty()) {
                Splice(spanStart, spanEnd, "{ " + added.joinToString(", ") + " }")
            } else {
                // Something other than entries sits inside: the new ones go first.
                Splice(spanStart + 1, spanStart + 1, " " + added.joinToString(", ") + ",")
            }
        }
        val last = entries.last()
        val tail = s.substring(last.end, spanEnd - 1)
        // A trailing comma after the last entry: new entries go after it.
        val comma = tail.dropWhile { JsLexer.isJsSpace(it) }.takeIf { it.isNotEmpty() && it.startsWith(",") }
            ?.let { last.end + tail.indexOf(',') }
        if ('\n' !in s.substring(spanStart, spanEnd)) {
            // For example, { a: 1 } becomes { a: 1, caseIds: [2] }, while { a: 1, } becomes { a:
            // 1, caseIds: [2], }.
            return splices + if (comma != null) Splice(comma + 1, comma + 1, " " + added.joinToString(", ") + ",")
            else Splice(last.end, last.end, ", " + added.joinToString(", "))
        }
        // In a multi-line object, new entries copy the leading whitespace of the last entry's
        // line.
        val indent = s.substring(s.lastIndexOf('\n', last.start - 1) + 1, last.start).takeWhile { it == ' ' || it == '\t' }
        return splices + if (comma != null) Splice(comma + 1, comma + 1, added.joinToString("") { "\n$indent$it," })
        else Splice(last.end, last.end, "," + added.joinToString(",") { "\n$indent$it" })
    }

    private fun lastIndexOfKey(entries: List<JestScanner.Entry>, key: String): Int =
        entries.indexOfLast { it.key == key }

    // ---------- the import ----------

    /** Adds the plugin's import at the file's import anchor, joined to a
     *  replacement already planned for that line. */
    private fun withImport(file: TestScanner.ScannedFile, edits: List<AnnotationWriter.LineEdit>): List<AnnotationWriter.LineEdit> {
        val statement = doqaImport(file.jest!!)
        val anchor = file.importAnchorLine
        // When the anchor line is already being replaced, the import is prepended to that text, so
        // the same line is not both replaced and inserted at.
        val i = edits.indexOfFirst { it.kind == AnnotationWriter.Kind.REPLACE && it.line == anchor }
        if (i >= 0) {
            val merged = edits.toMutableList()
            merged[i] = edits[i].copy(text = "$statement\n" + edits[i].text)
            return merged
        }
        return edits + AnnotationWriter.LineEdit(AnnotationWriter.Kind.INSERT, anchor, statement)
    }

    /** A fresh import of the plugin, as an ESM import or a CommonJS require
     *  depending on the file's style. */
    fun doqaImport(file: JestScanner.JestFile): String {
        val q = file.quote
        val end = if (file.semicolons) ";" else ""
        val name = file.importName
        return if (file.style == "esm") {
            // For example, an ESM file with import name dq, single quotes and semicolons gets
            // import { doqa as dq } from '@doqa-tms/jest';.
            val clause = if (name == "doqa") name else "doqa as $name"
            "import { $clause } from ${q}${DOQA_JEST_PACKAGE}$q$end"
        } else {
            val key = if (name == "doqa") name else "doqa: $name"
            "const { $key } = require($q${DOQA_JEST_PACKAGE}$q)$end"
        }
    }

    // ---------- a JS string literal ----------

    /**
     * A JS string literal holding [value], quoted with [quote] (a backtick
     * becomes a single quote). Backslashes, the quote, line breaks, other
     * control characters, U+2028/U+2029 and lone surrogates are escaped;
     * surrogate pairs are kept raw.
     */
    fun jsString(value: String, quote: String): String {
        // A backtick is swapped for a single quote, because a backtick literal would treat ${ as
        // an interpolation.
        val q = if (quote == "\"") "\"" else if (quote == "`") "'" else quote
        val out = StringBuilder()
        var i = 0
        while (i < value.length) {
            val ch = value[i]; val code = ch.code; i++
            if (ch.isHighSurrogate() && i < value.length && value[i].isLowSurrogate()) {
                out.append(ch).append(value[i]); i++; continue
            }
            when {
                ch == '\\' -> out.append("\\\\")
                // For example, a'b quoted with ' becomes 'a\'b'.
                ch.toString() == q -> out.append('\\').append(q)
                ch == '\n' -> out.append("\\n")
                ch == '\r' -> out.append("\\r")
                ch == '\t' -> out.append("\\t")
                // U+2028/U+2029 end a line for a JS lexer.
                code < 0x20 || code == 0x2028 || code == 0x2029 || Character.isSurrogate(ch) ->
                    out.append("\\u").append(code.toString(16).padStart(4, '0'))
                else -> out.append(ch)
            }
        }
        return "$q$out$q"
    }

    // ---------- applying splices ----------

    data class Splice(val start: Int, val end: Int, val text: String)

    /**
     * Turns [splices] into line edits: splices on overlapping lines are
     * applied together to the text of those lines, which replaces the first
     * line while the lines below it are deleted. Text the splices do not
     * touch comes back unchanged.
     */
    fun splicesToLineEdits(source: String, splices: List<Splice>): List<AnnotationWriter.LineEdit> {
        if (splices.isEmpty()) return emptyList()
        val lines = LineIndex(source)

        class Group(val first: Int, var last: Int, val splices: MutableList<Splice>)

        /** End of [line], without its line break; the file's end for the last line. */
        fun lineEnd(line: Int): Int =
            if (line + 1 < lines.count) lines.startOf(line + 1) - 1 else source.length

        /**
         * Subtraction is safe here because offsets are never negative.
         */
        val byStart = Comparator<Splice> { a, b -> a.start - b.start }
        val ordered = splices.sortedWith(byStart.thenBy { it.end })
        // Splices whose lines touch form one group.
        val groups = mutableListOf<Group>()
        for (splice in ordered) {
            val first = lines.lineOf(splice.start)
            val last = lines.lineOf(maxOf(splice.start, splice.end - 1))
            val group = groups.lastOrNull()
            // A splice whose first line lies within the previous group joins it, which can extend
            // that group downward.
            if (group != null && first <= group.last) {
                group.last = maxOf(group.last, last)
                group.splices += splice
            } else {
                groups += Group(first, last, mutableListOf(splice))
            }
        }
        val edits = mutableListOf<AnnotationWriter.LineEdit>()
        for (group in groups) {
            val origin = lines.startOf(group.first)
            var text = source.substring(origin, lineEnd(group.last))
            // Splices are applied from the last to the first, so the offsets of earlier ones still
            // point at unchanged text.
            for (splice in group.splices.reversed()) {
                text = text.substring(0, splice.start - origin) + splice.text +
                    text.substring(splice.end - origin)
            }
            edits += AnnotationWriter.LineEdit(AnnotationWriter.Kind.REPLACE, group.first, text)
            for (line in group.first + 1..group.last) {
                edits += AnnotationWriter.LineEdit(AnnotationWriter.Kind.DELETE, line, "")
            }
        }
        return edits
    }

    /** Where the test's caseIds are shown as set: in its metadata, in
     *  `doqa.metadata`, or both. */
    fun caseIdsMarker(j: JestScanner.JestTest): String {
        val metadata = j.metadataCaseIds.isNotEmpty()
        // The body counts when a runtime call already names cases, or when the metadata has none
        // and a link would go into the body.
        val body = j.runtimeCases.any { it.caseIds.isNotEmpty() } ||
            (!metadata && caseIdsInBody(j))
        return when { body -> if (metadata) "caseIds и doqa.metadata" else "doqa.metadata"
            else -> "caseIds" }
    }
}
