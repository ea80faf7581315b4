package app.draletro.ide

/**
 * HTML из DoQA → простой текст: br, p и li переносят строку, теги убираются, сущности
 * раскрываются. Не бросает исключений: непонятная сущность остаётся как есть.
 */
fun String.htmlToText(): String {
    val text = replace(Regex("(?i)<br\\s*/?>"), "\n")
        .replace(Regex("(?i)</p\\s*>|<li\\b[^>]*>"), "\n")
        .replace(Regex("<[^>]*>"), "")
        .replace(Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")) { entity(it.groupValues[1]) ?: it.value }
    // Пробелы в конце строк и лишние пустые строки от вложенных тегов не нужны.
    return text.lines().joinToString("\n") { it.trimEnd() }
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()
}

/** Символ сущности без `&` и `;`, или null для неизвестной. */
private fun entity(name: String): String? {
    val code = when {
        name.startsWith("#x") || name.startsWith("#X") -> name.substring(2).toIntOrNull(16)
        name.startsWith("#") -> name.substring(1).toIntOrNull()
        else -> return NAMED_ENTITIES[name]
    }
    return code?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) }
}

private val NAMED_ENTITIES = mapOf(
    "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ",
    "laquo" to "«", "raquo" to "»", "mdash" to "—", "ndash" to "–", "hellip" to "…",
)
