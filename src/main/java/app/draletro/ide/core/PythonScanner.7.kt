package app.draletro.ide.core

object PythonScanner {

    private class Arg(val keyword: String?, val tokens: List<PythonLexer.Token>)

    /** Resolves the allure:id decorator of one test method. The
     *  decorators arrive as collected; nothing is re-read from source. */
    private class Scan(
        private val moduleDefs: List<Def>,
        private val classes: List<Klass>,
    ) {
        fun allureId(
            marks: List<Decorator>,
            opaque: (Decorator) -> Boolean = PythonScannerScanAllureIdClosure,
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
            val marked = pytestmarks.map { it.joinToString(" ", transform = PythonScannerScanDoqaInParametersSourcesClosure3x1) to it }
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
    }

}
