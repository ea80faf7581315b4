/*
 * Checks that CaseMatch ranks case titles against hints taken from a scanned Kotlin test and its
 * source lines.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CaseMatchTest {
    @Test
    fun `the case titled like the test ranks first`() {
        val text = """
            class AuthTest {
                // locks the account after three tries
                @Test
                fun loginWithWrongPassword() {}
            }
        """.trimIndent()
        // single() fails the test unless the scanner finds exactly one test in the snippet.
        val hints = CaseMatch.hintsFor(TestScanner.scan(text, TestScanner.Language.KOTLIN).tests.single(), text.lines())
        val cases = listOf("Logout", "Password reset", "Login with wrong password")
        assertEquals(listOf("Login with wrong password", "Password reset", "Logout"),
            cases.sortedByDescending { CaseMatch.score(hints, it) })
        // An exact title match scores 1.0 and a title with no shared word scores 0.0. "Password
        // reset" shares one word, so it ranks between them.
        assertEquals(listOf(1.0, 0.0), listOf(CaseMatch.score(hints, "Login with wrong password"), CaseMatch.score(hints, "Logout")))
        // The camelCase method name is split and lowercased, "with" does not become a keyword, and
        // no word from the comment appears.
        assertEquals(listOf("login", "wrong", "password"), CaseMatch.keywords(hints))
    }
}
