/*
 * Checks that TestTemplate turns a case into a disabled test draft. The case has an id, a title,
 * null as its third field and one step paired with its result. The first test plans edits into an
 * existing JUnit 5 Java class and compares the applied text. The second checks draft lines for
 * JUnit 4 and for Kotlin, and checks that Jest is rejected.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class TestTemplateTest {
    private val case = TestTemplate.Case(12, "Вход по паролю", null, listOf("Открыть форму" to "Форма видна"))

    @Test
    fun `a case becomes a disabled junit 5 draft in the test class`() {
        val text = "package demo;\n\nimport org.junit.jupiter.api.Test;\n\nclass LoginTest {\n    @Test\n    void opens() {}\n}\n"
        val plan = TestTemplate.plan(text, TestScanner.scan(text, TestScanner.Language.JAVA), 6, "LoginTest", case)
        // The needed imports join the existing one in sorted order. The method name and the DoqaId
        // both come from the title, the DoqaId is prefixed with the class's fully qualified name,
        // and each step becomes a numbered comment.
        assertEquals(
            """
            package demo;

            import app.draletro.annotations.DoqaCaseIds;
            import app.draletro.annotations.DoqaId;
            import org.junit.jupiter.api.Disabled;
            import org.junit.jupiter.api.DisplayName;
            import org.junit.jupiter.api.Test;

            class LoginTest {
                @Test
                void opens() {}

                @Test
                @DisplayName("Вход по паролю")
                @Disabled("Черновик из кейса #12: реализуйте шаги")
                @DoqaId("demo.LoginTest.vkhodPoParolyu")
                @DoqaCaseIds({12})
                void vkhodPoParolyu() {
                    // 1. Открыть форму → Форма видна
                }

            }

            """.trimIndent(),
            AnnotationWriter.apply(text, plan.edits),
        )
    }

    @Test
    fun `junit 4 drafts are public, kotlin drafts escape a dollar and js has no draft`() {
        val junit4 = TestTemplate.draft(case, TestScanner.Language.JAVA, Framework.JUNIT4, "", null, emptySet())
        assertTrue("public void vkhodPoParolyu() {" in junit4.lines)
        // The dollar sign is escaped so that the Kotlin string does not read it as a template.
        val kotlin = TestTemplate.draft(case.copy(title = "Цена \$total"), TestScanner.Language.KOTLIN, null, "", null, emptySet())
        assertTrue("@DisplayName(\"Цена \\\$total\")" in kotlin.lines, kotlin.lines.toString())
        // Jest has no draft form, so draft throws instead of returning lines.
        assertThrows<UnsupportedOperationException> {
            TestTemplate.draft(case, TestScanner.Language.TYPESCRIPT, Framework.JEST, "", null, emptySet())
        }
    }
}
