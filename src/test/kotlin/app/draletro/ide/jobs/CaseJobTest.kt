package app.draletro.ide.jobs

import app.draletro.ide.DoqaApiClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI

class CaseJobTest : JobSupport() {
    private val cart = "src/test/kotlin/shop/CartTest.kt"
    private val price = "src/test/java/shop/PriceTest.java"

    /** What the DoQA replacement holds for the autotests of space 11 (filtered by [query]). */
    private fun autotests(query: String = "") = URI("$baseUrl/api/autotests?spaceId=11$query").toURL().openConnection()
        .apply { setRequestProperty("Authorization", "Bearer ${server.token}") }.getInputStream().reader().readText()

    @Test
    fun `link case - the similar case first, typing filters, no hit, link on the server and in the source`() {
        configure()
        val out = ide(
            "open $cart", "caret 28:1", "type @Test fun `скидка за объём`() {}\\n", "caret 28", "action Doqa.LinkCase",
            "fill корзин", "fill нет такого", "fill объём", "press ENTER", "save",
        )
        // Index 0 is the text before the first popup. Then come the initial list, the list after
        // "корзин", and the list after "нет такого".
        val popups = out.split("[popup]")
        // Before any typing, the case most like the new test's name ranks first and is marked as
        // similar.
        assertTrue(popups[1].contains("> 1) #105  Скидка за объём  похож"), out)
        assertTrue("#102  Удаление товара из корзины" in popups[2] && "#105" !in popups[2], out)
        assertTrue("(Кейсы не найдены)" in popups[3], out)
        // The annotation is inserted directly above the test line that was just typed.
        assertTrue("@DoqaCaseIds(105)\n@Test fun `скидка за объём`" in text(cart), text(cart))
        assertTrue("\"linkedCaseIds\":[105]" in autotests(), autotests())
    }

    @Test
    fun `link with a typed key on a one-line declaration pins the key above it, a search cut at its limit is incomplete`() {
        val retry = "src/test/kotlin/shop/RetryTest.kt"
        project.resolve(retry).toFile().writeText(
            "package shop\n\nimport app.draletro.annotations.*\nimport org.junit.jupiter.params.ParameterizedTest\n\n" +
                "class RetryTest {\n    @ParameterizedTest @DoqaCaseIds(101) fun retries(n: Int) {}\n}\n",
        )
        configure()
        ide("open $retry", "caret 7", "answer shop.RetryTest.retries", "action Doqa.LinkCase", "fill удаление", "press ENTER", "save")
        // The typed answer is pinned as DoqaId on its own line above. The new case is appended in
        // place to the one-line declaration.
        assertTrue("    @DoqaId(\"shop.RetryTest.retries\")\n    @ParameterizedTest @DoqaCaseIds(101, 102) fun retries(n: Int) {}\n}" in text(retry), text(retry))
        // With maxResults 1 the search returns one hit and flags the result as truncated.
        val cut = DoqaApiClient.of(baseUrl, server.token).searchCases(11, "скидка", maxResults = 1)
        assertEquals(1 to true, cut.hits.size to cut.truncated)
    }

    @Test
    fun `open case, case card, and the card by goto on a case id in the annotation`() {
        configure()
        val out = ide("open $cart", "caret 15", "action Doqa.OpenCase", "action Doqa.ShowCaseCard", "cancel",
            "open $price", "caret 13:24", "goto")
        assertTrue("[browse] $baseUrl/home/detail/3/11/cases?selected=101" in out, out)
        // The card is logged as a popup whose lines are prefixed with "  | ".
        assertTrue("кейс #101 Добавление товара в корзину\n  | Статус: actual" in out && "1. Открыть карточку товара" in out, out)
        assertTrue("[goto] Кейс DoQA #105\n[popup] DoQA: кейс #105 Скидка за объём" in out, out)
    }

    @Test
    fun `unlink after yes - gone on the server and from the annotation`() {
        configure()
        // "yes" confirms, and choice 1 picks case 104, leaving only 105 in the annotation.
        val out = ide("open $price", "caret 14", "answer yes", "action Doqa.UnlinkCase", "choose 1", "save")
        assertTrue("Кейс #104 отвязан от appliesDiscount." in out, out)
        assertTrue("@DoqaCaseIds({105})" in text(price), text(price))
        // The bracket pair after externalId is URL-encoded in the query string.
        assertTrue("\"linkedCaseIds\":[105]" in autotests("&externalId%5B%5D=shop.PriceTest.appliesDiscount"))
    }

    @Test
    fun `quarantine with a reason, then lift it after yes`() {
        configure()
        val key = "&externalId%5B%5D=shop.CartTest.addsItem"
        // The answer becomes the quarantine reason. A second run answering "yes" lifts the
        // quarantine.
        val on = ide("open $cart", "caret 15", "answer Шлюз падает", "action Doqa.ToggleQuarantine", "action Doqa.ShowTestStatus")
        assertTrue("addsItem в карантине." in on && "· В карантине" in on, on)
        assertTrue("\"isQuarantined\":true,\"quarantineReason\":\"Шлюз падает\"" in autotests(key), autotests(key))
        val off = ide("open $cart", "caret 15", "answer yes", "action Doqa.ToggleQuarantine", "action Doqa.ShowTestStatus")
        // Only the hint text after "[hint] Связ" is searched, so other output lines cannot match.
        assertTrue("addsItem снят с карантина." in off && "В карантине" !in off.substringAfter("[hint] Связ"), off)
        assertFalse("\"isQuarantined\":true" in autotests(key))
    }
}
