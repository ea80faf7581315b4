package app.draletro.ide.core

/**
 * Scanner for Python's test conventions — pytest and unittest. Built on [PythonLexer], it
 * tracks class/function nesting by indentation and resolves decorator aliases once the whole
 * module has been read.
 */
object PythonScanner {

    private val COMPOUND = setOf(
        "if", "elif", "else", "for", "while", "try", "except", "finally",
        "with", "def", "class", "match", "case", "async",
    )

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
    }

}
