/*
 * Test frameworks the scanner handles, each with a short id and a display title.
 */
package app.draletro.ide.core

enum class Framework(val id: String, val title: String) {
    JUNIT5("junit5", "JUnit 5"),
    JUNIT4("junit4", "JUnit 4"),
    TESTNG("testng", "TestNG"),

    PYTEST("pytest", "pytest"),

    JEST("jest", "Jest")
}
