package app.draletro.ide.core

object PythonScanner {

    /** Calls that copy a wrapped function's attributes onto its wrapper. */
    private val COPIES_ATTRIBUTES: Regex = Regex("""\b(?:wraps|update_wrapper)\s*\(""")

    private val TRANSPARENT_DECORATORS: Set<String>

    private val CLASS_NOT_MARKS: Set<String>

    private val ALLURE_NOT_MARKS: Set<String>

    private val INIT_DECORATORS: Set<String>

    private class Arg(val keyword: String?, val tokens: List<PythonLexer.Token>)

    internal class Scan(
        /** Module-level names mapped to what they are bound to, a `Def` for a function. */
        private val moduleBindings: LinkedHashMap<String, Any>,
    ) {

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
                def.body.joinToString(" ", transform = PythonScannerScanCopiesAttributesClosure)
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
                        if (uncertain) markers.copy(allureIdUnknown = true, blocker = Blocker.OPAQUE_DECORATOR)
                        else markers.copy(allureId = found.text)
                    is Found.Unknown -> markers.copy(allureIdUnknown = true, blocker = found.reason)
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
                    val innerEnd =
                        if (value.size >= 2 && closing(value, 0) == value.size - 1)
                            // Only a value wrapped whole in one bracket pair is unwrapped; for
                            // `(a)(b)` the first bracket closes early, so the value stays whole
                            // and is read as a single mark.
                            value.subList(1, value.size - 1) else null
                    val parts = innerEnd?.let { splitTopLevel(it, ",") }
                    val isSequence = parts != null && (
                        value[0].isOp("[") ||
                        (value[0].isOp("(") && (parts.size > 1 || innerEnd?.lastOrNull()?.isOp(",") == true))
                    )

                    if (isSequence) {
                        (parts ?: emptyList()).filter { it.isNotEmpty() }
                            .map { resolveAlias(parseDecorator(it, 0)) }
                    } else if (klass.decorators.any { isMark(it) }) {
                        listOf(resolveAlias(parseDecorator(value, 0)))
                    } else {
                        emptyList()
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
    }
}
