package app.draletro.ide.core

import java.math.BigInteger
import java.util.Collections
import java.util.IdentityHashMap

object PythonScanner {

    private val DOQA_KEY = Regex("DOQA[-:]")
    private val STAR_EXPORTS: Map<String, Set<String>>

    /** One argument of a call. [keyword] is set for `name=...`. */
    private class Arg(val keyword: String?, val tokens: List<PythonLexer.Token>)

    /** What one Python file binds: its imports, module-level names and classes. */
    private class Scan {
        private val rawLines: List<String>
        private val imports = LinkedHashMap<String, String>()
        private val importLines = LinkedHashMap<String, Int>()
        private val importEvents = mutableListOf<Pair<String, String>>()
        private val moduleAssignments = LinkedHashMap<String, List<PythonLexer.Token>>()
        private val moduleBindings = LinkedHashMap<String, Any>()
        private val classes: List<Klass>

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
                                check(value.joinToString(" ", transform = PythonScannerScanMentionsDoqaCheckClosure), value)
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
                    val cls = PythonScanner.dotted(value)
                    if (cls != null) return qualifyAt(cls, depth + 1) + tail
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
            val live = decorator.args.takeWhile { it.keyword == null }
            val value = live.getOrNull(position)?.tokens ?: return null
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
        return t.joinToString("", transform = PythonScannerDottedClosure2)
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
