/*
 * Statically evaluates JavaScript (and TypeScript-flavoured) token ranges into JsValue trees and
 * answers questions about them without running anything. Every entry point takes the token list
 * together with a `match` table that maps each opener index to the index of its balanced closer,
 * or to a negative number when unbalanced; both must describe the same token list.
 * LiteralReader.read dispatches a span to single, obj or array, and those use splitArgs to cut
 * containers at top-level commas. lookup then queries the resulting Obj. mutatedNames and
 * statementEnd scan the same token stream independently to find possibly written names and
 * statement boundaries.
 */
package app.draletro.ide.core

/**
 * Static reasoning about JavaScript literals over a token stream.
 *
 * Only what is statically certain is modelled. Anything dynamic (spreads,
 * computed keys, calls that are not plain dotted names) is reported as
 * unknown or makes the surrounding container open.
 */
object JsLiteral {

    /** Whether [key] is certainly present in [value], certainly absent, or cannot be decided. */
    fun lookup(value: JsValue, key: String): Lookup {
        // Arrays, calls, functions and unknowns cannot answer a key question, so anything but an
        // object yields Unknown.
        val obj = value as? JsValue.Obj ?: return Lookup.Unknown
        // Last write wins in JavaScript.
        obj.entries.lastOrNull { it.key == key }?.let {
            // An entry made uncertain by a later spread or computed key might be replaced at
            // runtime, so it is reported as Unknown rather than Present.
            return if (it.certain) Lookup.Present(it) else Lookup.Unknown
        }
        // For `{a: 1}`, looking up "b" gives Absent; for `{a: 1, ...rest}` the object is open, so
        // the same lookup gives Unknown.
        return if (obj.open) Lookup.Unknown else Lookup.Absent
    }

    /** Token that opens a balanced region recorded in the `match` table. */
    internal fun isOpener(token: JsToken?): Boolean = token != null &&
        (token.kind == JsTokenKind.TEMPLATE_HEAD ||
            (token.kind == JsTokenKind.PUNCT && (token.text == "(" || token.text == "[" || token.text == "{")))

    /**
     * Accepts null so callers can pass `getOrNull` results for indices outside the list.
     */
    fun isPunct(token: JsToken?, text: String): Boolean = token != null && token.kind == JsTokenKind.PUNCT && token.text == text

    fun isName(token: JsToken?, text: String): Boolean = token != null && token.kind == JsTokenKind.NAME && token.text == text

    /**
     * Names that may be written to: assigned, incremented or decremented,
     * deleted from, changed by a mutating method, handed to an `Object` /
     * `Reflect` writer, or named right after `for (`. Reading a member
     * (`x.a.b`) is **not** a write.
     */
    fun mutatedNames(tokens: List<JsToken>, match: IntArray): Set<String> {
        // Deduplicates repeated writes while keeping the order in which names were first found.
        val out = LinkedHashSet<String>()
        for (i in tokens.indices) {
            val token = tokens[i]
            if (token.kind != JsTokenKind.NAME) continue

            // Member names, declarators and object keys are not variable uses.
            if (punctAt(tokens, i - 1, ".") || punctAt(tokens, i - 1, "?.") ||
                wordAt(tokens, i - 1, "const") || wordAt(tokens, i - 1, "let") || wordAt(tokens, i - 1, "var") ||
                ((punctAt(tokens, i - 1, "{") || punctAt(tokens, i - 1, ",")) && punctAt(tokens, i + 1, ":"))
            ) {
                // For example, `x` in `o.x = 1`, in `let x = 1` and in `{x: 1}` is skipped, so a
                // declaration's initializer never counts as a write.
                continue
            }

            // Follow the LHS path (`x.images`, `x[0]`, `x.a.b`).
            var j = i + 1
            // Holds the last member segment of the chain: null for a bare name, "" when the last
            // step was a bracketed index.
            var path: String? = null
            while (true) {
                if ((punctAt(tokens, j, ".") || punctAt(tokens, j, "?.")) &&
                    tokens.getOrNull(j + 1)?.kind == JsTokenKind.NAME
                ) {
                    // For `x.items.push(v)` the loop ends with path "push" and `j` on `(`, which
                    // later makes `called` true for `x`.
                    path = tokens[j + 1].text
                    j += 2
                } else if (punctAt(tokens, j, "[") && match[j] > j) {
                    path = ""
                    // Jumps past the whole bracketed index; the `match[j] > j` test leaves an
                    // unbalanced `[` to end the chain.
                    j = match[j] + 1
                } else if (punctAt(tokens, j, "!") && (punctAt(tokens, j + 1, ".") || punctAt(tokens, j + 1, "["))) {
                    // Skips the TypeScript non-null assertion in `x!.a` or `x![0]` so the chain
                    // continues.
                    j += 1
                } else {
                    break
                }
            }

            val tail = tokens.getOrNull(j)
            // Looks at the token after the whole chain, so `x.a.b = 1`, `x[0] += 2` and `x++` all
            // mark `x`.
            val assigned = tail?.kind == JsTokenKind.PUNCT &&
                (tail.text in ASSIGNMENTS || tail.text == "++" || tail.text == "--")
            // Prefix `++x`/`--x` counts; `delete` counts only with a member path, so a bare
            // `delete x` is not a write.
            val stepped = punctAt(tokens, i - 1, "++") || punctAt(tokens, i - 1, "--") ||
                (path != null && wordAt(tokens, i - 1, "delete"))
            // Only the last segment is checked: `x.list.sort()` marks `x`, while `x.sort.length`
            // does not.
            val called = path != null && punctAt(tokens, j, "(") && path in MUTATORS

            // Object.assign(x, ...) / Reflect.set(x, ...)
            val passedAsTarget = punctAt(tokens, i - 1, "(") &&
                tokens.getOrNull(i - 2).let { it?.kind == JsTokenKind.NAME && it.text in OBJECT_WRITERS } &&
                punctAt(tokens, i - 3, ".") &&
                (wordAt(tokens, i - 4, "Object") || wordAt(tokens, i - 4, "Reflect"))

            // `for (x ...)`: the loop header may write to x.
            val inLoop = punctAt(tokens, i - 1, "(") && wordAt(tokens, i - 2, "for")

            if (assigned || stepped || called || passedAsTarget || inLoop) out.add(token.text)
        }
        return out
    }

    /**
     * Splits `[from, to)` at top-level commas, skipping over balanced regions
     * through the `match` table.
     */
    fun splitArgs(tokens: List<JsToken>, match: IntArray, from: Int, to: Int): List<Pair<Int, Int>> {
        // Returns half-open index pairs. Adjacent commas yield an empty pair, which callers skip,
        // and a trailing comma adds no final pair.
        val out = ArrayList<Pair<Int, Int>>()
        var start = from
        var i = from
        while (i < to) {
            val token = tokens[i]
            if (isOpener(token)) {
                // An opener whose closer lies at or beyond `to`, or is unbalanced, is not skipped,
                // so commas after it are treated as top-level. Example: for `a , [ b , c ]` at
                // indices 0..6 with `to` = 7, the comma at 1 yields (0, 1), the `[` at 2 jumps to
                // 6, and the loop ends with (2, 7).
                if (match[i] in (i + 1)..<to) i = match[i]
            } else if (token.kind == JsTokenKind.PUNCT && token.text == ",") {
                out.add(start to i)
                start = i + 1
            }
            i++
        }
        if (start < to) out.add(start to to)
        return out
    }

    /**
     * First top-level token that ends the current statement (`;`, `,`, a
     * closing bracket, or a token after which automatic semicolon insertion
     * applies) within `[from, limit)`. If an opener is unbalanced or no end is
     * found, `limit` is returned.
     */
    fun statementEnd(source: String, tokens: List<JsToken>, match: IntArray, from: Int, limit: Int): Int {
        var i = from
        while (i < limit) {
            val token = tokens[i]
            when {
                isOpener(token) -> {
                    // An unbalanced opener means no end can be trusted, so the whole window is
                    // returned.
                    if (match[i] < 0) return limit
                    // Moves to the closer; the `i++` below then steps past it, so nothing inside
                    // the region can end the statement.
                    i = match[i]
                }

                // A top-level closing bracket means the scan has left the enclosing container, so
                // it also ends the statement.
                token.kind == JsTokenKind.PUNCT && (token.text == ";" || token.text == "," ||
                    token.text == ")" || token.text == "]" || token.text == "}") -> {
                    return i
                }

                // A line break between a finished expression and a statement start ends the statement.
                i > from && startsStatement(token) && endsExpression(tokens[i - 1]) &&
                    source.substring(tokens[i - 1].end, token.start).contains('\n') -> {
                    return i
                }
            }
            i++
        }
        return limit
    }

    /** Names that continue the previous expression instead of starting a statement. */
    private val CONTINUES_EXPRESSION = setOf("as", "satisfies", "in", "instanceof")

    /** Keywords after which an expression is not yet complete. */
    private val NOT_ENDING = setOf(
        "return", "typeof", "new", "delete", "void", "throw", "await", "yield",
        "in", "of", "instanceof", "else", "do", "case", "extends",
    )

    /** Whether `token` can start a statement. */
    private fun startsStatement(token: JsToken): Boolean =
        when (token.kind) {
            // `as`, `satisfies`, `in` and `instanceof` on a new line still continue the previous
            // expression.
            JsTokenKind.NAME -> token.text !in CONTINUES_EXPRESSION
            JsTokenKind.NUMBER,
            JsTokenKind.STRING,
            JsTokenKind.TEMPLATE,
            JsTokenKind.TEMPLATE_HEAD,
            -> true

            else -> false
        }

    /** Minimal grammar for whether something can end an expression. */
    private fun endsExpression(token: JsToken): Boolean = when (token.kind) {
        JsTokenKind.NAME -> token.text !in NOT_ENDING
        // Closing brackets and postfix `++`/`--` finish an expression; any other punctuator, such
        // as `+` or `=`, leaves it open.
        JsTokenKind.PUNCT -> token.text == ")" || token.text == "]" || token.text == "}" ||
            token.text == "++" || token.text == "--" // postfix increment ends an expression

        // A template head or middle means the template literal is still unfinished.
        JsTokenKind.TEMPLATE_HEAD,
        JsTokenKind.TEMPLATE_MIDDLE,
        -> false

        else -> true
    }

    /** Whether `tokens[from]` starts a function value (optionally `async`). */
    fun isFunctionStart(tokens: List<JsToken>, from: Int, to: Int, match: IntArray): Boolean {
        var i = from
        if (isName(tokens.getOrNull(i), "async")) {
            // `async` is skipped only when another token remains in the range, so a lone `async`
            // is examined as a plain name.
            if (i + 1 < to) i++
        }
        val token = tokens.getOrNull(i)?.takeIf { i < to } ?: return false
        return when {
            token.kind == JsTokenKind.NAME && token.text == "function" -> true
            // Single-parameter arrow without parentheses, such as `x => x + 1`.
            token.kind == JsTokenKind.NAME && isPunct(tokens.getOrNull(i + 1), "=>") -> true
            // Parenthesized parameters such as `(a, b) => a`; the closer from `match` is used, so
            // default values containing `=>` inside do not confuse it.
            isPunct(token, "(") && match[i] > i -> {
                var after = match[i] + 1
                // A return type annotation may sit between `)` and `=>`.
                if (isPunct(tokens.getOrNull(after), ":")) {
                    // For `(): T => x`, the loop scans forward from the `:` to the first `=>`
                    // within the range.
                    while (after < to && !isPunct(tokens[after], "=>")) after++
                }
                isPunct(tokens.getOrNull(after), "=>")
            }
            else -> false
        }
    }

    private fun punctAt(tokens: List<JsToken>, i: Int, text: String) = isPunct(tokens.getOrNull(i), text)
    private fun wordAt(tokens: List<JsToken>, i: Int, text: String) = isName(tokens.getOrNull(i), text)

    private val ASSIGNMENTS = setOf(
        "=", "+=", "-=", "*=", "/=", "%=", "**=", "<<=", ">>=", ">>>=",
        "&=", "|=", "^=", "&&=", "||=", "??=",
    )
    private val MUTATORS = setOf(
        "push", "pop", "shift", "unshift", "splice", "sort", "reverse", "fill",
        "copyWithin", "set", "add", "delete", "clear",
    )
    private val OBJECT_WRITERS = setOf("assign", "defineProperty", "defineProperties", "setPrototypeOf", "set", "deleteProperty")

    /** Recursive evaluator over token ranges. Names resolve through [bindings]. */
    class LiteralReader(
        private val tokens: List<JsToken>,
        private val match: IntArray,
        private val bindings: Map<String, Pair<Int, Int>>,
    ) {
        // Bindings may refer to each other in cycles; the depth bound stops the recursion.
        fun read(from: Int, to: Int, depth: Int = 0): JsValue {
            // Each binding resolution and each nested element or argument adds one to depth, so a
            // cycle like `a = b` and `b = a` ends as Unknown once depth passes MAX_DEPTH.
            if (from >= to || depth > MAX_DEPTH) return JsValue.Unknown

            // Type assertions and non-null assertions do not change a value's identity.
            var i = from
            while (i < to) {
                when {
                    // Skipping whole bracketed regions keeps an `as` inside them from cutting the
                    // span; an unbalanced opener ends the scan.
                    isOpener(tokens[i]) -> i = if (match[i] < 0) to else match[i]
                    // `{a: 1} as const` is read as just `{a: 1}`. Depth is unchanged because the
                    // span strictly shrinks.
                    i > from && tokens[i].kind == JsTokenKind.NAME &&
                        (tokens[i].text == "as" || tokens[i].text == "satisfies") -> return read(from, i, depth)
                }
                i++
            }
            // A trailing non-null assertion such as `x!` is dropped.
            if (to - from > 1 && tokens[to - 1].kind == JsTokenKind.PUNCT && tokens[to - 1].text == "!") {
                return read(from, to - 1, depth)
            }

            val first = tokens[from]
            if (to - from == 1) return single(first, depth)

            // A parenthesized expression or a container surrounds the whole span.
            if (isOpener(tokens[from]) && match[from] == to - 1) {
                when (first.text) {
                    "(" -> return read(from + 1, to - 1, depth)
                    "[" -> return array(from, to, depth)
                    "{" -> return obj(from, to, depth)
                }
            }
            // Any function or arrow value becomes Fn regardless of its body.
            if (isFunctionStart(tokens, from, to, match)) return JsValue.Fn

            // `a.b.c(args)`: a call through a dotted name covering the whole span.
            var j = from
            val path = ArrayList<String>()
            while (j < to && tokens[j].kind == JsTokenKind.NAME) {
                path.add(tokens[j].text)
                // Collects `a.b.c`; it stops at the first name not followed by `.` with room for
                // another token, leaving `j` just past it.
                if (isPunct(tokens.getOrNull(j + 1), ".") && j + 2 < to) j += 2 else {
                    j++
                    break
                }
            }
            // The argument list must end exactly at the span end, so `a.b(c).d` or `a(b)(c)` stays
            // Unknown.
            if (path.isNotEmpty() && j < to && isPunct(tokens[j], "(") && match[j] == to - 1) {
                val args = splitArgs(tokens, match, j + 1, to - 1).map { read(it.first, it.second, depth + 1) }
                return JsValue.Call(path.joinToString("."), args)
            }
            return JsValue.Unknown
        }

        private fun single(token: JsToken, depth: Int): JsValue = when (token.kind) {
            // A string or template token that carries no value yields Unknown.
            JsTokenKind.STRING, JsTokenKind.TEMPLATE -> token.value?.let { JsValue.Str(it) } ?: JsValue.Unknown
            // Numbers keep their source text and are not parsed.
            JsTokenKind.NUMBER -> JsValue.Num(token.text)
            JsTokenKind.NAME -> when (token.text) {
                "true", "false", "null", "undefined" -> JsValue.Word(token.text)
                else -> bindings[token.text]?.let { read(it.first, it.second, depth + 1) } ?: JsValue.Unknown
            }
            else -> JsValue.Unknown
        }

        private fun obj(from: Int, to: Int, depth: Int): JsValue {
            val out = mutableListOf<ObjectEntry>()
            var open = false
            for ((a, b) in splitArgs(tokens, match, from + 1, to - 1)) {
                // Empty segments from stray commas are ignored.
                if (a >= b) continue
                val t = tokens[a]
                // `...x` may override everything before it, so earlier entries become uncertain.
                if (t.kind == JsTokenKind.PUNCT && t.text == "...") {
                    open = true
                    // In `{a: 1, ...x, b: 2}`, `a` becomes uncertain while `b` stays certain and
                    // the object is open. lookup then gives Unknown for "a", Present for "b" and
                    // Unknown for "c".
                    out.forEach { it.certain = false }
                    continue
                }
                // Accessors and async methods: the key is known, the value is not.
                if ((t.kind == JsTokenKind.NAME && (t.text == "get" || t.text == "set" || t.text == "async")) &&
                    a + 1 < b && tokens[a + 1].kind == JsTokenKind.NAME
                ) {
                    // For `get foo() {}`, the key is the following name, `foo`.
                    out.add(ObjectEntry(tokens[a + 1].text, JsValue.Unknown, true, a, b, a, b))
                    continue
                }
                var key: String? = null
                when {
                    // Name and number keys use the token text; string keys use the token's value.
                    t.kind == JsTokenKind.NAME || t.kind == JsTokenKind.NUMBER -> key = t.text
                    t.kind == JsTokenKind.STRING || t.kind == JsTokenKind.TEMPLATE -> key = t.value
                }
                val colon = a + 1 < b && tokens[a + 1].kind == JsTokenKind.PUNCT && tokens[a + 1].text == ":"
                val start = if (colon) a + 2 else a
                // Covers `key: expr` and shorthand `{a}`. For shorthand, `start` is `a`, so the
                // value is the name itself, resolved through bindings.
                if (key != null && (colon || (a + 1 == b && t.kind == JsTokenKind.NAME))) {
                    out.add(ObjectEntry(key, read(start, b, depth + 1), true, a, b, start, b))
                    continue
                }
                // A computed key may name any property; other forms keep the key with an unknown value.
                if (t.kind == JsTokenKind.PUNCT && t.text == "[") {
                    open = true
                    out.forEach { it.certain = false }
                } else if (key != null) out.add(ObjectEntry(key, JsValue.Unknown, true, a, b, a, b))
            }
            return JsValue.Obj(out, open, from, to)
        }

        private fun array(from: Int, to: Int, depth: Int): JsValue {
            val items = mutableListOf<JsValue>()
            var open = false
            for ((a, b) in splitArgs(tokens, match, from + 1, to - 1)) {
                if (a >= b) continue
                // A spread makes the array open; later items are still appended, so their
                // positions need not match runtime indices.
                if (tokens[a].kind == JsTokenKind.PUNCT && tokens[a].text == "...") {
                    open = true
                    continue
                }
                items.add(read(a, b, depth + 1))
            }
            return JsValue.Arr(items, open, from, to)
        }
    }

    /**
     * Limits nesting of binding resolution and container elements in LiteralReader.read.
     */
    private const val MAX_DEPTH = 8
}
