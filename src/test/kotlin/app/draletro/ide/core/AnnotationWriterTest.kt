/*
 * Checks that AnnotationWriter plans pin, link and unlink edits for Kotlin and Python tests. Each
 * case scans a source string with TestScanner and hands the scanned file and its tests to a plan
 * function. It then applies the returned line edits and compares the whole resulting text with the
 * expected text, which is built by string replacement on the input.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AnnotationWriterTest {
    /**
     * The helper rescans for each call, so every assertion starts from the unedited text. The `!!`
     * fails the test if a plan returns null.
     */
    private fun edit(
        text: String,
        language: TestScanner.Language,
        plan: (TestScanner.ScannedFile, List<TestScanner.ScannedTest>) -> List<AnnotationWriter.LineEdit>?,
    ): String {
        val file = TestScanner.scan(text, language)
        return AnnotationWriter.apply(text, plan(file, file.tests)!!)
    }

    @Test
    fun `pin, link and unlink edit a kotlin file`() {
        val kt = """
            package demo

            import app.draletro.annotations.DoqaCaseIds
            import org.junit.jupiter.api.Test

            class A {
                @Test
                fun one() {}

                @Test
                @DoqaCaseIds(3, 4)
                fun two() {}
            }
        """.trimIndent()
        val k = TestScanner.Language.KOTLIN
        // Pinning also adds the DoqaId import after the existing DoqaCaseIds import and before the
        // org import. The annotation takes the method's four-space indent.
        assertEquals(
            kt.replace("import org", "import app.draletro.annotations.DoqaId\nimport org")
                .replace("fun one", "@DoqaId(\"k1\")\n    fun one"),
            edit(kt, k) { f, t -> AnnotationWriter.planPinDoqaId(f, t[0], "k1") },
        )
        // A test without case ids gets a new annotation, while one that already has an annotation
        // gets the id appended to its list.
        assertEquals(kt.replace("fun one", "@DoqaCaseIds(5)\n    fun one"), edit(kt, k) { f, t -> AnnotationWriter.planLinkCases(f, t[0], listOf(5)) })
        assertEquals(kt.replace("(3, 4)", "(3, 4, 6)"), edit(kt, k) { f, t -> AnnotationWriter.planLinkCases(f, t[1], listOf(6)) })
        // Removing every listed id deletes the annotation line and also its now-unused import.
        assertEquals(
            kt.replace("import app.draletro.annotations.DoqaCaseIds\n", "").replace("    @DoqaCaseIds(3, 4)\n", ""),
            edit(kt, k) { f, t -> AnnotationWriter.planUnlinkCases(f, t[1], listOf(3, 4)) },
        )
        // With a wildcard import no import line is added. On a one-line declaration the new
        // @DoqaCaseIds goes on its own line above, and the existing @DoqaId value is replaced in
        // place.
        val oneLine = "import app.draletro.annotations.*\nimport org.junit.jupiter.api.Test\n\nclass B {\n    @Test @DoqaId(\"old\") fun one() {}\n}"
        assertEquals(
            oneLine.replace("    @Test @DoqaId(\"old\")", "    @DoqaCaseIds(5)\n    @Test @DoqaId(\"new\")"),
            edit(oneLine, k) { f, t -> AnnotationWriter.planLinkAndPin(f, t[0], listOf(5), "new") },
        )
    }

    @Test
    fun `pin, link and unlink edit a python file`() {
        val py = "import doqa\n\n\n@doqa.case_ids(3, 4)\ndef test_one():\n    pass\n"
        val p = TestScanner.Language.PYTHON
        // In Python the pin is inserted directly above def, below the existing case_ids decorator.
        assertEquals(py.replace("def", "@doqa.id(\"k1\")\ndef"), edit(py, p) { f, t -> AnnotationWriter.planPinDoqaId(f, t[0], "k1") })
        assertEquals(py.replace("(3, 4)", "(3, 4, 5)"), edit(py, p) { f, t -> AnnotationWriter.planLinkCases(f, t[0], listOf(5)) })
        // Removing only id 3 leaves "(4)". Removing both ids deletes the decorator line.
        assertEquals(py.replace("(3, 4)", "(4)"), edit(py, p) { f, t -> AnnotationWriter.planUnlinkCases(f, t[0], listOf(3)) })
        assertEquals(py.replace("@doqa.case_ids(3, 4)\n", ""), edit(py, p) { f, t -> AnnotationWriter.planUnlinkCases(f, t[0], listOf(3, 4)) })
    }
}
