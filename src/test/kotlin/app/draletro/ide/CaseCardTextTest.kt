/*
 * Parses a case from JSON with Gson and checks how stepTexts and htmlToText flatten HTML into
 * plain text.
 */
package app.draletro.ide

import com.google.gson.Gson
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CaseCardTextTest {
    @Test
    fun `case steps come as plain text, br p li break lines, entities decoded, blank pairs dropped`() {
        // The second step has no visible text and is dropped. The third keeps entities it cannot
        // decode as written, namely one too large for an Int, 1114112 (one past the last Unicode
        // code point), an unknown name and a bare ampersand.
        val json = """{"id":7,"title":"t","preconditions":"<p>Вход</p><ul><li>корзина&nbsp;пуста</li></ul>","steps":[
            {"step":"Open<br/>&lt;cart&gt; &amp; pay","result":"<b>ok</b> &#8594; &#x41;"},
            {"step":"<p> </p>","result":null},
            {"step":"bad &#99999999999; &#1114112; &bogus; & <i>end","result":""}]}"""
        val card = Gson().fromJson(json, CaseCard::class.java)
        assertEquals(
            listOf("Open\n<cart> & pay" to "ok → A", "bad &#99999999999; &#1114112; &bogus; & end" to ""),
            card.stepTexts(),
        )
        // The paragraph end and the list item each give a line break, which yields the blank line
        // between "Вход" and the item. The &nbsp; entity becomes a plain space.
        assertEquals("Вход\n\nкорзина пуста", card.preconditions!!.htmlToText())
    }
}
