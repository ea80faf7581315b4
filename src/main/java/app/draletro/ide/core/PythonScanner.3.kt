package app.draletro.ide.core

/**
 * Collects runnable tests from Python source with a small token-based parser:
 * - logical lines are statements;
 * - later module/class definitions replace earlier ones in source order;
 * - a module-level `__test__ = False` turns collection off.
 */
object PythonScanner {

    private class Def(
        val name: String,
        val decorators: List<Decorator>,
        val parameters: List<String>,
        val lineIndex: Int,
        val indent: String,
        val parent: Klass?,
        val conditional: Boolean,
    )

    private class Klass(
        val name: String,
        val decorators: List<Decorator>,
        val bases: List<List<PythonLexer.Token>>,
        val keywords: List<Arg>,
        val parent: Klass?,
        val lineIndex: Int,
    ) {
        val defs = mutableListOf<Def>()
        val bindings = mutableMapOf<String, Any>()
    }

    /** One call argument, with its keyword when written as `keyword=value`. */
    private class Arg(val keyword: String?, val tokens: List<PythonLexer.Token>)

    private class Decorator(
        val tokens: List<PythonLexer.Token>,
        val local: String?,
        val lineIndex: Int,
        val hasArguments: Boolean,
    )

    /** State gathered while scanning one module. */
    private class Scan(
        val context: Context,
        val rawLines: List<String>,
        val wildcards: LinkedHashSet<String>,
        val importEvents: MutableList<Pair<String, String>>,
        val moduleAssignments: LinkedHashMap<String, List<PythonLexer.Token>>,
        val moduleBindings: LinkedHashMap<String, Any>,
        val moduleDefs: List<Def>,
        val classes: List<Klass>,
    ) {
        fun assignment(tokens: List<PythonLexer.Token>): Pair<String, List<PythonLexer.Token>>? {
            val name = tokens[0].takeIf { it.kind == PythonLexer.Kind.NAME } ?: return null
            // `==` uses the same punctuation stream as assignment, so exclude it
            // before treating `=` as the start of the value expression.
            if (tokens.getOrNull(1)?.isOp("=") == true && tokens.getOrNull(2)?.isOp("=") != true)
                return name.text to tokens.drop(2)
            if (tokens.getOrNull(1)?.isOp(":") == true) {
                // Tracks bracket nesting so an `=` inside a subscript or call in the annotation
                // never ends the type.
                var depth = 0
                for (index in 2 until tokens.size) {
                    val token = tokens[index]
                    if (token.isOp("(") || token.isOp("[") || token.isOp("{")) depth++
                    if (token.isOp(")") || token.isOp("]") || token.isOp("}")) depth--
                    // Top-level `=` after a type annotation starts the value;
                    // `name: Callable[[A], B]` alone has no value.
                    val comparison = tokens.getOrNull(index + 1)?.isOp("=") == true ||
                        tokens.getOrNull(index - 1)?.let {
                            it.isOp("=") || it.isOp("!") || it.isOp("<") || it.isOp(">")
                        } == true
                    if (depth == 0 && token.isOp("=") && !comparison)
                        return name.text to tokens.drop(index + 1)
                }
            }
            // Plain expressions, augmented assignments and bare annotations bind no value here.
            return null
        }

        fun parseDef(
            logical: PythonLexer.LogicalLine,
            defAt: Int,
            decorators: List<Decorator>,
            owner: Klass?,
            conditional: Boolean,
        ): Def? {
            val tokens = logical.tokens
            val name = tokens.getOrNull(defAt + 1)?.takeIf { it.kind == PythonLexer.Kind.NAME } ?: return null
            var open = defAt + 2
            // Generic syntax introduces a bracket list before parameters.
            if (tokens.getOrNull(open)?.isOp("[") == true) open = closing(tokens, open) + 1
            val parameters = if (tokens.getOrNull(open)?.isOp("(") == true) {
                val close = closing(tokens, open)
                // An unclosed parameter list takes every token to the end of the logical line.
                splitArgs(tokens.subList(open + 1, if (close < 0) tokens.size else close))
                    .mapNotNull { argument -> argument.tokens.firstOrNull { it.kind == PythonLexer.Kind.NAME }?.text }
            } else emptyList()
            val line = tokens[0].line
            // A line index outside the raw text gives an empty indent rather than failing.
            val rawLine = rawLines.getOrElse(line) { "" }
            // Leading spaces and tabs of the physical line that starts the definition.
            val indent = rawLine.takeWhile { it == ' ' || it == '\t' }
            return Def(name.text, decorators, parameters, line, indent, owner, conditional)
        }

        fun parseClass(tokens: List<PythonLexer.Token>, decorators: List<Decorator>, owner: Klass?): Klass? {
            val name = tokens.getOrNull(1)?.takeIf { it.kind == PythonLexer.Kind.NAME } ?: return null
            var open = 2
            // Class type parameters may be placed before the base list.
            if (tokens.getOrNull(open)?.isOp("[") == true) open = closing(tokens, open) + 1
            val arguments = if (tokens.getOrNull(open)?.isOp("(") == true) {
                val close = closing(tokens, open)
                splitArgs(tokens.subList(open + 1, if (close < 0) tokens.size else close))
            } else emptyList()
            return Klass(
                name.text,
                decorators,
                arguments.filter { it.keyword == null }.map { it.tokens },
                arguments.filter { it.keyword != null },
                owner,
                tokens[0].line,
            )
        }

        fun readImport(tokens: List<PythonLexer.Token>, line: Int) {
            when {
                // Python allows multiple explicit aliases.
                tokens[0].isName("import") -> for (part in splitTopLevel(tokens.drop(1), ",")) {
                    val names = part.filter { it.kind == PythonLexer.Kind.NAME }.map { it.text }
                    val alias = names.indexOf("as")
                    when {
                        // For `import a.b as c`, the names are `a`, `b`, `as`, `c`, so `c` is
                        // bound to `a.b`.
                        alias > 0 && alias + 1 < names.size -> readImportBind(
                            this, line, names[alias + 1],
                            names.subList(0, alias).joinToString("."),
                        )
                        // `import a.b` binds only `a`; aliasing keeps the full target.
                        names.isNotEmpty() -> readImportBind(this, line, names[0], names[0])
                    }
                }
                else -> {
                    // Form `from m import ...`: the module spans the tokens between `from` and
                    // `import`.
                    val importAt = tokens.indexOfFirst { it.isName("import") }
                    // A leading dot is a relative import, which is skipped.
                    if (importAt < 2 || tokens[1].isOp(".")) return
                    val module = tokens.subList(1, importAt)
                        .joinToString("", transform = PythonScannerScanReadImportModuleClosure)
                    // Parentheses are dropped so a bracketed list splits the same way as an
                    // unbracketed one.
                    val names = tokens.drop(importAt + 1).filterNot { it.isOp("(") || it.isOp(")") }
                    // `*` must be the entire bracketed import list.
                    if (names.singleOrNull()?.isOp("*") == true) {
                        wildcards += module
                        // Wildcard events keep their source order next to named imports, so later
                        // bindings can override them.
                        importEvents += "*" to module
                    } else for (part in splitTopLevel(names, ",")) {
                        val text = part.filter { it.kind == PythonLexer.Kind.NAME }.map { it.text }
                        if (text.isEmpty()) continue
                        // `x as y` binds `y`; a bare `x` binds `x`.
                        val local = if (text.size >= 3 && text[1] == "as") text[2] else text[0]
                        // The local name refers to the module-qualified target.
                        readImportBind(this, line, local, module + "." + text[0])
                    }
                }
            }
        }

        fun collect(): List<TestScanner.ScannedTest> {
            // A module-level `__test__ = False` turns collection off.
            if (literalBool(moduleAssignments["__test__"]) == false) return emptyList()
            val tests = mutableListOf<TestScanner.ScannedTest>()
            for (function in moduleDefs) {
                // Only the definition that still holds the module binding is collected.
                if (moduleBindings[function.name] === function &&
                    context.rules.isTestFunctionName(function.name) && isPlainFunction(function)
                )
                    tests += test(function, emptyList(), moduleDefs)
            }
            for (klass in classes) {
                // A class whose enclosing chain is not collected contributes no tests.
                val chain = collectedChain(klass) ?: continue
                val unittest = isUnittest(klass)
                for (function in klass.defs) {
                    // A later class/def rebinding means this earlier object is
                    // not the attribute pytest/unittest would instantiate.
                    if (klass.bindings[function.name] !== function || !isPlainFunction(function)) continue
                    // Test classes recognised as unittest use the fixed `test` prefix instead of
                    // the configured name rules.
                    val qualifies = if (unittest) function.name.startsWith("test")
                    else context.rules.isTestFunctionName(function.name)
                    if (qualifies) tests += test(function, chain, klass.defs)
                }
            }
            // Results are re-sorted after grouping by module functions first and classes after.
            return tests.sortedWith(PythonScannerScanCollectInlinedSortedByClosure<TestScanner.ScannedTest>())
        }
    }
}
