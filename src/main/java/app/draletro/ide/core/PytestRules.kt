/*
 * Decides whether a file path, class name or function name counts as a test, using pytest-style
 * pattern lists and PytestProject.fnmatch for glob matching.
 */
package app.draletro.ide.core

data class PytestRules(
    val pythonFiles: List<String>,
    val pythonClasses: List<String>,
    val pythonFunctions: List<String>,
) {
    fun isTestFile(filePath: String): Boolean {
        val name = filePath.substringAfterLast('/')
        // Patterns with a path separator match the whole path, others only the file name.
        return pythonFiles.any { pattern ->
            if (pattern.contains('/')) PytestProject.fnmatch(filePath, if (pattern.startsWith("/")) pattern else "*/$pattern") else PytestProject.fnmatch(name, pattern)
        }
    }

    fun isTestClassName(name: String): Boolean = matchesPrefixOrGlob(pythonClasses, name)

    fun isTestFunctionName(name: String): Boolean = matchesPrefixOrGlob(pythonFunctions, name)

    /**
     * A plain prefix always counts, so option "test" accepts "testing_x". Glob matching is tried
     * only when the option contains *, ? or [.
     */
    private fun matchesPrefixOrGlob(options: List<String>, name: String): Boolean = options.any { option ->
        name.startsWith(option) || ((option.contains('*') || option.contains('?') || option.contains('[')) && PytestProject.fnmatch(name, option))
    }

    companion object {
        val DEFAULT = PytestRules(
            pythonFiles = listOf("test_*.py", "*_test.py"),
            pythonClasses = listOf("Test"),
            pythonFunctions = listOf("test"),
        )
    }
}
