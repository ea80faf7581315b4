/*
 * Turns a test case (title, preconditions, steps) into a disabled skeleton test for pytest, or for
 * JUnit 4, JUnit 5 or TestNG in Kotlin or Java, and works out where in an existing test file it
 * should go. `plan` is the entry point. It splits the text into lines, picks a line with
 * `insertionLine` and derives the container name, framework and indent from the scanned file. It
 * then calls `draft`, pads the block with blank lines and turns the draft's qualified names into
 * import edits through `imports`. Name helpers (`transliterate`, `camelCase`, `snakeCase`,
 * `unique`) turn a free-text title into an identifier that no test in the file already uses.
 */
package app.draletro.ide.core

/** Builds a skeleton test for one test case and plans where it is inserted. */
object TestTemplate {

    /** Just the skeleton, when the caller already decided where it goes. */
    fun draft(
        case: Case,
        language: TestScanner.Language,
        framework: Framework?,
        indent: String,
        containerFqcn: String?,
        takenNames: Set<String>,
        doqaModule: String? = null,
    ): Draft = when (language) {
        // Python ignores the framework argument, and only Python uses doqaModule.
        TestScanner.Language.PYTHON -> python(case, indent, containerFqcn, takenNames, doqaModule)
        // With no framework known, JVM languages get JUnit 5 annotations.
        TestScanner.Language.KOTLIN ->
            jvm(case, framework ?: Framework.JUNIT5, indent, containerFqcn, takenNames, kotlin = true)
        TestScanner.Language.JAVA ->
            jvm(case, framework ?: Framework.JUNIT5, indent, containerFqcn, takenNames, kotlin = false)
        // Шаблона для Jest нет.
        TestScanner.Language.JAVASCRIPT, TestScanner.Language.TYPESCRIPT ->
            throw UnsupportedOperationException("черновик теста из кейса для JavaScript и TypeScript не поддерживается")
    }

    /** The test case a skeleton is built from: steps are (action, expected result) pairs. */
    data class Case(
        val id: Long,
        val title: String,
        val preconditions: String?,
        val steps: List<Pair<String, String>>,
    )

    /**
     * methodName holds the bare name, without the Kotlin backticks that the declaration line adds.
     */
    data class Draft(
        /** The block's lines, already indented. */
        val lines: List<String>,
        /** Qualified names the block uses (`org.junit.jupiter.api.Test`, …). */
        val imports: List<String>,
        /** The test method's name. */
        val methodName: String,
    )

    private fun jvm(
        case: Case,
        framework: Framework,
        indent: String,
        container: String?,
        taken: Set<String>,
        kotlin: Boolean,
    ): Draft {
        val title = case.title.trim()
        /**
         * Kotlin keeps the cleaned title itself as a backtick name. Java transliterates and
         * camel-cases it, so "Вход в систему" becomes "vkhodVSistemu". It falls back to "case<id>"
         * when nothing ASCII is left.
         */
        val name = unique(
            if (kotlin) kotlinBacktickName(title) else javaName(camelCase(transliterate(title))).ifEmpty { "case${case.id}" },
            taken,
        )
        val methodName = if (kotlin) "`$name`" else name

        val annotations = mutableListOf<String>()
        /**
         * The case-id annotation is always imported; the DoqaId import is added only when there is
         * a container to build the id from.
         */
        val imports = mutableListOf("app.draletro.annotations.DoqaCaseIds")
        if (!container.isNullOrBlank()) {
            imports += "app.draletro.annotations.DoqaId"
        }
        val disabledReason = "Черновик из кейса #${case.id}: реализуйте шаги"
        /**
         * Any other framework value (e.g. PYTEST) adds no test annotation, leaving only the Doqa
         * ones.
         */
        when (framework) {
            Framework.JUNIT5 -> {
                annotations += "@Test"
                annotations += "@DisplayName(${title.javaString(kotlin)})"
                annotations += "@Disabled(${disabledReason.javaString()})"
                imports += listOf(
                    "org.junit.jupiter.api.Test",
                    "org.junit.jupiter.api.DisplayName",
                    "org.junit.jupiter.api.Disabled",
                )
            }
            Framework.JUNIT4 -> {
                annotations += "@Test"
                annotations += "@Ignore(${disabledReason.javaString()})"
                imports += listOf("org.junit.Test", "org.junit.Ignore")
            }
            Framework.TESTNG -> {
                annotations += "@Test(description = ${title.javaString(kotlin)}, enabled = false)"
                imports += "org.testng.annotations.Test"
            }
            else -> Unit
        }
        if (!container.isNullOrBlank()) {
            // Nested-class separators become dots, so container "com.a.Outer$Inner" and name
            // "login" give the id "com.a.Outer.Inner.login"; the bare name is used, never the
            // backticked one.
            annotations += "@DoqaId(${"${container.replace('$', '.')}.$name".javaString(kotlin)})"
        }
        /**
         * Kotlin passes a single value to the array parameter directly, while Java needs the
         * braces of an array initializer.
         */
        annotations += if (kotlin) "@DoqaCaseIds(${case.id})" else "@DoqaCaseIds({${case.id}})"

        /**
         * The body is indented four spaces relative to the declaration, and `indent` is then added
         * to every non-empty line.
         */
        val bodyIndent = "    "
        val lines = buildList {
            addAll(annotations)
            // JUnit 4 runs only public methods.
            add(if (kotlin) "fun $methodName() {" else if (framework == Framework.JUNIT4) "public void $methodName() {" else "void $methodName() {")
            for (line in body(case, "//")) add(bodyIndent + line)
            add("}")
        }.map { if (it.isEmpty()) it else indent + it }
        return Draft(lines, imports, name)
    }

    private fun python(
        case: Case,
        indent: String,
        container: String?,
        taken: Set<String>,
        doqaModule: String?,
    ): Draft {
        // Example: "Вход в систему" → "vkhod_v_sistemu", so the function is named
        // "test_vkhod_v_sistemu" unless that name is taken.
        val base = snakeCase(transliterate(case.title)).ifEmpty { "case_${case.id}" }
        val name = unique("test_$base", taken)
        // A container such as "tests/test_login.py::TestLogin" keeps only the part before "::".
        // When it is null or blank, listOfNotNull drops the id decorator.
        val module = container?.substringBefore("::")?.trim()?.takeIf(String::isNotEmpty)
        // When the file already has a name for the Doqa module, the decorators use it and only
        // pytest is imported; otherwise "doqa" is used and imported.
        val alias = doqaModule ?: "doqa"
        val all = listOfNotNull(
            "@pytest.mark.skip(reason=${("Черновик из кейса #${case.id}: реализуйте шаги").pythonString()})",
            "@$alias.title(${case.title.trim().pythonString()})",
            module?.let { "@$alias.id(${"$it.$name".pythonString()})" },
            "@$alias.case_ids(${case.id})",
            "def $name():",
        ) + body(case, "#").map { "    $it" } + "    pass"
        return Draft(
            lines = all.map { if (it.isEmpty()) it else indent + it },
            imports = if (doqaModule == null) listOf("pytest", "doqa") else listOf("pytest"),
            methodName = name,
        )
    }

    /**
     * Multi-line text is flattened to one comment line by joining its lines with spaces. The step
     * ("Open\npage", "Shown") becomes "// 1. Open page → Shown", and the arrow is left out when
     * the expected result is blank.
     */
    private fun body(case: Case, comment: String): List<String> = buildList {
        case.preconditions?.trim()?.takeIf(String::isNotEmpty)?.let {
            add("$comment Предусловия: ${it.lines().joinToString(" ")}")
        }
        case.steps.forEachIndexed { i, (step, result) ->
            val action = step.lines().joinToString(" ").trim()
            val expected = result.lines().joinToString(" ").trim()
            add("$comment ${i + 1}. $action${if (expected.isNotEmpty()) " → $expected" else ""}")
        }
        if (case.steps.isEmpty()) {
            add("$comment Шагов в кейсе нет: опишите проверку")
        }
    }

    /**
     * Both suffix styles are checked, so neither "name2" nor "name_2" can clash. With "login" and
     * "login2" taken, the loop stops at 3 and returns "login3". A name with an underscore or a
     * "test" prefix gets "_n", e.g. "test_x_2".
     */
    private fun unique(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        var n = 2
        while ("$name$n" in taken || "${name}_$n" in taken) n++
        return if (name.contains('_') || name.startsWith("test")) "${name}_$n" else "$name$n"
    }

    /** Kotlin's backtick identifiers can hold anything but a few separators. */
    private fun kotlinBacktickName(title: String): String {
        // Example: "a.b: c" → "a b  c" → "a b c". A title made only of separators becomes "case".
        val cleaned = title.replace(Regex("""[.;\[\]/<>:\\`{}\n\r]"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim()
        return cleaned.ifEmpty { "case" }
    }

    /**
     * camelCase lowercases the first word, so a title like "Class" reaches here as "class" and
     * becomes "caseClass".
     */
    private fun javaName(name: String): String = if (name in JAVA_RESERVED) "case" + name.replaceFirstChar { it.uppercaseChar() } else name

    private val JAVA_RESERVED = setOf(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "default", "do", "double", "else", "enum", "extends", "final",
        "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int",
        "interface", "long", "native", "new", "package", "private", "protected", "public",
        "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this",
        "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null",
    )

    /**
     * Each character is looked up in lowercase; a mapped capital gets a capitalised result ('Ж' →
     * "Zh"). Unmapped characters pass through unchanged, and hard and soft signs vanish.
     */
    fun transliterate(text: String): String {
        val out = StringBuilder()
        for (ch in text) {
            val lower = ch.lowercaseChar()
            val mapped = RU[lower]
            when {
                mapped == null -> out.append(ch)
                ch.isUpperCase() -> out.append(mapped.replaceFirstChar { it.uppercaseChar() })
                else -> out.append(mapped)
            }
        }
        return out.toString()
    }

    /**
     * Only ASCII letters and digits count as word characters, so anything else just splits words.
     * "1 shag" gives "1Shag", which starts with a digit and becomes "case1Shag".
     */
    fun camelCase(text: String): String {
        val words = Regex("""[A-Za-z0-9]+""").findAll(text).map { it.value.lowercase() }.toList()
        if (words.isEmpty()) return ""
        val joined = words.first() + words.drop(1).joinToString("") { it.camelCaseWord() }
        return if (joined.first().isDigit()) "case$joined" else joined
    }

    /**
     * Returns "" when the text has no ASCII letters or digits; callers substitute a name built
     * from the case id.
     */
    fun snakeCase(text: String): String =
        Regex("""[A-Za-z0-9]+""").findAll(text).map { it.value.lowercase() }.joinToString("_")

    private fun String.camelCaseWord(): String {
        val lower = lowercase()
        return lower.replaceFirstChar { it.uppercaseChar() }
    }

    /**
     * Quoted string literal: backslashes and quotes escaped, newlines become spaces; in Kotlin '$'
     * is escaped too, so it never starts a string template.
     */
    private fun String.javaString(kotlin: Boolean = false): String =
        if (kotlin) quoted(this).replace("$", "\\$") else quoted(this)

    private fun String.pythonString(): String = quoted(this)

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
     * a"b\ becomes "a\"b\\". In Kotlin, '$' is escaped after this step for the same reason.
     */
    private fun quoted(value: String): String {
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return "\"" + escaped.replace(Regex("""\r\n|\r|\n"""), " ") + "\""
    }

    fun plan(
        text: String,
        file: TestScanner.ScannedFile,
        caretLine: Int,
        fileBaseName: String,
        case: Case,
    ): Plan {
        // Splitting on every line-ending style keeps indices in line with the editor's lines; the
        // edits join with "\n".
        val lines = text.split(Regex("""\r\n|\r|\n"""))
        val python = file.language == TestScanner.Language.PYTHON
        // The test at the caret, else the file's first test, supplies the class name, framework
        // and indent; it is null when the file has no tests.
        val enclosing = file.testAtLine(caretLine) ?: file.tests.firstOrNull()
        val insertAt = insertionLine(lines, file, caretLine)
        // Python gets a container only when the scanner found a package name. With no test to copy
        // from, a JVM file uses package plus file name, e.g. "com.app" and "LoginTest" →
        // "com.app.LoginTest". If both are blank the empty result becomes null below.
        val container: String? = when {
            python -> if (file.packageName.isNotEmpty()) enclosing?.fqcn ?: file.packageName else null
            else -> enclosing?.fqcn ?: listOf(file.packageName, fileBaseName).filter(String::isNotBlank).joinToString(".")
        }
        val result = draft(
            case,
            file.language,
            if (python) Framework.PYTEST else enclosing?.framework ?: frameworkOf(file),
            if (python) "" else enclosing?.indent ?: "    ",
            container?.takeIf { it.isNotEmpty() },
            file.tests.map { it.methodName }.toSet(),
            doqaModule = if (python) AnnotationWriter.pythonModuleName(file, insertAt) else null,
        )

        // One blank line on each side that exists, two between top-level defs in Python.
        val wanted = if (python) 2 else 1
        val before = lines.blankRun(insertAt - 1, step = -1)
        val after = lines.blankRun(insertAt, step = 1)
        val pad = (
            List(if (insertAt - before > 0) maxOf(0, wanted - before) else 0) { "" } +
                result.lines +
                List(if (insertAt + after < lines.size) maxOf(0, wanted - after) else 0) { "" }
            )
        // Appending past the last line: keep what's there and add to it.
        val insert = if (insertAt >= lines.size && lines.isNotEmpty()) {
            // When the insertion point is past the last line, there is no line to insert before,
            // so the last line is rewritten as itself followed by the block.
            AnnotationWriter.LineEdit(
                AnnotationWriter.Kind.REPLACE,
                lines.size - 1,
                (listOf(lines.last()) + pad).joinToString("\n"),
            )
        } else {
            AnnotationWriter.LineEdit(AnnotationWriter.Kind.INSERT, insertAt, pad.joinToString("\n"))
        }
        return Plan(result, insert, imports(file, result.imports))
    }

    data class Plan(
        val draft: Draft,
        val insert: AnnotationWriter.LineEdit,
        val imports: List<AnnotationWriter.LineEdit>,
    ) {
        /** The block first, then the imports last to first. */
        val edits: List<AnnotationWriter.LineEdit> get() = listOf(insert) + imports.reversed()
    }

    /**
     * Kotlin names are matched inside backticks here, so pass the bare Draft.methodName.
     */
    fun declarationLineOf(text: String, methodName: String): Int {
        val lines = text.split(Regex("""\r\n|\r|\n"""))
        // Returns -1 when no line declares the name right after a declaration keyword, so a test
        // whose name only contains it is passed over; the first matching line wins.
        return lines.indexOfFirst {
            it.contains("fun `$methodName`(") || it.contains("void $methodName(") || it.contains("def $methodName(")
        }
    }

    /** Line where a new test goes: the caret's line when it is free, else before the next test
     *  or at the end of the class or file. */
    fun insertionLine(lines: List<String>, file: TestScanner.ScannedFile, caretLine: Int): Int {
        val python = file.language == TestScanner.Language.PYTHON
        // The caret on a spare line inside (or right after) the code is where the new test goes.
        val free = lines.getOrNull(caretLine)
        // A blank caret line directly under an annotation is skipped, because a block placed there
        // would sit between that annotation and its member.
        if (free != null && free.isBlank() && !belowAnnotation(lines, caretLine)) {
            val ok = if (python) {
                // In Python, the line must be at or below the import anchor and not inside an
                // indented block.
                caretLine >= file.importAnchorLine && !insideIndentedBlock(lines, caretLine)
            } else {
                amongMembers(lines, file, caretLine)
            }
            if (ok) return caretLine
        }
        if (!python) {
            // Otherwise the block goes at the annotation line of the next test below the caret in
            // the same class, which pushes that test down.
            val near = file.testAtLine(caretLine) ?: file.tests.firstOrNull()
            val below = file.tests
                .filter { near != null && it.fqcn == near.fqcn }
                .map { it.annotationLine }
                .filter { it > caretLine }
                .minOrNull()
            if (below != null) return below
            // Last test of its class: go in at the end of the class.
            val classEnd = if (near != null) lines.classEnd(near.annotationLine) else -1
            if (classEnd >= 0) return classEnd
            // Last resort for JVM files: the line of the file's last lone closing brace.
            val lastClose = lines.indexOfLast { it.trim() == "}" }
            if (lastClose >= 0) return lastClose
        }
        // Text ending in a newline splits into a final "", so "a\nb\n" → ["a", "b", ""] gives
        // index 2, before the trailing empty line.
        return if (lines.isNotEmpty() && lines.last() == "") lines.size - 1 else lines.size
    }

    /**
     * TestNG imports win over Jupiter, and Jupiter over JUnit 4. "org.junit" matches a wildcard
     * import of that package, and JUnit 5 is the default.
     */
    fun frameworkOf(file: TestScanner.ScannedFile): Framework {
        val imported = file.imports.values + file.wildcardImports
        return when {
            imported.any { it.startsWith("org.testng") } -> Framework.TESTNG
            imported.any { it.startsWith("org.junit.jupiter") } -> Framework.JUNIT5
            imported.any { it == "org.junit.Test" || it == "org.junit" } -> Framework.JUNIT4
            else -> Framework.JUNIT5
        }
    }

    /**
     * Each Python import edit goes at the import anchor line, while each JVM edit gets a line from
     * AnnotationWriter.importLine. Imports that are already present produce no edit.
     */
    fun imports(file: TestScanner.ScannedFile, wanted: List<String>): List<AnnotationWriter.LineEdit> =
        // Python imports keep their order; JVM ones are sorted.
        (if (file.language == TestScanner.Language.PYTHON) wanted else wanted.sorted()).mapNotNull { qualified ->
            val python = file.language == TestScanner.Language.PYTHON
            val statement = when {
                // Python skips a module only when it is imported under its own name.
                python -> "import $qualified".takeIf { file.imports[qualified] != qualified }
                // Already reachable by its simple name or through a wildcard import — nothing to add.
                file.imports.containsKey(qualified.substringAfterLast('.')) ||
                    file.wildcardImports.contains(qualified.substringBeforeLast('.')) -> null
                file.language == TestScanner.Language.KOTLIN -> "import $qualified"
                else -> "import $qualified;"
            }
            val line = if (python) file.importAnchorLine else AnnotationWriter.importLine(file, qualified)
            statement?.let { AnnotationWriter.LineEdit(AnnotationWriter.Kind.INSERT, line, it) }
        }

    /** Count of blank lines running from [line] in [step] direction. */
    private fun List<String>.blankRun(line: Int, step: Int): Int {
        // Example: with lines ["x", "", "", "y"], counting from 1 forward gives 2, and from 0
        // backward gives 0. Counting stops at either end of the list.
        var n = 0
        var i = line
        while (i in indices && this[i].isBlank()) {
            n++
            i += step
        }
        return n
    }

    /** True when [line] sits at the same brace depth as the tests of the class. */
    private fun amongMembers(lines: List<String>, file: TestScanner.ScannedFile, line: Int): Boolean {
        // Compares the caret line's depth with the depth at the anchor test's annotation line;
        // with no tests the expected depth is 1.
        val depths = TestScanner.braceDepths(lines.joinToString("\n"))
        val anchor = file.testAtLine(line) ?: file.tests.firstOrNull()
        val memberDepth = anchor?.let { depths.getOrNull(it.annotationLine) } ?: 1
        return depths.getOrNull(line) == memberDepth
    }

    /** Last line inside the class whose member starts at [memberLine], or -1. */
    private fun List<String>.classEnd(memberLine: Int): Int {
        // Returns the line just above the first line after the member whose depth is lower than
        // the member's. If no such line exists, it returns the last lone "}" below the member, or
        // -1.
        val depths = TestScanner.braceDepths(joinToString("\n"))
        val inside = depths.getOrNull(memberLine) ?: return -1
        for (i in memberLine + 1 until depths.size) {
            if (depths[i] < inside) return i - 1
        }
        return indexOfLast { it.trim() == "}" }.takeIf { it > memberLine } ?: -1
    }

    /** True when the nearest non-blank line above [line] is an annotation. */
    private fun belowAnnotation(lines: List<String>, line: Int): Boolean {
        // Blank lines are skipped, and reaching the top of the file counts as not below an
        // annotation.
        var i = line - 1
        while (i >= 0) {
            if (lines[i].isBlank()) {
                i--
                continue
            }
            return lines[i].trimStart().startsWith("@")
        }
        return false
    }

    /** True when the next non-blank line after [line] is indented: [line] is inside a block, not at top level. */
    private fun insideIndentedBlock(lines: List<String>, line: Int): Boolean {
        // With nothing but blank lines below, the line counts as top level.
        val below = lines.drop(line + 1).firstOrNull { it.isNotBlank() } ?: return false
        return below.first().isWhitespace()
    }

    /**
     * Keys are lowercase only; transliterate restores capitals itself.
     */
    private val RU = mapOf(
        'а' to "a", 'б' to "b", 'в' to "v", 'г' to "g", 'д' to "d", 'е' to "e", 'ё' to "e",
        'ж' to "zh", 'з' to "z", 'и' to "i", 'й' to "y", 'к' to "k", 'л' to "l", 'м' to "m",
        'н' to "n", 'о' to "o", 'п' to "p", 'р' to "r", 'с' to "s", 'т' to "t", 'у' to "u",
        'ф' to "f", 'х' to "kh", 'ц' to "ts", 'ч' to "ch", 'ш' to "sh", 'щ' to "shch",
        'ъ' to "", 'ы' to "y", 'ь' to "", 'э' to "e", 'ю' to "yu", 'я' to "ya",
    )
}
