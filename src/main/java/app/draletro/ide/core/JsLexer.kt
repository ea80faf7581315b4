/*
 * Turns JavaScript/JSX source into a flat token list and pairs its bracket tokens. [lex] drives a
 * [Lexer], whose main loop dispatches on the current character to helpers that each push one token
 * and advance the shared pos. A brace stack records which `}` resumes a template, and the last
 * token decides what `/` and `<` mean. JSX is skimmed by skipJsx, which starts inner Lexers for
 * `{...}` bodies and reads back where they stopped. [cookEscapes] supplies cooked string values,
 * and [matchBrackets] works over the finished list.
 */
package app.draletro.ide.core

/**
 * A JavaScript/JSX tokenizer for editor tooling (outline, tagger, bracket matching), not an
 * interpreter: it doesn't validate, and an unterminated string, comment, template or regex
 * never throws. It tokenizes to the end of input.
 *
 * Whitespace and comments produce no tokens; a `#!` line is skipped only at offset 0.
 * Punctuators lex maximally. `/` starts a regex literal where an expression may begin and is
 * division otherwise. With [jsx] enabled, a JSX element or fragment lexes to one JSX token
 * with its raw text. Every non-whitespace character from U+0080 up, and `#`, counts as a
 * name character.
 */
object JsLexer {

    /**
     * Matches runs of exactly the characters [isJsSpace] accepts, line terminators included.
     */
    val JS_WHITESPACE: Regex = Regex(
        "[\u0009-\u000D\u0020\u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF]+"
    )

    /**
     * Line terminators count as space here, so the lexer tracks no line breaks; only string and
     * regex look for '\n' themselves.
     */
    fun isJsSpace(code: Int): Boolean = code == 0x20 || code == 0x09 || code == 0x0A ||
            code == 0x0B || code == 0x0C || code == 0x0D || code == 0xA0 || code == 0xFEFF ||
            code == 0x1680 || code in 0x2000..0x200A || code == 0x2028 || code == 0x2029 ||
            code == 0x202F || code == 0x205F || code == 0x3000

    fun isJsSpace(c: Char): Boolean = isJsSpace(c.code)

    /**
     * Tested on single UTF-16 units, so each half of a surrogate pair passes the `>= 0x80` test;
     * 'é' (0xE9) starts a name, while U+00A0 does not because it is space.
     */
    fun isIdentStart(code: Int): Boolean = code in 0x61..0x7A || code in 0x41..0x5A ||
            code == 0x5F || code == 0x24 || code == 0x23 || (code >= 0x80 && !isJsSpace(code))

    fun isIdentPart(code: Int): Boolean = isIdentStart(code) || code in 0x30..0x39

    internal fun isDigit(code: Int): Boolean = code in 0x30..0x39

    private fun isHex(c: Char): Boolean = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F'

    /**
     * Runs with stopAtClose false, so a stray `}` at top level becomes punctuation rather than
     * ending the scan.
     */
    fun lex(source: String, jsx: Boolean): List<JsToken> =
        Lexer(source, jsx, 0).also { it.run(false) }.tokens

    /** Character code at [i], or -1 when [i] is outside [s]. */
    private fun codeAt(s: String, i: Int): Int = if (i >= 0 && i < s.length) s[i].code else -1

    /**
     * [pos] is public because skipJsx starts an inner Lexer mid-source and reads pos back once it
     * stops; each inner lexer keeps its own tokens, stack and last token.
     */
    private class Lexer(private val source: String, private val jsx: Boolean, var pos: Int) {
        val tokens = ArrayList<JsToken>()

        /** Per open brace: true when it opened a template's `${`, false for a plain `{`. */
        private val stack = ArrayList<Boolean>()

        /** Previous token; decides whether `/` starts a regex and whether `<` may open JSX. */
        private var last: JsToken? = null

        /**
         * Lexes from [pos]. With [stopAtClose], stops after a `}` that closes no brace opened
         * here and returns true; returns false if the input ends first.
         */
        fun run(stopAtClose: Boolean): Boolean {
            val s = source
            // Inner lexers start past offset 0, so only the top-level pass can skip a shebang.
            if (pos == 0 && s.startsWith("#!")) skipLine()
            while (pos < s.length) {
                val code = s[pos].code
                val ch = s[pos]
                when {
                    isJsSpace(code) -> pos++
                    ch == '/' && s.getOrNull(pos + 1) == '/' -> skipLine()
                    ch == '/' && s.getOrNull(pos + 1) == '*' -> {
                        val close = s.indexOf("*/", pos + 2)
                        // An unclosed block comment swallows the rest of the input.
                        pos = if (close < 0) s.length else close + 2
                    }
                    ch == '\'' || ch == '"' -> string(ch)
                    ch == '`' -> template(pos, true)
                    // `.5` lexes as a number; a `.` followed by a non-digit falls through to
                    // punct.
                    isDigit(code) || (ch == '.' && isDigit(codeAt(s, pos + 1))) -> number()
                    isIdentStart(code) -> {
                        var e = pos + 1
                        while (e < s.length && isIdentPart(s[e].code)) e++
                        push(JsTokenKind.NAME, pos, e, null)
                    }
                    // Checked before the stopAtClose case: a `}` whose innermost open brace is a
                    // `${` resumes the template at this `}`, producing a TEMPLATE_MIDDLE or
                    // TEMPLATE_TAIL token whose text starts with the brace.
                    ch == '}' && stack.isNotEmpty() && stack.last() -> {
                        stack.removeAt(stack.size - 1)
                        template(pos, false)
                    }
                    // Only inner lexers from skipJsx get here; an empty stack means this `}`
                    // balances the `{` just before the inner lexer's start, and pos is left just
                    // past it.
                    ch == '}' && stack.isEmpty() && stopAtClose -> {
                        pos++
                        return true
                    }
                    ch == '/' && expressionAllowed() -> regex()
                    ch == '<' && jsx && expressionAllowed() && jsxAhead() -> {
                        // On -1 the `<` alone becomes punctuation and lexing continues right after
                        // it.
                        val end = skipJsx(s, pos, jsx)
                        if (end < 0) punct() else push(JsTokenKind.JSX, pos, end, null)
                    }
                    else -> punct()
                }
            }
            // Reaching the end means an inner lexer never found its closing `}`, reported as
            // false; the top-level pass reports true.
            return !stopAtClose
        }

        private fun push(kind: JsTokenKind, start: Int, end: Int, cooked: String?) {
            val token = JsToken(kind, start, end, source.substring(start, end), cooked)
            tokens.add(token)
            last = token
            // Every token path goes through here, which is what moves the main loop forward.
            pos = end
        }

        private fun skipLine() {
            val end = source.indexOf('\n', pos)
            pos = if (end < 0) source.length else end
        }

        /**
         * Example: after `x` or `)`, a `/` is division; after `(`, `=`, `return` or at the start
         * it opens a regex. A `}` punctuator allows an expression; a number, string, regex, JSX,
         * whole template or template tail does not.
         */
        private fun expressionAllowed(): Boolean = when (val prev = last) {
            null -> true
            else -> when (prev.kind) {
                JsTokenKind.NAME -> prev.text in EXPRESSION_KEYWORDS
                JsTokenKind.PUNCT -> prev.text != ")" && prev.text != "]" &&
                        prev.text != "++" && prev.text != "--"
                JsTokenKind.TEMPLATE_HEAD, JsTokenKind.TEMPLATE_MIDDLE -> true
                else -> false
            }
        }

        /** `<` followed by a name other than `#`, or a fragment `<>`. */
        private fun jsxAhead(): Boolean {
            // codeAt gives -1 at the end of input, which isIdentStart rejects.
            val next = codeAt(source, pos + 1)
            return source.getOrNull(pos + 1) == '>' || isIdentStart(next) && source.getOrNull(pos + 1) != '#'
        }

        private fun string(quote: Char) {
            val s = source
            val start = pos
            var i = start + 1
            // A backslash skips the next character, so an escaped quote doesn't end the string and
            // a backslash before a newline carries it onto the next line.
            while (i < s.length && s[i] != quote && s[i] != '\n') i += if (s[i] == '\\') 2 else 1
            // An unescaped newline or the end of input leaves the string unterminated, with a null
            // cooked value and the token stopping before the newline. minOf covers a trailing
            // backslash that moved i past the end, as in `'a\` at end of input.
            if (i < s.length && s[i] != '\n') push(
                JsTokenKind.STRING, start, i + 1, cookEscapes(s.substring(start + 1, i))
            ) else push(JsTokenKind.STRING, start, minOf(i, s.length), null)
        }

        /**
         * [start] is on the opening backtick when [opening] is true, otherwise on the `}` that
         * closed a substitution; only a whole template without substitutions gets a cooked value.
         */
        private fun template(start: Int, opening: Boolean) {
            val s = source
            var i = start + 1
            while (i < s.length) {
                when {
                    s[i] == '\\' -> i += 2
                    s[i] == '`' -> {
                        val body = s.substring(start + 1, i)
                        if (opening) push(JsTokenKind.TEMPLATE, start, i + 1, cookEscapes(body))
                        else push(JsTokenKind.TEMPLATE_TAIL, start, i + 1, null)
                        return
                    }
                    s[i] == '$' && s.getOrNull(i + 1) == '{' -> {
                        push(
                            if (opening) JsTokenKind.TEMPLATE_HEAD else JsTokenKind.TEMPLATE_MIDDLE,
                            start, i + 2, null,
                        )
                        // Marks the brace opened by `${`, so its `}` re-enters this method from
                        // run.
                        stack.add(true)
                        return
                    }
                    else -> i++
                }
            }
            // Unterminated template: the token runs to the end of input with no cooked value.
            push(
                if (opening) JsTokenKind.TEMPLATE else JsTokenKind.TEMPLATE_TAIL,
                start, s.length, null,
            )
        }

        private fun number() {
            val s = source
            val start = pos
            var i = start
            // Hex numbers skip the exponent-sign rule, since `E` is a digit there.
            val hex = s[start] == '0' && (s.getOrNull(start + 1) == 'x' || s.getOrNull(start + 1) == 'X')
            while (i < s.length) {
                val c = s[i]
                // Greedy: letters, digits, `_` and dots all continue the number, so `1_000`, `10n`
                // and `0x1F` are single tokens, whatever their form.
                if (isIdentPart(c.code) || c == '.') {
                    i++
                    continue
                }
                if (c == '+' || c == '-') {
                    // A sign joins only right after e or E: `1e-3` is one token, while `0x1E+2`
                    // stops at `+`, giving `0x1E` and then a `+` punctuator.
                    if (!hex && (s.getOrNull(i - 1) == 'e' || s.getOrNull(i - 1) == 'E')) {
                        i++
                        continue
                    }
                }
                break
            }
            push(JsTokenKind.NUMBER, start, i, null)
        }

        private fun regex() {
            val s = source
            val start = pos
            var i = start + 1
            var inClass = false
            // The scan stops at a newline, so a regex literal never spans lines.
            while (i < s.length && s[i] != '\n') {
                val c = s[i]
                when {
                    // Escapes are skipped two characters at a time, so `\/` and `\]` neither close
                    // the literal nor end a class.
                    c == '\\' -> i += 2
                    c == '[' -> {
                        inClass = true
                        i++
                    }
                    c == ']' -> {
                        inClass = false
                        i++
                    }
                    // A `/` inside a class such as `[/]` does not end the regex.
                    c == '/' && !inClass -> break
                    else -> i++
                }
            }
            // With no closing `/` on this line, only the `/` becomes punctuation. Otherwise the
            // closing `/` is stepped over and the flag letters that follow, such as `gi`, join the
            // token.
            if (i < s.length && s[i] != '\n') {
                i++
                while (i < s.length && isIdentPart(s[i].code)) i++
                push(JsTokenKind.REGEX, start, i, null)
            } else push(JsTokenKind.PUNCT, start, start + 1, null)
        }

        private fun punct() {
            val s = source
            // The list is ordered longest first and the first match wins, so `>>>=` is tried
            // before `>>>` and `>>`, which gives maximal munch.
            for (candidate in PUNCTUATORS) {
                // `?.` followed by a digit is not optional chaining: `a?.5:b` yields `?` here and
                // then `.5` as a number.
                if (s.startsWith(candidate, pos) && (candidate != "?." || !isDigit(codeAt(s, pos + 2)))) {
                    push(JsTokenKind.PUNCT, pos, pos + candidate.length, null)
                    return
                }
            }
            // A character matching no listed punctuator, braces and brackets included, becomes a
            // one-character token.
            val ch = s[pos]
            when {
                ch == '{' -> stack.add(false)
                // A `}` whose top entry is true never reaches this point, since run handled it;
                // with an empty stack a stray `}` just becomes punctuation.
                ch == '}' && stack.isNotEmpty() -> stack.removeAt(stack.size - 1)
            }
            push(JsTokenKind.PUNCT, pos, pos + 1, null)
        }
    }

    /**
     * Returns the end offset of the JSX element or fragment starting at [start], or -1 when it
     * is malformed, so the caller emits the `<` as plain punctuation instead. `{expr}` bodies
     * are skipped by lexing them with an inner [Lexer], so a `/>` inside an expression doesn't
     * end the element.
     */
    private fun skipJsx(s: String, start: Int, jsx: Boolean): Int {
        // i starts just after the `<`, and the nested helpers read and advance this shared index.
        var i = start + 1
        fun skipJsSpace() {
            while (i < s.length && isJsSpace(s[i].code)) i++
        }

        fun readName(): Boolean {
            val from = i
            // Dots, colons and hyphens admit names such as `a.b`, `svg:rect` and `data-id`.
            while (i < s.length && (isIdentPart(s[i].code) || s[i] == '.' || s[i] == ':' || s[i] == '-')) i++
            return i > from
        }

        fun skipExpression(): Boolean {
            // Starts after the `{`; the inner tokens are discarded and only the final position,
            // just past the matching `}`, is kept.
            val inner = Lexer(s, jsx, i + 1)
            if (!inner.run(true)) return false
            i = inner.pos
            return true
        }

        skipJsSpace()
        // An empty tag name, as in `<>` or `< >`, opens a fragment with no attributes.
        if (s.getOrNull(i) == '>') {
            i++
        } else {
            if (!readName()) return -1
            while (true) {
                skipJsSpace()
                when {
                    i >= s.length -> return -1
                    s[i] == '/' && s.getOrNull(i + 1) == '>' -> return i + 2
                    s[i] == '>' -> {
                        i++
                        break
                    }
                    // A `{` among attributes is a spread such as `{...props}`.
                    s[i] == '{' -> {
                        if (!skipExpression()) return -1
                    }
                    else -> {
                        if (!readName()) return -1
                        skipJsSpace()
                        // An attribute without `=` is a boolean attribute and needs no value.
                        if (s.getOrNull(i) == '=') {
                            i++
                            skipJsSpace()
                            when (s.getOrNull(i)) {
                                '"', '\'' -> {
                                    // Quoted values take no escapes: the next identical quote ends
                                    // them.
                                    val close = s.indexOf(s[i], i + 1)
                                    if (close < 0) return -1
                                    i = close + 1
                                }
                                '{' -> {
                                    if (!skipExpression()) return -1
                                }
                                '<' -> {
                                    val end = skipJsx(s, i, jsx)
                                    if (end < 0) return -1
                                    i = end
                                }
                                else -> return -1
                            }
                        }
                    }
                }
            }
        }
        while (i < s.length) {
            when {
                // The first closing tag at this depth ends the element; its name is not compared
                // with the opening name, and only the next `>` is sought.
                s[i] == '<' && s.getOrNull(i + 1) == '/' -> {
                    val close = s.indexOf('>', i + 2)
                    return if (close < 0) -1 else close + 1
                }
                s[i] == '<' -> {
                    val end = skipJsx(s, i, jsx)
                    if (end < 0) return -1
                    i = end
                }
                s[i] == '{' -> if (!skipExpression()) return -1
                else -> i++
            }
        }
        return -1
    }

    /**
     * Processes a string or template chunk's escapes. Null means a malformed escape. A `\`
     * followed by a line terminator (LF, CR, CRLF, U+2028 or U+2029) contributes nothing.
     */
    fun cookEscapes(body: String): String? {
        val out = StringBuilder()
        var i = 0
        while (i < body.length) {
            val c = body[i]
            if (c != '\\') {
                out.append(c)
                i++
                continue
            }
            val e = body.getOrNull(i + 1)
            // i moves past the backslash and its escape letter before dispatch, so each branch
            // reads any further digits starting at i.
            i += 2
            when (e) {
                null -> return null
                'n' -> out.append('\n')
                't' -> out.append('\t')
                'r' -> out.append('\r')
                'b' -> out.append('\u0008')
                'f' -> out.append('\u000C')
                'v' -> out.append('\u000B')
                '0' -> {
                    // `\0` is accepted only when no digit follows; `\01` is rejected.
                    if (isDigit(codeAt(body, i))) return null
                    out.append('\u0000')
                }
                'x' -> {
                    if (i + 2 <= body.length && isHex(body[i]) && isHex(body[i + 1])) {
                        // Example: `\x41` reads hex 41 and appends 'A'.
                        out.append(body.substring(i, i + 2).toInt(16).toChar())
                        i += 2
                    } else return null
                }
                'u' -> {
                    if (body.getOrNull(i) == '{') {
                        val close = body.indexOf('}', i + 1)
                        val digits = if (close < 0) "" else body.substring(i + 1, close)
                        if (digits.isEmpty() || !digits.all(::isHex)) return null
                        val code = digits.toLongOrNull(16)
                        if (code == null || code > 0x10FFFF) return null
                        out.appendCodePoint(code.toInt())
                        i = close + 1
                    } else {
                        if (i + 4 > body.length) return null
                        val digits = body.substring(i, i + 4)
                        if (!digits.all(::isHex)) return null
                        out.append(digits.toInt(16).toChar())
                        i += 4
                    }
                }
                '\n', '\u2028', '\u2029' -> {}
                '\r' -> if (body.getOrNull(i) == '\n') i++
                else -> {
                    // Other digits such as `\1` or `\8` are malformed; any remaining character
                    // stands for itself, so `\q` cooks to `q`.
                    if (isDigit(e.code)) return null
                    out.append(e)
                }
            }
        }
        return out.toString()
    }

    private fun isOpener(token: JsToken): Boolean = token.kind == JsTokenKind.TEMPLATE_HEAD ||
            token.kind == JsTokenKind.PUNCT && (token.text == "(" || token.text == "[" || token.text == "{")

    /**
     * Returns each token's matching partner index, or -1 when unpaired. A closer pairs with the
     * nearest matching open bracket; openers above it stay unpaired and stray closers are
     * ignored. A template head pairs with its tail.
     */
    fun matchBrackets(tokens: List<JsToken>): IntArray {
        // Both sides of a pair are recorded, so a lookup from either token finds the other.
        val match = IntArray(tokens.size) { -1 }
        // Indices of openers not yet closed, innermost last.
        val open = ArrayList<Int>()
        for ((index, token) in tokens.withIndex()) {
            if (isOpener(token)) {
                open.add(index)
            } else {
                val closer = when {
                    // A TEMPLATE_MIDDLE is neither opener nor closer. The `}` that ends a `${`
                    // lies inside a template token's text, not in a PUNCT token, so braces within
                    // a substitution pair only among themselves.
                    token.kind == JsTokenKind.TEMPLATE_TAIL -> "`"
                    token.kind == JsTokenKind.PUNCT && (token.text == ")" || token.text == "]" || token.text == "}") ->
                        token.text
                    else -> continue
                }
                // Searches downward from the innermost opener: in `( [ )`, the `)` skips `[` and
                // pairs with `(`. When no opener matches, the closer stays -1 and the stack is
                // left alone.
                var k = open.size - 1
                while (0 <= k) {
                    val j = k--
                    if (pairs(tokens[open[j]], closer)) {
                        match[open[j]] = index
                        match[index] = open[j]
                        // Pops the matched opener and every opener above it, leaving those
                        // unpaired.
                        while (open.size > j) open.removeAt(open.size - 1)
                        break
                    }
                }
            }
        }
        return match
    }

    /**
     * A template head pairs only with a tail's backtick marker; every other opener needs its own
     * closing bracket.
     */
    private fun pairs(opener: JsToken, closer: String): Boolean =
        if (opener.kind == JsTokenKind.TEMPLATE_HEAD) closer == "`"
        else opener.text == "(" && closer == ")" || opener.text == "[" && closer == "]" ||
                opener.text == "{" && closer == "}"

    private val PUNCTUATORS = listOf(
        ">>>=", "...", "===", "!==", "**=", "<<=", ">>=", ">>>", "&&=", "||=", "??=",
        "=>", "==", "!=", "<=", ">=", "&&", "||", "??", "?.", "++", "--", "+=", "-=",
        "*=", "/=", "%=", "&=", "|=", "^=", "**", "<<", ">>",
    )

    /** Keywords after which an expression, such as a regex literal, may start. */
    private val EXPRESSION_KEYWORDS = setOf(
        "return", "typeof", "instanceof", "in", "of", "new", "delete", "void", "throw",
        "case", "do", "else", "yield", "await", "extends",
    )
}
