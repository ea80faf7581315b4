/*
 * Discovers Jest tests in JS and TS sources by pairing each file with a Context and passing the
 * cleaned text to the scanner. A Context comes from one of two places: context resolves the file's
 * Jest project through JestProject and a PytestProject.FileSystem, while unknownContext knows only
 * a file name and a language. scan strips a BOM and unifies line endings before Scan runs, so any
 * source offsets refer to the cleaned text. The private regexes and name sets decide which
 * extensions, Jest globals, chain modifiers and id forms count.
 */
package app.draletro.ide.core

import kotlin.text.Regex
import kotlin.text.RegexOption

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
        val raw = extensionOf(name).ifEmpty {
            if (language == TestScanner.Language.TYPESCRIPT) ".ts" else ".js"
        }
        return Context(
            filePath = null,
            jsx = jsxAllowed(raw),
            relativeFile = null,
            projectName = null,
            projectBlocker = Blocker.JEST_CONFIG_UNKNOWN,
            testPath = true,
            configured = true,
            esm = false,
            extension = raw,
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
        val raw = extensionOf(path)
        // When no project root is resolved, relativeFile stays null instead of falling back to the
        // full path.
        val relative = resolved.rootDir?.let { JestProject.relativePath(it, path) }
        return Context(
            filePath = path,
            // Plain .ts/.cts/.mts files have no JSX.
            jsx = jsxAllowed(raw),
            relativeFile = relative,
            projectName = resolved.projectName,
            projectBlocker = resolved.blocker,
            testPath = if (resolved.customMatch) JestProject.isJsSource(path)
            else JestProject.isDefaultTestPath(path),
            configured = resolved.configFile != null,
            esm = JestProject.isEsmPackage(path, boundary, fs),
            extension = raw,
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

    /** Control-flow statement heads. */
    private val CONTROL = setOf("if", "for", "while", "switch", "catch", "with")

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

}
