/*
 * Drives completion and inspection through scripted IDE sessions and checks the printed pop-ups,
 * completion lists and warnings, and the saved file text. Each assertion looks only at what one
 * command printed, which after cuts out of the whole session output.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompletionJobTest : JobSupport() {
    /** What the host printed for the command starting with [command]. */
    private fun after(out: String, command: String) = out.substringAfter("> $command").substringBefore("\n> ")

    @Test
    fun `a typed quote in a DoQA label string pops up the catalog's tags or labels`() {
        configure()
        val out = ide(
            "open src/test/kotlin/shop/CartTest.kt", "caret 29:5", "type @DoqaTags(\"", "caret 29:5", "type val x = \"",
            "open tests/test_checkout.py", "caret 16:5", "type @doqa.label(\"",
            "open js/cart.test.js", "caret 5:60", "type , tags: ['r", "complete",
        )
        // The first pop-up already holds the whole catalog, not only the tags of the file's own tests.
        assertEquals("[autopopup]\n  1) regression  (тег DoQA)\n  2) smoke  (тег DoQA)", after(out, "type @DoqaTags(\"").trim(), out)
        assertFalse("[autopopup]" in after(out, "type val x = \""), out)
        assertTrue(after(out, "type @doqa.label(\"").trim().startsWith("[autopopup]\n  1) cart  (метка DoQA)\n  2) delivery"), out)
        // Explicit completion after the typed r keeps only catalog entries with that prefix, so
        // smoke drops out and exactly one item is left.
        assertEquals("[completion]\n  1) regression  (тег DoQA)", after(out, "complete").trim(), out)
    }

    @Test
    fun `doqa properties completes the keys not set yet and a key's values`() {
        project.resolve("doqa.properties").toFile().writeText("url=http://localhost\nimportRealtime=\n")
        val out = ide("open doqa.properties", "caret 3", "complete", "caret 2:16", "complete", "choose 2", "save")
        val (keys, values) = out.split("> complete").drop(1).map { it.substringBefore("\n> ").trim() }
        assertTrue(keys.startsWith("[completion]\n  1) token  (API-токен проекта)") && "reporting  (auto, api, files или off)" in keys, out)
        assertFalse("url" in keys, out)
        assertEquals("[completion]\n  1) true\n  2) false", values, out)
        assertEquals("url=http://localhost\nimportRealtime=false\n", text("doqa.properties"))
    }

    @Test
    fun `doqa properties warns of an unknown key and a bad value only`() {
        project.resolve("doqa.properties").toFile().writeText("url=ftp://x\nspaceId=12\nadapterMode=3\nfoo=1\n")
        val out = ide("open doqa.properties", "highlight")
        assertEquals(
            "[WARNING 1:5-1:12 «ftp://x»] Адрес начинается с http:// или https://\n" +
                "[WARNING 3:13-3:14 «3»] Режим: 0 или selective, 1 или existing, 2 или new\n" +
                "[WARNING 4:1-4:4 «foo»] Адаптер DoQA не знает ключ «foo»: он будет пропущен",
            after(out, "highlight").trim(), out,
        )
    }
}
