/*
 * Discovers Jest tests in JS and TS sources by pairing each file with a Context and passing the
 * cleaned text to the scanner. A Context comes from one of two places: context resolves the file's
 * Jest project through JestProject and a PytestProject.FileSystem, while unknownContext knows only
 * a file name and a language. scan strips a BOM and unifies line endings before Scan runs, so any
 * source offsets refer to the cleaned text. The private regexes and name sets decide which
 * extensions, Jest globals, chain modifiers and id forms count.
 */
package app.draletro.ide.core

import app.draletro.ide.core.JsLiteral.isName
import app.draletro.ide.core.JsLiteral.isPunct
import kotlin.math.max

/**
 * JS / TS Jest test discovery: scans a test source for its `describe` blocks and test cases and
 * the `DOQA-###` ids attached to them.
 */
object JestScanner {

    /**
     * Per-file context: a path (null for [unknownContext]), whether JSX is legal for the extension,
     * the path relative to the project root, the project's name and blocker, whether [filePath]
     * lies on a test path, whether a Jest config file was found, whether the package is ESM, and
     * the file extension.
     */
    data class Context(
        val filePath: String?,
        val jsx: Boolean,
        val relativeFile: String?,
        val projectName: String?,
        val projectBlocker: Blocker?,
        val testPath: Boolean,
        val configured: Boolean,
        val esm: Boolean,
        val extension: String,
    )

    /** Extension-only context for a file without a path: no project knowledge, the language's
     *  default extension when [fileName] has none, and [Blocker.JEST_CONFIG_UNKNOWN] as the
     *  project blocker. */
    fun unknownContext(language: TestScanner.Language, fileName: String?): Context {
        /**
         * A null file name becomes empty and has no extension, so the language default is used:
         * null with TYPESCRIPT yields ".ts", while "spec.jsx" keeps ".jsx" and allows JSX.
         */
        val name = fileName.orEmpty()
        val extension = extensionOf(name).ifEmpty {
            if (language == TestScanner.Language.TYPESCRIPT) ".ts" else ".js"
        }
        return Context(
            filePath = null,
            jsx = jsxAllowed(extension),
            relativeFile = null,
            projectName = null,
            projectBlocker = Blocker.JEST_CONFIG_UNKNOWN,
            testPath = true,
            configured = true,
            esm = false,
            extension = extension,
        )
    }

    /**
     * Resolves the per-file [Context] for [filePath] from its Jest project: the path relative to
     * the project root, the project name and blocker, whether the path is a test path (any JS
     * source when the project has a custom match, else a default test location), whether a config
     * file exists, and whether the package is ESM.
     */
    fun context(filePath: String, boundary: String?, fs: PytestProject.FileSystem): Context {
        // The path is normalized once, and that same form feeds project resolution, the extension
        // lookup, the relative path and the ESM check.
        val path = PytestProject.normalize(filePath)
        val resolved = JestProject.resolve(path, boundary, fs)
        val extension = extensionOf(path)
        // When no project root is resolved, relativeFile stays null instead of falling back to the
        // full path.
        val relative = resolved.rootDir?.let { JestProject.relativePath(it, path) }
        return Context(
            filePath = path,
            // Plain .ts/.cts/.mts files have no JSX.
            jsx = jsxAllowed(extension),
            relativeFile = relative,
            projectName = resolved.projectName,
            projectBlocker = resolved.blocker,
            testPath = if (resolved.customMatch) JestProject.isJsSource(path)
            else JestProject.isDefaultTestPath(path),
            configured = resolved.configFile != null,
            esm = JestProject.isEsmPackage(path, boundary, fs),
            extension = extension,
        )
    }

    /** Convenience: build the [Context] for a path via [fs] and scan it in one step. */
    fun scanFile(text: String, filePath: String, boundary: String?, fs: PytestProject.FileSystem): TestScanner.ScannedFile =
        scan(text, context(filePath, boundary, fs))

    /** JS / TS source extensions, optionally `c`/`m`-prefixed and with a trailing `x`. */
    private val EXTENSION = Regex("""\.[cm]?[jt]sx?$""", RegexOption.IGNORE_CASE)

    /** Plain TypeScript extensions (`.ts`/`.cts`/`.mts`), where JSX is not allowed. */
    private val TS_EXTENSION = Regex("^\\.[cm]?ts$")

    /** The Jest globals that declare tests or describe blocks. */
    private val JEST_GLOBALS = listOf("test", "it", "xit", "xtest", "fit", "describe", "xdescribe", "fdescribe")

    /** The describe group heads. */
    private val DESCRIBES = setOf("describe", "xdescribe", "fdescribe")

    /** Chain modifiers that target a TEST CASE head (`it.skip`, `test.concurrent`, …). */
    private val TEST_MODIFIERS = setOf("only", "skip", "concurrent", "todo", "failing")
    /** Chain modifiers that target a DESCRIBE head. */
    private val DESCRIBE_MODIFIERS = setOf("only", "skip")
    private val DOQA_MODIFIERS = setOf("only", "skip", "concurrent")

    /** Control-flow statement heads; names that may precede `(...) {` without the brace being a method body. */
    private val CONTROL = setOf("if", "for", "while", "switch", "catch", "with", "case", "function")

    /**
     * Matches the prefix alone with either separator and needs no digits after it, unlike
     * ID_IN_TITLE.
     */
    private val DOQA_KEY = Regex("DOQA[-:]")
    private val ID_IN_TITLE = Regex("""(?:\[|@)DOQA[-:](\d+)]?""")
    /**
     * Checks the whole string, so "42" matches while "42a" and " 42" do not.
     */
    private val DIGITS = Regex("^\\d+$")

    /** An interpolation marker jest substitutes into a displayed title (`%i`,`%s`,`%#`,`$a`,`$b`),
     *  making the printed name differ from the source. */
    private val PLACEHOLDER = Regex("[%$]")

    /**
     * Has no IGNORE_CASE and matches both the plain and x-suffixed TypeScript forms, so it expects
     * lowercase input like that produced by extensionOf.
     */
    private val TS_OR_TSX = Regex("^\\.[cm]?tsx?$")

    private val HAZARD_KINDS = setOf(JsTokenKind.TEMPLATE, JsTokenKind.TEMPLATE_HEAD, JsTokenKind.REGEX, JsTokenKind.JSX)

    private val HAZARD_PUNCTS = setOf("(", "[", "+", "-", "/", "/=")

    /**
     * The match must end the path and may be in any case before it is lowercased:
     * "src/App.Test.TSX" gives ".tsx", and "data.json" gives no extension at all.
     */
    private fun extensionOf(path: String): String = EXTENSION.find(path)?.value?.lowercase().orEmpty()

    /**
     * TS_EXTENSION is case-sensitive, so this relies on extensionOf having lowercased the
     * extension: ".mts" forbids JSX, while ".tsx" and ".js" allow it.
     */
    private fun jsxAllowed(extension: String): Boolean = !TS_EXTENSION.matches(extension)

    /**
     * Strips a leading BOM, normalizes line endings to `\n`, and scans [text] with the resolved
     * [context].
     */
    fun scan(text: String, context: Context): TestScanner.ScannedFile {
        // "\r\n" must be replaced before a lone '\r'. In the reverse order each CRLF would become
        // two newlines, which would shift every later line and offset.
        val source = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        return Scan(source, context).run()
    }

    data class Entry(
        val key: String,
        val start: Int,
        val end: Int,
        val valueStart: Int,
        val valueEnd: Int,
    )

    data class Metadata(
        val start: Int,
        val end: Int,
        val entries: List<Entry>,
    )

    /** Case ids with their optional metadata and the source range they were found in. */
    data class RuntimeCases(
        val caseIds: List<Long>,
        val metadata: Metadata?,
        val start: Int,
        val end: Int,
        val leading: Boolean,
    )

    /*
     * Declares the record types for Jest test calls: JestTest describes one call through the positions
     * of its callee, name and end, plus flags, case ids, metadata and its title chain, and Body gives
     * the span of the call's callback body.
     */
    /**
     * Nullable fields such as nameStart, nameEnd, metadata, body and title let a test be recorded
     * without those parts.
     */
    data class JestTest(
        val doqa: Boolean,
        val base: String,
        val modifiers: List<String>,
        val each: Boolean,
        val taggedEach: Boolean,
        val calleeStart: Int,
        val calleeEnd: Int,
        val nameStart: Int?,
        val nameEnd: Int?,
        val quote: String,
        val callEnd: Int,
        val metadata: Metadata?,
        val metadataOpaque: Boolean,
        val caseIdsOpaque: Boolean,
        val caseIdsByName: Boolean,
        val callbackParams: Boolean,
        val wrapUnsafe: Boolean,
        val runtimeId: Boolean,
        val metadataCaseIds: List<Long>,
        val runtimeCases: List<RuntimeCases>,
        val runtimeCasesOpaque: Boolean,
        val body: Body?,
        val doqaShadowed: Boolean,
        val chain: List<String>,
        val title: String?,
        val endLine: Int,
        val relativeFile: String?,
        val projectName: String?,
    )

    /**
     * The nullable first, prologueEnd and arrowEnd fields may be absent for a given body.
     */
    data class Body(
        val block: Boolean,      // `{ ... }` body vs an expression body
        val start: Int,
        val end: Int,
        val first: Int?,
        val firstHazard: Boolean,
        val prologueEnd: Int?,
        val arrowEnd: Int?,
    )

    /*
     * Holds the data types of a Jest scanner. A JestFile result carries the source text, formatting
     * traits such as quote style and semicolons, a list of Describe records and a per-line depth list.
     * The private Scope, Call and FunctionParts types record positions in the source as integers, and
     * Family sorts calls into four kinds. Scope.nested returns a copy that is marked as inside a
     * function, with ownerDepth set to -1.
     */
    data class Describe(
        val chain: List<String>,
        /** Line of the describe call. */
        val line: Int,
        /** Line of the callback body. */
        val bodyLine: Int,
        /** Line where the body ends. */
        val endLine: Int,
        val blocked: Boolean,
        val depth: Int,
    )

    /**
     * The fields doqaCallee, relativeFile, projectName and projectBlocker are nullable, so any
     * reader must handle null; describes and lineDepths are never null.
     */
    data class JestFile(
        val source: String,
        val doqaCallee: String?,
        val importName: String,
        val style: String,
        val quote: String,
        val semicolons: Boolean,
        val relativeFile: String?,
        val projectName: String?,
        val projectBlocker: Blocker?,
        val describes: List<Describe>,
        /** Describe nesting depth per line. */
        val lineDepths: List<Int>,
    )

    /**
     * The describes that are open at one offset, outermost first.
     */
    private data class Scope(
        val chain: List<String>,
        val chainBlocker: Blocker?,
        val inFunction: Boolean,
        val owner: Rec?,
        val ownerDepth: Int,
        val ownerFrom: Int,
        /** Names bound in this scope that shadow the Jest globals. */
        val shadowed: Set<String>,
    ) {
        /** The scope inside a nested function: no owning depth. */
        fun nested(): Scope = copy(inFunction = true, ownerDepth = -1)
    }

    /**
     * Call.family keeps one of these four kinds for each call. METADATA is the doqa metadata call;
     * TEST covers every jest global whose member is not in DESCRIBES.
     */
    private enum class Family { TEST, DESCRIBE, DOQA, METADATA }

    /**
     * Start and chainEnd bound the name chain, argsOpen and argsClose bound the argument list, and
     * rowsFrom and rowsTo bound a row range.
     */
    private class Call(
        val start: Int,
        /** Index just past the call's name chain. */
        val chainEnd: Int,
        val family: Family,
        val base: String,
        val modifiers: List<String>,
        val each: Boolean,
        /** The callee is a tagged template. */
        val tagged: Boolean,
        val rowsFrom: Int,
        val rowsTo: Int,
        val argsOpen: Int,
        val argsClose: Int,
    )

    /**
     * The parameters and the body are each held as a from/to pair, and end is stored separately.
     * The parameters run from paramsFrom up to, but not including, paramsTo, and the body runs from
     * bodyFrom up to bodyTo. A walk resumes at end, which parameterlessReference compares with an
     * argument range's exclusive end. For a braced body, bodyTo is the closing brace and end is one
     * past it.
     */
    private class FunctionParts(
        /** Parameter list range. */
        val paramsFrom: Int,
        val paramsTo: Int,
        /** Function body range. */
        val bodyFrom: Int,
        val bodyTo: Int,
        val end: Int,
    )

    /*
     * Scans one JavaScript or TypeScript test source and reports its tests together with facts about
     * how doqa is imported. A Scan lexes the source once and keeps parallel arrays of tokens, bracket
     * matches and nesting depths. collectTopLevel runs first and fills bindings, the doqa names and
     * the file-wide runtime flags. Only after that, and only when the file is eligible, does walk
     * collect Rec and Describe entries. run then turns the records into tests and gathers import style
     * details into a JestFile.
     */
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
         * Starts with every JEST_GLOBALS name mapped to itself, in insertion order. Top-level
         * binding, local name to the Jest global it refers to; callAt looks up a path's root here,
         * so an aliased import resolves to its jest member.
         */
        private val jestNames = LinkedHashMap<String, String>().apply {
            for (name in JEST_GLOBALS) put(name, name)
        }
        /**
         * doqaObjects holds names that are doqa itself, while doqaModules holds names whose .doqa
         * member is it; run falls back to the first module name plus ".doqa". Roots accepted as
         * x.test / x.metadata and x.doqa.test / x.doqa.metadata: default or namespace imports.
         */
        private val doqaObjects = ArrayList<String>()
        private val doqaModules = ArrayList<String>()
        /** True once a Jest or doqa API import has been seen. */
        private var jestApi = false
        /**
         * Stays -1 until an import or require statement is recorded.
         */
        private var lastImportLine = -1
        private var hasImport = false
        private var hasRequire = false
        /**
         * When set, every test gets RUNTIME_ID as its local blocker, ahead of any runtime or
         * metadata id: a metadata id shows up with no owning test.
         */
        private var fileRuntime = false
        /**
         * When set, every test's runtime case ids count as unreadable, which also makes its case
         * ids opaque.
         */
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
                packageName = "",
                tests = tests,
                importAnchorLine = anchor,
                emptyMap(),
                emptySet(),
                jest = JestFile(
                    source = source,
                    doqaCallee = doqaObjects.firstOrNull()
                        ?: doqaModules.firstOrNull()?.let { "$it.doqa" },
                    importName = importName(),
                    style = style(),
                    quote = quote(),
                    semicolons = tokens
                        .indices.any { depth[it] == 0 && JsLiteral.isPunct(tokens[it], ";") },
                    relativeFile = context.relativeFile,
                    projectName = context.projectName,
                    projectBlocker = context.projectBlocker,
                    describes = if (eligible) describes.toList() else emptyList(),
                    lineDepths = lineDepths(),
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

    /*
     * Scans tokenized JavaScript or TypeScript source for Jest and doqa API calls, tracking which
     * local names still refer to that API. Scan holds the token list with each token's bracket partner
     * and depth. bind records import bindings into shared name tables, and shadow removes a name from
     * the Jest globals table. walk descends into function, arrow and method bodies, giving each body a
     * Scope whose shadowed set grows by the names that declared collects, and passes candidate calls
     * to callAt and handle. lineDepths and commentAcross separately derive a brace depth for each
     * source line.
     */
    /** Brace depth at each line start, or -1 where the line starts inside a token or a comment. */
    private fun lineDepths(): List<Int> {
      val t = tokens
      val out = ArrayList<Int>(lines.count)
      var k = 0
      repeat(lines.count) { n ->
        val start = lines.startOf(n)
        // k only moves forward, so every line is matched to its tokens in a single pass. k stops
        // at the first token that starts at or after the line start.
        while (k < t.size && t[k].start < start) k++
        val codeBefore = (if (k > 0) t[k - 1].end else 0).let { it <= start && !commentAcross(it, start) }
        out +=
          if (!codeBefore) {
            -1
          } else if (k < t.size) {
            // A line that starts by closing a bracket or a template sits at its opener's depth.
            val closer =
              t[k].kind == JsTokenKind.TEMPLATE_TAIL ||
                (t[k].kind == JsTokenKind.PUNCT && t[k].text == ")" || (t[k].kind == JsTokenKind.PUNCT && t[k].text == "]") || (t[k].kind == JsTokenKind.PUNCT && t[k].text == "}"))
            // Example: a line opening with a matched `}` whose token depth is 2 gets 3. An
            // unmatched closer keeps its own depth.
            depth[k] + (if (closer && match[k] >= 0) 1 else 0)
          } else {
            // A line past the last token takes that token's depth, or 0 in a file with no tokens.
            if (t.isNotEmpty()) depth[t.size - 1] else 0
          }
      }
      return out
    }

    /** True when a block comment opened between the two offsets does not close before `to`. */
    private fun commentAcross(from: Int, to: Int): Boolean {
      var i = from
      while (i < to) {
        if (source.startsWith("//", i)) {
          i = source.indexOf('\n', i).let { if (it < 0) source.length else it + 1 }
        } else if (source.startsWith("/*", i)) {
          val end = source.indexOf("*/", i + 2)
          if (end < 0 || end + 2 > to) {
            return true
          }
          i = end + 2
        } else {
          i++
        }
      }
      return false
    }

    /** Record each binding of one import. */
    private fun bind(module: String, pairs: List<Pair<String, String>>) {
      for ((imported, local) in pairs) {
        if (local.isEmpty()) continue // side-effect import
        when {
          // A doqa module binding shadows any Jest global of the same name. Only `doqa` and
          // default or namespace imports are recorded.
          module in JestProject.DOQA_JEST_MODULES -> {
            jestApi = true
            shadow(local)
            when (imported) {
              "doqa" -> doqaObjects += local
              "default", "*" -> doqaModules += local
            }
          }
          module == "@jest/globals" -> {
            jestApi = true
            shadow(local)
            // Shadowing first and then re-adding maps a pair such as imported `it`, local `check`
            // to check → it. An import name outside JEST_GLOBALS is left only shadowed.
            if (imported in JEST_GLOBALS) jestNames[local] = imported
          }
          else ->
            // Every other import is a real value that shadows the global within
            // this file's top-level scope.
            shadow(local).also { if (imported == "doqa") doqaObjects += local }
        }
      }
    }

    /** A later binding of the name ends its reading as a Jest global. */
    private fun shadow(local: String) {
      jestNames.remove(local)
    }

    /**
     * Walk one scope range. Every declaration's body is visited exactly once
     * through a child scope, so a nested parameter is never read in its parent.
     */
    private fun walk(from: Int, to: Int, scope: Scope) {
      val t = tokens
      var i = from
      while (i < to) {
        val token = t[i]
        // member is true after `.` or `?.`, so property names are never read as declarations or
        // calls.
        val member = i > 0 && (isPunct(t[i - 1], ".") || isPunct(t[i - 1], "?."))
        // `value.function = 1`, a property literally named function, is a use
        // of nothing; reading one as a declaration would walk off the line into
        // an unrelated parameter list.
        if (isName(token, "function") && !member) {
          val parts = functionParts(i, to)
          if (parts != null) {
            // The body gets a nested scope holding its parameters and body declarations. The walk
            // then resumes at end, so the outer scope never revisits the body.
            walk(
              parts.bodyFrom,
              parts.bodyTo,
              inner(scope.nested(), parts.paramsFrom, parts.paramsTo, parts.bodyFrom, parts.bodyTo),
            )
            i = parts.end
            continue
          }
        }
        if (isPunct(token, "=>")) {
          val (paramsFrom, paramsTo) = arrowParams(i)
          // A block body needs a brace partner after the arrow. Its declarations and parameters
          // form the inner scope, and scanning resumes after the closing brace.
          if (isPunct(t.getOrNull(i + 1), "{") && match[i + 1] > i) {
            walk(i + 2, match[i + 1], inner(scope.nested(), paramsFrom, paramsTo, i + 2, match[i + 1]))
            i = match[i + 1] + 1
            continue
          }
          val end = JsLiteral.statementEnd(source, t, match, i + 1, to)
          // An expression body passes an empty body range, so only the parameters are added to the
          // scope.
          walk(i + 1, end, inner(scope.nested(), paramsFrom, paramsTo, i + 1, i + 1))
          // Resume past the consumed body: re-walking it at this scope would
          // resolve its calls outside the arrow's parameters.
          i = max(end, i + 1)
          continue
        }
        if (isPunct(token, "{") && match[i] > i && isMethodBody(i)) {
          // For a method, the parameters are the tokens inside the parenthesis that closes just
          // before the brace.
          walk(i + 1, match[i], inner(scope.nested(), match[i - 1] + 1, i - 1, i + 1, match[i]))
          i = match[i] + 1
          continue
        }
        if (token.kind == JsTokenKind.NAME && !member) {
          val call = callAt(i, to, scope)
          if (call != null) {
            handle(call, scope)
            // Resume past the call's arguments, which handle() has taken care of.
            i = call.argsClose + 1
            continue
          }
        }
        i++
      }
    }

    /** True when the brace opens a body after `name(...)` or after type parameters `<T>(...)`. */
    private fun isMethodBody(brace: Int): Boolean {
      val close = brace - 1
      // Example: `run(x) {` is a method body, while `if (x) {` and `catch (e) {` are not, because
      // their keyword is in CONTROL.
      if (!isPunct(tokens.getOrNull(close), ")") || match[close] < 0) return false
      val before = tokens.getOrNull(match[close] - 1) ?: return false
      // The token before the open paren names the method, or closes its type parameters.
      return (before.kind == JsTokenKind.NAME && before.text !in CONTROL) ||
        isPunct(before, ">")
    }

    /**
     * Parameter-token range for one arrow; an empty range at the arrow when no
     * parameter list is found.
     */
    private fun arrowParams(arrow: Int): Pair<Int, Int> {
      val t = tokens
      if (isPunct(t.getOrNull(arrow - 1), ")") && match[arrow - 1] >= 0) {
        // For `(a, b) =>` the range is the tokens between the parentheses.
        return (match[arrow - 1] + 1) to (arrow - 1)
      }
      // A bare parameter precedes the arrow directly. A `:` before that name
      // makes it a return type annotation instead.
      val head = t.getOrNull(arrow - 1)
      if (head?.kind == JsTokenKind.NAME && !isPunct(t.getOrNull(arrow - 2), ":")) {
        // For `x =>` the range is the single name.
        return (arrow - 1) to arrow
      }
      // Typed parameters are followed by a return type, so the list is the
      // paren that a backward walk reaches with nothing else on this
      // statement between it and the arrow.
      var j = arrow - 1
      // The backward search looks at most 32 tokens back, so a longer return type leaves an empty
      // range.
      while (j >= max(0, arrow - 32)) {
        // Example: for `(a: string): Promise<T> =>` the walk passes over the return type and
        // reaches `)` at the arrow's depth. Since `:` follows that `)`, the range is `a: string`.
        if (isPunct(t[j], ")") && depth[j] == depth[arrow] && match[j] >= 0) {
          return if (isPunct(t.getOrNull(j + 1), ":")) {
            (match[j] + 1) to j
          } else {
            // A `)` at this depth without `:` after it, such as the end of a call, means there is
            // no parameter list.
            arrow to arrow
          }
        }
        if (isPunct(t[j], ";") || isPunct(t[j], "{") || isPunct(t[j], "}")) {
          break
        }
        j--
      }
      return arrow to arrow
    }

    /** One extra scope layer when the declaration binds anything; else the parent, shared. */
    private fun inner(scope: Scope, paramsFrom: Int, paramsTo: Int, bodyFrom: Int, bodyTo: Int): Scope {
      val names = declared(paramsFrom, paramsTo, bodyFrom, bodyTo)
      // When nothing is declared, the parent itself is returned with no copy. Otherwise the copy's
      // shadowed set is the parent's set plus the new names.
      return if (names.isEmpty()) scope else scope.copy(shadowed = scope.shadowed + names)
    }

    /** Every name a parameter list and a body range declare. */
    private fun declared(paramsFrom: Int, paramsTo: Int, bodyFrom: Int, bodyTo: Int): List<String> {
      val t = tokens
      val names = mutableListOf<String>()

      // A name at this level after a separator, or a slot inside a destructuring
      // pattern, so `{ count: n }` binds `n` and not `count`.
      fun collect(last: Int, atDepth: Int) {
        var k = paramsFrom
        while (k < last) {
          if (t[k].kind == JsTokenKind.NAME) {
            // A name at the list's own depth counts only when it opens the list or follows `,` or
            // `...`. This skips type annotations after `:` and default values after `=`.
            val first = depth[k] == atDepth && (k == paramsFrom || isPunct(t.getOrNull(k - 1), ",") || isPunct(t.getOrNull(k - 1), "..."))
            val bound = depth[k] > atDepth && patternName(k)
            if (first || bound) {
              names += t[k].text
            }
          }
          k++
        }
      }
      if (paramsFrom < paramsTo) {
        // The list's depth is taken from its first token.
        collect(paramsTo, depth[paramsFrom])
      }
      if (bodyFrom < bodyTo) {
        // Only tokens at the depth of the body's first token are scanned, so declarations inside
        // nested blocks are not added here.
        val bodyDepth = depth[bodyFrom]
        var k = bodyFrom
        while (k < bodyTo) {
          // Names after `.` or `?.` are excluded, so `obj.let` or `x.class` is not taken as a
          // declarator.
          if (depth[k] == bodyDepth && t[k].kind == JsTokenKind.NAME && !isPunct(t.getOrNull(k - 1), ".") && !isPunct(t.getOrNull(k - 1), "?.")) {
            when (t[k].text) {
              "let", "var", "const" -> {
                val after = t.getOrNull(k + 1)
                if (after?.kind == JsTokenKind.NAME) {
                  // Only the first name after the keyword is taken. For `const a = 1` that name is
                  // a.
                  names += after.text
                } else if ((isPunct(after, "{") || isPunct(after, "[")) && match[k + 1] > k + 1) {
                  // Every slot of the destructuring pattern.
                  val end = match[k + 1]
                  var p = k + 2
                  while (p < end) {
                    // Example: `const [first, ...rest] = list` adds first and rest.
                    if (t[p].kind == JsTokenKind.NAME && patternName(p)) names += t[p].text
                    p++
                  }
                }
              }
              "class", "function" -> {
                // A generator's `*` is not the name it is in front of.
                val atName = if (isPunct(t.getOrNull(k + 1), "*")) k + 2 else k + 1
                val declared = t.getOrNull(atName)
                // Example: `function* gen` adds gen, and `class Page` adds Page.
                if (declared?.kind == JsTokenKind.NAME) names += declared.text
              }
            }
          }
          k++
        }
      }
      return names
    }

    /** A name that destructuring binds rather than reads: it ends a slot in a binder. */
    private fun patternName(k: Int): Boolean {
      val before = tokens.getOrNull(k - 1)
      val after = tokens.getOrNull(k + 1)
      // Both neighbours must fit. `[a, b]` binds a and b, but in `{ count: n }` count is followed
      // by `:`, so it is not bound.
      return (isPunct(before, "{") || isPunct(before, ",") || isPunct(before, "[") || isPunct(before, "...") || isPunct(before, ":")) &&
        (isPunct(after, ",") || isPunct(after, "}") || isPunct(after, "]") || isPunct(after, "="))
    }

    /** Parameter and body ranges of the function or arrow starting at `at`, or null. */
    private fun functionParts(at: Int, limit: Int): FunctionParts? {
      val t = tokens
      var i = at
      // The `i + 1 < limit` check keeps the modifier's successor inside the range.
      if (isName(t.getOrNull(i), "async") && i + 1 < limit) {
        // `async` is a modifier before `function`, an arrow's parameters, or its
        // type parameters. `async => 1` is an arrow whose parameter is `async`.
        val arrowHead = t.getOrNull(i + 1)?.kind == JsTokenKind.NAME || (typescript() && isPunct(t.getOrNull(i + 1), "<")) // TSX generic arrow after a modifier.
        // Example: in `async => 1` the next token is `=>`, so async stays as the parameter name.
        if (isName(t.getOrNull(i + 1), "function") || isPunct(t.getOrNull(i + 1), "(") || arrowHead) i++
      }
      var paramsFrom: Int
      var paramsTo: Int
      var arrow: Int
      if (isName(t.getOrNull(i), "function")) {
        i++
        if (isPunct(t.getOrNull(i), "*")) i++
        if (t.getOrNull(i)?.kind == JsTokenKind.NAME) i++
        if (!isPunct(t.getOrNull(i), "(") || match[i] < 0) return null
        paramsFrom = i + 1
        paramsTo = match[i]
        // The body is the first `{` after the `)`.
        var j = paramsTo + 1
        // The body brace must lie before limit and be matched, or the function is rejected with
        // null.
        while (j < limit && !isPunct(t[j], "{")) j++
        if (j >= limit || match[j] < 0) return null
        return FunctionParts(paramsFrom, paramsTo, j + 1, match[j], match[j] + 1)
      }
      // A TypeScript arrow may carry type parameters before its parameters:
      // `const wrap = async <T>(value: T) => value`.
      if (typescript() && isPunct(t.getOrNull(i), "<")) {
        // The type parameters must end right before `(`. Otherwise the tokens are not an arrow,
        // and null is returned.
        i = typeArgumentsEnd(i, limit)
        if (i < 0 || !isPunct(t.getOrNull(i), "(")) return null
      }
      // arrow: a bare identifier parameter, or `(params)` with an optional
      // return type skipped before the `=>`.
      if (isPunct(t.getOrNull(i), "(") && match[i] > i) {
        paramsFrom = i + 1
        paramsTo = match[i]
        arrow = paramsTo + 1
        // With a return type annotation, arrow advances to the first `=>` it finds, which may
        // reach limit.
        if (isPunct(t.getOrNull(arrow), ":")) {
          while (arrow < limit && !isPunct(t[arrow], "=>")) {
            arrow++
          }
        }
      } else if (t.getOrNull(i)?.kind == JsTokenKind.NAME) {
        paramsFrom = i
        paramsTo = i + 1
        arrow = i + 1
      } else {
        return null
      }
      // Every arrow path must land on `=>` inside limit.
      if (!isPunct(t.getOrNull(arrow), "=>") || arrow >= limit) return null
      return if (isPunct(t.getOrNull(arrow + 1), "{") && match[arrow + 1] > arrow) {
        FunctionParts(paramsFrom, paramsTo, arrow + 2, match[arrow + 1], match[arrow + 1] + 1)
      } else {
        val end = JsLiteral.statementEnd(source, t, match, arrow + 1, limit)
        FunctionParts(paramsFrom, paramsTo, arrow + 1, end, end)
      }
    }

    // True for extensions such as ts and tsx. This enables parsing of generic type parameters.
    private fun typescript() = context.extension.contains("ts")

    // Returns the index just after the `>` run that closes the type arguments opened at `at`.
    // Returns -1 when the arguments overclose, hit `;`, or run past limit.
    private fun typeArgumentsEnd(at: Int, limit: Int): Int {
      val t = tokens
      var depth = 0
      var k = at
      while (k < limit) {
        val token = t[k++]
        if (token.kind != JsTokenKind.PUNCT) continue
        when {
          // A run of `<` or `>` lexed as one token counts once per character, so `>>` closes two
          // levels.
          token.text.all { it == '<' } -> depth += token.text.length
          token.text.all { it == '>' } -> {
            depth -= token.text.length
            // Example: for `<Map<K, V>>(` the depth goes 1, 2, then 0 at `>>`, so the result is
            // the index of `(`.
            if (depth <= 0) return if (depth == 0) k else -1
          }

          token.text == ";" -> return -1

          // Any other matched opener, such as a `(` or `{` inside a type, is skipped whole to its
          // partner.
          match[k - 1] > k - 1 -> k = match[k - 1] + 1

          else -> Unit
        }
      }
      return -1
    }

    /*
     * Finds jest and doqa test, describe and metadata calls in a tokenised JavaScript or TypeScript
     * source and records what they declare. callAt turns a dotted name path into a Call, after
     * checking the root binding, the modifiers, any each rows and the shape of the argument list.
     * handle then sends the Call to describe, test or runtimeMetadata by family. describe and test
     * build an inner Scope for the callback and run walk over its body, so nested calls are found the
     * same way. Results build up in Scan's records, describes and file-level flags.
     */
        /**
         * Example: test.only.each([[1]])("t", fn) gives path [test, only, each], family TEST,
         * modifiers [only] and each true. The rows are taken from the first parentheses and the
         * arguments from the second. Returns null on any shape it cannot accept.
         */
        private fun callAt(at: Int, limit: Int, scope: Scope): Call? {
            val toks = tokens
            // A local that shadows the bare global changes what the call means.
            if (toks[at].text in scope.shadowed) return null
            val path = ArrayList<String>()
            var j = at
            // Collects a.b.c. j ends one past the last name, which is where rows or arguments must
            // begin.
            while (j < limit && toks[j].kind == JsTokenKind.NAME) {
                path.add(toks[j].text)
                if (JsLiteral.isPunct(toks.getOrNull(j + 1), ".") && toks.getOrNull(j + 2)?.kind == JsTokenKind.NAME) {
                    j += 2
                    continue
                }
                j++
                break
            }
            // at must be a NAME token, or path is empty here.
            val root = path[0]
            val global = jestNames[root]
            val family: Family
            val base: String
            val rest: List<String>
            if (global != null) {
                family = if (global in DESCRIBES) Family.DESCRIBE else Family.TEST
                base = global
                rest = path.drop(1)
            } else if (root in doqaObjects && path.size > 1) {
                // The family is chosen before any other member is rejected, so x.foo(...) still
                // returns null.
                family = if (path[1] == "metadata") Family.METADATA else Family.DOQA
                if (path[1] != "test" && path[1] != "metadata") return null
                base = "test"
                rest = path.drop(2)
            } else if (root in doqaModules && path.getOrNull(1) == "doqa" && path.size > 2) {
                family = if (path[2] == "metadata") Family.METADATA else Family.DOQA
                if (path[2] != "test" && path[2] != "metadata") return null
                base = "test"
                rest = path.drop(3)
            } else return null

            // Metadata takes no modifiers and cannot be an each call.
            if (family == Family.METADATA && rest.isNotEmpty()) return null
            val each = rest.isNotEmpty() && rest.last() == "each"
            val modifiers = if (each) rest.dropLast(1) else rest
            val allowed = when (family) {
                Family.DESCRIBE -> DESCRIBE_MODIFIERS
                Family.DOQA -> DOQA_MODIFIERS
                else -> TEST_MODIFIERS
            }
            if (modifiers.any { it !in allowed } || (each && family == Family.METADATA)) return null

            var rowsFrom = -1
            var rowsTo = -1
            var tagged = false
            var open = j
            if (each) {
                // Skips TypeScript type arguments as in test.each<Row>(...). A negative result
                // means they could not be closed.
                val r = if (typescript() && JsLiteral.isPunct(toks.getOrNull(j), "<")) typeArgumentsEnd(j, limit) else j
                if (r < 0) return null
                val after = toks.getOrNull(r)
                when {
                    // Rows inside parentheses, with the arguments in the following pair.
                    JsLiteral.isPunct(after, "(") && match[r] > r -> {
                        rowsFrom = r + 1
                        rowsTo = match[r]
                        open = match[r] + 1
                    }
                    // A template with no substitutions is a single token, so the rows span just
                    // that token.
                    after?.kind == JsTokenKind.TEMPLATE -> {
                        tagged = true; rowsFrom = r; rowsTo = r + 1; open = r + 1
                    }
                    // A template with substitutions runs from its head to the partner that match
                    // records.
                    after?.kind == JsTokenKind.TEMPLATE_HEAD && match[r] > r -> {
                        tagged = true; rowsFrom = r; rowsTo = match[r] + 1; open = match[r] + 1
                    }
                    else -> return null
                }
            }
            // match holds each bracket's partner index, negative when unmatched. The argument list
            // must close before limit.
            if (!JsLiteral.isPunct(toks.getOrNull(open), "(") || match[open] < 0 || match[open] >= limit) return null
            val after = toks.getOrNull(match[open] + 1)
            // A brace after the list means a method definition like test() {}. A colon means a key
            // or a return type, except where a preceding '?' makes it a ternary branch.
            if (JsLiteral.isPunct(after, "{") || (JsLiteral.isPunct(after, ":") && !JsLiteral.isPunct(toks.getOrNull(at - 1), "?"))) {
                return null
            }
            return Call(at, j, family, base, modifiers, each, tagged, rowsFrom, rowsTo, open, match[open])
        }

        private fun handle(call: Call, scope: Scope) {
            // Each argument comes back as a token range inside the parentheses.
            val args = JsLiteral.splitArgs(tokens, match, call.argsOpen + 1, call.argsClose)
            when (call.family) {
                Family.DESCRIBE -> describe(call, args, scope)
                Family.METADATA -> runtimeMetadata(call, args, scope)
                else -> test(call, args, scope)
            }
        }

        /**
         * The label falls back to the raw source text of the first argument. Each rows or a
         * non-literal title mark the chain as dynamic unless an outer blocker already applies.
         * Without a function second argument nothing is recorded or walked.
         */
        private fun describe(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val title = args.getOrNull(0)?.let { literalString(it) }
            val label = title ?: args.getOrNull(0)?.let { textOf(it) } ?: ""
            val blocker = scope.chainBlocker
                ?: if (call.each) Blocker.EACH_ROWS else if (title == null) Blocker.DESCRIBE_NOT_LITERAL else null
            val callback = args.getOrNull(1)?.let { functionParts(it.first, it.second) } ?: return
            val inner = inner(scope.copy(chain = scope.chain + label, chainBlocker = blocker),
                callback.paramsFrom, callback.paramsTo, callback.bodyFrom, callback.bodyTo)
            // Only block bodies get a Describe. An arrow whose body is an expression is walked but
            // not recorded, and nesting is the depth of the opening brace plus one.
            val block = JsLiteral.isPunct(tokens.getOrNull(callback.bodyFrom - 1), "{")
            if (block) {
                describes.add(
                    Describe(
                        chain = inner.chain,
                        line = lineOf(call.start),
                        bodyLine = lineOf(callback.bodyFrom - 1),
                        endLine = lineOf(callback.bodyTo),
                        blocked = blocker != null,
                        depth = depth[callback.bodyFrom - 1] + 1,
                    )
                )
            }
            walk(callback.bodyFrom, callback.bodyTo, inner)
        }

        /**
         * For doqa the layout is (title, meta, fn) or (title, fn, timeout). With after =
         * [{id:"x"}, () => {}], the first is not a function and the second is not a single number,
         * so meta gets the object and fnArg gets the arrow.
         */
        private fun test(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val toks = tokens
            val title = args.getOrNull(0)?.let { literalString(it) }
            var meta: Pair<Int, Int>? = null
            var fnArg: Pair<Int, Int>? = null
            val after = args.drop(1)
            if (call.family == Family.DOQA && after.isNotEmpty()) {
                val second = after.getOrNull(1)
                val firstFunction = JsLiteral.isFunctionStart(toks, after[0].first, after[0].second, match)
                val secondTimeout = second != null && second.second - second.first == 1 && toks[second.first].kind == JsTokenKind.NUMBER
                if (after.size == 1 || firstFunction || secondTimeout) {
                    fnArg = after[0]
                } else {
                    meta = after[0]; fnArg = after.getOrNull(1)
                }
            } else if (after.isNotEmpty()) {
                fnArg = after[0]
            }
            // In TypeScript a leading '<' starts a generic function; take everything up to the closing parenthesis.
            if (fnArg != null && typescript() && JsLiteral.isPunct(toks[fnArg.first], "<")) {
                // This range also takes in any later arguments, such as a timeout.
                fnArg = fnArg.first to call.argsClose
            }
            val callback = fnArg?.let { functionParts(it.first, it.second) }
            val metaValue = meta?.let { reader.read(it.first, it.second) }
            // True for callbacks such as (done) => ..., whose parameter range is non-empty.
            val hasParams = callback != null && callback.paramsTo > callback.paramsFrom
            // The argument is neither an inline function nor a name bound to one parameterless
            // function.
            val unresolved = callback == null && fnArg != null && !parameterlessReference(fnArg)
            val rec = Rec(call, scope, args, title, metaValue, meta, hasParams, unresolved, callback, scope.shadowed)
            records.add(rec)
            if (callback != null) {
                // ownerDepth is the depth at the first body token, or -1 past the end.
                // runtimeMetadata compares against it to tell direct body statements apart.
                val inner = inner(
                    scope.copy(inFunction = true, owner = rec,
                        ownerDepth = if (callback.bodyFrom < depth.size) depth[callback.bodyFrom] else -1,
                        ownerFrom = callback.bodyFrom),
                    callback.paramsFrom, callback.paramsTo, callback.bodyFrom, callback.bodyTo,
                )
                // Stored after inner is built, so the record sees the names its callback
                // parameters and body shadow.
                rec.bodyShadowed = inner.shadowed
                walk(callback.bodyFrom, callback.bodyTo, inner)
            }
        }

        /**
         * Accepts only a single NAME token. A binding wins when there is one. Otherwise the name
         * needs exactly one function or function* declaration not preceded by '.', so two
         * declarations of the same name give false.
         */
        private fun parameterlessReference(range: Pair<Int, Int>): Boolean {
            val toks = tokens
            if (range.second - range.first != 1 || toks[range.first].kind != JsTokenKind.NAME) return false
            val name = toks[range.first].text
            bindings[name]?.let { found ->
                val parts = functionParts(found.first, found.second)
                // The binding must be just the function, so something like f() + 1 fails the end
                // check.
                return parts != null && parts.end == found.second && takesNoParameters(parts)
            }
            val declarations = (0 until toks.size).filter {
                JsLiteral.isName(toks[it], "function")
                    && !JsLiteral.isPunct(toks.getOrNull(it - 1), ".")
                    && JsLiteral.isName(toks.getOrNull(if (JsLiteral.isPunct(toks.getOrNull(it + 1), "*")) it + 2 else it + 1), name)
            }
            // Parsing starts at the keyword and may run to the last token.
            return declarations.size == 1 && takesNoParameters(functionParts(declarations[0], toks.size))
        }

        /**
         * Direct means the call sits at the owning body's own depth and starts a statement.
         * caseIds are handled before id, so they count even when id is absent. An empty id string
         * is ignored.
         */
        private fun runtimeMetadata(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val value = args.getOrNull(0)?.let { reader.read(it.first, it.second) } ?: JsValue.Unknown
            val ownerRec = scope.owner
            val direct = ownerRec != null && scope.ownerDepth >= 0 && depth[call.start] == scope.ownerDepth
                && statementStart(call.start, scope.ownerFrom)
            runtimeCaseIds(call, args, value, scope, direct)
            val id = JsLiteral.lookup(value, "id")
            if (id == Lookup.Absent) return
            // Null for anything but a present string, such as a computed or non-string id.
            val literal = ((id as? Lookup.Present)?.entry?.value as? JsValue.Str)?.value
            if (literal == "") return
            when {
                ownerRec != null && direct && literal != null -> {
                    ownerRec.runtimeId = literal
                    // The entry is kept only when the argument is an inline object literal, so it
                    // refers to tokens in place.
                    ownerRec.runtimeEntry = if (id is Lookup.Present && JsLiteral.isPunct(tokens[args[0].first], "{")) id.entry else null
                }
                ownerRec != null -> ownerRec.runtimeBlocked = true
                else -> fileRuntime = true
            }
        }

        /**
         * Reachable also requires that no return or throw at the owner's depth comes before the
         * call. Other present, absent or unknown cases set the owner's or the file's blocked flag.
         */
        private fun runtimeCaseIds(call: Call, args: List<Pair<Int, Int>>, value: JsValue, scope: Scope, direct: Boolean) {
            val ownerRec = scope.owner
            val cases = JsLiteral.lookup(value, "caseIds")
            if (cases == Lookup.Absent) return
            val ids = (cases as? Lookup.Present)?.let { caseIdList(it.entry.value) }
            val reachable = ownerRec != null && direct && !exitBefore(scope.ownerFrom, call.start, scope.ownerDepth)
            if (ownerRec != null && reachable && ids != null) {
                val argument = args[0]
                // Stores the argument range only when it is exactly one object literal whose
                // caseIds value is a plain number array.
                val inPlace = JsLiteral.isPunct(tokens[argument.first], "{")
                    && match[argument.first] == argument.second - 1
                    && cases is Lookup.Present
                    && idListInPlace(cases.entry.valueFrom, cases.entry.valueTo)
                ownerRec.runtimeCases.add(
                    RuntimeCall(call, ids, if (inPlace) argument else null, value,
                        if (JsLiteral.isName(tokens.getOrNull(call.start - 1), "await")) call.start - 1 else call.start)
                )
            } else if (ownerRec != null) {
                ownerRec.runtimeCasesBlocked = true
            } else {
                fileRuntimeCases = true
            }
        }

        /**
         * Only tokens at exactly the given depth count, so a return inside a nested block or
         * callback does not. Property names such as x.return or x?.throw are excluded.
         */
        private fun exitBefore(from: Int, at: Int, depth: Int): Boolean {
            val toks = tokens
            for (k in from until at) {
                if (this.depth[k] == depth && (JsLiteral.isName(toks[k], "return") || JsLiteral.isName(toks[k], "throw"))
                    && !JsLiteral.isPunct(toks.getOrNull(k - 1), ".") && !JsLiteral.isPunct(toks.getOrNull(k - 1), "?.")
                ) return true
            }
            return false
        }

        /**
         * [1, 2, 3] and [] pass. [1, x] and [-1] fail, since the minus sign is punctuation other
         * than a comma.
         */
        private fun idListInPlace(from: Int, to: Int): Boolean {
            val toks = tokens
            if (!JsLiteral.isPunct(toks.getOrNull(from), "[") || match[from] != to - 1) return false
            for (k in from + 1 until to - 1) {
                if (toks[k].kind != JsTokenKind.NUMBER && !JsLiteral.isPunct(toks[k], ",")) return false
            }
            return true
        }

        /**
         * Skips leading string statements such as "use strict"; and returns the index of the first
         * token after them. With "a" + b the string is an expression, and its own index is
         * returned.
         */
        private fun prologueEnd(from: Int, to: Int): Int {
            val toks = tokens
            var i = from
            while (i < to && toks[i].kind == JsTokenKind.STRING) {
                val next = i + 1
                if (next >= to) return to
                if (JsLiteral.isPunct(toks[next], ";")) {
                    i = next + 1
                    continue
                }
                val kind = toks[next].kind
                val continues = kind == JsTokenKind.PUNCT || kind == JsTokenKind.TEMPLATE
                    || kind == JsTokenKind.TEMPLATE_HEAD || kind == JsTokenKind.REGEX
                    || JsLiteral.isName(toks[next], "in") || JsLiteral.isName(toks[next], "instanceof")
                // Without a semicolon, a string only stays a directive if the next token is on a
                // later line and does not continue the expression.
                if (lineOf(next) <= lineOf(i) || continues) return i
                i = next
            }
            return i
        }

    /*
     * Turns each recorded Jest call into a scanned test, working over a token list and a match array
     * that maps an opening bracket to its closing token. Scan holds the file's context, tokens and
     * match table, plus two file-wide flags that mark every test's runtime id or runtime case ids as
     * unreadable. toTest resolves a process id or the blocker that prevents one, a hash blocker or
     * hash parts, and case ids merged from metadata and runtime calls with their spans. It then packs
     * these, along with a Jest-specific record, into a ScannedTest.
     */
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
                caseIdsUnknown = unreadableCaseIds || runtimeUnreadable,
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

        /** 0-based line of the token at [index]; the file's end past the last token. */
        private fun lineOf(index: Int): Int = lines.lineOf(tokens.getOrNull(index)?.start ?: source.length)

        /** The text of 0-based [line] without its line break. */
        private fun lineText(line: Int): String {
            val end = if (line + 1 < lines.count) lines.startOf(line + 1) - 1 else source.length
            return source.substring(lines.startOf(line), end)
        }

        /** The source text of a token range with an exclusive end; empty for an empty range. */
        private fun textOf(range: Pair<Int, Int>): String =
            if (range.first >= range.second) "" else source.substring(tokens[range.first].start, tokens[range.second - 1].end)

        /** The value of a range that is one plain string or template token, else null. */
        private fun literalString(range: Pair<Int, Int>): String? {
            val token = tokens.getOrNull(range.first) ?: return null
            if (range.second - range.first != 1) return null
            return if (token.kind == JsTokenKind.STRING || token.kind == JsTokenKind.TEMPLATE) token.value else null
        }

        /** A function that takes no parameters, so doqa.test can call it as it is. */
        private fun takesNoParameters(parts: FunctionParts?): Boolean =
            parts != null && parts.paramsTo <= parts.paramsFrom

        /** A closed array of plain integers as case ids; null when the value cannot be read so. */
        private fun caseIdList(value: JsValue): List<Long>? {
            if (value !is JsValue.Arr || value.open) return null
            return value.items.map { item ->
                (item as? JsValue.Num)?.text?.takeIf { DIGITS.matches(it) }?.toLongOrNull() ?: return null
            }
        }

        /** The lines of the source range [start, end) with the text before it on its first line and after it on its last. */
        private fun span(start: Int, end: Int): TestScanner.AnnotationSpan {
            val line = lines.lineOf(start)
            val endLine = lines.lineOf(max(start, end - 1))
            return TestScanner.AnnotationSpan(
                line,
                endLine,
                source.substring(lines.startOf(line), start),
                lineText(endLine).substring(end - lines.startOf(endLine)),
            )
        }

        /** The object literal at [arg] as source offsets: its braces and each entry with its value. */
        private fun metadataOf(arg: Pair<Int, Int>, value: JsValue): Metadata = Metadata(
            tokens[arg.first].start,
            tokens[arg.second - 1].end,
            (value as? JsValue.Obj)?.entries.orEmpty().map {
                Entry(it.key, tokens[it.from].start, tokens[it.to - 1].end, tokens[it.valueFrom].start, tokens[it.valueTo - 1].end)
            },
        )

        /**
         * The callback body as source offsets. A block runs from its `{` to one past its `}`, with
         * the end of its directive prologue and its first statement; an expression body keeps the
         * end of its `=>`.
         */
        private fun bodyOf(parts: FunctionParts?): Body? {
            if (parts == null) return null
            val open = tokens.getOrNull(parts.bodyFrom - 1)
            if (!isPunct(open, "{")) {
                if (parts.bodyFrom >= parts.bodyTo) return null
                return Body(
                    false, tokens[parts.bodyFrom].start, tokens[parts.bodyTo - 1].end, null, false, null,
                    if (isPunct(open, "=>")) open!!.end else null,
                )
            }
            val lead = prologueEnd(parts.bodyFrom, parts.bodyTo)
            val first = if (lead < parts.bodyTo) tokens[lead] else null
            return Body(
                true,
                open!!.start,
                tokens[parts.bodyTo].end,
                first?.start,
                first != null && (first.kind in HAZARD_KINDS || first.kind == JsTokenKind.PUNCT && first.text in HAZARD_PUNCTS),
                if (lead > parts.bodyFrom) tokens[lead - 1].end else null,
                null,
            )
        }

        /** The local name doqa calls start from: a doqa object, else a doqa module; null without either. */
        private fun doqaRoot(): String? = doqaObjects.firstOrNull() ?: doqaModules.firstOrNull()

        /** The quote of the file's first string literal, or a single quote when it has none. */
        private fun quote(): String =
            tokens.firstOrNull { it.kind == JsTokenKind.STRING }?.text?.substring(0, 1) ?: "'"

        /**
         * "esm" when a new import should be an import statement, "cjs" for a require: the file's own
         * imports or requires decide, then the extension, then the package type.
         */
        private fun style(): String = when {
            hasImport -> "esm"
            hasRequire -> "cjs"
            context.extension.startsWith(".m") -> "esm"
            context.extension.startsWith(".c") -> "cjs"
            TS_OR_TSX.matches(context.extension) || context.esm -> "esm"
            else -> "cjs"
        }

        /** The line a new import goes on: after the last import or require, else after a shebang and the directive prologue. */
        private fun importAnchorLine(): Int {
            if (lastImportLine >= 0) return lastImportLine + 1
            val lead = prologueEnd(0, tokens.size)
            return if (lead > 0) lineOf(lead - 1) + 1 else if (source.startsWith("#!")) 1 else 0
        }

        /**
         * Why the test's name is no usable title: NAME_NOT_LITERAL when it is not a literal, and
         * PARAM_ID_IN_NAME when each rows with a DOQA key fill a placeholder of the title.
         */
        private fun titleBlocker(rec: Rec): Blocker? {
            val name = rec.name ?: return Blocker.NAME_NOT_LITERAL
            val call = rec.call
            val rowsId = call.rowsFrom >= 0 && DOQA_KEY.containsMatchIn(textOf(call.rowsFrom to call.rowsTo))
            return if (call.each && PLACEHOLDER.containsMatchIn(name) && rowsId) Blocker.PARAM_ID_IN_NAME else null
        }
    }

}
