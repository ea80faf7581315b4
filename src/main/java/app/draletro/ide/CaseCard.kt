package app.draletro.ide

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** Карточка тест-кейса. */
data class CaseCard(
    val id: Long = 0,
    val title: String = "",
    val status: String? = null,
    val priority: String? = null,
    val automationStatus: String? = null,
    val path: List<String> = emptyList(),
    val versionUuid: String? = null,
    val preconditions: String? = null,
    val expectedResult: String? = null,
    val steps: JsonArray? = null
) {
    /** Шаги как пары «step» / «result», html-текст → plain; пустые пары отбрасываются. */
    fun stepTexts(): List<Pair<String, String>> {
        // A null steps array yields an empty list rather than failing.
        val arr = steps ?: return emptyList()
        return arr.mapNotNull { el: JsonElement ->
            val o: JsonObject = if (el.isJsonObject) el.asJsonObject else return@mapNotNull null
            // A missing or JSON-null key becomes an empty string, so a step without a result still
            // produces a pair.
            fun t(key: String): String =
                if (o.has(key) && !o[key].isJsonNull) o[key].asString.htmlToText() else ""
            val pair = t("step") to t("result")
            // A pair is dropped only when both texts are blank after HTML conversion. One
            // non-blank side keeps it.
            if (pair.first.isBlank() && pair.second.isBlank()) null else pair
        }
    }
}
