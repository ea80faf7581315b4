/*
 * Checks refreshing statuses into the catalog cache, the status hint of single tests, and pinning
 * autotest keys per test and per file. Sources are edited on disk before configure, so the
 * sessions open the changed copy. Results are read back from saved files or from the cache under
 * config.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class PinJobTest : JobSupport() {
    /**
     * Joins the text of every cache file with commas. A missing folder gives an empty string, so a
     * check on it fails on content rather than throwing.
     */
    private fun catalog(): String =
        config.resolve("system/doqa").toFile().listFiles()?.joinToString { it.readText() }.orEmpty()

    @Test
    fun `refresh statuses fetches the file's autotests into the catalog cache`() {
        configure()
        // Fetching on file open is switched off, so only the refresh action can have written the
        // cache checked below.
        ide("settings", "set \"Подтягивать статусы при открытии файла с тестами\" false", "ok")
        val out = ide("open src/test/kotlin/shop/CartTest.kt", "action Doqa.RefreshStatuses")
        assertTrue("[hint] Статусы обновлены: тестов в файле — 3" in out, out)
        assertTrue("\"externalId\":\"shop.CartTest.addsItem\"" in catalog(), catalog())
    }

    @Test
    fun `status of a linked, an unknown and an each test, and the copied key`() {
        val js = project.resolve("js/cart.test.js").toFile()
        // Adds a parametrised test.each before the clears test, so one caret lands on a test whose
        // key cannot be computed.
        js.writeText(js.readText().replace("  test('clears", "  test.each([[1], [2]])('counts %i', (n) => {});\n\n  test('clears"))
        configure()
        val out = ide(
            "open js/cart.test.js", "caret 6", "action Doqa.ShowTestStatus", "action Doqa.CopyExternalId",
            "caret 14", "action Doqa.ShowTestStatus", "caret 17", "action Doqa.ShowTestStatus",
        )
        // Splitting on the hint tag gives one entry per hint. The indices assume four hints in
        // order: the linked test, one from the copy, the each test, and the test missing from the
        // catalog.
        val hints = out.split("[hint] ").drop(1)
        assertTrue("ID связанных кейсов в DoQA: 103" in hints[0] && "Автотест в DoQA: #507" in hints[0], out)
        assertTrue("[clipboard] web > js.cart > Cart > adds an item" in out, out)
        assertTrue("Ключ не вычислен: each: каждая строка данных" in hints[2], out)
        assertTrue("Автотеста ещё нет в каталоге DoQA" in hints[3] && "Ключ автотеста: jest:" in hints[3], out)
    }

    @Test
    fun `pin id on one test writes the marker and its import in Java, Kotlin, Python and Jest`() {
        // Replaces the import with a line break instead of deleting it, so the line count stays
        // the same and the carets below still point at the intended tests.
        fun drop(path: String, line: String) = project.resolve(path).toFile().let { it.writeText(it.readText().replace(line, "\n")) }
        drop("src/test/java/shop/PriceTest.java", "import app.draletro.annotations.DoqaId;\n")
        drop("src/test/kotlin/shop/CartTest.kt", "import app.draletro.annotations.DoqaId\n")
        drop("tests/test_checkout.py", "import doqa\n")
        project.resolve("js/sum.test.js").toFile().writeText("import { sum } from './sum';\n\ntest('adds up', () => {\n  expect(sum(1, 2)).toBe(3);\n});\n")
        configure()
        ide(
            "open src/test/java/shop/PriceTest.java", "caret 26", "action Doqa.PinDoqaId",
            "open src/test/kotlin/shop/CartTest.kt", "caret 30", "action Doqa.PinDoqaId",
            "open tests/test_checkout.py", "caret 17", "action Doqa.PinDoqaId",
            "open js/sum.test.js", "caret 4", "action Doqa.PinDoqaId", "save",
        )
        val java = text("src/test/java/shop/PriceTest.java")
        assertTrue("import app.draletro.annotations.DoqaId;" in java && "@Test\n    @DoqaId(\"shop.PriceTest.rejectsNegativePrice\")\n    void rejectsNegativePrice" in java, java)
        val kotlin = text("src/test/kotlin/shop/CartTest.kt")
        assertTrue("import app.draletro.annotations.DoqaId\n" in kotlin && "@DoqaId(\"shop.CartTest.emptyCartTotalIsZero\")\n    fun emptyCartTotalIsZero" in kotlin, kotlin)
        val python = text("tests/test_checkout.py")
        assertTrue("\nimport doqa\n" in python && "@doqa.id(\"tests.test_checkout.TestDelivery.test_courier_slots\")\n    def test_courier_slots" in python, python)
        // For Jest, the plain test call is rewritten to doqa.test with the key as an id option.
        // The import goes right after the file's first import.
        assertEquals(
            "import { sum } from './sum';\nimport { doqa } from '@doqa-tms/jest';\n\ndoqa.test('adds up', { id: 'web > js.sum > adds up' }, () => {",
            text("js/sum.test.js").lines().take(4).joinToString("\n"),
        )
    }

    @Test
    fun `pin ids in the whole file writes every missing key after Yes and nothing after No`() {
        configure()
        val out = ide(
            "open js/cart.test.js", "answer yes", "action Doqa.PinDoqaIdsInFile",
            "open src/test/java/shop/PriceTest.java", "answer no", "action Doqa.PinDoqaIdsInFile", "save",
        )
        assertTrue("[hint] id проставлен у 2 тест(ов)" in out, out)
        val js = text("js/cart.test.js")
        assertTrue("doqa.test('computes the total', { id: 'jest:23d073dd319a4854bf60dd269d893a02a80924ca' }" in js, js)
        assertTrue("doqa.test('clears the cart', { id: 'web > js.cart > Cart > clears the cart' }" in js, js)
        assertEquals(File("stubs/example/src/test/java/shop/PriceTest.java").readText(), text("src/test/java/shop/PriceTest.java"))
    }
}
