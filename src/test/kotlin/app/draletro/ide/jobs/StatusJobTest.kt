/*
 * Checks that the settings connection succeeds, and that the status hint of a linked Kotlin test
 * shows its case and autotest ids from the server.
 */
package app.draletro.ide.jobs

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StatusJobTest : JobSupport() {
    @Test
    fun `settings page connects, then the status hint of a linked Kotlin test comes from the server`() {
        val settings = configure()
        assertTrue("Вход выполнен" in settings && "Платежи (#12)" in settings, settings)
        val out = ide("open src/test/kotlin/shop/CartTest.kt", "caret 15", "action Doqa.ShowTestStatus")
        assertTrue("ID связанных кейсов в DoQA: 101" in out && "Автотест в DoQA: #501" in out, out)
    }
}
