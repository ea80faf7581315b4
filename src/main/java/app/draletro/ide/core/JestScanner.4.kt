/*
 * Scans one JavaScript or TypeScript test source and reports its tests together with facts about
 * how doqa is imported. A Scan lexes the source once and keeps parallel arrays of tokens, bracket
 * matches and nesting depths. collectTopLevel runs first and fills bindings, the doqa names and
 * the file-wide runtime flags. Only after that, and only when the file is eligible, does walk
 * collect Rec and Describe entries. run then turns the records into tests and gathers import style
 * details into a JestFile.
 */
package app.draletro.ide.core

internal object JestScanner {

    /** Token spans of a function: its parameters, its body and where it ends. */
    private class FunctionParts(
        val paramsFrom: Int,
        val paramsTo: Int,
        val bodyFrom: Int,
        val bodyTo: Int,
        val end: Int,
    )

    /**
     * A doqa call under construction: the call, the scope it sits in, its
     * argument spans and its callback, plus the runtime state gathered for it.
     */
    private class Rec(
        val call: Call,
        val scope: Scope,
        val args: List<Pair<Int, Int>>,
        val name: String?,
        val metadata: JsValue?,
        val metaArg: Pair<Int, Int>?,
        val callbackParams: Boolean,
        val wrapUnsafe: Boolean,
        val callback: FunctionParts?,
        var bodyShadowed: Set<String>,
    ) {
        /**
         * These runtime fields start unset or empty and are filled after construction, unlike the
         * constructor values.
         */
        var runtimeId: String? = null
        var runtimeEntry: ObjectEntry? = null
        var runtimeBlocked = false
        val runtimeCases = ArrayList<RuntimeCall>()
        var runtimeCasesBlocked = false
    }

    /** A runtime case call: its case ids, argument span and value. */
    private class RuntimeCall(
        val call: Call,
        val caseIds: List<Long>,
        val arg: Pair<Int, Int>?,
        val value: JsValue,
        val first: Int,
    )

    /**
     * The per-file scan: a pre-pass over top-level imports, requires and
     * declarations, then a walk over the tokens that collects the test records.
     */
    private class Scan(
        private val source: String,
        private val context: Context,
    ) {
        /**
         * tokens, match and depth are indexed alike, so one index names the same token in all
         * three.
         */
        private val tokens: List<JsToken> = JsLexer.lex(source, context.jsx)
        private val match: IntArray = JsLexer.matchBrackets(tokens)
        private val depth: IntArray = JestProject.depthsOf(tokens, match)
        private val lines = LineIndex(source)
        /**
         * Maps a trusted top-level name to the token span of its declaration; the same map is
         * handed to reader, and entries removed at the end of collectTopLevel are removed from it
         * too.
         */
        private val bindings = HashMap<String, Pair<Int, Int>>()
        private val reader = JsLiteral.LiteralReader(tokens, match, bindings)
        /**
         * Starts with every JEST_GLOBALS name mapped to itself, in insertion order.
         */
        private val jestNames = LinkedHashMap<String, String>().apply {
            for (name in JEST_GLOBALS) put(name, name)
        }
        /**
         * doqaObjects holds names that are doqa itself, while doqaModules holds names whose .doqa
         * member is it; run falls back to the first module name plus ".doqa".
         */
        private val doqaObjects = ArrayList<String>()
        private val doqaModules = ArrayList<String>()
        private var jestApi = false
        /**
         * Stays -1 until an import or require statement is recorded.
         */
        private var lastImportLine = -1
        private var hasImport = false
        private var hasRequire = false
        private var fileRuntime = false
        private var fileRuntimeCases = false
        private val records = ArrayList<Rec>()
        private val describes = ArrayList<Describe>()

        fun run(): TestScanner.ScannedFile {
            collectTopLevel()
            // A file with no jest API use is walked only when it lies on a test path of a
            // configured project; otherwise tests and describes come back empty.
            val eligible = jestApi || (context.testPath && context.configured)
            if (eligible) {
                walk(0, tokens.size, Scope(emptyList(), null, false, null, -1, 0, setOf()))
            }
            val tests = if (eligible) records.map { toTest(it) } else emptyList()
            val anchor = importAnchorLine()
            // A substring test, so "ts", "tsx" and "mts" all give TypeScript, while "js" gives
            // JavaScript.
            val language = if (context.extension.contains("ts")) {
                TestScanner.Language.TYPESCRIPT
            } else {
                TestScanner.Language.JAVASCRIPT
            }
            // The semicolon flag is true when any depth-0 ";" appears anywhere in the file, not
            // only after imports.
            return TestScanner.ScannedFile(
                language = language,
                content = "",
                tests = tests,
                importAnchorPosition = anchor,
                emptyMap(),
                emptySet(),
                jestFile = JestFile(
                    content = source,
                    doqaObject = doqaObjects.firstOrNull()
                        ?: doqaModules.firstOrNull()?.let { "$it.doqa" },
                    doqaImportName = importName(),
                    importStyle = style(),
                    importQuote = quote(),
                    importStatementsEndWithSemicolon = tokens
                        .indices.any { depth[it] == 0 && JsLiteral.isPunct(tokens[it], ";") },
                    relativeFile = context.relativeFile,
                    framework = context.projectName,
                    projectBlocker = context.projectBlocker,
                    describes = if (eligible) describes.toList() else emptyList(),
                    indentations = lineDepths(),
                ),
            )
        }

        /** Pre-pass: shallow declarations are the only bindings the walker trusts. */
        private fun collectTopLevel() {
            var i = 0
            while (i < tokens.size) {
                // Nested tokens and tokens after "." or "?." are skipped, so obj.import or a.const
                // is never read as a keyword.
                if (depth[i] != 0 || i > 0 && (JsLiteral.isPunct(tokens[i - 1], ".") || JsLiteral.isPunct(tokens[i - 1], "?."))) {
                    i++
                    continue
                }
                val token = tokens[i]
                when {
                    // Excludes dynamic import(...) and import.meta.
                    JsLiteral.isName(token, "import") && !JsLiteral.isPunct(tokens.getOrNull(i + 1), "(") &&
                        !JsLiteral.isPunct(tokens.getOrNull(i + 1), ".") -> {
                        val end = JestProject.importEnd(tokens, i)
                        // end is treated as one past the statement, so for `import { a } from
                        // "m";` the module string sits at end - 2, and without the semicolon at
                        // end - 1.
                        val sourceIndex = if (JsLiteral.isPunct(tokens.getOrNull(end - 1), ";")) end - 2 else end - 1
                        val moduleToken = tokens.getOrNull(sourceIndex)
                        // sourceIndex > i keeps a statement with no module string after the
                        // keyword from being bound.
                        if (moduleToken?.kind == JsTokenKind.STRING && moduleToken.value != null && sourceIndex > i) {
                            bind(moduleToken.value, JestProject.namedImports(tokens, match, i + 1, sourceIndex))
                            hasImport = true
                            lastImportLine = lineOf(end - 1)
                        }
                        i = end
                    }
                    JsLiteral.isName(token, "const") || JsLiteral.isName(token, "let") ||
                        JsLiteral.isName(token, "var") -> {
                        val decl = JestProject.declarator(source, tokens, match, i + 1)
                        if (decl != null) {
                            val (target, nameIndex, endIndex) = decl
                            val callee = JestProject.requireOf(tokens, match, nameIndex, endIndex)
                            if (callee != null) {
                                // nameIndex + 1 is taken as the call's opening parenthesis, so
                                // parenIndex is its closing one.
                                val parenIndex = match[nameIndex + 1]
                                val propertyAccess = JsLiteral.isPunct(tokens.getOrNull(parenIndex + 1), ".")
                                // For `const x = require("m").foo;` parenIndex + 2 is foo and
                                // parenIndex + 3 is the end, giving member "foo"; a longer chain
                                // such as `.foo.bar` gives null.
                                val member = if (propertyAccess &&
                                    tokens.getOrNull(parenIndex + 2)?.kind == JsTokenKind.NAME &&
                                    parenIndex + 3 == endIndex
                                ) {
                                    tokens[parenIndex + 2].text
                                } else {
                                    null
                                }
                                when {
                                    // `const x = require("m")` binds "*" to x, and `const x =
                                    // require("m").foo` binds "foo" to x.
                                    target is JestProject.Target.Single ->
                                        bind(callee, listOf((if (member != null) member else "*") to target.name))
                                    member == null -> bind(callee, (target as JestProject.Target.Pattern).pairs)
                                    else -> (target as JestProject.Target.Pattern).pairs.forEach { shadow(it.second) }
                                }
                                hasRequire = true
                                // Records the line of the closing ";" when there is one, else the
                                // line of the declaration's last token.
                                lastImportLine = lineOf(
                                    if (JsLiteral.isPunct(tokens.getOrNull(endIndex), ";")) endIndex else endIndex - 1,
                                )
                            } else if (target is JestProject.Target.Single) {
                                // Other single declarations keep their span for later literal
                                // reading.
                                bindings[target.name] = nameIndex to endIndex
                                shadow(target.name)
                            } else {
                                (target as JestProject.Target.Pattern).pairs.forEach { shadow(it.second) }
                            }
                            i = endIndex
                        } else {
                            i++
                        }
                    }
                    JsLiteral.isName(token, "function") || JsLiteral.isName(token, "class") -> {
                        if (tokens.getOrNull(i + 1)?.kind == JsTokenKind.NAME) shadow(tokens[i + 1].text)
                        // Advances by one token only; the body that follows is nested and is
                        // passed over by the depth check.
                        i++
                    }
                    else -> i++
                }
            }
            // A binding that is reassigned anywhere in the file is no longer trusted.
            for (mutated in JsLiteral.mutatedNames(tokens, match)) bindings.remove(mutated)
            // A file-level alias of doqa or a read of doqa.metadata turns on
            // runtime metadata for the whole file.
            fileRuntime = metadataAliased()
            // Case-level runtime data starts from the same file-wide answer.
            fileRuntimeCases = fileRuntime
        }

        /** Whether doqa.metadata is read without a call, doqa is indexed, or doqa is assigned to another name. */
        private fun metadataAliased(): Boolean {
            for (i in tokens.indices) {
                // Member names such as x.doqa are not doqa references and are skipped.
                if (tokens[i].kind != JsTokenKind.NAME ||
                    JsLiteral.isPunct(tokens.getOrNull(i - 1), ".") || JsLiteral.isPunct(tokens.getOrNull(i - 1), "?.")
                ) {
                    continue
                }
                // Either a doqa object itself or the `.doqa` member of a doqa module.
                val last = when {
                    tokens[i].text in doqaObjects -> i
                    tokens[i].text in doqaModules &&
                        JsLiteral.isPunct(tokens.getOrNull(i + 1), ".") &&
                        JsLiteral.isName(tokens.getOrNull(i + 2), "doqa") -> i + 2
                    else -> continue
                }
                val member = tokens.getOrNull(last + 1)
                // `const m = doqa.metadata` returns true, while `doqa.metadata({...})` does not.
                if ((JsLiteral.isPunct(member, ".") || JsLiteral.isPunct(member, "?.")) &&
                    JsLiteral.isName(tokens.getOrNull(last + 2), "metadata") &&
                    !JsLiteral.isPunct(tokens.getOrNull(last + 3), "(")
                ) {
                    return true
                }
                // Any computed access such as doqa[key] counts.
                if (JsLiteral.isPunct(member, "[")) return true
                // `x = doqa` counts, but `x = doqa.foo` does not; the "=" is looked up before the
                // first token, even for the module.doqa form.
                if (JsLiteral.isPunct(tokens.getOrNull(i - 1), "=") &&
                    !JsLiteral.isPunct(member, ".") && !JsLiteral.isPunct(member, "?.")
                ) {
                    return true
                }
            }
            return false
        }

        /**
         * Picks a doqa name that is not already an identifier outside member access: "doqa" if
         * free, else "doqaTms", then "doqaTms2", "doqaTms3" and so on. For example, a file that
         * already uses doqa and doqaTms gets doqaTms2.
         */
        private fun importName(): String {
            val used = tokens.indices.filter {
                tokens[it].kind == JsTokenKind.NAME &&
                    !JsLiteral.isPunct(tokens.getOrNull(it - 1), ".") &&
                    !JsLiteral.isPunct(tokens.getOrNull(it - 1), "?.")
            }.map { tokens[it].text }.toSet()
            // The numbered sequence is endless and the used set is finite, so the search below
            // always ends.
            return if ("doqa" !in used) {
                "doqa"
            } else {
                (sequenceOf("doqaTms") + generateSequence(2) { it + 1 }.map { "doqaTms$it" }).first { it !in used }
            }
        }
    }

}
