package app.draletro.ide.core

/**
 * Rough likeness of a test and a test case by the words they share: the case search popup asks
 * the server for the test's keywords and puts the cases most like the test on top.
 */
object CaseMatch {

    /** Words too common in test names to tell one test from another. */
    private val STOP_WORDS = setOf(
        "test", "tests", "should", "when", "then", "given", "with", "and", "the", "for", "that",
        "тест", "что", "при", "для",
    )

    /** Most keywords [keywords] gives: each one costs a round of server searches. */
    private const val MAX_KEYWORDS = 3

    /** Words of different endings match by their first letters ("вход" / "входа"). */
    private const val STEM = 5

    /**
     * Phrases that describe [test]: its display name, its method name split into words, the Jest
     * describe chain and the comment lines right above it in [documentLines].
     */
    fun hintsFor(test: TestScanner.ScannedTest, documentLines: List<String>): List<String> {
        val comments = mutableListOf<String>()
        var i = minOf(test.annotationLine, test.declarationLine) - 1
        while (i >= 0) {
            val line = documentLines.getOrNull(i)?.trim() ?: break
            if (!(line.startsWith("//") || line.startsWith("#") || line.startsWith("/*") || line.startsWith("*"))) break
            comments.add(0, line.trimStart('/', '#', '*', ' ').removeSuffix("*/").trim())
            i--
        }
        return (
            listOfNotNull(test.displayName, words(test.methodName).joinToString(" ")) +
                test.jest?.chain.orEmpty() + comments
            ).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    }

    /** A few distinct search words from [hints], in hint order: the test's own name comes first. */
    fun keywords(hints: List<String>): List<String> =
        hints.flatMap(::words).map { it.lowercase() }
            .filter { it.length >= 3 && it !in STOP_WORDS }
            .distinct()
            .take(MAX_KEYWORDS)

    /** Share of [caseName]'s words found in [hints], 0..1; 0 when they have no word in common. */
    fun score(hints: List<String>, caseName: String): Double {
        val known = stems(hints.flatMap(::words))
        val wanted = stems(words(caseName))
        if (wanted.isEmpty()) return 0.0
        return wanted.count { it in known }.toDouble() / wanted.size
    }

    private fun stems(words: List<String>): Set<String> =
        words.map { it.lowercase() }.filter { it.length >= 2 && it !in STOP_WORDS }.mapTo(HashSet()) { it.take(STEM) }

    /** Words of [text], camelCase and snake_case names split apart. */
    private fun words(text: String): List<String> =
        text.replace(Regex("""(?<=[\p{Ll}\d])(?=\p{Lu})|(?<=\p{Lu})(?=\p{Lu}\p{Ll})"""), " ")
            .split(Regex("""[^\p{L}\p{N}]+"""))
            .filter { it.isNotEmpty() }
}
