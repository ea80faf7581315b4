/*
 * Runs JestScanner on a Jest source inside a temporary project and checks the scanned tests, their
 * ids and hash parts. It also checks the JestWriter edits planned from them. Project settings come
 * from package.json or jest.config.js, read through a FileSystem backed by the temp directory.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class JestScannerTest {
    @TempDir
    lateinit var dir: File

    private val fs = object : PytestProject.FileSystem {
        override fun isFile(path: String) = File(path).isFile

        // Missing paths read as null here, not as an exception.
        override fun readText(path: String) = File(path).takeIf { it.isFile }?.readText()
    }

    /**
     * Creates parent folders first, so nested paths such as app/jest.config.js can be written
     * directly.
     */
    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    private val root get() = PytestProject.normalize(dir.path)

    /**
     * trimMargin keeps the indentation after each bar, so the line numbers and indents below match
     * this text.
     */
    private val source = """
        |const { doqa } = require('@doqa-tms/jest');
        |
        |describe('Cart', () => {
        |  doqa.test('adds', { id: 'CART-1', caseIds: [11, 12] }, () => {
        |    expect(1).toBe(1);
        |  });
        |  test('removes', () => {
        |    expect(2).toBe(2);
        |  });
        |  test.each([[1], [2]])('row %i', (n) => {
        |    expect(n).toBeTruthy();
        |  });
        |});
        |""".trimMargin()

    @Test
    fun `scans a Jest file and plans pin and link edits`() {
        // The displayName under the "jest" key becomes the project name and the first hash part.
        write("package.json", """{ "name": "shop", "jest": { "displayName": "web" } }""")
        val file = JestScanner.scanFile(source, "$root/src/cart.test.js", root, fs)
        assertEquals(listOf("adds", "removes", "row %i"), file.tests.map { it.methodName })
        val (adds, removes, rows) = file.tests
        assertEquals(listOf("Cart", "Cart", "Cart"), file.tests.map { it.fqcn })
        assertEquals("CART-1", adds.method.doqaId)
        assertEquals(listOf(11L, 12L), adds.method.caseIds)
        // The hash parts are the project name, the path relative to root, the describe chain and
        // the test name, in that order.
        assertEquals(listOf("web", "src/cart.test.js", "Cart", "adds"), adds.hashParts)
        assertEquals("web", adds.jest!!.projectName)
        assertNull(removes.method.doqaId)
        assertEquals(Blocker.EACH_ROWS, rows.hashBlocker)
        val jf = file.jest!!
        assertEquals(listOf(listOf("Cart")), jf.describes.map { it.chain })
        assertEquals(listOf("doqa", "cjs"), listOf(jf.doqaCallee, jf.style))
        // Lines count from 0, so 1 is the line after the require.
        assertEquals(1, file.importAnchorLine)

        // The changes are given out of line order, but the edits come back sorted by line: 3, 6,
        // 10.
        val edits = JestWriter.planChanges(file, listOf(
            JestWriter.Change(removes, id = "K-2"),
            JestWriter.Change(adds, caseIds = listOf(11, 12, 13)),
            JestWriter.Change(rows, caseIds = listOf(5)),
        ))
        val replace = AnnotationWriter.Kind.REPLACE
        assertEquals(listOf(
            AnnotationWriter.LineEdit(replace, 3, "  doqa.test('adds', { id: 'CART-1', caseIds: [11, 12, 13] }, () => {"),
            AnnotationWriter.LineEdit(replace, 6, "  doqa.test('removes', { id: 'K-2' }, () => {"),
            AnnotationWriter.LineEdit(replace, 10, "    doqa.metadata({ caseIds: [5] });\n    expect(n).toBeTruthy();"),
        ), edits)
    }

    @Test
    fun `a config that is not literal data blocks the project`() {
        // The config is a function call, not literal data, so the project cannot be resolved. The
        // blocker reaches every test and leaves hashParts null.
        write("app/jest.config.js", "module.exports = makeConfig();\n")
        val file = JestScanner.scanFile(source, "$root/app/cart.test.js", root, fs)
        assertEquals(Blocker.JEST_CONFIG_NOT_LITERAL, file.jest!!.projectBlocker)
        assertEquals(Blocker.JEST_CONFIG_NOT_LITERAL, file.tests[1].hashBlocker)
        assertNull(file.tests[1].hashParts)
    }
}
