/*
 * Removes leading and trailing characters that JsLexer.isJsSpace accepts; all-space input gives an
 * empty string.
 */
package app.draletro.ide.core

import app.draletro.ide.core.JsLiteral.LiteralReader
import app.draletro.ide.core.JsLiteral.isName
import app.draletro.ide.core.JsLiteral.isPunct

fun jsTrim(value: String): String {
    var start = 0
    var end = value.length
    while (start < end && JsLexer.isJsSpace(value[start])) start++
    while (end > start && JsLexer.isJsSpace(value[end - 1])) end--
    return value.substring(start, end)
}

/*
 * Finds the Jest project a test file belongs to by reading Jest configs as static data, never by
 * running them, and supplies the path and naming helpers that go with it. resolve walks up from
 * the file and picks the single config in the nearest directory that has one. projectOf reads that
 * config through readConfig, which lexes the source and tracks module-level imports, declarations
 * and the export. It then hands the exported expression to LiteralReader. The resulting object
 * literal yields rootDir, whether testMatch or testRegex is set, and a project name taken from
 * withDoqa options, a properties file or displayName. Anything outside literal data ends in a
 * Blocker rather than a guess, and all file access goes through the injected
 * PytestProject.FileSystem.
 */

/**
 * Jest project resolution for a selected test file.
 *
 * This is **not** a config interpreter. Configs are parsed **as data**:
 * literals, object/array literals, module-level bindings and a
 * `withDoqa(...)` wrapper imported from [DOQA_JEST_MODULES]. Anything that
 * cannot be read as data becomes unknown and surfaces as a [Blocker].
 *
 * The resolver walks up from the selected test file to the **nearest**
 * directory holding a config. A `package.json` counts as a config only when it
 * has a top-level `jest` key; more than one config in that directory is
 * ambiguous.
 *
 * Pure Kotlin over injected file reads.
 */
object JestProject {

    /** The Jest config file names probed in each directory, in lookup order. */
    val CONFIG_NAMES = listOf(
        "jest.config.js",
        "jest.config.ts",
        "jest.config.mjs",
        "jest.config.cjs",
        "jest.config.mts",
        "jest.config.cts",
        "jest.config.json",
    )

    /** The modules whose `withDoqa` export wraps a config. */
    val DOQA_JEST_MODULES = setOf("@doqa-tms/jest", "@doqa-tms/jest/jest")

    /**
     * The Jest project a file belongs to, or the [blocker] that keeps it from
     * being resolved. [customMatch] is set when the config sets `testMatch` or
     * `testRegex`.
     */
    data class Project(
        val configFile: String?,
        val rootDir: String?,
        val projectName: String?,
        val blocker: Blocker?,
        val customMatch: Boolean,
    )

    /**
     * Resolve the Jest project for [filePath]. Walks the ancestors of the file
     * up to [boundary]; the nearest directory holding a config decides.
     */
    fun resolve(
        filePath: String,
        boundary: String?,
        fs: PytestProject.FileSystem,
    ): Project {
        // The walk starts from the file's own directory, not the file, so a config beside the test
        // file is found first.
        val fileDir = PytestProject.parentOf(PytestProject.normalize(filePath))
        // The limit is normalized so it compares equal to the directories produced by parentOf.
        // The walk stops after checking the limit directory. With a null boundary, or one that is
        // not an ancestor, it goes on until parentOf yields null.
        val limit = boundary?.let { PytestProject.normalize(it) }
        var dir: String? = fileDir
        while (dir != null) {
            val current: String = dir
            // Configs are collected in CONFIG_NAMES order, and a qualifying package.json is added
            // last. So configs[0] in the ambiguous case is the earliest listed name present.
            val configs = CONFIG_NAMES.map { joinPath(current, it) }.filter { fs.isFile(it) }.toMutableList()
            // A package.json counts only when it has a top-level `jest` key.
            val packageJson = joinPath(dir, "package.json")
            if (fs.isFile(packageJson) && hasJestKey(fs.readText(packageJson))) configs.add(packageJson)
            // Ambiguity is judged only in the nearest directory. Once a lower directory holds a
            // config, nothing higher up is consulted.
            if (configs.size > 1) {
                // Several configs in one directory: none of them is trusted.
                return Project(configs[0], null, null, Blocker.JEST_CONFIG_AMBIGUOUS, false)
            }
            if (configs.size == 1) return projectOf(configs[0], dir, fs)
            // For /repo/app/src/a.test.ts with boundary /repo, the directories tried are
            // /repo/app/src, /repo/app and /repo, and then the loop ends.
            dir = if (dir == limit) null else PytestProject.parentOf(dir)
        }
        // No directory up to the limit held a config, so no config file is named.
        return Project(null, null, null, Blocker.JEST_CONFIG_UNKNOWN, false)
    }

    /** Read one nearest config file into its project record. */
    private fun projectOf(
        configFile: String,
        dir: String,
        fs: PytestProject.FileSystem,
    ): Project {
        // An unreadable config file is reported with the same blocker as one that cannot be read
        // as a literal.
        val source = fs.readText(configFile) ?: return blocked(configFile, Blocker.JEST_CONFIG_NOT_LITERAL)
        // withDoqaOptions is null unless the export was a registered withDoqa(config, options)
        // call.
        val (config, withDoqaOptions) = readConfig(source, configFile)
        if (config !is JsValue.Obj) {
            // Only an object literal can be read as a config.
            return blocked(configFile, Blocker.JEST_CONFIG_NOT_LITERAL)
        }
        // Any lookup result other than Absent sets the flag, so a testMatch whose value cannot be
        // read still counts as custom. The flag is carried on every blocked result that follows.
        val customMatch = JsLiteral.lookup(config, "testMatch") != Lookup.Absent ||
            JsLiteral.lookup(config, "testRegex") != Lookup.Absent

        // ── projects[]: not supported ────────────────────────────────────────
        var rootDir = dir
        // This is checked before rootDir. A readable projects key blocks with JEST_PROJECTS, and
        // one the reader cannot decide about blocks as not literal.
        when (val projects = JsLiteral.lookup(config, "projects")) {
            is Lookup.Unknown -> return blocked(configFile, Blocker.JEST_CONFIG_NOT_LITERAL, customMatch)
            is Lookup.Present -> return blocked(configFile, Blocker.JEST_PROJECTS, customMatch)
            Lookup.Absent -> Unit
        }

        // ── rootDir (defaults to the config's directory) + projectName ───────
        when (val root = JsLiteral.lookup(config, "rootDir")) {
            Lookup.Absent -> Unit
            is Lookup.Unknown -> return blocked(configFile, Blocker.JEST_CONFIG_NOT_LITERAL, customMatch)
            is Lookup.Present -> {
                // Only a string rootDir is accepted, and it is resolved against the config's
                // directory. For example, rootDir "../src" in /repo/app/jest.config.js gives
                // /repo/src.
                val value = root.entry?.value
                if (value is JsValue.Str) {
                    rootDir = resolvePath(dir, value.value)
                } else {
                    return blocked(configFile, Blocker.JEST_ROOTDIR_NOT_LITERAL, customMatch)
                }
            }
        }
        // The name is looked up last, and a blocked name discards the rootDir already worked out.
        return when (val name = projectNameOf(config, withDoqaOptions, dir, fs)) {
            is Name.Value -> Project(configFile, rootDir, name.name, null, customMatch)
            is Name.Blocked -> Project(configFile, null, null, name.blocker, customMatch)
        }
    }

    /**
     * The outcome of the name lookup: a name, which may be empty for the default project, or the
     * Blocker that stopped it.
     */
    private sealed class Name {
        data class Value(
            val name: String,
        ) : Name()

        data class Blocked(
            val blocker: Blocker,
        ) : Name()
    }

    /**
     * The project name: the withDoqa options' `projectName`, else `projectName`
     * in the properties file (`doqa.properties` beside the config unless the
     * options' `config` names another), else the config's `displayName`.
     */
    private fun projectNameOf(
        config: JsValue.Obj,
        withDoqaOptions: JsValue?,
        dir: String,
        fs: PytestProject.FileSystem,
    ): Name {
        // Every unreadable step in this method returns this one blocker.
        val notLiteral = Name.Blocked(Blocker.JEST_PROJECT_NAME_NOT_LITERAL)
        var propertiesPath = joinPath(dir, "doqa.properties")
        // Options that exist but are not an object literal block the name. When optionsProjectName
        // returns non-null, either a name or a block, the options decide outright.
        if (withDoqaOptions != null) {
            if (withDoqaOptions !is JsValue.Obj) return notLiteral
            optionsProjectName(withDoqaOptions)?.let { return it }
            // `config` names the properties file.
            when (val entry = JsLiteral.lookup(withDoqaOptions, "config")) {
                is Lookup.Unknown -> return notLiteral
                is Lookup.Present -> {
                    val value = entry.entry?.value
                    if (value is JsValue.Str) {
                        // The properties path is relative to the config's directory. For example,
                        // config: "conf/doqa.properties" beside /repo/app/jest.config.js reads
                        // /repo/app/conf/doqa.properties.
                        propertiesPath = resolvePath(dir, value.value)
                    } else {
                        return notLiteral
                    }
                }

                Lookup.Absent -> Unit
            }
        }
        // A missing or unreadable properties file reads as null and falls through to displayName.
        // So does a file without a usable projectName line.
        propertiesProjectName(fs.readText(propertiesPath))?.let { return Name.Value(it) }
        // displayName may be a string, or an object whose name entry is the project name. An
        // object without a name entry also gives the default project.
        return when (val entry = JsLiteral.lookup(config, "displayName")) {
            // No displayName names the default project.
            Lookup.Absent -> Name.Value("")
            is Lookup.Present -> {
                when (val value = entry.entry?.value) {
                    is JsValue.Str -> Name.Value(value.value)
                    is JsValue.Obj -> {
                        when (val name = JsLiteral.lookup(value, "name")) {
                            Lookup.Absent -> Name.Value("")
                            is Lookup.Present ->
                                (name.entry?.value as? JsValue.Str)?.let { Name.Value(it.value) } ?: notLiteral

                            is Lookup.Unknown -> notLiteral
                        }
                    }

                    else -> notLiteral
                }
            }

            Lookup.Unknown -> notLiteral
        }
    }

    /** A setting left as an unexpanded `$VAR` / `${VAR}` reference. */
    private val UNEXPANDED = Regex("""^\$\{?[A-Za-z_][A-Za-z0-9_]*\}?$""")

    /**
     * Returns a name, a block, or null, and null means the options leave the choice to the
     * properties file and displayName.
     */
    private fun optionsProjectName(options: JsValue.Obj): Name? {
        // The last occurrence of each key wins.
        val latest = LinkedHashMap<String, ObjectEntry>()
        // A later duplicate of a key replaces the entry, but the key keeps its first position in
        // the map's iteration order.
        options.entries.forEach { latest[it.key] = it }
        var programmed: String? = null
        // Keys are compared after squash, so projectName, project_name and PROJECT-NAME all count.
        // When several spellings appear, a later usable one overrides an earlier one.
        for ((key, entry) in latest) {
            if (squash(key) != "projectname") continue
            val value = entry.value
            // An entry the reader is not certain about blocks, even if an earlier spelling already
            // gave a name.
            if (!entry.certain) return Name.Blocked(Blocker.JEST_PROJECT_NAME_NOT_LITERAL)
            // An explicit undefined or null is treated as not set and skipped.
            if (value is JsValue.Word && (value.text == "undefined" || value.text == "null")) continue
            if (value !is JsValue.Str) return Name.Blocked(Blocker.JEST_PROJECT_NAME_NOT_LITERAL)
            // An empty or unexpanded string keeps whatever an earlier spelling supplied.
            programmed = settingValue(value.value) ?: programmed
        }
        if (programmed != null) return Name.Value(programmed)
        // Open options may hold a name that cannot be read; closed options
        // without one leave the decision to the other sources.
        return if (options.open) Name.Blocked(Blocker.JEST_PROJECT_NAME_NOT_LITERAL) else null
    }

    /** Lowercase with `-` and `_` removed. */
    private fun squash(key: String): String = key.lowercase().replace("-", "").replace("_", "")

    /** A written setting value that is used — empty and unexpanded values are no value. */
    private fun settingValue(raw: String): String? {
        // The raw value is trimmed with jsTrim before testing. For example, " ${NAME} " trims to
        // ${NAME}, matches UNEXPANDED and yields null, while " api " yields api.
        val value = jsTrim(raw)
        return value.takeIf { it.isNotEmpty() && !UNEXPANDED.matches(it) }
    }

    /** The last usable `projectName` setting of a `.properties` text. */
    fun propertiesProjectName(text: String?): String? {
        // Null text stands for a file that could not be read, and it gives no name.
        if (text == null) return null
        var name: String? = null
        // Lines are split on LF with an optional CR, so a lone CR stays inside the line and
        // propertiesEntry rejects it.
        for (line in text.split(Regex("\r?\n"))) {
            // Blank lines, comments and lines without a separator are skipped.
            val (key, value) = propertiesEntry(line) ?: continue
            if (squash(key) != "projectname") continue
            // A later line without a usable value keeps the earlier one.
            settingValue(value)?.let { name = it }
        }
        return name
    }

    /**
     * Reads one key=value or key:value line. It returns null for a blank line, a comment starting
     * with # or !, a line starting with a separator, or a key with no separator after it.
     */
    private fun propertiesEntry(line: String): Pair<String, String>? {
        var i = 0
        while (i < line.length && JsLexer.isJsSpace(line[i])) {
            i++
        }
        if (i >= line.length || line[i] == '#' || line[i] == '!' || line[i] == '=' || line[i] == ':') return null
        val keyStart = i
        // The key ends at the first space or separator. So "project name=x" gives the key project,
        // finds n instead of a separator, and returns null.
        while (i < line.length && !JsLexer.isJsSpace(line[i]) && line[i] != '=' && line[i] != ':') i++
        val key = line.substring(keyStart, i)
        while (i < line.length && JsLexer.isJsSpace(line[i])) {
            i++
        }
        if (i >= line.length || (line[i] != '=' && line[i] != ':')) return null
        // Exactly one separator is consumed, and spaces on both sides of it are dropped. Trailing
        // spaces stay in the value for settingValue to trim, so "  projectName = api" gives
        // (projectName, api).
        i++
        while (i < line.length && JsLexer.isJsSpace(line[i])) {
            i++
        }
        // A value holding another line terminator is not taken.
        var end = i
        // The scan looks for CR, U+2028 or U+2029 anywhere in the value. Finding one leaves end
        // short of the line length, which rejects the whole line.
        while (end < line.length && line[end] != '\r' && line[end] != '\u2028' && line[end] != '\u2029') end++
        if (end != line.length) return null
        return key to line.substring(i)
    }

    /**
     * A package.json counts as a Jest config only if it reads as an object literal with a
     * top-level jest entry. Null text or any other shape answers false.
     */
    private fun hasJestKey(text: String?): Boolean {
        if (text == null) return false
        val source = stripBom(text)
        val tokens = JsLexer.lex(source, false)
        // An empty binding map is enough here because JSON holds no names to resolve.
        val value = LiteralReader(tokens, JsLexer.matchBrackets(tokens), emptyMap()).read(0, tokens.size)
        return value is JsValue.Obj && value.entries.any { it.key == "jest" }
    }

    // ── The literal reader ───────────────────────────────────────────────────

    /** A config value and the options passed beside it to `withDoqa`. */
    data class ConfigRead(
        val config: JsValue,
        val options: JsValue?,
    )

    /**
     * Parses one config file as data. Module-level imports, declarations and
     * the export (`module.exports =`, `export default`, `export =`) are
     * interpreted; a `withDoqa(config, options)` call imported from
     * [DOQA_JEST_MODULES] is unwrapped. A file that touches the exports in any
     * other way reads as unknown.
     */
    fun readConfig(
        text: String,
        configFile: String,
    ): ConfigRead {
        /**
         * The BOM is dropped, and CRLF or a lone CR becomes LF before lexing.
         */
        val source = stripBom(text).replace(Regex("""\r\n?"""), "\n")
        val tokens = JsLexer.lex(source, false)
        val match = JsLexer.matchBrackets(tokens)
        /**
         * Only the last path segment decides the JSON branch, so any file named package.json is
         * read through its jest key.
         */
        val fileName = configFile.substring(configFile.lastIndexOf('/') + 1)
        if (fileName.endsWith(".json")) {
            // A JSON config is read whole as data.
            val whole = LiteralReader(tokens, match, emptyMap()).read(0, tokens.size)
            // The jest value of package.json is the config, and without a readable jest key the
            // config is unknown. JSON configs never carry withDoqa options.
            return if (fileName == "package.json") {
                val jest = JsLiteral.lookup(whole, "jest")
                ConfigRead(
                    if (jest is Lookup.Present) jest.entry.value else JsValue.Unknown,
                    null,
                )
            } else {
                ConfigRead(whole, null)
            }
        }
        /**
         * bindings maps a declared name to its initializer's token range. registration holds the
         * local names that stand for withDoqa. export is the token range of the exported
         * expression.
         */
        val bindings = HashMap<String, Pair<Int, Int>>()
        val registration = HashSet<String>()
        var export: Pair<Int, Int>? = null

        // Only tokens at bracket depth 0 are module-level statements.
        val depth = depthsOf(tokens, match)
        var i = 0
        while (i < tokens.size) {
            // Nested tokens and property names such as x.import are not statements. Skipping them
            // keeps a const inside a function or object from being read as a module binding.
            if (depth[i] != 0 || (i > 0 && isPunct(tokens[i - 1], "."))) {
                i++
                continue
            }
            val token = tokens[i]
            // import( and import. are a dynamic import and import.meta, not import statements.
            if (token.kind == JsTokenKind.NAME && token.text == "import" &&
                !isPunct(tokens.getOrNull(i + 1), "(") && !isPunct(tokens.getOrNull(i + 1), ".")
            ) {
                val end = importEnd(tokens, i)
                // The module specifier is the last token before an optional `;`.
                val moduleIndex = if (isPunct(tokens.getOrNull(end - 1), ";")) end - 2 else end - 1
                val module = tokens.getOrNull(moduleIndex)?.value
                // Only a string specifier naming a Doqa module registers names. For import {
                // withDoqa as wd } from '@doqa-tms/jest', registration gets wd.
                if (tokens.getOrNull(moduleIndex)?.kind == JsTokenKind.STRING && module != null &&
                    module in DOQA_JEST_MODULES
                ) {
                    for ((imported, local) in namedImports(tokens, match, i + 1, moduleIndex)) {
                        if (imported == "withDoqa") registration.add(local)
                    }
                }
                i = end
                continue
            }
            // A declaration that declarator cannot read is skipped one token at a time, so
            // scanning resumes inside it.
            if (token.kind == JsTokenKind.NAME && (token.text == "const" || token.text == "let" || token.text == "var")) {
                val declaration = declarator(source, tokens, match, i + 1) ?: run {
                    i++
                    continue
                }
                val (target, init, end) = declaration
                // A plain name binds to its initializer range, and a later declaration of the same
                // name replaces it. A destructuring pattern matters only when it destructures
                // require of a Doqa module, as in const { withDoqa: wd } =
                // require('@doqa-tms/jest').
                when (target) {
                    is Target.Single -> bindings[target.name] = init to end

                    is Target.Pattern ->
                        if (requireOf(tokens, match, init, end) in DOQA_JEST_MODULES) {
                            for ((imported, local) in target.pairs) if (imported == "withDoqa") {
                                registration.add(
                                    local,
                                )
                            }
                        }
                }
                i = end
                continue
            }
            // module.exports =, export default and export = each record the expression after them.
            // A later export statement overwrites an earlier one.
            if (isName(token, "module") && isPunct(tokens.getOrNull(i + 1), ".") &&
                isName(tokens.getOrNull(i + 2), "exports") && isPunct(tokens.getOrNull(i + 3), "=")
            ) {
                val end = JsLiteral.statementEnd(source, tokens, match, i + 4, tokens.size)
                export = i + 4 to end
                i = end
                continue
            }
            if (isName(token, "export") &&
                (isName(tokens.getOrNull(i + 1), "default") || isPunct(tokens.getOrNull(i + 1), "="))
            ) {
                val end = JsLiteral.statementEnd(source, tokens, match, i + 2, tokens.size)
                export = i + 2 to end
                i = end
                continue
            }
            i++
        }
        /**
         * Without an export there is no config to read.
         */
        val (exportStart, exportEnd) = export ?: return ConfigRead(JsValue.Unknown, null)
        /**
         * Any other touch of the exports, such as module.exports.x = … or exports.x = …, could
         * change the final value. In that case the whole config reads as unknown.
         */
        if (exportsTouched(tokens, depth)) return ConfigRead(JsValue.Unknown, null)
        // A name assigned after its declaration is not bound to its initializer.
        for (name in JsLiteral.mutatedNames(tokens, match)) bindings.remove(name)
        /**
         * LiteralReader resolves names in the export through the remaining bindings. So
         * module.exports = config reads the object literal bound to config.
         */
        val value = LiteralReader(tokens, match, bindings).read(exportStart, exportEnd)
        /**
         * A call to a registered withDoqa local is unwrapped. Its first argument is the config, or
         * an empty object when it has none. Its second is the options, or null when absent.
         */
        if (value is JsValue.Call && value.callee in registration) {
            return ConfigRead(value.args.getOrNull(0) ?: JsValue.Obj(emptyList(), false, 0, 0), value.args.getOrNull(1))
        }
        return ConfigRead(value, null)
    }

    /**
     * Whether the exports are touched other than by a top-level
     * `module.exports =` or an `exports:` object key.
     */
    private fun exportsTouched(
        tokens: List<JsToken>,
        depth: IntArray,
    ): Boolean {
        // Property names after . or ?. are skipped. A module.exports below top level, or one not
        // followed directly by =, counts as a touch.
        for (i in tokens.indices) {
            if (tokens[i].kind != JsTokenKind.NAME ||
                isPunct(tokens.getOrNull(i - 1), ".") || isPunct(tokens.getOrNull(i - 1), "?.")
            ) {
                continue
            }
            if (isName(tokens[i], "module") && isPunct(tokens.getOrNull(i + 1), ".") &&
                isName(tokens.getOrNull(i + 2), "exports")
            ) {
                // The exports token of module.exports is preceded by a dot, so the bare-exports
                // branch never sees it.
                if (depth[i] != 0 || !isPunct(tokens.getOrNull(i + 3), "=")) return true
            } else if (isName(tokens[i], "exports") &&
                (
                    !isPunct(tokens.getOrNull(i - 1), "{") && !isPunct(tokens.getOrNull(i - 1), ",") ||
                        !isPunct(tokens.getOrNull(i + 1), ":")
                    )
            ) {
                // A bare exports counts unless it is an object key, preceded by { or , and
                // followed by :. So { exports: 1 } passes, but exports.x = 1 returns true.
                return true
            }
        }
        return false
    }

    /**
     * What a declaration binds: a single name, or the (key, local) pairs of an object
     * destructuring pattern.
     */
    sealed class Target {
        data class Single(
            val name: String,
        ) : Target()

        data class Pattern(
            val pairs: List<Pair<String, String>>,
        ) : Target()
    }

    /** The bracket depth before each token; a template tail closes like a bracket. */
    fun depthsOf(
        tokens: List<JsToken>,
        match: IntArray,
    ): IntArray {
        val depths = IntArray(tokens.size)
        var depth = 0
        for (i in tokens.indices) {
            val token = tokens[i]
            val closes = token.kind == JsTokenKind.TEMPLATE_TAIL ||
                token.kind == JsTokenKind.PUNCT && (token.text == ")" || token.text == "]" || token.text == "}")
            // A closer is counted before its depth is recorded, so it shares its opener's depth,
            // and unmatched brackets (match < 0) leave the depth unchanged. For module.exports = {
            // a: 1 } the depths are 0 0 0 0 0 1 1 1 0.
            if (closes && match[i] >= 0) depth--
            depths[i] = depth
            val opens = JsLiteral.isOpener(token)
            if (opens && match[i] >= 0) depth++
        }
        return depths
    }

    /** Index one past the import statement starting at [at]. */
    fun importEnd(
        tokens: List<JsToken>,
        at: Int,
    ): Int {
        for (i in at + 1 until tokens.size) {
            val token = tokens[i]
            // A string ends the statement when it follows from or comes right after import, as in
            // import 'x', and an optional ; is included. For import { withDoqa } from 'm';
            // starting at 0, the string is at 5 and the result is 7.
            if (token.kind == JsTokenKind.STRING && (isName(tokens[i - 1], "from") || i == at + 1)) {
                return if (isPunct(tokens.getOrNull(i + 1), ";")) i + 2 else i + 1
            }
            // Failing a module string, the first ; ends the statement. With neither, the import
            // runs to the end of the tokens.
            if (isPunct(token, ";")) return i + 1
        }
        return tokens.size
    }

    /**
     * The (imported, local) name pairs of one ESM import clause between [from]
     * and [to]: named specifiers, `* as name` and a default import. A
     * `type`-only import and `type` specifiers yield none.
     */
    fun namedImports(
        tokens: List<JsToken>,
        match: IntArray,
        from: Int,
        to: Int,
    ): List<Pair<String, String>> {
        val pairs = ArrayList<Pair<String, String>>()
        var i = from
        // A leading type makes the whole clause type-only. The exception is when type is itself
        // the default name, as in import type from 'm' or import type, { a } from 'm'.
        if (isName(tokens.getOrNull(i), "type") && !isPunct(tokens.getOrNull(i + 1), ",") && !isName(tokens.getOrNull(i + 1), "from")) return pairs
        while (i < to) {
            val token = tokens[i]
            when {
                isPunct(token, "{") && match[i] > i -> {
                    // Each range (a, b) from splitArgs is one specifier. type X is skipped, but a
                    // specifier that is only the word type is kept as a name.
                    for ((a, b) in JsLiteral.splitArgs(tokens, match, i + 1, match[i])) {
                        var k = a
                        if (isName(tokens.getOrNull(k), "type") && k + 1 < b) continue
                        val imported = importedName(tokens.getOrNull(k)) ?: continue
                        k++
                        val next = tokens.getOrNull(k + 1)
                        // { withDoqa as wd } gives (withDoqa, wd), and { "withDoqa" as wd } gives
                        // the same. Without as, the local name equals the imported one.
                        val local = if (isName(tokens.getOrNull(k), "as") && next?.kind == JsTokenKind.NAME) next.text else imported
                        pairs.add(imported to local)
                    }
                    i = match[i] + 1
                }

                isPunct(token, "*") && isName(tokens.getOrNull(i + 1), "as") &&
                    tokens.getOrNull(i + 2)?.kind == JsTokenKind.NAME -> {
                    // A namespace import is recorded with the imported name *, so it never
                    // registers withDoqa.
                    pairs.add("*" to tokens[i + 2].text)
                    i += 3
                }

                // Any other name before from is a default import, recorded as (default, name).
                token.kind == JsTokenKind.NAME && token.text != "from" -> {
                    pairs.add("default" to token.text)
                    i++
                }

                isName(token, "from") -> break
                else -> i++
            }
        }
        return pairs
    }

    /** A binding's imported-side name: an identifier, or a string's value. */
    private fun importedName(token: JsToken?): String? =
        when (token?.kind) {
            JsTokenKind.NAME -> token.text

            JsTokenKind.STRING -> token.value

            else -> null
        }

    /**
     * `NAME = init` or a destructuring pattern `{ … } = init`: the target and
     * the initializer's token range, else null.
     */
    fun declarator(
        source: String,
        tokens: List<JsToken>,
        match: IntArray,
        at: Int,
    ): Triple<Target, Int, Int>? {
        var i = at
        val target: Target
        val first = tokens.getOrNull(i)
        if (first?.kind == JsTokenKind.NAME) {
            // const config = { … } gives Single(config), and the scan moves past the name to look
            // for = or a type annotation.
            target = Target.Single(first.text)
            i++
        } else if (isPunct(first, "{") && match[i] > i) {
            // `{ key }`, `{ key = default }` and `{ key: local }`; a local
            // that is not a plain name binds to "".
            val pairs = ArrayList<Pair<String, String>>()
            for ((a, b) in JsLiteral.splitArgs(tokens, match, i + 1, match[i])) {
                val imported = importedName(tokens[a]) ?: continue
                if (tokens[a].kind == JsTokenKind.PUNCT) continue
                when {
                    // { key } and { key = default } bind key to itself, and { key: local } binds
                    // it to local.
                    a + 1 == b || isPunct(tokens.getOrNull(a + 1), "=") -> pairs.add(imported to imported)

                    isPunct(tokens.getOrNull(a + 1), ":") && tokens.getOrNull(a + 2)?.kind == JsTokenKind.NAME ->
                        pairs.add(imported to tokens[a + 2].text)

                    isPunct(tokens.getOrNull(a + 1), ":") -> pairs.add(imported to "")
                }
            }
            target = Target.Pattern(pairs)
            i = match[i] + 1
        } else {
            return null
        }
        // Skip a TypeScript type annotation up to the declarator's `=`.
        if (isPunct(tokens.getOrNull(i), ":")) {
            // For const config: Config = {…}, the scan from : stops at =. Brackets inside the type
            // are jumped over with match. An unmatched bracket ends the scan, so no = is found and
            // the result is null.
            while (i < tokens.size && !isPunct(tokens[i], "=") && !isPunct(tokens[i], ";")) {
                if (isPunct(tokens[i], "{") || isPunct(tokens[i], "(") || isPunct(tokens[i], "[")) {
                    i = if (match[i] < 0) tokens.size else match[i]
                }
                i++
            }
        }
        if (!isPunct(tokens.getOrNull(i), "=")) return null
        // The initializer runs from just after = up to the statement end, and the end index is
        // exclusive.
        return Triple(target, i + 1, JsLiteral.statementEnd(source, tokens, match, i + 1, tokens.size))
    }

    /** `require('mod')` → "mod", else null. */
    fun requireOf(
        tokens: List<JsToken>,
        match: IntArray,
        from: Int,
        to: Int,
    ): String? {
        // Only the exact form require('mod') is accepted. The string must be the sole argument,
        // its ) must sit at from + 3, and that ) must lie before to.
        if (!isName(tokens.getOrNull(from), "require") || !isPunct(tokens.getOrNull(from + 1), "(")) return null
        val close = match[from + 1]
        val arg = tokens.getOrNull(from + 2)
        return if (close == from + 3 && arg?.kind == JsTokenKind.STRING && arg.value != null && close < to) {
            arg.value
        } else {
            null
        }
    }

    /**
     * Removes one leading U+FEFF byte-order mark, if present.
     */
    private fun stripBom(text: String): String = text.removePrefix("\ufeff")

    // ── Test and source paths ────────────────────────────────────────────────

    /**
     * A file matching Jest's default test naming: `<name>.test.{js,…}`,
     * `<name>.spec.{js,…}`, or anything under a `__tests__/` directory, outside
     * `node_modules`. `.d.ts` is never a test file.
     */
    fun isDefaultTestPath(path: String): Boolean {
        val p = PytestProject.normalize(path)
        // /node_modules/ needs a slash on both sides, and the JS-like extension test is
        // case-sensitive.
        if ("/node_modules/" in p || JS_EXTENSION !in p || p.endsWith(".d.ts")) return false
        // The name test accepts names such as a.test.js and login.spec.tsx. The directory test
        // drops the last segment, so only directories named __tests__ count, as in
        // src/__tests__/util.js.
        if (DEFAULT_TEST_NAME.matches(p.substring(p.lastIndexOf('/') + 1))) return true
        return p.split('/').dropLast(1).contains("__tests__")
    }

    /**
     * Any JavaScript or TypeScript source: `.js`/`.mjs`/`.cjs`/`.ts`/`.tsx`…,
     * never `.d.ts`, never code under `node_modules`.
     */
    fun isJsSource(path: String): Boolean {
        val p = PytestProject.normalize(path)
        return JS_EXTENSION in p && !p.endsWith(".d.ts") && "/node_modules/" !in p
    }

    /** A relative path from [from] to [to]. */
    fun relativePath(
        from: String,
        to: String,
    ): String {
        // Both paths are split on / with empty segments dropped. So /a/b to /a/c/d gives ../c/d,
        // and equal paths give an empty string.
        val fromParts = PytestProject.normalize(from).split('/').filter(String::isNotEmpty)
        val toParts = PytestProject.normalize(to).split('/').filter(String::isNotEmpty)
        var common = 0
        while (common < fromParts.size && common < toParts.size && fromParts[common] == toParts[common]) common++
        return (List(fromParts.size - common) { ".." } + toParts.drop(common)).joinToString("/")
    }

    /** Resolve [path] against [base]; absolute paths are taken as they are. */
    fun resolvePath(
        base: String,
        path: String,
    ): String {
        val raw = path.replace('\\', '/')
        // Backslashes become slashes before the drive test. A path starting with / or with a drive
        // such as C:/ is absolute and ignores base.
        val absolute = raw.startsWith("/") || DRIVE.containsMatchIn(raw)
        val joined = if (absolute) raw else PytestProject.normalize(base) + "/" + raw
        val drive = if (DRIVE.containsMatchIn(joined)) joined.substring(0, 2) else ""
        val parts = ArrayList<String>()
        for (part in joined.substring(drive.length).split('/')) {
            when {
                part.isEmpty() || part == "." -> {}
                // A .. above the root is dropped rather than kept, so /a/../../b gives /b. Empty
                // and . segments vanish, so a trailing slash is lost.
                part == ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
                else -> parts.add(part)
            }
        }
        // A drive letter, when present, prefixes the rooted path. C:\x\..\y gives C:/y, and base
        // /repo/app with ../src/./x gives /repo/src/x.
        return drive + "/" + parts.joinToString("/")
    }

    /**
     * A drive is a single letter, a colon and a forward slash at the very start.
     */
    private val DRIVE = Regex("""^[A-Za-z]:/""")
    /**
     * The extension regex is case-sensitive and is used for test and source detection.
     * SOURCE_EXTENSION is the case-insensitive form used to strip extensions in namespaceOf.
     */
    private val JS_EXTENSION = Regex("""\.[cm]?[tj]sx?$""")
    private val SOURCE_EXTENSION = Regex("""\.(?:[cm]?[jt]sx?)$""", RegexOption.IGNORE_CASE)
    private val TEST_SUFFIX = Regex("""\.(?:test|spec)$""", RegexOption.IGNORE_CASE)
    private val DEFAULT_TEST_NAME = Regex("""^(?:[^/]*\.)?(?:spec|test)+\.[cm]?[jt]sx?$""")

    /**
     * The namespace of a file under the project: the relative path, extension
     * and `.test`/`.spec` dropped, `/` and `\` as `.`, and dots inside a segment
     * escaped to `_` — `src/auth.login.ts` and `src/auth/login.ts` cannot share
     * a namespace. `src/a.b.test.js` → `src.a_b`.
     */
    fun namespaceOf(relativeFile: String): String =
        relativeFile
            .replace('\\', '/')
            .split('/')
            .toMutableList()
            .also { parts ->
                val last = parts.lastIndex
                // Only the last segment loses its extension and then its .test or .spec suffix, in
                // that order. Directory names keep their dots, which then become _. For example,
                // tests\auth.spec.tsx gives tests.auth, and lib/v1.2/x.js gives lib.v1_2.x.
                parts[last] = parts[last].replaceFirst(SOURCE_EXTENSION, "").replaceFirst(TEST_SUFFIX, "")
            }.joinToString(".") { it.replace('.', '_') }

    /**
     * True when the nearest `package.json` at or above [filePath] (stopping at
     * [boundary]) sets `"type": "module"`. An unreadable `package.json` or none
     * at all answers false.
     */
    fun isEsmPackage(
        filePath: String,
        boundary: String?,
        fs: PytestProject.FileSystem,
    ): Boolean {
        // The walk limits are the same as in resolve. Here, though, the first package.json found
        // decides, whether or not it has a jest key or a type field.
        val limit = boundary?.let { PytestProject.normalize(it) }
        var dir: String? = PytestProject.parentOf(PytestProject.normalize(filePath))
        while (dir != null) {
            val packageJson = joinPath(dir, "package.json")
            if (fs.isFile(packageJson)) {
                // An unreadable package.json ends the search with false instead of moving on to
                // its parent.
                val source = fs.readText(packageJson) ?: return false
                val tokens = JsLexer.lex(stripBom(source), false)
                val value = LiteralReader(tokens, JsLexer.matchBrackets(tokens), emptyMap()).read(0, tokens.size)
                val type = JsLiteral.lookup(value, "type")
                val typeValue = (type as? Lookup.Present)?.entry?.value
                // Only the exact string module answers true. commonjs, a missing type, or a
                // package.json that is not an object all answer false.
                return typeValue is JsValue.Str && typeValue.value == "module"
            }
            dir = if (dir == limit) null else PytestProject.parentOf(dir)
        }
        return false
    }

    /**
     * Avoids a doubled slash when dir is a root such as /.
     */
    private fun joinPath(
        dir: String,
        name: String,
    ) = if (dir.endsWith("/")) "$dir$name" else "$dir/$name"

    /**
     * A blocked project keeps only the config path, the blocker and the customMatch flag. rootDir
     * and projectName are null.
     */
    private fun blocked(
        configFile: String,
        kind: Blocker,
        customMatch: Boolean = false,
    ) = Project(configFile, null, null, kind, customMatch)
}
