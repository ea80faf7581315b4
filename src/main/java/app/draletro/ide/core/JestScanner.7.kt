/*
 * Turns each recorded Jest call into a scanned test, working over a token list and a match array
 * that maps an opening bracket to its closing token. Scan holds the file's context, tokens and
 * match table, plus two file-wide flags that mark every test's runtime id or runtime case ids as
 * unreadable. toTest resolves a process id or the blocker that prevents one, a hash blocker or
 * hash parts, and case ids merged from metadata and runtime calls with their spans. It then packs
 * these, along with a Jest-specific record, into a ScannedTest.
 */
package app.draletro.ide.core

/**
 * Finds Jest test registrations in JavaScript source.
 */
object JestScanner {

    private enum class Family { TEST, DESCRIBE, DOQA, METADATA }

    private class FunctionParts(
        val paramsFrom: Int,
        val paramsTo: Int,
        val bodyFrom: Int,
        val bodyTo: Int,
        val end: Int,
    )

    private class Scan(
        private val context: Context,
        private val tokens: List<JsToken>,
        private val match: IntArray,
    ) {
        /**
         * When set, every test gets RUNTIME_ID as its local blocker, ahead of any runtime or
         * metadata id.
         */
        private var fileRuntime = false
        /**
         * When set, every test's runtime case ids count as unreadable, which also makes its case
         * ids opaque.
         */
        private var fileRuntimeCases = false

        // True when the call at [callIndex] begins a statement; a leading `await` is allowed.
        private fun statementStart(callIndex: Int, bodyFrom: Int): Boolean {
            var at = callIndex - 1
            if (JsLiteral.isName(tokens.getOrNull(at), "await")) at -= 1
            val token = tokens.getOrNull(at)
            // at below bodyFrom means nothing precedes the call inside the body; for example,
            // callIndex 10 with bodyFrom 10 gives at 9 and returns true.
            return at < bodyFrom ||
                JsLiteral.isPunct(token, ";") ||
                JsLiteral.isPunct(token, "{") ||
                JsLiteral.isPunct(token, "}")
        }

        private fun toTest(rec: Rec): TestScanner.ScannedTest {
            val call = rec.call
            val scope = rec.scope
            val line = lineOf(call.start)
            val sourceLine = lineText(line)

            // metaArg is a token range with an exclusive end, so for `{id:'a'}` the `{` must match
            // the last token; `{...} || x` fails that check.
            val metaArg = rec.metaArg
            // The metadata argument is a single object literal that can be edited in place.
            val literalMetadata = metaArg != null &&
                JsLiteral.isPunct(tokens[metaArg.first], "{") &&
                match[metaArg.first] == metaArg.second - 1
            var processId: String? = null
            var localInvalid: Blocker? = null
            var idEntry: ObjectEntry? = null
            val metaId = rec.metadata?.let { JsLiteral.lookup(it, "id") }
            val metaIdValue = ((metaId as? Lookup.Present)?.entry?.value as? JsValue.Str)?.value
            // Branch order sets precedence: a runtime block beats a runtime id, which beats a
            // non-literal metadata argument, which beats a literal string id.
            when {
                fileRuntime || rec.runtimeBlocked ->
                    localInvalid = Blocker.RUNTIME_ID
                rec.runtimeId != null -> {
                    processId = rec.runtimeId
                    idEntry = rec.runtimeEntry
                }
                rec.metadata != null &&
                    (rec.metadata !is JsValue.Obj ||
                        metaId == Lookup.Unknown ||
                        (metaId is Lookup.Present && metaIdValue == null)) ->
                    localInvalid = Blocker.METADATA_NOT_LITERAL
                metaId is Lookup.Present && metaIdValue != null -> {
                    processId = metaIdValue
                    // The id entry is kept only for literal metadata, so an id span is produced
                    // only where the id can be edited in place.
                    idEntry = if (literalMetadata) metaId.entry else null
                    // An empty string id gives no process id and an EMPTY_ID blocker instead.
                    if (processId == "") {
                        processId = null
                        localInvalid = Blocker.EMPTY_ID
                    }
                }
            }
            val title = titleBlocker(rec)

            // Checked in order: registration inside a function, then test-family each rows, then
            // the scope chain's blocker, then the project; a missing relative file or project name
            // without a project blocker falls back to JEST_CONFIG_UNKNOWN.
            val hashBlocker = when {
                scope.inFunction -> Blocker.REGISTERED_IN_FUNCTION
                call.each && call.family == Family.TEST -> Blocker.EACH_ROWS
                scope.chainBlocker != null -> scope.chainBlocker
                context.projectBlocker == null && context.relativeFile != null && context.projectName != null -> null
                else -> context.projectBlocker ?: Blocker.JEST_CONFIG_UNKNOWN
            }
            // The !! holds because a null hashBlocker needs both values; the parts run project,
            // file, scope chain, then name, such as [web, src/a.test.js, Cart, adds].
            val hashParts = if (hashBlocker == null && rec.name != null)
                listOf(context.projectName!!, context.relativeFile!!) + scope.chain + rec.name
            else null

            val metadataCaseIds = ArrayList<Long>()
            var caseSpan: TestScanner.AnnotationSpan? = null
            var unreadableCaseIds = false
            var caseIdsByName = false
            // A caseIds value that cannot be parsed, or an Unknown lookup, makes the ids
            // unreadable; a missing key adds nothing.
            when (val lookup = rec.metadata?.let { JsLiteral.lookup(it, "caseIds") }) {
                is Lookup.Present -> {
                    val parsed = caseIdList(lookup.entry.value)
                    if (parsed == null) unreadableCaseIds = true else {
                        metadataCaseIds.addAll(parsed)
                        caseIdsByName = !idListInPlace(lookup.entry.valueFrom, lookup.entry.valueTo)
                        if (literalMetadata) caseSpan = span(
                            tokens[lookup.entry.valueFrom].start,
                            tokens[lookup.entry.valueTo - 1].end,
                        )
                    }
                }
                Lookup.Unknown -> unreadableCaseIds = true
                else -> Unit
            }
            val caseIds = ArrayList<Long>(metadataCaseIds)
            val runtimeSpans = ArrayList<TestScanner.AnnotationSpan>()
            val callback = rec.callback
            // True when the callback body is a `{` block rather than an expression, because only a
            // block has a directive prologue to skip.
            val block = callback != null && JsLiteral.isPunct(tokens.getOrNull(callback.bodyFrom - 1), "{")
            // First token after the callback's directive prologue.
            val lead = if (callback == null) -1
            else if (block) prologueEnd(callback.bodyFrom, callback.bodyTo) else callback.bodyFrom
            // Runtime ids are appended in order, skipping duplicates: metadata [1, 2] plus runtime
            // [2, 3] gives caseIds [1, 2, 3], while metadataCaseIds stays [1, 2].
            val runtimeCases = rec.runtimeCases.map { runtime ->
                for (id in runtime.caseIds) {
                    if (!caseIds.contains(id)) caseIds.add(id)
                }
                val lookup = if (runtime.arg == null) null else JsLiteral.lookup(runtime.value, "caseIds")
                if (lookup is Lookup.Present) {
                    runtimeSpans.add(span(tokens[lookup.entry.valueFrom].start, tokens[lookup.entry.valueTo - 1].end))
                }
                // The last RuntimeCases flag is true when this call is the callback's first
                // statement after its prologue; lead is -1 without a callback, so it never equals
                // a token index.
                val close = runtime.call.argsClose
                RuntimeCases(
                    runtime.caseIds,
                    runtime.arg?.let { metadataOf(it, runtime.value) },
                    tokens[runtime.first].start,
                    // Include a trailing `;` on the same line.
                    if (JsLiteral.isPunct(tokens.getOrNull(close + 1), ";") && lineOf(close + 1) == lineOf(close))
                        tokens[close + 1].end
                    else tokens[close].end,
                    runtime.first == lead,
                )
            }
            val runtimeUnreadable = rec.runtimeCasesBlocked || fileRuntimeCases
            val titleLookup = rec.metadata?.let { JsLiteral.lookup(it, "title") }

            // The second Markers passed to ScannedTest below is empty, so only these markers carry
            // ids, spans and the blocker.
            val method = TestScanner.Markers(
                processId,
                localInvalid != null,
                caseIds,
                null,
                false,
                caseSpan,
                idEntry?.let { span(tokens[it.from].start, tokens[it.to - 1].end) },
                localInvalid,
                caseIdsOpaque = unreadableCaseIds || runtimeUnreadable,
                runtimeSpans = runtimeSpans,
            )
            val nameArg = rec.args.getOrNull(0)
            val nameToken = nameArg?.let { tokens[it.first] }
            // The name quote is copied from the first character of a string name token, otherwise
            // quote() supplies it; a present but non-literal metadata argument sets the flag that
            // follows the metadata.
            val jest = JestTest(
                call.family == Family.DOQA,
                call.base,
                call.modifiers,
                call.each,
                call.tagged,
                tokens[call.start].start,
                tokens[call.chainEnd - (if (call.each) 3 else 1)].end,
                nameArg?.let { tokens[it.first].start },
                nameArg?.let { tokens[it.second - 1].end },
                if (nameToken != null && nameToken.kind == JsTokenKind.STRING) nameToken.text.substring(0, 1) else quote(),
                tokens[call.argsClose].start,
                if (literalMetadata) metadataOf(metaArg!!, rec.metadata!!) else null,
                metaArg != null && !literalMetadata,
                unreadableCaseIds,
                caseIdsByName,
                rec.callbackParams,
                rec.wrapUnsafe,
                rec.runtimeId != null,
                metadataCaseIds,
                runtimeCases,
                runtimeUnreadable,
                bodyOf(rec.callback),
                doqaRoot()?.let { rec.bodyShadowed.contains(it) } ?: false,
                scope.chain,
                (((titleLookup as? Lookup.Present)?.entry?.value) as? JsValue.Str)?.value,
                lineOf(call.argsClose),
                context.relativeFile,
                if (context.projectBlocker == null) context.projectName else null,
            )
            // Without a recorded name, the name argument's source text is used with each
            // whitespace match replaced by one space, or "" when there is no argument.
            val name = rec.name
                ?: if (nameArg == null) "" else JsLexer.JS_WHITESPACE.replace(textOf(nameArg), " ")
            // Start and end line are the same, and the indent is the leading run of spaces and
            // tabs of the call's source line.
            return TestScanner.ScannedTest(
                name,
                scope.chain.joinToString(" "),
                line,
                line,
                sourceLine.takeWhile { character -> character == ' ' || character == '\t' },
                Framework.JEST,
                false,
                call.each,
                rec.name,
                title,
                hashBlocker,
                method,
                TestScanner.Markers(),
                hashParts,
                jest,
            )
        }
    }
}
