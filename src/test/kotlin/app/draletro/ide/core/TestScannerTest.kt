/*
 * Checks TestScanner on Kotlin and Java sources: test names, lines, frameworks, case ids and
 * blockers. It also checks how Attribution strips explicit ids for each framework, and which
 * extensions languageOf maps to a language.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestScannerTest {
    private val kotlin = """
        package demo

        import app.draletro.annotations.DoqaCaseIds
        import org.junit.jupiter.api.DisplayName
        import org.junit.jupiter.api.Test
        import org.junit.jupiter.params.ParameterizedTest

        @DoqaCaseIds(7)
        class LoginTest {
            @Test
            @DoqaId(" login.ok ")
            fun `data class copy works`() {}

            @ParameterizedTest
            @DoqaCaseIds(1, 2)
            fun retries(n: Int) {}

            @Test @DisplayName("shows ${'$'}name")
            fun templated() {}

            @Test
            fun wrapped(
                n: Int,
            ) {}
        }
    """.trimIndent()

    private val java = """
        package demo;

        import org.testng.annotations.Test;

        public class CheckoutTest {
            @Test(description = "pays by card")
            @AllureId("42")
            public void pays() {}

            @Test(invocationCount = 3)
            @DoqaCaseIds({5, 6})
            public void retries() {}

            @Test
            public void wrapped(
                    int n) {}
        }
    """.trimIndent()

    @Test
    fun `kotlin and java tests are found with frameworks, ids and markers`() {
        val kt = TestScanner.scan(kotlin, TestScanner.languageOf("LoginTest.kt")!!)
        assertEquals(listOf("data class copy works", "retries", "templated", "wrapped"), kt.tests.map { it.methodName })
        val (copy, retries, templated) = kt.tests
        // The backtick name keeps its spaces even though it contains keywords. The JUnit 5 display
        // name appends "()".
        assertEquals(listOf("demo.LoginTest", 11, 9, Framework.JUNIT5), listOf(copy.fqcn, copy.declarationLine, copy.annotationLine, copy.framework))
        assertEquals("data class copy works()", copy.displayName)
        // The test has no ids of its own, so it takes the class-level 7.
        assertEquals(listOf(7L), copy.effectiveCaseIds)
        // The spaces around " login.ok " are trimmed.
        assertEquals("login.ok", Coverage.local(copy).externalId)
        // The method's ids 1 and 2 stand in place of the class's 7 and are not merged with it.
        assertEquals(listOf(true, Blocker.PARAMETERS, listOf(1L, 2L)), listOf(retries.parameterized, retries.hashBlocker, retries.effectiveCaseIds))
        assertEquals(Blocker.NAME_NOT_LITERAL, templated.titleBlocker)

        val jv = TestScanner.scan(java, TestScanner.languageOf("CheckoutTest.java")!!)
        val (pays, again) = jv.tests
        assertEquals(listOf("pays", "retries", "wrapped"), jv.tests.map { it.methodName })
        // The TestNG import sets the framework, and description supplies the display name.
        assertEquals(listOf("demo.CheckoutTest", Framework.TESTNG, "pays by card", "42"), listOf(pays.fqcn, pays.framework, pays.displayName, pays.effectiveAllureId))
        // An Allure id with no DoqaId gives an external id of "ALLURE-" followed by the id.
        assertEquals("ALLURE-42", Coverage.local(pays).externalId)
        // invocationCount alone marks the test as parameterized, and the Java array form {5, 6} is
        // read.
        assertEquals(listOf(true, listOf(5L, 6L)), listOf(again.parameterized, again.effectiveCaseIds))

        assertEquals(listOf(TestScanner.Language.JAVASCRIPT, TestScanner.Language.TYPESCRIPT, null),
            listOf("a.test.mjs", "b.spec.tsx", "c.txt").map(TestScanner::languageOf))
    }

    @Test
    fun `explicit ids are stripped the python way on pytest and the java way elsewhere`() {
        // Java's strip does not treat the no-break space as whitespace but does remove the em
        // space, so JUnit 5 keeps the leading character. The pytest path strips both.
        fun id(framework: Framework) = Attribution.resolve(
            Attribution.Input(framework, "a.B", "m", "", "m", false, explicitId = "\u00a0k\u2003")
        ).externalId
        assertEquals("k", id(Framework.PYTEST))
        assertEquals("\u00a0k", id(Framework.JUNIT5))
    }
}
