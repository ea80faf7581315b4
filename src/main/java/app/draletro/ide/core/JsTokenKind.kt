/*
 * Token categories a JsToken can carry, with template literals split into pieces.
 */
package app.draletro.ide.core

enum class JsTokenKind {
    NAME, NUMBER, STRING, TEMPLATE, TEMPLATE_HEAD, TEMPLATE_MIDDLE, TEMPLATE_TAIL, REGEX, PUNCT, JSX,
}
