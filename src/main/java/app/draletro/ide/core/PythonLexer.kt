package app.draletro.ide.core

import java.text.Normalizer

/**
 * A minimal Python lexer.
 *
 * It splits source into logical lines and reads string literals, handling
 * comments, string prefixes, implicit line joins and indentation, rather than
 * parsing Python in full.
 */
object PythonLexer {

    enum class Kind { NAME, NUMBER, STRING, OP }

    /**
     * One token with its offsets and its start and end positions.
     *
     * [value] is only set for a string literal that is closed and whose every
     * escape decoded cleanly; anything else yields `null`, which callers must
     * treat as "cannot determine", never as "doesn't match".
     */
    class Token(
        val kind: Kind,
        val text: String,
        val start: Int,
        val end: Int,
        val line: Int,
        val column: Int,
        val endLine: Int,
        val endColumn: Int,
        val value: String? = null,
    ) {
        fun isOp(op: String) = kind == Kind.OP && text == op
        fun isName(name: String) = kind == Kind.NAME && text == name
    }

    /**
     * The tokens of one logical (possibly backslash-joined) line plus the
     * physical line it starts on and how indented that line actually is.
     */
    class LogicalLine(val tokens: List<Token>, val indent: Int) {
        /**
         * Safe only because flush never emits an empty token list.
         */
        val line: Int get() = tokens.first().line
        val endLine: Int get() = tokens.last().endLine
    }

    private val NUMBER =
        Regex("0[xXoObB][0-9a-fA-F_]+|(?:\\d[\\d_]*(?:\\.[\\d_]*)?|\\.\\d[\\d_]*)(?:[eE][+-]?\\d[\\d_]*)?[jJ]?")

    private val STRING_PREFIXES = setOf(
        "r", "u", "b", "f", "t", "br", "rb", "fr", "rf", "tr", "rt",
    )

    /**
     * Splits [source] into logical lines. Physical newlines inside brackets,
     * backslash continuations and comments never start a logical line, and
     * blank or comment-only lines do not appear at all.
     */
    fun logicalLines(source: String): List<LogicalLine> {
        // Offsets at which each physical line starts.
        val lineStarts = mutableListOf(0)
        for (i in source.indices) if (source[i] == '\n') lineStarts.add(i + 1)

        val result = ArrayList<LogicalLine>()
        var current = ArrayList<Token>()

        fun token(kind: Kind, start: Int, end: Int, value: String? = null, text: String = source.substring(start, end)) {
            val line = lineOf(lineStarts, start)
            // The last character, not end, decides the end line, so a token ending right before a
            // newline stays on its own line; an empty token falls back to its start.
            val endLine = lineOf(lineStarts, maxOf(end - 1, start))
            current.add(
                Token(
                    kind, text, start, end, line, start - lineStarts[line],
                    endLine, end - lineStarts[endLine], value,
                ),
            )
        }

        fun flush() {
            if (current.isNotEmpty()) {
                val first = current.first()
                // Indent is measured on the physical line where the logical line's first token
                // sits, so continuation lines never change it.
                result.add(LogicalLine(current, indentWidth(source, lineStarts[first.line])))
                current = ArrayList()
            }
        }

        var depth = 0
        var i = 0
        while (i < source.length) {
            val c = source[i]
            when {
                c == '\n' -> {
                    // Newlines inside brackets are implicit line joins, not statement ends.
                    if (depth == 0) flush()
                    i++
                }
                c == ' ' || c == '\t' || c == '\u000C' || c == '\r' -> i++
                // Backslash at end of line: the logical line continues.
                c == '\\' && (source.startsWith("\n", i + 1) || source.startsWith("\r\n", i + 1)) ->
                    i += if (source[i + 1] == '\n') 2 else 3
                c == '#' -> {
                    while (i < source.length && source[i] != '\n') i++
                }
                c == '"' || c == '\'' -> {
                    val (end, value) = readString(source, i, "")
                    token(Kind.STRING, i, end, value)
                    i = end
                }
                isIdentifierStart(source.codePointAt(i)) -> {
                    // Offsets step by code point so supplementary characters are never split
                    // between surrogates.
                    var end = i + Character.charCount(source.codePointAt(i))
                    while (end < source.length && isIdentifierPart(source.codePointAt(end))) {
                        end += Character.charCount(source.codePointAt(end))
                    }
                    val word = source.substring(i, end)
                    // Prefixes are case-insensitive, so Rb and RB both match "rb".
                    val prefix = word.lowercase()
                    // Only a known prefix glued directly to a quote starts a string; otherwise the
                    // word stays a name and the quote is lexed separately.
                    if (end < source.length && (source[end] == '"' || source[end] == '\'') && prefix in STRING_PREFIXES) {
                        val (stringEnd, value) = readString(source, end, prefix)
                        token(Kind.STRING, i, stringEnd, value)
                        i = stringEnd
                    } else {
                        token(Kind.NAME, i, end, text = identifier(word))
                        i = end
                    }
                }
                c.isDigit() || (c == '.' && i + 1 < source.length && source[i + 1].isDigit()) -> {
                    val match = NUMBER.matchAt(source, i)
                    // If the pattern fails to match, one character is consumed as a number, so the
                    // loop always advances.
                    val end = match?.range?.let { it.last + 1 } ?: (i + 1)
                    token(Kind.NUMBER, i, end)
                    i = end
                }
                else -> {
                    when (c) {
                        '(', '[', '{' -> depth++
                        ')', ']', '}' -> if (depth > 0) depth--
                    }
                    token(Kind.OP, i, i + 1)
                    i++
                }
            }
        }
        // A final line without a trailing newline is still emitted.
        flush()
        return result
    }

    // Unicode general categories that may start, or continue, an identifier.

    private val ID_START_TYPES = setOf(
        Character.UPPERCASE_LETTER.toInt(), Character.LOWERCASE_LETTER.toInt(),
        Character.TITLECASE_LETTER.toInt(), Character.MODIFIER_LETTER.toInt(),
        Character.OTHER_LETTER.toInt(), Character.LETTER_NUMBER.toInt(),
    )
    private val ID_PART_TYPES = ID_START_TYPES + setOf(
        Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(),
        Character.DECIMAL_DIGIT_NUMBER.toInt(), Character.CONNECTOR_PUNCTUATION.toInt(),
    )

    private fun isIdentifierStart(codePoint: Int): Boolean =
        codePoint == '_'.code || Character.getType(codePoint) in ID_START_TYPES

    private fun isIdentifierPart(codePoint: Int): Boolean =
        codePoint == '_'.code || Character.getType(codePoint) in ID_PART_TYPES

    /**
     * Identifiers are compared in NFKC form, as CPython does; a pure-ASCII
     * word cannot change and is returned as is.
     */
    private fun identifier(word: String): String =
        if (word.all { it.code < 0x80 }) word else Normalizer.normalize(word, Normalizer.Form.NFKC)

    /**
     * The indentation a line starts with, in the width Python parses it as:
     * tabs advance to the next multiple of eight.
     */
    private fun indentWidth(source: String, offset: Int): Int {
        var width = 0
        for (i in offset until source.length) {
            when (source[i]) {
                ' ' -> width++
                '\t' -> width = (width / 8 + 1) * 8
                // A form feed resets the width to zero, whatever came before it.
                '\u000C' -> width = 0
                else -> return width
            }
        }
        return width
    }

    /**
     * Reads the string literal starting at [quoteAt]. Returns the offset just
     * past the closing quote and the decoded value when it is readable, or
     * `null` when it is not. An unterminated single-quoted literal ends at the
     * line break.
     */
    fun readString(source: String, quoteAt: Int, prefix: String): Pair<Int, String?> {
        val quote = source[quoteAt]
        val triple = source.startsWith("$quote$quote$quote", quoteAt)
        val delimiter = if (triple) "$quote$quote$quote" else "$quote"
        val raw = 'r' in prefix
        val formatted = 'f' in prefix || 't' in prefix
        // Formatted and bytes literals are still scanned for their end, but their value is always
        // null.
        var decodable = !formatted && 'b' !in prefix
        val out = StringBuilder()
        var i = quoteAt + delimiter.length
        while (i < source.length) {
            if (source.startsWith(delimiter, i)) {
                return i + delimiter.length to (if (decodable) out.toString() else null)
            }
            val c = source[i]
            // A single-quoted literal cut by a newline returns the newline's offset, so the lexer
            // still sees the line break.
            if (!triple && c == '\n') return i to null
            when {
                c == '\\' && i + 1 < source.length -> {
                    // \N{…} names a character, so the value is not decoded; it is
                    // not a bad escape.
                    if (!raw && source[i + 1] == 'N' && source.startsWith("{", i + 2)) {
                        decodable = false
                        // An unclosed \N{ runs to the end of the source, which leaves the loop and
                        // makes the whole literal unreadable.
                        i = source.indexOf('}', i + 3).let { if (it < 0) source.length else it + 1 }
                    } else if (raw) {
                        // A raw string keeps the backslash and the character after
                        // it, so \" does not end the literal.
                        out.append(c).append(source[i + 1])
                        i += 2
                    } else {
                        val consumed = decodeEscape(source, i, out)
                        if (consumed < 0) {
                            decodable = false
                            // Skipping two characters past a bad escape keeps a following quote
                            // from being read as the closing delimiter.
                            i += 2
                        } else i += consumed
                    }
                }
                formatted && c == '{' -> {
                    if (source.startsWith("{", i + 1)) {
                        // A doubled brace is a literal brace; the value is discarded for formatted
                        // strings anyway, so nothing is appended.
                        i += 2
                    } else {
                        i = skipReplacementField(source, i)
                    }
                }
                else -> {
                    out.append(c); i++
                }
            }
        }
        return i to null
    }

    /**
     * Skips a replacement field, so quotes and newlines inside its expression
     * are not read as the end of the literal.
     */
    private fun skipReplacementField(source: String, open: Int): Int {
        var depth = 0
        var i = open
        while (i < source.length) {
            when (val c = source[i]) {
                '{', '(', '[' -> depth++
                '}', ')', ']' -> if (--depth == 0) return i + 1
                '"', '\'' -> { i = readString(source, i, "").first; continue }
                '\n' -> if (depth <= 0) return i
            }
            i++
        }
        return i
    }

    /** Decodes the escape starting at [at]; returns consumed chars, or < 0 when unreadable. */
    private fun decodeEscape(source: String, at: Int, out: StringBuilder): Int {
        val c = source[at + 1]
        when (c) {
            '\n' -> return 2 // escaped line break
            '\r' -> return if (source.startsWith("\n", at + 2)) 3 else 2
            '\\' -> out.append('\\')
            '\'' -> out.append('\'')
            '"' -> out.append('"')
            'a' -> out.append('\u0007')
            'b' -> out.append('\b')
            'f' -> out.append('\u000C')
            'n' -> out.append('\n')
            'r' -> out.append('\r')
            't' -> out.append('\t')
            'v' -> out.append('\u000B')
            in '0'..'7' -> {
                var end = at + 1
                // At most three octal digits are read after the backslash, so \1234 decodes \123
                // and leaves 4 as a plain character.
                while (end < source.length && end - (at + 1) < 3 && source[end] in '0'..'7') end++
                out.appendCodePoint(source.substring(at + 1, end).toInt(8))
                return end - at
            }
            'x', 'u', 'U' -> {
                val digits = if (c == 'x') 2 else if (c == 'u') 4 else 8
                // A short or bad hex run makes the whole literal undecodable rather than producing
                // a partial value.
                val value = PytestProject.hexCodePoint(
                    source.substring(at + 2, minOf(at + 2 + digits, source.length)), digits,
                ) ?: return -1
                out.appendCodePoint(value)
                // The full digit count is consumed even when fewer hex digits were available,
                // since a failure has already returned.
                return 2 + digits
            }
            // \N{…} is handled by the caller; one that reaches this point
            // cannot be trusted.
            'N' -> return -1
            // An unknown escape is kept literally, backslash included.
            else -> out.append('\\').append(c)
        }
        return 2
    }

    /**
     * Physical-line index of [offset], by binary search over the precomputed
     * line starts.
     */
    private fun lineOf(lineStarts: List<Int>, offset: Int): Int {
        var index = lineStarts.binarySearch(offset)
        // A miss returns -(insertion point) - 1; subtracting one more gives the line whose start
        // precedes the offset. With starts [0, 4, 9], offset 6 yields -3, so index 1.
        if (index < 0) index = -index - 2
        return index
    }
}
