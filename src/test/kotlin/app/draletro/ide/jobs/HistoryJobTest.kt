/*
 * Checks the run-history view and drafting a test from a case. Each test is one configured IDE
 * session, and the assertions read the printed output and the files saved at its end.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HistoryJobTest : JobSupport() {
    @Test
    fun `run history shows the failed Jest run with the project's frame linked, and the link opens the file`() {
        configure()
        // link 1 follows the first link in the history output, which is the project's stack frame.
        // print then shows the opened file with its caret.
        val out = ide("open js/cart.test.js", "caret 5:10", "action Doqa.ShowRunHistory", "link 1", "print")
        assertTrue("> 1) [TestFailed] Провален | #42" in out && "2) [TestPassed] Пройден | #41" in out, out)
        // The project's frame is a link through the analyzeStacktraceFilter extension; node_modules stays text.
        assertTrue("(«js/cart.test.js:7»(link 1):19)" in out && "(node_modules/jest-circus/build/utils.js:298:28)" in out, out)
        assertTrue("[navigate] js/cart.test.js:7:19" in out && "expect(items).<caret>toHaveLength(1)" in out, out)
    }

    @Test
    fun `draft from a case lands at the caret in Kotlin, Java and Python, Jest gets a refusal hint`() {
        configure()
        // Each language opens its file, puts the caret on a line, narrows the case search with
        // fill and takes the first hit. The Jest file skips the search, and the final save writes
        // all edited files to disk.
        val out = ide(
            "open src/test/kotlin/shop/CartTest.kt", "caret 19", "action Doqa.CreateTestFromCase", "fill оплата картой", "choose 1",
            "open src/test/java/shop/PriceTest.java", "caret 17", "action Doqa.CreateTestFromCase", "fill скидка за", "choose 1",
            "open tests/test_checkout.py", "caret 10", "action Doqa.CreateTestFromCase", "fill слот", "choose 1",
            "open js/cart.test.js", "caret 9", "action Doqa.CreateTestFromCase", "choose 1", "save",
        )
        // The hint is checked once by substring, so this only proves that at least one draft
        // printed it.
        assertTrue("[hint] Черновик из кейса #107: реализуйте шаги и включите тест." in out, out)
        assertTrue("[error-hint] черновик теста из кейса для JavaScript и TypeScript не поддерживается." in out, out)
        assertFalse("[exception]" in out, out)
        // Each draft must come right after the end of an existing test body, with one blank line
        // between them, and carry the case id as an annotation.
        assertTrue("assertEquals(1, cart.size)\n    }\n\n    @Test\n    @DisplayName(\"Оплата картой\")\n" in
            text("src/test/kotlin/shop/CartTest.kt") && "\n    @DoqaCaseIds(107)\n    fun `Оплата картой`() {" in
            text("src/test/kotlin/shop/CartTest.kt"), text("src/test/kotlin/shop/CartTest.kt"))
        assertTrue("assertEquals(900, 1000 * 90 / 100);\n    }\n\n    @Test\n    @DisplayName(\"Скидка за объём\")\n" in
            text("src/test/java/shop/PriceTest.java") && "import org.junit.jupiter.api.Disabled;" in
            text("src/test/java/shop/PriceTest.java"), text("src/test/java/shop/PriceTest.java"))
        assertTrue("assert 1000 - 1000 == 0\n\n\n@pytest.mark.skip(reason=\"Черновик из кейса #109: реализуйте шаги\")\n" in
            text("tests/test_checkout.py") && "@doqa.case_ids(109)\ndef test_vybor_slota_kurera():" in
            text("tests/test_checkout.py"), text("tests/test_checkout.py"))
    }
}
