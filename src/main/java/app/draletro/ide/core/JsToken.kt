/*
 * A lexed JavaScript token: its kind, source offsets, raw text and an optional value.
 */
package app.draletro.ide.core

data class JsToken(
    val kind: JsTokenKind,
    /** Start offset in the source. */
    val start: Int,
    /** End offset in the source. */
    val end: Int,
    /** Raw source text of the token. */
    val text: String,
    val value: String?,
)
