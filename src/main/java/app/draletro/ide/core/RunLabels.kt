/*
 * Turns run statuses, test states and run ticks into Russian labels; the strip and its legend
 * share symbol(), so legend entries match the strip's characters.
 */
package app.draletro.ide.core

object RunLabels {
    /**
     * Empty and null both give the no-data label; unknown statuses pass through unchanged.
     */
    fun status(status: String?): String = when (status) {
        "passed" -> "Пройден"
        "failed" -> "Провален"
        "broken" -> "Сломан"
        "skipped" -> "Пропущен"
        "blocked" -> "Заблокирован"
        "initial" -> "Не начат"
        "", null -> "Нет данных"
        else -> status
    }

    /**
     * Unrecognised states, including null, yield null instead of a label.
     */
    fun state(state: String?): String? = when (state) {
        "flaky" -> "Нестабильный"
        "quarantined" -> "В карантине"
        "fixed" -> "Исправлен"
        "broken" -> "Сломан"
        "disabled" -> "Отключён"
        else -> null
    }

    fun strip(ticks: List<String>): String =
        ticks.joinToString("") { symbol(it).toString() }

    /** Legend for the symbols that appear in the strip. */
    fun stripLegend(ticks: List<String>, lastRunStatus: String?): String {
        val present = ticks.map(::symbol).toSet()
        // Names one cause only when the single warn tick is the last one, e.g. [ok, warn] with
        // status blocked gives Заблокирован; otherwise both causes are listed.
        val warnWord = if (ticks.count { it == "warn" } == 1 && ticks.lastOrNull() == "warn") {
            if (lastRunStatus == "blocked") "Заблокирован" else "Сломан"
        } else {
            "Сломан или Заблокирован"
        }
        return listOfNotNull(
            "✓ Пройден".takeIf { '✓' in present },
            "✗ Провален".takeIf { '✗' in present },
            "! $warnWord".takeIf { '!' in present },
            "· Пропущен".takeIf { '·' in present },
        ).joinToString(", ")
    }

    /**
     * Any other tick, including unknown ones, becomes the skipped dot.
     */
    internal fun symbol(tick: String): Char = when (tick) {
        "ok" -> '✓'
        "fail" -> '✗'
        "warn" -> '!'
        else -> '·'
    }

    const val QUARANTINED = "В карантине"
    const val NEW_FAIL = "новый сбой"
    const val FLAKY_RUN = "Нестабильный"
}
