/*
 * Runs PythonScanner and PytestProject on files written to a temporary directory. It checks test
 * discovery, ids and annotation spans. It checks which config file fixes the rootdir and the
 * python_files rules, and what happens when none or two qualify. It also checks that fnmatch
 * behaves like Python's fnmatchcase.
 */
package app.draletro.ide.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class PythonScannerTest {
    @TempDir
    lateinit var dir: File

    private val fs = object : PytestProject.FileSystem {
        override fun isFile(path: String) = File(path).isFile

        override fun readText(path: String) = File(path).readText()
    }

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    private val root get() = PytestProject.normalize(dir.path)

    @Test
    fun `scans a pytest file for tests, ids and spans`() {
        // This rule replaces the usual pattern, so only check_*.py files are test files.
        write("pytest.ini", "[pytest]\npython_files = check_*.py\n")
        val source = """
            |import allure
            |import doqa
            |import pytest
            |
            |
            |@doqa.case_ids(101, "102")
            |class TestLogin:
            |    @doqa.id("DOQA-7")
            |    @allure.id("55")
            |    def test_ok(self, x=1):
            |        pass
            |
            |    @pytest.mark.parametrize("user", ["a", "b"])
            |    def test_users(self, user):
            |        pass
            |
            |
            |class TestOther:
            |    pytestmark = pytest.mark.allure_label("9", label_type="as_id")
            |
            |    def test_marked(self):
            |        pass
            |""".trimMargin()
        val file = PythonScanner.scanFile(source, "$root/tests/check_login.py", root, fs)
        // The module name is the path relative to the rootdir with slashes turned into dots and
        // .py dropped.
        assertEquals("tests.check_login", file.packageName)
        assertEquals(3, file.importAnchorLine)
        assertEquals(listOf("test_ok", "test_users", "test_marked"), file.tests.map { it.methodName })
        val (ok, users, marked) = file.tests
        assertEquals("tests.check_login::TestLogin", ok.fqcn)
        assertEquals(listOf(7, 9), listOf(ok.annotationLine, ok.declarationLine))
        assertEquals("DOQA-7", ok.method.doqaId)
        assertEquals("55", ok.method.allureId)
        assertEquals(TestScanner.AnnotationSpan(7, 7, "    ", ""), ok.method.doqaIdSpan)
        // The class decorator mixes an int and a string, and both are read as Long.
        assertEquals(listOf(101L, 102L), ok.enclosingClass.caseIds)
        assertEquals(5, ok.enclosingClass.caseIdsSpan?.line)
        assertNull(ok.hashBlocker)
        // The parametrize mark alone makes the test parameterized.
        assertTrue(users.parameterized)
        assertFalse(ok.parameterized)
        // A single-mark pytestmark on a class with no mark decorator is read.
        assertEquals("9", marked.effectiveAllureId)
        // python_files from pytest.ini: a test_*.py file is not a test file here.
        assertEquals(emptyList<Any>(), PythonScanner.scanFile(source, "$root/tests/test_login.py", root, fs).tests)
    }

    @Test
    fun `rootdir is found, ambiguous or missing`() {
        // The list spans several lines, uses both quote styles and has a trailing comma, and all
        // of it is parsed.
        write("a/pyproject.toml", "[tool.pytest.ini_options]\npython_files = [\n  \"check_*.py\",\n  '*_spec.py',\n]\n")
        // setup.cfg has no pytest section, so it does not count as a config.
        write("setup.cfg", "[flake8]\nmax-line-length = 100\n")
        val found = PytestProject.resolve("$root/a/tests/test_x.py", root, fs)
        assertEquals("$root/a", found.rootdir)
        assertEquals(listOf("check_*.py", "*_spec.py"), found.rules.pythonFiles)
        assertNull(found.blocker)
        assertEquals("tests.test_x", PytestProject.moduleName("$root/a/tests/test_x.py", found.rootdir!!))

        // With tox.ini adding a pytest section at the root, two configs compete, and resolve gives
        // the ambiguity blocker instead of choosing one.
        write("tox.ini", "[pytest]\naddopts = -q\n")
        val ambiguous = PytestProject.resolve("$root/a/tests/test_x.py", root, fs)
        assertNull(ambiguous.rootdir)
        assertEquals(Blocker.ROOTDIR_AMBIGUOUS, ambiguous.blocker)

        // Under b there is no config, so the module name stays null and the rootdir is reported
        // unknown.
        val missing = PythonScanner.context("$root/b/test_y.py", "$root/b", fs)
        assertNull(missing.moduleName)
        assertEquals(Blocker.ROOTDIR_UNKNOWN, missing.rootdirBlocker)
    }

    @Test
    fun `fnmatch follows Python fnmatchcase`() {
        // The patterns show that * also crosses "/", that classes and negated classes work, and
        // that an unclosed "[" matches literally.
        assertTrue(PytestProject.fnmatch("test_a.py", "test_*.py"))
        assertTrue(PytestProject.fnmatch("pkg/sub/a_test.py", "*/sub/*_test.py"))
        assertTrue(PytestProject.fnmatch("b.py", "[a-c].py"))
        assertTrue(PytestProject.fnmatch("d.py", "[!a-c]?py"))
        assertTrue(PytestProject.fnmatch("[x.py", "[x.py"))
        // Matching is case-sensitive and must cover the whole name, so "Test_a.py" and ".pyc"
        // fail.
        assertFalse(PytestProject.fnmatch("Test_a.py", "test_*.py"))
        assertFalse(PytestProject.fnmatch("test_a.pyc", "test_*.py"))
        assertFalse(PytestProject.fnmatch("a.py", "[!a-c].py"))
    }
}
