/*
 * Describes a test case card with defaulted fields and turns its JSON steps array into plain-text
 * step/result pairs through htmlToText.
 */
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
        // Null steps give an empty list, and non-object elements are skipped below.
        val arr = steps ?: return emptyList()
        return arr.mapNotNull { el: JsonElement ->
            val entry: JsonObject = if (el.isJsonObject) el.asJsonObject else return@mapNotNull null
            // A missing or JSON-null key reads as an empty string instead of failing.
            fun text(key: String): String =
                if (entry.has(key) && !entry[key].isJsonNull) entry[key].asString.htmlToText() else ""
            val pair = text("step") to text("result")
            // A pair is kept unless both sides are blank, so ("Open page", "") survives.
            if (pair.first.isBlank() && pair.second.isBlank()) null else pair
        }
    }
}
