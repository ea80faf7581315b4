/*
 * Works out from the text before the cursor whether the cursor sits inside a string literal naming
 * a tag or label, either in an annotated call (at) or in a JavaScript tags/labels array (jsAt).
 * Both take the last regex match of an opener, scan forward from it while tracking quote state,
 * and return the kind plus the literal's text so far, or null once the context has closed.
 */
package app.draletro.ide.core

/**
 * Decides whether the cursor is inside the value string of a `@DoqaTags(` / `@DoqaLabels(` /
 * `<alias>.tag(` / `<alias>.label(` call, and returns the raw text typed so far.
 */
object LabelContext {

    /**
     * Group 1 is the name after '@', such as "DoqaTags" or "x.tag"; whitespace may come before the
     * parenthesis.
     */
    private val OPENER = Regex("""@(DoqaTags|DoqaLabels|(?:[A-Za-z_][A-Za-z0-9_]*\.)?(?:tag|label))\s*\(""")

    const val WINDOW = 400

    enum class Kind { TAG, LABEL }

    data class At(val kind: Kind, val prefix: String)

    fun at(before: String): At? {
        val opener = OPENER.findAll(before).lastOrNull() ?: return null
        val name = opener.groupValues[1]
        /**
         * Any name ending in "tag" gives TAG, so "x.tag" is TAG while "DoqaLabels" and "x.label"
         * are LABEL.
         */
        val kind = if (name == "DoqaTags" || name.endsWith("tag")) Kind.TAG else Kind.LABEL

        var inString = false
        var quote = ' '
        var tokenStart = -1
        var idx = opener.range.last + 1
        while (idx < before.length) {
            val c = before[idx]
            when {
                inString && c == '\\' -> idx++ // skip escaped char
                inString && c == quote -> inString = false
                !inString && (c == '"' || c == '\'') -> {
                    inString = true; quote = c; tokenStart = idx + 1
                }
                // Nesting is not counted, so any ')' outside a string ends the search.
                !inString && c == ')' -> return null // argument list closed before cursor
            }
            idx++
        }
        if (!inString) return null
        return At(kind, before.substring(tokenStart))
    }

    /** JS whitespace and line terminators (JS grammar, not `\s`). */
    private val JS_SPACE = "[\\u0009-\\u000D\\u0020\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]*"

    /** Boundary: no identifier character directly before `tags`/`labels`. */
    private val JS_OPENER = Regex("(?<![A-Za-z0-9_])(tags|labels)$JS_SPACE:$JS_SPACE\\[")

    /**
     * Cursor inside a string literal of a `tags` / `labels` array element. JS has only
     * `'`, `"` and backtick strings. A `${` in a template and a closing bracket/brace/paren
     * without a matching opener bail out.
     */
    fun jsAt(before: String): At? {
        val opener = JS_OPENER.findAll(before).lastOrNull() ?: return null
        val kind = if (opener.groupValues[1] == "tags") Kind.TAG else Kind.LABEL
        var quote: Char? = null
        var tokenStart = -1
        // Counts brackets opened after the array's own '[', so a closer at depth 0 means the array
        // has ended.
        var depth = 0
        var idx = opener.range.last + 1
        while (idx < before.length) {
            val c = before[idx]
            when {
                quote != null -> when {
                    c == '\\' -> idx++ // skip escaped char
                    c == quote -> quote = null
                    // Null is returned as soon as a `${` is seen inside a template, even if that
                    // template closes before the cursor.
                    quote == '`' && c == '$' && before.getOrNull(idx + 1) == '{' -> return null // interpolation
                }
                c == '\'' || c == '"' || c == '`' -> {
                    quote = c; tokenStart = idx + 1
                }
                c == '[' || c == '{' || c == '(' -> depth++
                c == ']' || c == '}' || c == ')' ->
                    if (depth == 0) return null else depth--
            }
            idx++
        }
        // Both conditions are needed: `tags: ["a", "b` gives TAG with prefix "b", but `tags: [{ n:
        // "x` has depth 1 and gives null.
        return if (quote != null && depth == 0) At(kind, before.substring(tokenStart)) else null
    }
}
