/*
 * Finds jest and doqa test, describe and metadata calls in a tokenised JavaScript or TypeScript
 * source and records what they declare. callAt turns a dotted name path into a Call, after
 * checking the root binding, the modifiers, any each rows and the shape of the argument list.
 * handle then sends the Call to describe, test or runtimeMetadata by family. describe and test
 * build an inner Scope for the callback and run walk over its body, so nested calls are found the
 * same way. Results build up in Scan's records, describes and file-level flags, and tokens, match
 * and depth come from one PartialParse.
 */
package app.draletro.ide.core

// This file is part of the JestScanner object. It covers how test and describe calls are
// recognised in a token stream, how their callbacks are walked, and how runtime metadata
// and case ids are collected. Members used here but declared in other parts of the object:
//
// private constructor JestScanner()
// class Describe
// class Scope
// class Call
// class Rec
// class RuntimeCall
// fun walk(from: Int, to: Int, scope: Scope)
// fun inner(scope: Scope, paramsFrom: Int, paramsTo: Int, bodyFrom: Int, bodyTo: Int): Scope
// fun functionParts(at: Int, limit: Int): FunctionParts?
// fun typescript(): Boolean
// fun typeArgumentsEnd(at: Int, limit: Int): Int
// fun statementStart(at: Int, bodyFrom: Int): Boolean
// fun literalString(range: Pair<Int, Int>): String?
// fun textOf(range: Pair<Int, Int>): String
// fun lineOf(index: Int): Int
// fun parameterlessReferencePlain(parts: FunctionParts?): Boolean
// fun caseIdList(value: JsValue): List<Long>
object JestScanner {
    private val DESCRIBES: Set<String>
    private val TEST_MODIFIERS: Set<String>
    private val DESCRIBE_MODIFIERS: Set<String>
    private val DOQA_MODIFIERS: Set<String>

    /**
     * METADATA is the doqa metadata call; TEST covers every jest global whose member is not in
     * DESCRIBES.
     */
    private enum class Family { TEST, DESCRIBE, DOQA, METADATA }

    /**
     * Token ranges of a function's parameters and body, plus end, which parameterlessReference
     * compares with an argument range's exclusive end.
     */
    private class FunctionParts(
        val paramsFrom: Int,
        val paramsTo: Int,
        val bodyFrom: Int,
        val bodyTo: Int,
        val end: Int,
    )

    private class Scan(source: String, parsed: PartialParse) {
        private val tokens = parsed.tokens
        private val match = parsed.match
        private val depth = parsed.depth
        /**
         * Shared with reader, so literal values can resolve names; parameterlessReference also
         * consults it first.
         */
        private val bindings = HashMap<String, Pair<Int, Int>>()
        private val reader = JsLiteral.LiteralReader(source, tokens, match, bindings)
        /**
         * callAt looks up a path's root here, so an aliased import resolves to its jest member.
         */
        private val jestNames = LinkedHashMap<String, String>()   // local name -> member
        /**
         * Roots accepted as x.test or x.metadata.
         */
        private val doqaObjects = ArrayList<String>()
        /**
         * Roots accepted as x.doqa.test or x.doqa.metadata.
         */
        private val doqaModules = ArrayList<String>()
        /**
         * Set when a metadata id or caseIds shows up with no owning test.
         */
        private var fileRuntime = false
        private var fileRuntimeCases = false
        private val records = ArrayList<Rec>()
        private val describes = ArrayList<Describe>()

        /**
         * Example: test.only.each([[1]])("t", fn) gives path [test, only, each], family TEST,
         * modifiers [only] and each true. The rows are taken from the first parentheses and the
         * arguments from the second. Returns null on any shape it cannot accept.
         */
        private fun callAt(at: Int, limit: Int, scope: Scope): Call? {
            val toks = tokens
            // A local that shadows the bare global changes what the call means.
            if (toks[at].text in scope.shadowed) return null
            val path = ArrayList<String>()
            var j = at
            // Collects a.b.c. j ends one past the last name, which is where rows or arguments must
            // begin.
            while (j < limit && toks[j].kind == JsTokenKind.NAME) {
                path.add(toks[j].text)
                if (JsLiteral.isPunct(toks.getOrNull(j + 1), ".") && toks.getOrNull(j + 2)?.kind == JsTokenKind.NAME) {
                    j += 2
                    continue
                }
                j++
                break
            }
            // at must be a NAME token, or path is empty here.
            val root = path[0]
            val global = jestNames[root]
            val family: Family
            val base: String
            val rest: List<String>
            if (global != null) {
                family = if (global in DESCRIBES) Family.DESCRIBE else Family.TEST
                base = global
                rest = path.drop(1)
            } else if (root in doqaObjects && path.size > 1) {
                // The family is chosen before any other member is rejected, so x.foo(...) still
                // returns null.
                family = if (path[1] == "metadata") Family.METADATA else Family.DOQA
                if (path[1] != "test" && path[1] != "metadata") return null
                base = "test"
                rest = path.drop(2)
            } else if (root in doqaModules && path.getOrNull(1) == "doqa" && path.size > 2) {
                family = if (path[2] == "metadata") Family.METADATA else Family.DOQA
                if (path[2] != "test" && path[2] != "metadata") return null
                base = "test"
                rest = path.drop(3)
            } else return null

            // Metadata takes no modifiers and cannot be an each call.
            if (family == Family.METADATA && rest.isNotEmpty()) return null
            val each = rest.isNotEmpty() && rest.last() == "each"
            val modifiers = if (each) rest.dropLast(1) else rest
            val allowed = when (family) {
                Family.DESCRIBE -> DESCRIBE_MODIFIERS
                Family.DOQA -> DOQA_MODIFIERS
                else -> TEST_MODIFIERS
            }
            if (modifiers.any { it !in allowed } || (each && family == Family.METADATA)) return null

            var rowsFrom = -1
            var rowsTo = -1
            var tagged = false
            var open = j
            if (each) {
                // Skips TypeScript type arguments as in test.each<Row>(...). A negative result
                // means they could not be closed.
                val r = if (typescript() && JsLiteral.isPunct(toks.getOrNull(j), "<")) typeArgumentsEnd(j, limit) else j
                if (r < 0) return null
                val after = toks.getOrNull(r)
                when {
                    // Rows inside parentheses, with the arguments in the following pair.
                    JsLiteral.isPunct(after, "(") && match[r] > r -> {
                        rowsFrom = r + 1
                        rowsTo = match[r]
                        open = match[r] + 1
                    }
                    // A template with no substitutions is a single token, so the rows span just
                    // that token.
                    after?.kind == JsTokenKind.TEMPLATE -> {
                        tagged = true; rowsFrom = r; rowsTo = r + 1; open = r + 1
                    }
                    // A template with substitutions runs from its head to the partner that match
                    // records.
                    after?.kind == JsTokenKind.TEMPLATE_HEAD && match[r] > r -> {
                        tagged = true; rowsFrom = r; rowsTo = match[r] + 1; open = match[r] + 1
                    }
                    else -> return null
                }
            }
            // match holds each bracket's partner index, negative when unmatched. The argument list
            // must close before limit.
            if (!JsLiteral.isPunct(toks.getOrNull(open), "(") || match[open] < 0 || match[open] >= limit) return null
            val after = toks.getOrNull(match[open] + 1)
            // A brace after the list means a method definition like test() {}. A colon means a key
            // or a return type, except where a preceding '?' makes it a ternary branch.
            if (JsLiteral.isPunct(after, "{") || (JsLiteral.isPunct(after, ":") && !JsLiteral.isPunct(toks.getOrNull(at - 1), "?"))) {
                return null
            }
            return Call(at, j, family, base, modifiers, each, tagged, rowsFrom, rowsTo, open, match[open])
        }

        private fun handle(call: Call, scope: Scope) {
            // Each argument comes back as a token range inside the parentheses.
            val args = JsLiteral.splitArgs(tokens, match, call.argsOpen + 1, call.argsClose)
            when (call.family) {
                Family.DESCRIBE -> describe(call, args, scope)
                Family.METADATA -> runtimeMetadata(call, args, scope)
                else -> test(call, args, scope)
            }
        }

        /**
         * The label falls back to the raw source text of the first argument. Each rows or a
         * non-literal title mark the chain as dynamic unless an outer blocker already applies.
         * Without a function second argument nothing is recorded or walked.
         */
        private fun describe(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val title = args.getOrNull(0)?.let { literalString(it) }
            val label = title ?: args.getOrNull(0)?.let { textOf(it) } ?: ""
            val blocker = scope.chainBlocker
                ?: if (call.each) Blocker.EACH_ROWS else if (title == null) Blocker.DESCRIBE_NOT_LITERAL else null
            val callback = args.getOrNull(1)?.let { functionParts(it.first, it.second) } ?: return
            val inner = inner(scope.copy(chain = scope.chain + label, chainBlocker = blocker),
                callback.paramsFrom, callback.paramsTo, callback.bodyFrom, callback.bodyTo)
            // Only block bodies get a Describe. An arrow whose body is an expression is walked but
            // not recorded, and nesting is the depth of the opening brace plus one.
            val block = JsLiteral.isPunct(tokens.getOrNull(callback.bodyFrom - 1), "{")
            if (block) {
                describes.add(
                    Describe(
                        chain = inner.chain,
                        callLine = lineOf(call.start),
                        contentLine = lineOf(callback.bodyFrom - 1),
                        closeLine = lineOf(callback.bodyTo),
                        dynamic = blocker != null,
                        nesting = depth[callback.bodyFrom - 1] + 1,
                    )
                )
            }
            walk(callback.bodyFrom, callback.bodyTo, inner)
        }

        /**
         * For doqa the layout is (title, meta, fn) or (title, fn, timeout). With after =
         * [{id:"x"}, () => {}], the first is not a function and the second is not a single number,
         * so meta gets the object and fnArg gets the arrow.
         */
        private fun test(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val toks = tokens
            val title = args.getOrNull(0)?.let { literalString(it) }
            var meta: Pair<Int, Int>? = null
            var fnArg: Pair<Int, Int>? = null
            val after = args.drop(1)
            if (call.family == Family.DOQA && after.isNotEmpty()) {
                val second = after.getOrNull(1)
                val firstFunction = JsLiteral.isFunctionStart(toks, after[0].first, after[0].second, match)
                val secondTimeout = second != null && second.second - second.first == 1 && toks[second.first].kind == JsTokenKind.NUMBER
                if (after.size == 1 || firstFunction || secondTimeout) {
                    fnArg = after[0]
                } else {
                    meta = after[0]; fnArg = after.getOrNull(1)
                }
            } else if (after.isNotEmpty()) {
                fnArg = after[0]
            }
            // In TypeScript a leading '<' starts a generic function; take everything up to the closing parenthesis.
            if (fnArg != null && typescript() && JsLiteral.isPunct(toks[fnArg.first], "<")) {
                // This range also takes in any later arguments, such as a timeout.
                fnArg = fnArg.first to call.argsClose
            }
            val callback = fnArg?.let { functionParts(it.first, it.second) }
            val metaValue = meta?.let { reader.read(it.first, it.second) }
            // True for callbacks such as (done) => ..., whose parameter range is non-empty.
            val hasParams = callback != null && callback.paramsTo > callback.paramsFrom
            // The argument is neither an inline function nor a name bound to one parameterless
            // function.
            val unresolved = callback == null && fnArg != null && !parameterlessReference(fnArg)
            val rec = Rec(call, scope, args, title, metaValue, meta, hasParams, unresolved, callback, scope.shadowed)
            records.add(rec)
            if (callback != null) {
                // ownerDepth is the depth at the first body token, or -1 past the end.
                // runtimeMetadata compares against it to tell direct body statements apart.
                val inner = inner(
                    scope.copy(inBody = true, owner = rec,
                        ownerDepth = if (callback.bodyFrom < depth.size) depth[callback.bodyFrom] else -1,
                        ownerFrom = callback.bodyFrom),
                    callback.paramsFrom, callback.paramsTo, callback.bodyFrom, callback.bodyTo,
                )
                // Stored after inner is built, so the record sees the names its callback
                // parameters and body shadow.
                rec.bodyShadowed = inner.shadowed
                walk(callback.bodyFrom, callback.bodyTo, inner)
            }
        }

        /**
         * Accepts only a single NAME token. A binding wins when there is one. Otherwise the name
         * needs exactly one function or function* declaration not preceded by '.', so two
         * declarations of the same name give false.
         */
        private fun parameterlessReference(range: Pair<Int, Int>): Boolean {
            val toks = tokens
            if (range.second - range.first != 1 || toks[range.first].kind != JsTokenKind.NAME) return false
            val name = toks[range.first].text
            bindings[name]?.let { found ->
                val parts = functionParts(found.first, found.second)
                // The binding must be just the function, so something like f() + 1 fails the end
                // check.
                return parts != null && parts.end == found.second && parameterlessReferencePlain(parts)
            }
            val declarations = (0 until toks.size).filter {
                JsLiteral.isName(toks[it], "function")
                    && !JsLiteral.isPunct(toks.getOrNull(it - 1), ".")
                    && JsLiteral.isName(toks.getOrNull(if (JsLiteral.isPunct(toks.getOrNull(it + 1), "*")) it + 2 else it + 1), name)
            }
            // Parsing starts at the keyword and may run to the last token.
            return declarations.size == 1 && parameterlessReferencePlain(functionParts(declarations[0], toks.size))
        }

        /**
         * Direct means the call sits at the owning body's own depth and starts a statement.
         * caseIds are handled before id, so they count even when id is absent. An empty id string
         * is ignored.
         */
        private fun runtimeMetadata(call: Call, args: List<Pair<Int, Int>>, scope: Scope) {
            val value = args.getOrNull(0)?.let { reader.read(it.first, it.second) } ?: JsValue.Unknown
            val ownerRec = scope.owner
            val direct = ownerRec != null && scope.ownerDepth >= 0 && depth[call.start] == scope.ownerDepth
                && statementStart(call.start, scope.ownerFrom)
            runtimeCaseIds(call, args, value, scope, direct)
            val id = JsLiteral.lookup(value, "id")
            if (id == Lookup.Absent) return
            // Null for anything but a present string, such as a computed or non-string id.
            val literal = ((id as? Lookup.Present)?.entry?.value as? JsValue.Str)?.value
            if (literal == "") return
            when {
                ownerRec != null && direct && literal != null -> {
                    ownerRec.runtimeId = literal
                    // The entry is kept only when the argument is an inline object literal, so it
                    // refers to tokens in place.
                    ownerRec.runtimeEntry = if (id is Lookup.Present && JsLiteral.isPunct(tokens[args[0].first], "{")) id.entry else null
                }
                ownerRec != null -> ownerRec.runtimeBlocked = true
                else -> fileRuntime = true
            }
        }

        /**
         * Reachable also requires that no return or throw at the owner's depth comes before the
         * call. Other present, absent or unknown cases set the owner's or the file's blocked flag.
         */
        private fun runtimeCaseIds(call: Call, args: List<Pair<Int, Int>>, value: JsValue, scope: Scope, direct: Boolean) {
            val ownerRec = scope.owner
            val cases = JsLiteral.lookup(value, "caseIds")
            if (cases == Lookup.Absent) return
            val ids = (cases as? Lookup.Present)?.let { caseIdList(it.entry.value) }
            val reachable = ownerRec != null && direct && !exitBefore(scope.ownerFrom, call.start, scope.ownerDepth)
            if (ownerRec != null && reachable && ids != null) {
                val argument = args[0]
                // Stores the argument range only when it is exactly one object literal whose
                // caseIds value is a plain number array.
                val inPlace = JsLiteral.isPunct(tokens[argument.first], "{")
                    && match[argument.first] == argument.second - 1
                    && cases is Lookup.Present
                    && idListInPlace(cases.entry.valueFrom, cases.entry.valueTo)
                ownerRec.runtimeCases.add(
                    RuntimeCall(call, ids, if (inPlace) argument else null, value,
                        if (JsLiteral.isName(tokens.getOrNull(call.start - 1), "await")) call.start - 1 else call.start)
                )
            } else if (ownerRec != null) {
                ownerRec.runtimeCasesBlocked = true
            } else {
                fileRuntimeCases = true
            }
        }

        /**
         * Only tokens at exactly the given depth count, so a return inside a nested block or
         * callback does not. Property names such as x.return or x?.throw are excluded.
         */
        private fun exitBefore(from: Int, at: Int, depth: Int): Boolean {
            val toks = tokens
            for (k in from until at) {
                if (this.depth[k] == depth && (JsLiteral.isName(toks[k], "return") || JsLiteral.isName(toks[k], "throw"))
                    && !JsLiteral.isPunct(toks.getOrNull(k - 1), ".") && !JsLiteral.isPunct(toks.getOrNull(k - 1), "?.")
                ) return true
            }
            return false
        }

        /**
         * [1, 2, 3] and [] pass. [1, x] and [-1] fail, since the minus sign is punctuation other
         * than a comma.
         */
        private fun idListInPlace(from: Int, to: Int): Boolean {
            val toks = tokens
            if (!JsLiteral.isPunct(toks.getOrNull(from), "[") || match[from] != to - 1) return false
            for (k in from + 1 until to - 1) {
                if (toks[k].kind != JsTokenKind.NUMBER && !JsLiteral.isPunct(toks[k], ",")) return false
            }
            return true
        }

        /**
         * Skips leading string statements such as "use strict"; and returns the index of the first
         * token after them. With "a" + b the string is an expression, and its own index is
         * returned.
         */
        private fun prologueEnd(from: Int, to: Int): Int {
            val toks = tokens
            var i = from
            while (i < to && toks[i].kind == JsTokenKind.STRING) {
                val next = i + 1
                if (next >= to) return to
                if (JsLiteral.isPunct(toks[next], ";")) {
                    i = next + 1
                    continue
                }
                val kind = toks[next].kind
                val continues = kind == JsTokenKind.PUNCT || kind == JsTokenKind.TEMPLATE
                    || kind == JsTokenKind.TEMPLATE_HEAD || kind == JsTokenKind.REGEX
                    || JsLiteral.isName(toks[next], "in") || JsLiteral.isName(toks[next], "instanceof")
                // Without a semicolon, a string only stays a directive if the next token is on a
                // later line and does not continue the expression.
                if (lineOf(next) <= lineOf(i) || continues) return i
                i = next
            }
            return i
        }

    }
}
