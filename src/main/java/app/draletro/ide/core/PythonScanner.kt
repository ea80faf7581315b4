package app.draletro.ide.core

import app.draletro.ide.core.TestScanner.Markers
import app.draletro.ide.core.TestScanner.ScannedTest
import java.math.BigInteger
import java.util.Collections
import java.util.IdentityHashMap

/**
 * AST-light recovery of pytest IDs and unittest method names.
 *
 * Scanner for Python's test conventions — pytest and unittest. Built on [PythonLexer], it
 * tracks class/function nesting by indentation and resolves decorator aliases once the whole
 * module has been read.
 *
 * Collects runnable tests from Python source with a small token-based parser:
 * - logical lines are statements;
 * - later module/class definitions replace earlier ones in source order;
 * - a module-level `__test__ = False` turns collection off.
 *
 * The Python half of TestScanner: finds pytest tests and reads their doqa and allure markers from
 * decorators, class attributes and module-level assignments.
 */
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
        val path = PytestProject.normalize(filePath)
        val resolution = PytestProject.resolve(path, boundary, fs)
        // With no resolved rootdir the module name stays null, which in turn makes rootdirBlocker
        // non-null.
        val moduleName =
            resolution.rootdir?.let { rootdir ->
                PytestProject.moduleName(path, rootdir)
            }
        return Context(
            filePath = path,
            moduleName = moduleName,
            rules = resolution.rules,
            rootdirBlocker =
                if (moduleName == null) {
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

    internal class Arg(
        val keyword: String?,
        val tokens: List<PythonLexer.Token>,
    )

    internal class Decorator(
        val callee: String?,
        val args: List<Arg>,
        val called: Boolean,
        val first: PythonLexer.Token,
        val last: PythonLexer.Token,
        val text: String,
    )

    internal class Def(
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

    internal class Klass(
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

    private enum class ScopeKind { MODULE, CLASS, FUNCTION }

    /** One open block: the module, a class body or a function body. [bodyIndent] is settled
     *  by the first logical line met inside it. */
    private class Scope(
        val kind: ScopeKind,
        val indent: Int,
        val klass: Klass? = null,
        val def: Def? = null,
    ) {
        var bodyIndent = -1
    }

    /** The scan: builds structure and collects fact events as it steps through logical lines. */
    private class Scan(val source: String, val context: Context) {
        val rawLines: List<String> = source.split('\n')
        val imports = LinkedHashMap<String, String>()
        val importLines = LinkedHashMap<String, Int>()
        val wildcards = linkedSetOf<String>()
        val importEvents: MutableList<Pair<String, String>> = ArrayList()
        val moduleAssignments = LinkedHashMap<String, List<PythonLexer.Token>>()
        /** Where each name's live binding is — a [Def], a [Klass], or the token tail of an
         *  assignment. Rebinding replaces the value. */
        val moduleBindings = LinkedHashMap<String, Any>()
        val moduleDefs: MutableList<Def> = ArrayList()
        val classes: MutableList<Klass> = ArrayList()
        var importEnd = -1
        var docstringEnd = -1
        var firstStatementLine = -1

        fun run(): TestScanner.ScannedFile {
            parse()
            // When a file path is known but the rules say it is not a test file, no tests are
            // collected, though imports are still reported.
            val tests = if (context.filePath != null && !context.rules.isTestFile(context.filePath)) emptyList() else collect()
            // The insertion line is just after the last leading import. Failing that, it is just
            // after a leading docstring, then at the first statement, and otherwise 0.
            val insertAt = when {
                importEnd >= 0 -> importEnd + 1
                docstringEnd >= 0 -> docstringEnd + 1
                firstStatementLine >= 0 -> firstStatementLine
                else -> 0
            }
            return TestScanner.ScannedFile(
                TestScanner.Language.PYTHON, context.moduleName ?: "", tests, insertAt,
                imports, wildcards, importLines,
            )
        }

        fun parse() {
            val scopes = ArrayDeque<Scope>().apply { addLast(Scope(ScopeKind.MODULE, -1)) }
            var pending = mutableListOf<Decorator>()
            var first = true
            var definitionSeen = false   // past the import block
            for (ll in PythonLexer.logicalLines(source)) {
                val tokens = ll.tokens
                // Pops every scope whose header sits at or deeper than this line's indent. The
                // module scope has indent -1, so it is never popped and scopes.last() always
                // exists.
                while (scopes.last().indent >= ll.indent) scopes.removeLast()
                val scope = scopes.last()
                // The first line met inside a scope settles its body indent. Lines deeper than
                // that are nested under an if/for/try or similar, and are marked conditional.
                if (scope.bodyIndent < 0) scope.bodyIndent = ll.indent
                // Anything nested deeper than the settled body indent sits under a compound statement.
                val conditional = ll.indent > scope.bodyIndent
                if (first) {
                    first = false
                    firstStatementLine = ll.line
                    if (tokens.all { it.kind == PythonLexer.Kind.STRING }) docstringEnd = ll.endLine
                }
                if (ll.indent == 0 && (tokens[0].isOp("@") || tokens[0].isName("def") || tokens[0].isName("class") ||
                            (tokens[0].isName("async") && tokens.getOrNull(1)?.isName("def") == true))
                ) definitionSeen = true
                // Every enclosing def collects the tokens of its body.
                if (scope.kind == ScopeKind.FUNCTION) {
                    // Each def on the stack has its body token list extended, so an outer
                    // function's body also holds its nested functions' tokens. The module and
                    // class scopes carry no def and add nothing.
                    for (s in scopes) s.def?.body?.addAll(tokens)
                }
                if (tokens[0].isOp("@")) {
                    // The decorator is held until the next non-decorator line. The def or class
                    // that follows takes the whole pending list, and any other statement receives
                    // it and drops it.
                    pending.add(parseDecorator(tokens, 1))
                    continue
                }
                val decorators = pending
                pending = mutableListOf()
                val defKeyword = when {
                    tokens[0].isName("def") -> 0
                    tokens[0].isName("async") && tokens.getOrNull(1)?.isName("def") == true -> 1
                    else -> -1
                }
                if (defKeyword >= 0) {
                    val def = parseDef(ll, defKeyword, decorators, scope.klass.takeIf { scope.kind == ScopeKind.CLASS }, conditional)
                    // Defs nested inside a function still open a scope, so their bodies are
                    // skipped, but they are neither registered nor listed.
                    if (def != null && scope.kind != ScopeKind.FUNCTION) {
                        register(scope, def.name, def)
                        (scope.klass?.defs ?: moduleDefs).add(def)
                    }
                    scopes.addLast(Scope(ScopeKind.FUNCTION, ll.indent, def = def))
                    continue
                }
                if (tokens[0].isName("class")) {
                    val klass = parseClass(tokens, decorators, scope.klass.takeIf { scope.kind == ScopeKind.CLASS })
                    if (klass != null && scope.kind != ScopeKind.FUNCTION) {
                        register(scope, klass.name, klass)
                        classes.add(klass)
                        scopes.addLast(Scope(ScopeKind.CLASS, ll.indent, klass))
                    } else {
                        // A class inside a function, or one that failed to parse, still gets a
                        // FUNCTION scope. Its body is then skipped the same way as a function
                        // body.
                        scopes.addLast(Scope(ScopeKind.FUNCTION, ll.indent))  // its body is skipped like a function's
                    }
                    continue
                }
                if (scope.kind == ScopeKind.FUNCTION) continue  // function bodies hold no fact events
                // Imports and assignments of module and class bodies.
                for (stmt in simpleStatements(tokens)) {
                    when {
                        scope.kind == ScopeKind.MODULE && (stmt[0].isName("import") || stmt[0].isName("from")) -> {
                            readImport(stmt, if (ll.indent == 0) stmt[0].line else -1)
                            // importEnd only moves for top-level imports before the first
                            // top-level def, class or decorator. Imports placed later do not push
                            // the insertion point down.
                            if (ll.indent == 0 && !definitionSeen) importEnd = ll.endLine
                        }
                        else -> {
                            val assignment = assignment(stmt)
                            if (assignment != null) {
                                val (name, valueTokens) = assignment
                                val klass = scope.klass
                                if (klass != null) klass.assignments[name] = valueTokens else moduleAssignments[name] = valueTokens
                                register(scope, name, valueTokens)
                            }
                        }
                    }
                }
            }
            resolveAliases()
        }

        /** A compound statement stays whole; anything else is split at top-level `;`. */
        fun simpleStatements(tokens: List<PythonLexer.Token>): List<List<PythonLexer.Token>> {
            // Compound headers are kept whole, so a `;` inside a one-line `if x: a; b` does not
            // split it into statements.
            if (tokens[0].kind == PythonLexer.Kind.NAME && tokens[0].text in COMPOUND) return listOf(tokens)
            return splitTopLevel(tokens, ";").filter { it.isNotEmpty() }
        }

        fun register(scope: Scope, name: String, binding: Any) {
            val map = scope.klass?.bindings ?: moduleBindings
            // The key is removed before being set again, so a rebinding moves to the end of the
            // LinkedHashMap. Iteration order then follows the latest binding.
            map.remove(name)
            map[name] = binding
        }

        /** Reads a decorator from [from] to the end of its token slice. A call is recognized
         *  as the whole tail `dotted(...)`; anything else (computed call, subscript, chained
         *  call) is treated as unrecognizable. */
        fun parseDecorator(tokens: List<PythonLexer.Token>, from: Int): Decorator {
            val first = tokens[0]
            val last = tokens.last()
            val run = source.substring(first.start, last.end)
            val dotted = StringBuilder()
            var i = from
            while (i < tokens.size && tokens[i].kind == PythonLexer.Kind.NAME) {
                dotted.append(tokens[i].text); i++
                if (i < tokens.size && tokens[i].isOp(".") && tokens.getOrNull(i + 1)?.kind == PythonLexer.Kind.NAME) {
                    dotted.append('.'); i++
                } else break
            }
            // Here the callee is null because no leading name was found, as with `@(x)` or
            // `@[...]`.
            if (dotted.isEmpty()) return Decorator(null, emptyList(), false, first, last, run)
            if (i == tokens.size) return Decorator(dotted.toString(), emptyList(), false, first, last, run)
            // The call form is only recognized when the bracket opened right after the dotted name
            // closes on the last token. In `a.b(1)(2)` the first `(` closes early, so the
            // decorator is unrecognizable.
            if (tokens[i].isOp("(") && closing(tokens, i) == tokens.size - 1) {
                return Decorator(dotted.toString(), splitArgs(tokens.subList(i + 1, tokens.size - 1)), true, first, last, run)
            }
            return Decorator(null, emptyList(), false, first, last, run)
        }

        /** Rewrites every recorded decorator through [resolveAlias] once the scan is done. */
        fun resolveAliases() {
            for (def in moduleDefs + classes.flatMap { it.defs }) {
                def.decorators = def.decorators.map(::resolveAlias)
            }
            for (klass in classes) klass.decorators = klass.decorators.map(::resolveAlias)
        }

        /** A bare, undotted decorator name assigned at module level from a call `dotted(...)`
         *  (`p = pytest.mark.parametrize(...)` followed by `@p`) is read as that call.
         *  Imported names and anything else stay as written. */
        fun resolveAlias(dec: Decorator): Decorator {
            val name = dec.callee ?: return dec
            // Only a bare, uncalled, undotted name can be an alias. `@p()` and `@m.p` are left as
            // written.
            if (dec.called || '.' in name) return dec
            // An alias is not resolved if the name appears in any import event, even when a later
            // module assignment rebinds it.
            if (importEvents.any { it.first == name }) return dec  // an imported name is not a local alias
            val value = moduleAssignments[name]?.takeIf { it.isNotEmpty() } ?: return dec
            // Starting at index 0 reads the assignment's value tokens directly, since they have no
            // leading `@`. For `p = pytest.mark.parametrize("x", [1])`, `@p` becomes callee
            // "pytest.mark.parametrize" with the call's two args.
            val aliased = parseDecorator(value, 0)
            if (aliased.called && aliased.callee != null) {
                // [first]/[last]/[text] stay the alias's own: they point at the decorator as written.
                return Decorator(aliased.callee, aliased.args, true, dec.first, dec.last, dec.text)
            }
            return dec
        }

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
                    .mapNotNull { argument -> argument.keyword ?: argument.tokens.firstOrNull { it.kind == PythonLexer.Kind.NAME }?.text }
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
                        alias > 0 && alias + 1 < names.size -> bindImport(
                            line, names[alias + 1],
                            names.subList(0, alias).joinToString("."),
                        )
                        // `import a.b` binds only `a`; aliasing keeps the full target.
                        names.isNotEmpty() -> bindImport(line, names[0], names[0])
                    }
                }
                else -> {
                    // Form `from m import ...`: the module spans the tokens between `from` and
                    // `import`.
                    val importAt = tokens.indexOfFirst { it.isName("import") }
                    // A leading dot is a relative import, which is skipped.
                    if (importAt < 2 || tokens[1].isOp(".")) return
                    val module = tokens.subList(1, importAt)
                        .joinToString("", transform = PythonTokenText)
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
                        bindImport(line, local, module + "." + text[0])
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
            return tests.sortedWith(DeclarationLineComparator())
        }

        // The chain of enclosing test classes ending in `klass`, or null when `klass` is not
        // a collected test class.
        fun collectedChain(klass: Klass): List<Klass>? {
            val owner = klass.owner
            val ownerChain = if (owner == null) {
                emptyList()
            } else {
                // Classes nested inside a unittest-style class are never collected, and neither is
                // anything below them.
                if (isUnittest(owner)) return null
                collectedChain(owner) ?: return null
            }
            val bindings = owner?.bindings ?: moduleBindings
            // A later binding of the same name shadows this class.
            if (bindings[klass.name] !== klass) return null
            val testAttr = literalBool(classAttribute(klass, "__test__"))
            if (testAttr == false) return null
            if (!isUnittest(klass)) {
                // An explicit `__test__ = True` collects the class even when its name fails the
                // test-class rule, and `False` above always excludes it.
                if (!context.rules.isTestClassName(klass.name) && testAttr != true) return null
                if (isAbstract(klass) || hasConstructor(klass)) return null
            }
            return ownerChain + klass
        }

        fun isPlainFunction(def: Def): Boolean = def.decorators.none { decorator ->
            val name = decorator.callee?.let(::qualify) ?: return@none false
            name == "property" ||
                name.endsWith(".cached_property") ||
                name == "cached_property" ||
                name == "fixture" ||
                name.endsWith(".fixture")
        }

        // Resolves a single-name base to the closest class defined earlier in this file,
        // in the same scope or at module level.
        fun localClass(base: List<PythonLexer.Token>, from: Klass): Klass? {
            val name = base.singleOrNull()?.takeIf { it.kind == PythonLexer.Kind.NAME }?.text
                ?: return null
            return classes.lastOrNull {
                // lastOrNull picks the nearest earlier definition when the name was redefined.
                it.name == name && it.line < from.line && (it.owner == from.owner || it.owner == null)
            }
        }

        // Local classes in resolution order, and whether every base could be resolved.
        fun mro(klass: Klass, seen: MutableSet<Klass> = LinkedHashSet()): Pair<List<Klass>, Boolean> {
            // A class already on the path means a cycle; that branch adds nothing and marks the
            // result incomplete.
            if (!seen.add(klass)) return emptyList<Klass>() to false
            val result = mutableListOf(klass)
            var complete = true
            for (base in klass.bases) {
                val local = localClass(base, klass)
                if (local == null) {
                    // A bare `object` base has nothing to resolve, so it does not make the result
                    // incomplete.
                    if (base.size == 1 && base[0].isName("object")) continue
                    complete = false
                    continue
                }
                val (inherited, known) = mro(local, seen)
                // Depth-first order where only the first occurrence is kept. This is not C3
                // linearization.
                inherited.filter { it !in result }.forEach { result.add(it) }
                complete = complete && known
            }
            return result to complete
        }

        fun classAttribute(klass: Klass, name: String): List<PythonLexer.Token>? =
            mro(klass).first.firstNotNullOfOrNull { it.assignments[name] }

        fun isUnittest(klass: Klass, seen: MutableSet<Klass> = LinkedHashSet()): Boolean {
            // Guards against cycles between local classes.
            if (!seen.add(klass)) return false
            return klass.bases.any { base ->
                val dotted = dotted(base) ?: return@any false
                val qualified = qualify(dotted)
                qualified in UNITTEST_BASES ||
                    dotted.substringAfterLast('.').endsWith("TestCase") ||
                    (localClass(base, klass)?.let { isUnittest(it, seen) } ?: false)
            }
        }

        fun hasConstructor(klass: Klass): Boolean = mro(klass).first.any { c ->
            c.defs.any { it.name == "__init__" || it.name == "__new__" } ||
                c.decorators.any { d -> d.callee?.let(::qualify) in INIT_DECORATORS }
        }

        // True when the class is an ABC and some abstract method is not overridden earlier
        // in its resolution order.
        fun isAbstract(klass: Klass): Boolean {
            val order = mro(klass).first
            val abc = order.any { c ->
                c.bases.any { base -> dotted(base)?.let(::qualify) in setOf("abc.ABC") } ||
                    c.keywords.any {
                        it.keyword == "metaclass" && dotted(it.tokens)?.let(::qualify) == "abc.ABCMeta"
                    }
            }
            if (!abc) return false
            val concrete = mutableSetOf<String>()
            for (c in order) {
                for (def in c.defs) {
                    val abstract = def.decorators.any { d ->
                        d.callee?.let(::qualify) == "abc.abstractmethod"
                    }
                    // Order runs from the class itself toward its bases, so a subclass def
                    // recorded first overrides a later abstract one. If Child defines run and Base
                    // marks run abstract, Child is concrete.
                    if (abstract && def.name !in concrete) return true
                    concrete.add(def.name)
                }
            }
            return false
        }

        fun test(def: Def, chain: List<Klass>, siblings: List<Def>): ScannedTest {
            val path = context.filePath
            // Without a module name, "pkg/test_a.py" gives "test_a"; with no path either, the fqcn
            // begins with just the chain.
            val module = context.moduleName ?: (path?.substringAfterLast('/')?.removeSuffix(".py") ?: "")
            val fqcn = module + chain.joinToString("", transform = FqcnSegment)
            val owner = chain.lastOrNull()
            // Marks and pytestmark assignments are collected from every class in the MRO of the chain.
            val classes = chain.flatMap { mro(it).first }.distinct()
            val marks = def.decorators + classes.flatMap { it.decorators }
            val pytestmarks = listOfNotNull(moduleAssignments["pytestmark"]) +
                classes.mapNotNull { it.assignments["pytestmark"] }
            val parametrized = marks.any { qualified(it) == "pytest.mark.parametrize" } ||
                pytestmarks.any { value -> value.any { it.isName("parametrize") } }
            var markers = functionMarkers(def)
            if (ambiguousDefinition(def, siblings)) {
                // The pair overwrites any blocker set from the decorators, so
                // CONDITIONAL_DEFINITION takes precedence over OPAQUE_DECORATOR.
                markers = markers.copy(doqaIdUnknown = true, doqaIdUnknownReason = Blocker.CONDITIONAL_DEFINITION)
            }
            // When there are decorators, the first one's line is used; the def line is used only
            // when there are none.
            val selectableLine = def.decorators.firstOrNull()?.first?.line ?: def.line
            val paramIdBlocker = if (doqaInParameters(def, classes, marks, pytestmarks))
                Blocker.PARAM_ID_IN_NAME else null
            return ScannedTest(
                displayName = def.name,
                fqcn = fqcn,
                declarationLine = def.line,
                annotationLine = selectableLine,
                indent = def.indent,
                framework = Framework.PYTEST,
                // pytest fills the arguments with fixtures; they are not part of the test's id.
                hasParameters = false,
                parameterized = parametrized,
                methodName = def.name,
                titleBlocker = paramIdBlocker,
                hashBlocker = context.rootdirBlocker,
                method = markers,
                enclosingClass = owner?.let { classMarkers(it) } ?: Markers(),
            )
        }

        // A conditional definition is ambiguous when an earlier sibling with the same name has a
        // different shape (decorators and parameters).
        fun ambiguousDefinition(def: Def, siblings: List<Def>): Boolean =
            def.conditional && run {
                val shape = shape(def)
                // Only earlier siblings are compared, so the first definition of a name is not
                // marked ambiguous by one that comes later.
                siblings.any { it !== def && it.name == def.name && it.line < def.line && shape(it) != shape }
            }

        /**
         * Decorators are joined with newlines and the params follow after one more newline, so a
         * decorator change and a parameter change can't produce the same string.
         */
        fun shape(def: Def): String = def.decorators.joinToString("\n", transform = DecoratorText) +
            "\n" + def.params.joinToString(",")

        // Reads @doqa.id, @doqa.case_ids and the allure id from the decorators whose effect still
        // reaches the function; an id behind a non-transparent decorator is marked unavailable.
        fun functionMarkers(def: Def): Markers {
            val all = def.decorators
            var markers = Markers()
            // Only the first doqa.id that still reaches the function counts; any later duplicate
            // is ignored. A non-literal argument still sets doqaIdUnknown.
            all.indices.firstOrNull { isCall(all[it], "doqa.id") && reach(all, it) != Reach.LOST }?.let { index ->
                val annotation = all[index]
                val value = argument(annotation, 0, "value")?.let { literal(it) }
                val unknowable = reach(all, index) == Reach.UNKNOWN
                markers = markers.copy(
                    doqaId = (value as? Lit.Str)?.value,
                    doqaIdUnknown = unknowable || value !is Lit.Str,
                    doqaIdSpan = span(annotation),
                    doqaIdUnknownReason = if (unknowable) Blocker.OPAQUE_DECORATOR else null,
                )
            }
            all.indices.firstOrNull { isCall(all[it], "doqa.case_ids") && reach(all, it) != Reach.LOST }?.let { index ->
                markers = markers.copy(caseIds = caseIds(all[index]), caseIdsSpan = span(all[index]))
            }
            // Walked bottom-up, so the decorator nearest the def is looked at first, and
            // decorators whose effect is LOST are dropped before any allure id is read.
            val reachable = (all.indices.reversed()).filter { reach(all, it) != Reach.LOST }
            val opaque = reachable.filter { reach(all, it) == Reach.UNKNOWN }.map { all[it] }
            when (val found = allureId(reachable.map { all[it] }, OneOfOpaqueDecorators(opaque))) {
                is Found.Value -> markers = markers.copy(allureId = found.text)
                is Found.Unknown -> markers = markers.copy(allureIdUnknown = true, allureIdUnknownReason = found.reason)
                null -> {}
            }
            return markers
        }

        fun reach(decorators: List<Decorator>, index: Int): Reach =
            // LOST when a staticmethod/classmethod sits below the decorator; FULL when every decorator
            // above it is transparent; otherwise UNKNOWN.
            if (decorators.subList(index + 1, decorators.size).any { qualified(it) == "staticmethod" || qualified(it) == "classmethod" }) Reach.LOST
            else if (decorators.subList(0, index).all { isTransparent(it) }) Reach.FULL else Reach.UNKNOWN

        fun isTransparent(decorator: Decorator): Boolean {
            val name = qualified(decorator) ?: return false
            // Transparent decorators keep the function's identity, so marks and ids under them are
            // still read.
            return name in TRANSPARENT_DECORATORS ||
                name.startsWith("pytest.mark.") ||
                name.startsWith("allure.") ||
                name.startsWith("doqa.") ||
                copiesAttributes(decorator)
        }

        /** A module-level decorator function whose body calls `wraps` or `update_wrapper`. */
        fun copiesAttributes(decorator: Decorator): Boolean {
            // Only a bare name can be looked up in the module bindings; a dotted callee such as
            // `functools.wraps` itself returns false here.
            val name = decorator.callee?.takeIf { !it.contains('.') } ?: return false
            val def = moduleBindings[name] as? Def ?: return false
            return COPIES_ATTRIBUTES.containsMatchIn(
                def.body.joinToString(" ", transform = PythonTokenText)
            )
        }

        fun isCall(decorator: Decorator, name: String): Boolean =
            decorator.called && qualified(decorator) == name

        /**
         * Markers for a class, read along its MRO: the nearest `@doqa.case_ids` and the first
         * allure id found. An id found after a class with an unrecognised decorator is
         * reported as unknown.
         */
        fun classMarkers(klass: Klass): TestScanner.Markers {
            var markers = TestScanner.Markers()
            val order = mro(klass).first
            val withCaseIds = order.firstNotNullOfOrNull { c -> caseIdsDecorator(c.decorators)?.let { c to it } }
            if (withCaseIds != null) {
                val (c, decorator) = withCaseIds
                val ids = caseIds(decorator)
                val span = span(decorator)
                // The span only points into this class when the decorator sits on it.
                markers = markers.copy(caseIds = ids, caseIdsSpan = if (c === klass) span else null)
            }
            var uncertain = false
            for (c in order) {
                val found = allureId(ownMarks(c))
                if (found == null && !hasMarks(c)) {
                    // A class with no marks but an unrecognised decorator may hide marks added at
                    // runtime, so any id found further up the MRO can no longer be trusted.
                    uncertain = uncertain || c.decorators.any { !isKnownNonMark(it) }
                    continue
                }
                markers = when (found) {
                    is Found.Value ->
                        if (uncertain) markers.copy(allureIdUnknown = true, allureIdUnknownReason = Blocker.OPAQUE_DECORATOR)
                        else markers.copy(allureId = found.text)
                    is Found.Unknown -> markers.copy(allureIdUnknown = true, allureIdUnknownReason = found.reason)
                    null -> markers
                }
                // Only the first class in the MRO that carries marks decides the result; classes
                // after it are never read, even when it has no allure id.
                break
            }
            return markers
        }

        fun hasMarks(klass: Klass): Boolean =
            klass.assignments.containsKey("pytestmark") || klass.decorators.any { isMark(it) }

        /** The marks a class carries itself: its `pytestmark` assignment, then its decorators. */
        fun ownMarks(klass: Klass): List<Decorator> {
            val fromAssignment: List<Decorator>? =
                klass.assignments["pytestmark"]?.takeIf { it.isNotEmpty() }?.let { value ->
                    // Accepted forms:
                    //
                    //   pytestmark = pytest.mark.order(1)                     # single mark
                    //   pytestmark = [mark.slow, pytest.mark.order(2)]        # list
                    //   pytestmark = (mark.slow,)                             # one-element tuple
                    //   pytestmark = (pytest.mark.order(1), pytest.mark.slow) # tuple
                    val inner =
                        if (value.size >= 2 && closing(value, 0) == value.size - 1)
                            // Only a value wrapped whole in one bracket pair is unwrapped; for
                            // `(a)(b)` the first bracket closes early, so the value stays whole
                            // and is read as a single mark.
                            value.subList(1, value.size - 1) else null
                    val parts = inner?.let { splitTopLevel(it, ",") }
                    val isSequence = parts != null && (
                        value[0].isOp("[") ||
                        (value[0].isOp("(") && (parts.size > 1 || inner?.lastOrNull()?.isOp(",") == true))
                    )

                    if (isSequence) {
                        (parts ?: emptyList()).filter { it.isNotEmpty() }
                            .map { resolveAlias(parseDecorator(it, 0)) }
                    } else {
                        listOf(resolveAlias(parseDecorator(value, 0)))
                    }
                }

            // Marks from the assignment come before the decorators, so `allureId` sees them first.
            val own = fromAssignment.orEmpty()
            // Decorators apply bottom-up; the nearest-the-class decorator is last in the
            // stack and first in the list.
            return own + klass.decorators.asReversed()
        }

        // ---------------------------------------------------------------------------
        //  Marks
        // ---------------------------------------------------------------------------

        /** A `pytest.mark.*` decorator, or an `allure.*` one that is not in ALLURE_NOT_MARKS. */
        fun isMark(decorator: Decorator): Boolean {
            val name = qualified(decorator) ?: return false
            return name.startsWith("pytest.mark.") || (name.startsWith("allure.") && name !in ALLURE_NOT_MARKS)
        }

        /** A decorator whose name we can read and that we know is not a mark. */
        fun isKnownNonMark(decorator: Decorator): Boolean {
            val name = qualified(decorator) ?: return false
            return name in INIT_DECORATORS ||
                name in CLASS_NOT_MARKS ||
                name in TRANSPARENT_DECORATORS ||
                name.startsWith("doqa.") ||
                name.startsWith("unittest.") ||
                name in ALLURE_NOT_MARKS
        }

        /** The first `@doqa.case_ids(...)` call among the decorators. */
        fun caseIdsDecorator(decorators: List<Decorator>): Decorator? =
            decorators.firstOrNull { isCall(it, "doqa.case_ids") }

        /** The positional arguments that read as integers, from numbers or numeric strings. */
        fun caseIds(decorator: Decorator): List<Long> =
            decorator.args.filter { it.keyword == null }
                .mapNotNull { arg ->
                    when (val literal = literal(arg.tokens)) {
                        is Lit.Num -> literal.value.toLongOrNull()
                        is Lit.Str -> literal.value.trim().toLongOrNull()
                        // Names, expressions and other non-literal arguments give no id and are
                        // skipped silently.
                        Lit.Unknown -> null
                    }
                }

        fun allureId(
            marks: List<Decorator>,
            opaque: (Decorator) -> Boolean = NoOpaqueDecorators,
        ): Found? {
            for (d in marks) {
                // A bare decorator with no call has no arguments to read.
                if (!d.called) continue
                val q = qualified(d) ?: continue
                val id = when (q) {
                    "allure.id" -> argument(d, 0, "id")
                    "allure.label" -> argument(d, 0, "label_type")
                        ?.takeIf { isIdLabel(it) }
                        ?.let { argument(d, 1, null) }
                    "pytest.mark.allure_label" -> d.args
                        .firstOrNull { it.keyword == "label_type" }?.tokens
                        ?.takeIf { isIdLabel(it) }
                        ?.let { argument(d, 0, null) }
                    else -> null
                } ?: continue
                // The first decorator that yields a value wins, so decorator order decides between
                // conflicting ids.
                val value = when (val lit = literal(id)) {
                    is Lit.Str -> lit.value.ifEmpty { null }
                    is Lit.Num -> lit.value
                    Lit.Unknown -> {
                        val single = id.singleOrNull()
                        when {
                            // An id made of several tokens that isn't a literal can't be resolved,
                            // so the scan stops here instead of trying later decorators.
                            single == null -> return Found.Unknown(null)
                            // None counts as no id, and so does an empty string above; both fall
                            // through to the next decorator.
                            single.isName("None") -> null
                            single.isName("True") -> "True"
                            single.isName("False") -> "False"
                            else -> return Found.Unknown(null)
                        }
                    }
                } ?: continue
                // The opaque check runs only once a usable value is found, so an opaque decorator
                // with no id never blocks the scan.
                return if (opaque(d)) Found.Unknown(Blocker.OPAQUE_DECORATOR) else Found.Value(value)
            }
            return null
        }

        /**
         * A label type counts as an id when it is the string "as_id" or a dotted name ending in
         * ".ID".
         */
        fun isIdLabel(tokens: List<PythonLexer.Token>): Boolean =
            when (val lit = literal(tokens)) {
                is Lit.Str -> lit.value == "as_id"
                else -> dotted(tokens)?.endsWith(".ID") == true
            }

        /** Does a parametrize mark, a pytestmark, or the `params` of a fixture
         *  reachable from [def] mention doqa? */
        fun doqaInParameters(
            def: Def,
            classes: List<Klass>,
            marks: List<Decorator>,
            pytestmarks: List<List<PythonLexer.Token>>,
        ): Boolean {
            val argvalues = marks
                .filter { qualified(it) == "pytest.mark.parametrize" }
                .map { d -> d.text to d.args.flatMap { it.tokens } }
            // Pytestmark tokens are joined with spaces to form the text checked for doqa.
            val marked = pytestmarks.map { it.joinToString(" ", transform = PythonTokenText) to it }
            for ((text, tokens) in argvalues + marked) {
                if (mentionsDoqa(text, tokens, classes)) return true
            }
            // Fixtures reachable from the parameters, usefixtures marks and autouse fixtures.
            val fixtures = (moduleDefs + classes.flatMap { it.defs })
                .mapNotNull { d -> d.decorators.firstOrNull { dec ->
                    qualified(dec).let { it == "fixture" || it?.endsWith(".fixture") == true }
                }?.let { d to it } }
            val queue = ArrayDeque(def.params)
            marks.filter { qualified(it) == "pytest.mark.usefixtures" }.forEach { d ->
                d.args.forEach { arg ->
                    (literal(arg.tokens) as? Lit.Str)?.let { queue.add(it.value) }
                }
            }
            // Autouse applies only when the keyword is exactly the name True.
            fixtures.filter { (_, d) ->
                d.args.firstOrNull { it.keyword == "autouse" }?.tokens?.singleOrNull()?.isName("True") == true
            }.forEach { (def, d) -> queue.add(fixtureName(def, d)) }
            val visited = mutableSetOf<String>()
            while (queue.isNotEmpty()) {
                val name = queue.removeFirst()
                // The visited set stops fixture cycles. When several fixtures share a name, every
                // one of them is checked.
                if (!visited.add(name)) continue
                for ((def, d) in fixtures) {
                    if (fixtureName(def, d) != name) continue
                    // Only fixtures called with a params keyword can carry values. Their own
                    // parameters are still followed.
                    if (d.called && d.args.any { it.keyword == "params" }) {
                        if (mentionsDoqa(d.text, d.args.flatMap { it.tokens }, classes)) return true
                    }
                    queue.addAll(def.params)
                }
            }
            return false
        }

        /**
         * A string name keyword overrides the function name. Any other value falls back to it.
         */
        fun fixtureName(fixture: Def, decorator: Decorator): String =
            decorator.args.firstOrNull { it.keyword == "name" }?.tokens
                ?.let { (literal(it) as? Lit.Str)?.value } ?: fixture.name

        /** Whether [text], or any binding its names reach, carries a DOQA key. */
        fun mentionsDoqa(text: String, tokens: List<PythonLexer.Token>, classes: List<Klass>): Boolean {
            // Visited by identity: each bound token list is followed once, so cycles end.
            val seen: MutableSet<List<PythonLexer.Token>> =
                Collections.newSetFromMap(IdentityHashMap<List<PythonLexer.Token>, Boolean>())

            fun check(text: String, tokens: List<PythonLexer.Token>): Boolean {
                if (DOQA_KEY.containsMatchIn(text)) return true
                for (token in tokens) {
                    if (token.kind == PythonLexer.Kind.NAME) {
                        val def = moduleBindings[token.text] as? Def
                        val values = classes.mapNotNull { it.assignments[token.text] } +
                            listOfNotNull(moduleAssignments[token.text]) +
                            listOfNotNull(def?.body)
                        for (value in values) {
                            // Identity tracking means each bound list is checked once, even when
                            // the same name appears many times.
                            if (seen.add(value) &&
                                check(value.joinToString(" ", transform = PythonTokenText), value)
                            ) return true
                        }
                    }
                }
                return false
            }

            return check(text, tokens)
        }

        /** Dotted qualifier with the head name traced through imports. */
        fun qualified(decorator: Decorator): String? {
            val callee = decorator.callee ?: return null
            return qualify(callee)
        }

        /**
         * The name with its head replaced by what the latest matching import
         * binds, or followed through a module-level assignment of a dotted name.
         */
        fun qualify(dotted: String): String = qualifyAt(dotted, 0)

        fun qualifyAt(name: String, depth: Int): String {
            val head = name.substringBefore('.')
            val tail = name.substring(head.length)
            // Newest imports are checked first, so a later import of the same alias, or a later
            // star import, shadows earlier ones.
            for ((alias, target) in importEvents.asReversed()) {
                if (alias == head) return target + tail
                if (alias == "*") {
                    val set = STAR_EXPORTS[target]
                    // A star import resolves the head only if STAR_EXPORTS lists that name for the
                    // imported module.
                    if (set != null && head in set) return "$target.$head$tail"
                }
            }
            // Assignment chains are followed at most eight deep, so "a = b" together with "b = a"
            // ends instead of recursing forever.
            if (depth < 8) {
                val value = moduleAssignments[head]
                if (value != null) {
                    val assigned = PythonScanner.dotted(value)
                    if (assigned != null) return qualifyAt(assigned, depth + 1) + tail
                }
            }
            return name
        }

        /**
         * The keyword argument [keyword] if given and present, else the
         * positional argument at [position]; null for a starred argument.
         */
        fun argument(decorator: Decorator, position: Int, keyword: String?): List<PythonLexer.Token>? {
            if (keyword != null) {
                val found = decorator.args.firstOrNull { it.keyword == keyword }
                if (found != null) return found.tokens
            }
            // Positional lookup counts only the arguments before the first keyword, so arguments
            // after a keyword are never matched by position.
            val positional = decorator.args.takeWhile { it.keyword == null }
            val value = positional.getOrNull(position)?.tokens ?: return null
            val first = value.firstOrNull()
            // An empty argument or one starting with "*" gives null, since the position of an
            // unpacked value is unknown.
            return if (first != null && !first.isOp("*")) value else null
        }

        /** The decorator's lines, with the text before it on its first line and after it on its last. */
        fun span(decorator: Decorator): TestScanner.AnnotationSpan {
            val start = decorator.first.line
            val end = decorator.last.endLine
            // A line index past the end of the file reads as empty text instead of throwing.
            val pre = rawLines.getOrElse(decorator.first.line) { "" }.take(decorator.first.column)
            val post = rawLines.getOrElse(decorator.last.endLine) { "" }.drop(decorator.last.endColumn)
            return TestScanner.AnnotationSpan(start, end, pre, post)
        }

        private fun bindImport(line: Int, alias: String, source: String) {
            imports.remove(alias)   // last binding wins, as in Python, and moves to the end
            imports[alias] = source
            importEvents.add(alias to source)
            // importLines keeps the first line each alias was imported on, while imports keeps the
            // last binding. A negative line is not recorded.
            if (line >= 0) importLines.putIfAbsent(alias, line)
        }
    }

    /** Index of the bracket closing the one at [open], or -1. */
    private fun closing(tokens: List<PythonLexer.Token>, open: Int): Int {
        var depth = 0
        for (i in open until tokens.size) {
            val t = tokens[i]
            if (t.kind != PythonLexer.Kind.OP) continue
            when (t.text) {
                "(", "[", "{" -> depth++
                ")", "]", "}" -> if (--depth == 0) return i
                else -> {}
            }
        }
        return -1
    }

    /** Splits [tokens] at [separator] outside brackets; an empty last part is dropped. */
    private fun splitTopLevel(tokens: List<PythonLexer.Token>, separator: String): List<List<PythonLexer.Token>> {
        val out = mutableListOf<List<PythonLexer.Token>>()
        var current = mutableListOf<PythonLexer.Token>()
        var depth = 0
        for (t in tokens) {
            if (t.kind == PythonLexer.Kind.OP) {
                if (t.text == "(" || t.text == "[" || t.text == "{") depth++
                else if (t.text == ")" || t.text == "]" || t.text == "}") depth--
                else if (t.text == separator && depth == 0) { out += current; current = mutableListOf(); continue }
            }
            current.add(t)
        }
        // A trailing separator leaves an empty final part, which is dropped, e.g. "a, b," gives
        // two parts.
        if (current.isNotEmpty()) out += current
        return out
    }

    private fun splitArgs(tokens: List<PythonLexer.Token>): List<Arg> =
        splitTopLevel(tokens, ",").filter { it.isNotEmpty() }.map { raw ->
            if (raw.size >= 2 && raw[0].kind == PythonLexer.Kind.NAME && raw[1].isOp("=") &&
                !(raw.getOrNull(2)?.isOp("=") ?: false)) Arg(raw[0].text, raw.drop(2)) else Arg(null, raw)
        }

    /** `Name` or `a.b.Name` up to any subscript — null when the tokens are anything else. */
    private fun dotted(tokens: List<PythonLexer.Token>): String? {
        // Tokens from the first "[" on are ignored, so "List[int]" gives "List".
        val end = tokens.indexOfFirst { it.isOp("[") }.takeIf { it >= 0 } ?: tokens.size
        val t = tokens.subList(0, end)
        // A dotted name has an odd token count that alternates NAME and ".", e.g. a . b . C is
        // five tokens.
        if (t.isEmpty() || t.size % 2 == 0) return null
        for ((i, it) in t.withIndex()) {
            if (i % 2 == 0 && it.kind != PythonLexer.Kind.NAME) return null
            if (i % 2 == 1 && !it.isOp(".")) return null
        }
        return t.joinToString("", transform = PythonTokenText)
    }

    /** A string or integer literal, possibly parenthesised, or [Lit.Unknown] for anything else. */
    private fun literal(input: List<PythonLexer.Token>): Lit {
        var tokens = input
        // The outer parentheses are peeled only while the first bracket closes at the last token.
        // "(a)+(b)" is left whole because its first bracket closes early.
        while (tokens.size >= 2 && tokens.first().isOp("(") && closing(tokens, 0) == tokens.size - 1)
            tokens = tokens.subList(1, tokens.size - 1)
        if (tokens.isEmpty()) return Lit.Unknown
        val first = tokens.first()
        if (first.kind == PythonLexer.Kind.STRING) {
            val out = StringBuilder()
            // The pieces must alternate string, "+", string, ending on a string. A leading,
            // trailing or doubled "+" gives Unknown.
            var awaitString = true
            for (t in tokens) {
                if (t.kind == PythonLexer.Kind.STRING) {
                    out.append(t.value ?: return Lit.Unknown); awaitString = false
                } else if (t.isOp("+") && !awaitString) awaitString = true
                else return Lit.Unknown
            }
            return if (awaitString) Lit.Unknown else Lit.Str(out.toString())
        }
        val sign = first.isOp("-")
        val number = (if (sign) tokens.getOrNull(1) else first)?.takeIf { it.kind == PythonLexer.Kind.NUMBER } ?: return Lit.Unknown
        if (tokens.size != if (sign) 2 else 1) return Lit.Unknown
        val digits = when {
            // Decimal integers only, with leading zeros stripped, so "007" is not matched but
            // "1_000" gives "1000" and "0" stays "0". Floats and other forms fall through to
            // Unknown.
            Regex("""^(?:0|[1-9][\d_]*)$""").matches(number.text) ->
                number.text.replace("_", "").trimStart { it == '0' }.ifEmpty { "0" }
            // Hex, octal and binary go through BigInteger so values of any size become decimal
            // text, e.g. 0xFF gives "255" and 0b1_0 gives "2".
            Regex("""^0[xX](?:_?[0-9a-fA-F])+$""").matches(number.text) ->
                BigInteger(number.text.substring(2).replace("_", ""), 16).toString()
            Regex("""^0[oO](?:_?[0-7])+$""").matches(number.text) ->
                BigInteger(number.text.substring(2).replace("_", ""), 8).toString()
            Regex("""^0[bB](?:_?[01])+$""").matches(number.text) ->
                BigInteger(number.text.substring(2).replace("_", ""), 2).toString()
            else -> return Lit.Unknown
        }
        // A negated zero is reported as "0", so "-0" and "0" compare equal.
        return Lit.Num(if (sign && digits != "0") "-$digits" else digits)
    }

    /** `True` or `False` as a single token; null for anything else. */
    private fun literalBool(tokens: List<PythonLexer.Token>?): Boolean? {
        val one = tokens?.singleOrNull() ?: return null
        return when {
            one.isName("True") -> true
            one.isName("False") -> false
            else -> null
        }
    }
}
