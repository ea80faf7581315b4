/*
 * Scans tokenized JavaScript or TypeScript source for Jest and doqa API calls, tracking which
 * local names still refer to that API. Scan holds the token list with each token's bracket partner
 * and depth. bind records import bindings into shared name tables, and shadow removes a name from
 * the Jest globals table. walk descends into function, arrow and method bodies, giving each body a
 * Scope whose shadowed set grows by the names that declared collects, and passes candidate calls
 * to callAt and handle. lineDepths and commentAcross separately derive a brace depth for each
 * source line.
 */
package app.draletro.ide.core

import app.draletro.ide.core.JsLiteral.isName
import app.draletro.ide.core.JsLiteral.isPunct
import kotlin.math.max

// JestScanner scans script source for Jest and doqa API calls. Names are resolved
// through the file's imports and the lexical scopes of its functions, so a call
// to a shadowed or foreign name is not read as the API.
object JestScanner {

  /** The globals Jest provides without an import. */
  private val JEST_GLOBALS = listOf(
    "it",
    "fit",
    "test",
    "xtest",
    "xit",
    "describe",
    "xdescribe",
    "fdescribe",
    "beforeEach",
    "afterEach",
    "beforeAll",
    "afterAll",
  )

  /** Names that may precede `(...) {` without the brace being a method body. */
  private val CONTROL = setOf(
    "if",
    "for",
    "while",
    "switch",
    "catch",
    "case",
    "function",
  )

  /**
   * Token indices for one function. The parameters run from paramsFrom up to, but not including,
   * paramsTo, and the body runs from bodyFrom up to bodyTo. A walk resumes at end. For a braced
   * body, bodyTo is the closing brace and end is one past it.
   */
  private class FunctionParts(
    val paramsFrom: Int,
    val paramsTo: Int,
    val bodyFrom: Int,
    val bodyTo: Int,
    val end: Int,
  )

  /**
   * Per-file scan state. tokens, match and depth are all indexed by token position. bind and
   * shadow mutate jestNames, doqaObjects, doqaModules and jestApi as imports are read.
   */
  private class Scan(
    private val source: String,
    private val context: Context,
    private val tokens: List<JsToken>,
    /** Index of each bracket's partner, negative when unmatched. */
    private val match: IntArray,
    private val depth: IntArray,
    private val lines: LineIndex,
    /** Top-level binding, local name to the Jest global it refers to. */
    private val jestNames: LinkedHashMap<String, String>,
    /** Top-level binding, local names bound to the doqa object. */
    private val doqaObjects: ArrayList<String>,
    /** Top-level binding, local names bound to a whole doqa module: default or namespace imports. */
    private val doqaModules: ArrayList<String>,
  ) {
    /** True once a Jest or doqa API import has been seen. */
    private var jestApi = false

    /** Brace depth at each line start, or -1 where the line starts inside a token or a comment. */
    private fun lineDepths(): List<Int> {
      val t = tokens
      val out = ArrayList<Int>(lines.count)
      var k = 0
      repeat(lines.count) { n ->
        val start = lines.startOf(n)
        // k only moves forward, so every line is matched to its tokens in a single pass. k stops
        // at the first token that starts at or after the line start.
        while (k < t.size && t[k].start < start) k++
        val codeBefore = (if (k > 0) t[k - 1].end else 0).let { it <= start && !commentAcross(it, start) }
        out +=
          if (!codeBefore) {
            -1
          } else if (k < t.size) {
            // A line that starts by closing a bracket or a template sits at its opener's depth.
            val closer =
              t[k].kind == JsTokenKind.TEMPLATE_TAIL ||
                (t[k].kind == JsTokenKind.PUNCT && t[k].text == ")" || (t[k].kind == JsTokenKind.PUNCT && t[k].text == "]") || (t[k].kind == JsTokenKind.PUNCT && t[k].text == "}"))
            // Example: a line opening with a matched `}` whose token depth is 2 gets 3. An
            // unmatched closer keeps its own depth.
            depth[k] + (if (closer && match[k] >= 0) 1 else 0)
          } else {
            // A line past the last token takes that token's depth, or 0 in a file with no tokens.
            if (t.isNotEmpty()) depth[t.size - 1] else 0
          }
      }
      return out
    }

    /** True when a block comment opened between the two offsets does not close before `to`. */
    private fun commentAcross(from: Int, to: Int): Boolean {
      var i = from
      while (i < to) {
        if (source.startsWith("//", i)) {
          i = source.indexOf('\n', i).let { if (it < 0) source.length else it + 1 }
        } else if (source.startsWith("/*", i)) {
          val end = source.indexOf("*/", i + 2)
          if (end < 0 || end + 2 > to) {
            return true
          }
          i = end + 2
        } else {
          i++
        }
      }
      return false
    }

    /** Record each binding of one import. */
    private fun bind(module: String, pairs: List<Pair<String, String>>) {
      for ((imported, local) in pairs) {
        if (local.isEmpty()) continue // side-effect import
        when {
          // A doqa module binding shadows any Jest global of the same name. Only `doqa` and
          // default or namespace imports are recorded.
          module in JestProject.DOQA_JEST_MODULES -> {
            jestApi = true
            shadow(local)
            when (imported) {
              "doqa" -> doqaObjects += local
              "default", "*" -> doqaModules += local
            }
          }
          module == "@jest/globals" -> {
            jestApi = true
            shadow(local)
            // Shadowing first and then re-adding maps a pair such as imported `it`, local `check`
            // to check → it. An import name outside JEST_GLOBALS is left only shadowed.
            if (imported in JEST_GLOBALS) jestNames[local] = imported
          }
          else ->
            // Every other import is a real value that shadows the global within
            // this file's top-level scope.
            shadow(local).also { if (imported == "doqa") doqaObjects += local }
        }
      }
    }

    /** A later binding of the name ends its reading as a Jest global. */
    private fun shadow(local: String) {
      jestNames.remove(local)
    }

    /**
     * Walk one scope range. Every declaration's body is visited exactly once
     * through a child scope, so a nested parameter is never read in its parent.
     */
    private fun walk(from: Int, to: Int, scope: Scope) {
      val t = tokens
      var i = from
      while (i < to) {
        val token = t[i]
        // member is true after `.` or `?.`, so property names are never read as declarations or
        // calls.
        val member = i > 0 && (isPunct(t[i - 1], ".") || isPunct(t[i - 1], "?."))
        // `value.function = 1`, a property literally named function, is a use
        // of nothing; reading one as a declaration would walk off the line into
        // an unrelated parameter list.
        if (isName(token, "function") && !member) {
          val parts = functionParts(i, to)
          if (parts != null) {
            // The body gets a nested scope holding its parameters and body declarations. The walk
            // then resumes at end, so the outer scope never revisits the body.
            walk(
              parts.bodyFrom,
              parts.bodyTo,
              inner(scope.nested(), parts.paramsFrom, parts.paramsTo, parts.bodyFrom, parts.bodyTo),
            )
            i = parts.end
            continue
          }
        }
        if (isPunct(token, "=>")) {
          val (paramsFrom, paramsTo) = arrowParams(i)
          // A block body needs a brace partner after the arrow. Its declarations and parameters
          // form the inner scope, and scanning resumes after the closing brace.
          if (isPunct(t.getOrNull(i + 1), "{") && match[i + 1] > i) {
            walk(i + 2, match[i + 1], inner(scope.nested(), paramsFrom, paramsTo, i + 2, match[i + 1]))
            i = match[i + 1] + 1
            continue
          }
          val end = JsLiteral.statementEnd(source, t, match, i + 1, to)
          // An expression body passes an empty body range, so only the parameters are added to the
          // scope.
          walk(i + 1, end, inner(scope.nested(), paramsFrom, paramsTo, i + 1, i + 1))
          // Resume past the consumed body: re-walking it at this scope would
          // resolve its calls outside the arrow's parameters.
          i = max(end, i + 1)
          continue
        }
        if (isPunct(token, "{") && match[i] > i && isMethodBody(i)) {
          // For a method, the parameters are the tokens inside the parenthesis that closes just
          // before the brace.
          walk(i + 1, match[i], inner(scope.nested(), match[i - 1] + 1, i - 1, i + 1, match[i]))
          i = match[i] + 1
          continue
        }
        if (token.kind == JsTokenKind.NAME && !member) {
          val call = callAt(i, to, scope)
          if (call != null) {
            handle(call, scope)
            // Resume past the call's arguments, which handle() has taken care of.
            i = call.argsClose + 1
            continue
          }
        }
        i++
      }
    }

    /** True when the brace opens a body after `name(...)` or after type parameters `<T>(...)`. */
    private fun isMethodBody(brace: Int): Boolean {
      val close = brace - 1
      // Example: `run(x) {` is a method body, while `if (x) {` and `catch (e) {` are not, because
      // their keyword is in CONTROL.
      if (!isPunct(tokens.getOrNull(close), ")") || match[close] < 0) return false
      val before = tokens.getOrNull(match[close] - 1) ?: return false
      // The token before the open paren names the method, or closes its type parameters.
      return (before.kind == JsTokenKind.NAME && before.text !in CONTROL) ||
        isPunct(before, ">")
    }

    /**
     * Parameter-token range for one arrow; an empty range at the arrow when no
     * parameter list is found.
     */
    private fun arrowParams(arrow: Int): Pair<Int, Int> {
      val t = tokens
      if (isPunct(t.getOrNull(arrow - 1), ")") && match[arrow - 1] >= 0) {
        // For `(a, b) =>` the range is the tokens between the parentheses.
        return (match[arrow - 1] + 1) to (arrow - 1)
      }
      // A bare parameter precedes the arrow directly. A `:` before that name
      // makes it a return type annotation instead.
      val head = t.getOrNull(arrow - 1)
      if (head?.kind == JsTokenKind.NAME && !isPunct(t.getOrNull(arrow - 2), ":")) {
        // For `x =>` the range is the single name.
        return (arrow - 1) to arrow
      }
      // Typed parameters are followed by a return type, so the list is the
      // paren that a backward walk reaches with nothing else on this
      // statement between it and the arrow.
      var j = arrow - 1
      // The backward search looks at most 32 tokens back, so a longer return type leaves an empty
      // range.
      while (j >= max(0, arrow - 32)) {
        // Example: for `(a: string): Promise<T> =>` the walk passes over the return type and
        // reaches `)` at the arrow's depth. Since `:` follows that `)`, the range is `a: string`.
        if (isPunct(t[j], ")") && depth[j] == depth[arrow] && match[j] >= 0) {
          return if (isPunct(t.getOrNull(j + 1), ":")) {
            (match[j] + 1) to j
          } else {
            // A `)` at this depth without `:` after it, such as the end of a call, means there is
            // no parameter list.
            arrow to arrow
          }
        }
        if (isPunct(t[j], ";") || isPunct(t[j], "{") || isPunct(t[j], "}")) {
          break
        }
        j--
      }
      return arrow to arrow
    }

    /** One extra scope layer when the declaration binds anything; else the parent, shared. */
    private fun inner(scope: Scope, paramsFrom: Int, paramsTo: Int, bodyFrom: Int, bodyTo: Int): Scope {
      val names = declared(paramsFrom, paramsTo, bodyFrom, bodyTo)
      // When nothing is declared, the parent itself is returned with no copy. Otherwise the copy's
      // shadowed set is the parent's set plus the new names.
      return if (names.isEmpty()) scope else scope.copy(shadowed = scope.shadowed + names)
    }

    /** Every name a parameter list and a body range declare. */
    private fun declared(paramsFrom: Int, paramsTo: Int, bodyFrom: Int, bodyTo: Int): List<String> {
      val t = tokens
      val names = mutableListOf<String>()

      // A name at this level after a separator, or a slot inside a destructuring
      // pattern, so `{ count: n }` binds `n` and not `count`.
      fun collect(last: Int, atDepth: Int) {
        var k = paramsFrom
        while (k < last) {
          if (t[k].kind == JsTokenKind.NAME) {
            // A name at the list's own depth counts only when it opens the list or follows `,` or
            // `...`. This skips type annotations after `:` and default values after `=`.
            val first = depth[k] == atDepth && (k == paramsFrom || isPunct(t.getOrNull(k - 1), ",") || isPunct(t.getOrNull(k - 1), "..."))
            val bound = depth[k] > atDepth && patternName(k)
            if (first || bound) {
              names += t[k].text
            }
          }
          k++
        }
      }
      if (paramsFrom < paramsTo) {
        // The list's depth is taken from its first token.
        collect(paramsTo, depth[paramsFrom])
      }
      if (bodyFrom < bodyTo) {
        // Only tokens at the depth of the body's first token are scanned, so declarations inside
        // nested blocks are not added here.
        val verb = depth[bodyFrom]
        var k = bodyFrom
        while (k < bodyTo) {
          // Names after `.` or `?.` are excluded, so `obj.let` or `x.class` is not taken as a
          // declarator.
          if (depth[k] == verb && t[k].kind == JsTokenKind.NAME && !isPunct(t.getOrNull(k - 1), ".") && !isPunct(t.getOrNull(k - 1), "?.")) {
            when (t[k].text) {
              "let", "var", "const" -> {
                val after = t.getOrNull(k + 1)
                if (after?.kind == JsTokenKind.NAME) {
                  // Only the first name after the keyword is taken. For `const a = 1` that name is
                  // a.
                  names += after.text
                } else if ((isPunct(after, "{") || isPunct(after, "[")) && match[k + 1] > k + 1) {
                  // Every slot of the destructuring pattern.
                  val end = match[k + 1]
                  var p = k + 2
                  while (p < end) {
                    // Example: `const [first, ...rest] = list` adds first and rest.
                    if (t[p].kind == JsTokenKind.NAME && patternName(p)) names += t[p].text
                    p++
                  }
                }
              }
              "class", "function" -> {
                // A generator's `*` is not the name it is in front of.
                val atName = if (isPunct(t.getOrNull(k + 1), "*")) k + 2 else k + 1
                val declared = t.getOrNull(atName)
                // Example: `function* gen` adds gen, and `class Page` adds Page.
                if (declared?.kind == JsTokenKind.NAME) names += declared.text
              }
            }
          }
          k++
        }
      }
      return names
    }

    /** A name that destructuring binds rather than reads: it ends a slot in a binder. */
    private fun patternName(k: Int): Boolean {
      val before = tokens.getOrNull(k - 1)
      val after = tokens.getOrNull(k + 1)
      // Both neighbours must fit. `[a, b]` binds a and b, but in `{ count: n }` count is followed
      // by `:`, so it is not bound.
      return (isPunct(before, "{") || isPunct(before, ",") || isPunct(before, "[") || isPunct(before, "...") || isPunct(before, ":")) &&
        (isPunct(after, ",") || isPunct(after, "}") || isPunct(after, "]") || isPunct(after, "="))
    }

    /** Parameter and body ranges of the function or arrow starting at `at`, or null. */
    private fun functionParts(at: Int, limit: Int): FunctionParts? {
      val t = tokens
      var i = at
      // The `i + 1 < limit` check keeps the modifier's successor inside the range.
      if (isName(t.getOrNull(i), "async") && i + 1 < limit) {
        // `async` is a modifier before `function`, an arrow's parameters, or its
        // type parameters. `async => 1` is an arrow whose parameter is `async`.
        val arrowHead = t.getOrNull(i + 1)?.kind == JsTokenKind.NAME || (typescript() && isPunct(t.getOrNull(i + 1), "<")) // TSX generic arrow after a modifier.
        // Example: in `async => 1` the next token is `=>`, so async stays as the parameter name.
        if (isName(t.getOrNull(i + 1), "function") || isPunct(t.getOrNull(i + 1), "(") || arrowHead) i++
      }
      var paramsFrom: Int
      var paramsTo: Int
      var arrow: Int
      if (isName(t.getOrNull(i), "function")) {
        i++
        if (isPunct(t.getOrNull(i), "*")) i++
        if (t.getOrNull(i)?.kind == JsTokenKind.NAME) i++
        if (!isPunct(t.getOrNull(i), "(") || match[i] < 0) return null
        paramsFrom = i + 1
        paramsTo = match[i]
        // The body is the first `{` after the `)`.
        var j = paramsTo + 1
        // The body brace must lie before limit and be matched, or the function is rejected with
        // null.
        while (j < limit && !isPunct(t[j], "{")) j++
        if (j >= limit || match[j] < 0) return null
        return FunctionParts(paramsFrom, paramsTo, j + 1, match[j], match[j] + 1)
      }
      // A TypeScript arrow may carry type parameters before its parameters:
      // `const wrap = async <T>(value: T) => value`.
      if (typescript() && isPunct(t.getOrNull(i), "<")) {
        // The type parameters must end right before `(`. Otherwise the tokens are not an arrow,
        // and null is returned.
        i = typeArgumentsEnd(i, limit)
        if (i < 0 || !isPunct(t.getOrNull(i), "(")) return null
      }
      // arrow: a bare identifier parameter, or `(params)` with an optional
      // return type skipped before the `=>`.
      if (isPunct(t.getOrNull(i), "(") && match[i] > i) {
        paramsFrom = i + 1
        paramsTo = match[i]
        arrow = paramsTo + 1
        // With a return type annotation, arrow advances to the first `=>` it finds, which may
        // reach limit.
        if (isPunct(t.getOrNull(arrow), ":")) {
          while (arrow < limit && !isPunct(t[arrow], "=>")) {
            arrow++
          }
        }
      } else if (t.getOrNull(i)?.kind == JsTokenKind.NAME) {
        paramsFrom = i
        paramsTo = i + 1
        arrow = i + 1
      } else {
        return null
      }
      // Every arrow path must land on `=>` inside limit.
      if (!isPunct(t.getOrNull(arrow), "=>") || arrow >= limit) return null
      return if (isPunct(t.getOrNull(arrow + 1), "{") && match[arrow + 1] > arrow) {
        FunctionParts(paramsFrom, paramsTo, arrow + 2, match[arrow + 1], match[arrow + 1] + 1)
      } else {
        val end = JsLiteral.statementEnd(source, t, match, arrow + 1, limit)
        FunctionParts(paramsFrom, paramsTo, arrow + 1, end, end)
      }
    }

    // True for extensions such as ts and tsx. This enables parsing of generic type parameters.
    private fun typescript() = context.extension.contains("ts")

    // Returns the index just after the `>` run that closes the type arguments opened at `at`.
    // Returns -1 when the arguments overclose, hit `;`, or run past limit.
    private fun typeArgumentsEnd(at: Int, limit: Int): Int {
      val t = tokens
      var depth = 0
      var k = at
      while (k < limit) {
        val token = t[k++]
        if (token.kind != JsTokenKind.PUNCT) continue
        when {
          // A run of `<` or `>` lexed as one token counts once per character, so `>>` closes two
          // levels.
          token.text.all { it == '<' } -> depth += token.text.length
          token.text.all { it == '>' } -> {
            depth -= token.text.length
            // Example: for `<Map<K, V>>(` the depth goes 1, 2, then 0 at `>>`, so the result is
            // the index of `(`.
            if (depth <= 0) return if (depth == 0) k else -1
          }

          token.text == ";" -> return -1

          // Any other matched opener, such as a `(` or `{` inside a type, is skipped whole to its
          // partner.
          match[k - 1] > k - 1 -> k = match[k - 1] + 1

          else -> Unit
        }
      }
      return -1
    }
  }
}
