/*
 * Removes leading and trailing characters that JsLexer.isJsSpace accepts; all-space input gives an
 * empty string.
 */
package app.draletro.ide.core

fun jsTrim(value: String): String {
    var start = 0
    var end = value.length
    while (start < end && JsLexer.isJsSpace(value[start])) start++
    while (end > start && JsLexer.isJsSpace(value[end - 1])) end--
    return value.substring(start, end)
}
