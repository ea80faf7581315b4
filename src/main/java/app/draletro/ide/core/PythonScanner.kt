/** AST-light recovery of pytest IDs and unittest method names. */
object PythonScanner {
    data class Context(
        val filePath: String?,
        val moduleName: String?,
        val rules: PytestRules,
        val rootdirBlocker: Blocker?,
    ) {
        companion object {
            /**
             * Fallback context with no file or module, the default rules and ROOTDIR_UNKNOWN as
             * the blocker.
             */
            val UNKNOWN = Context(null, null, PytestRules.DEFAULT, Blocker.ROOTDIR_UNKNOWN)
        }
    }

    fun context(
        filePath: String,
        boundary: String?,
        fs: PytestProject.FileSystem,
    ): Context {
        // The path is normalized once, and that same form is used both for resolution and for the
        // module name.
        val rawFilePath = PytestProject.normalize(filePath)
        val resolution = PytestProject.resolve(rawFilePath, boundary, fs)
        // With no resolved rootdir the module name stays null, which in turn makes rootdirBlocker
        // non-null.
        val rawModuleName =
            resolution.rootdir?.let { rootdir ->
                PytestProject.moduleName(rawFilePath, rootdir)
            }
        return Context(
            filePath = rawFilePath,
            moduleName = rawModuleName,
            rules = resolution.rules,
            rootdirBlocker =
                if (rawModuleName == null) {
                    resolution.blocker ?: Blocker.ROOTDIR_UNKNOWN
                } else {
                    null
                },
        )
    }

    fun scanFile(
        text: String,
        filePath: String,
        boundary: String?,
        fs: PytestProject.FileSystem,
    ): TestScanner.ScannedFile = scan(text, context(filePath, boundary, fs))

    fun scan(
        text: String,
        context: Context,
    ): TestScanner.ScannedFile =
        Scan(
            text
                .removePrefix("\uFEFF") // BOM is not payload for Python source identity.
                .replace("\r\n", "\n")
                .replace('\r', '\n'),
            context,
        ).run()

    private class Arg(
        val keyword: String?,
        val tokens: List<PythonLexer.Token>,
    )

    private class Decorator(
        val callee: String?,
        val args: List<Arg>,
        val called: Boolean,
        val first: PythonLexer.Token,
        val last: PythonLexer.Token,
        val text: String,
    )

    private class Def(
        val name: String,
        var decorators: List<Decorator>,
        val params: List<String>,
        val line: Int,
        val indent: String,
        val owner: Klass?,
        val conditional: Boolean,
    ) {
        val body = mutableListOf<PythonLexer.Token>()
    }

    private class Klass(
        val name: String,
        var decorators: List<Decorator>,
        val bases: List<List<PythonLexer.Token>>,
        val keywords: List<Arg>,
        val owner: Klass?,
        val line: Int,
    ) {
        val defs = mutableListOf<Def>()
        /**
         * LinkedHashMap keeps the order of insertion, so iteration follows the order in which
         * names were added.
         */
        val assignments = LinkedHashMap<String, List<PythonLexer.Token>>()
        /**
         * Values are typed Any, so a reader has to check the runtime type of each binding before
         * using it.
         */
        val bindings = LinkedHashMap<String, Any>()
    }

    private val DOQA_KEY = Regex("DOQA[-:]")
    /**
     * Matches a call to wraps or update_wrapper anywhere in a text, so a qualified form such as
     * functools.wraps( also matches.
     */
    private val COPIES_ATTRIBUTES = Regex("\\b(?:wraps|update_wrapper)\\s*\\(")

    // Decorators treated as transparent; `functools.wraps` is deliberately not among them.
    private val TRANSPARENT_DECORATORS =
        setOf(
            "staticmethod",
            "classmethod",
            "unittest.mock.patch",
            "unittest.mock.patch.object",
            "unittest.mock.patch.dict",
            "unittest.mock.patch.multiple",
            "mock.patch",
            "mock.patch.object",
            "mock.patch.dict",
            "mock.patch.multiple",
        )
    private val CLASS_NOT_MARKS = setOf("functools.total_ordering", "typing.final", "final")
    private val COMPOUND =
        setOf(
            "if",
            "elif",
            "else",
            "for",
            "while",
            "with",
            "try",
            "except",
            "finally",
            "match",
            "case",
            "async",
        )

    // Names each module makes available through `from <module> import *`.
    private val STAR_EXPORTS =
        mapOf(
            "doqa" to setOf("id", "case_ids"),
            "pytest" to setOf("mark", "fixture", "param"),
            "allure" to setOf("id", "label"),
        )
    private val ALLURE_NOT_MARKS = setOf("allure.title", "allure.step", "allure.attach", "allure.dynamic")
    private val INIT_DECORATORS =
        setOf(
            "dataclasses.dataclass",
            "attr.s",
            "attr.attrs",
            "attr.define",
            "attr.frozen",
            "attr.mutable",
            "attrs.define",
            "attrs.frozen",
            "attrs.mutable",
        )
    private val UNITTEST_BASES = setOf("unittest.TestCase", "unittest.IsolatedAsyncioTestCase")

    private sealed interface Lit {
        data class Str(
            val value: String,
        ) : Lit

        data class Num(
            val value: String,
        ) : Lit

        // A literal whose value could not be recovered statically.
        object Unknown : Lit
    }

    internal sealed interface Found {
        data class Value(
            val text: String,
        ) : Found

        /**
         * The reason is nullable, so an unknown result may carry no blocker.
         */
        data class Unknown(
            val reason: Blocker?,
        ) : Found
    }

    private enum class Reach {
        FULL,
        LOST,
        UNKNOWN,
    }
}
