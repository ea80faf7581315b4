/*
 * Checks the quick menu, the list of all autotests and the intentions offered at a test signature,
 * using one configured session per test.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MenuJobTest : JobSupport() {
    @Test
    fun `quick menu lists the DoQA group, the autotests popup opens a linked case or copies a bare key`() {
        configure()
        // Choice 13 opens the list of all autotests from the quick menu. Choice 1 takes its first
        // row, a test with a linked case, which opens that case in the browser. The later choice 6
        // takes a row whose key is copied instead.
        val out = ide(
            "open src/test/kotlin/shop/CartTest.kt", "caret 15:9", "action Doqa.QuickMenu", "choose 13", "choose 1",
            "action Doqa.ListAutotests", "choose 6",
        )
        assertTrue("[menu] DoQA\n  1) Обновить статусы DoQA\n  2) Статус теста в DoQA\n  3) Привязать ручной кейс…" in out &&
            "13) Все автотесты DoQA…\n  14) Настроить DoQA…" in out, out)
        assertTrue("1) addsItem   shop.CartTest.addsItem   кейсы: 101" in out &&
            "[browse] $baseUrl/home/detail/3/11/cases?selected=101" in out, out)
        assertTrue("[clipboard] tests.test_checkout.TestDelivery.test_free_over_limit" in out, out)
    }

    @Test
    fun `intentions at a test signature, open case when linked, pin id when there is none, link case on both`() {
        configure()
        val out = ide(
            "open src/test/kotlin/shop/CartTest.kt", "caret 15:9", "intentions", "intention DoQA: открыть привязанный кейс",
            "caret 29:9", "intentions", "intention DoQA: закрепить ключ автотеста", "intention DoQA: привязать ручной кейс", "save",
        )
        // Collects the numbered list printed after each intentions command. The two carets, one on
        // a linked test and one on an unpinned test, must give one list each.
        val lists = Regex("""\[intentions]\n((?:  \d+\) .*\n)*)""").findAll(out).map { it.groupValues[1] }.toList()
        assertEquals(listOf(
            "  1) DoQA: привязать ручной кейс\n  2) DoQA: открыть привязанный кейс\n",
            "  1) DoQA: привязать ручной кейс\n  2) DoQA: закрепить ключ автотеста\n",
        ), lists, out)
        assertTrue("[browse] $baseUrl/home/detail/3/11/cases?selected=101" in out && "[popup] DoQA: кейс для emptyCartTotalIsZero" in out, out)
        // Pinning puts the key annotation between @Test and the function.
        assertTrue("    @Test\n    @DoqaId(\"shop.CartTest.emptyCartTotalIsZero\")\n    fun emptyCartTotalIsZero()" in
            text("src/test/kotlin/shop/CartTest.kt"), text("src/test/kotlin/shop/CartTest.kt"))
    }
}
