/*
 * Finds test methods in Java and Kotlin source by reading its text, and reports for each one its
 * framework, class name, display name, whether it runs more than once, its id markers and why a
 * title or hash cannot be derived. Python and JavaScript/TypeScript text goes to the other
 * scanners. scan keeps three aligned copies of the lines (raw, comments blanked, comments and
 * string interiors blanked) and walks them once. During that walk it records the package and
 * imports, collects annotations until the next declaration, pushes a class frame at its opening
 * brace and pops it at the matching close. Each candidate declaration goes through readTest with
 * the pending annotations, and finish completes the results once the whole file has been read.
 */
package app.draletro.ide.core

/**
 * Text scanner locating test methods in Java / Kotlin source by their test annotations.
 * Python sources are handed to [PythonScanner].
 */
object TestScanner {

    /**
     * Matched by simple name alone in isTestAnnotation, so any annotation whose last dotted
     * segment is one of these makes a test candidate; frameworkOf then picks the framework, and an
     * unresolved one yields UNKNOWN_FRAMEWORK.
     */
    private val TEST_ANNOTATIONS = setOf("Test", "ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate")
    /**
     * frameworkOf assigns these names to JUnit 5 without consulting imports; only a plain Test
     * needs import resolution.
     */
    private val JUNIT5_ONLY = setOf("ParameterizedTest", "RepeatedTest", "TestFactory", "TestTemplate")
    /**
     * A JUnit 5 method carrying one of these is parameterized; TestFactory is left out because it
     * is reported as DYNAMIC_TESTS instead.
     */
    private val TEMPLATE_ANNOTATIONS = setOf("ParameterizedTest", "RepeatedTest", "TestTemplate")

    /**
     * Exact targets of an import or of a written-out annotation name; an alias import reaches
     * these keys through the imports map.
     */
    private val TEST_BY_FQN = mapOf(
        "org.junit.jupiter.api.Test" to Framework.JUNIT5,
        "org.junit.Test" to Framework.JUNIT4,
        "org.testng.annotations.Test" to Framework.TESTNG
    )
    /**
     * Wildcard-imported packages; frameworkOf uses them only when they point to a single
     * framework.
     */
    private val TEST_BY_PACKAGE = mapOf(
        "org.junit.jupiter.api" to Framework.JUNIT5,
        "org.junit" to Framework.JUNIT4,
        "org.testng.annotations" to Framework.TESTNG
    )

    /** TestNG lifecycle / data-providing annotations: a method carrying one is not a test. */
    private val TESTNG_NOT_A_TEST = setOf(
        "BeforeSuite", "AfterSuite", "BeforeTest", "AfterTest", "BeforeGroups", "AfterGroups",
        "BeforeClass", "AfterClass", "BeforeMethod", "AfterMethod", "DataProvider", "Factory"
    )

    private val CLASS_DECLARATION = Regex("""(@?)\b(class|object|interface)\s+([A-Za-z_]\w*)""")
    /**
     * Group 1 is a backquoted name, group 2 a plain one, group 3 the parameter text, group 4 an
     * optional return type and group 5 the body separator: "=", "{", or an empty match at the end
     * of the text when the body starts on a later line. Because the whole tail is optional, group
     * 5 is null when something else follows the signature.
     */
    private val KOTLIN_FUN = Regex(
        """\bfun\s+(?:`([^`]+)`|([A-Za-z_]\w*))\s*\(([^)]*)\)(?:\s*(?::\s*([\w.<>?, ]+?))?\s*(=|\{|$))?"""
    )
    /**
     * Applied after JAVA_MODIFIERS are blanked: group 1 is the return type (generics, arrays and
     * dots allowed), group 2 the name, group 3 the parameter text. The match must reach the end of
     * the text, allowing an optional throws clause and a body that begins with '{'.
     */
    private val JAVA_METHOD = Regex(
        """\b([\w.$<>\[\],\s]+)\s+([A-Za-z_]\w*)\s*\(([^)]*)\)\s*(?:throws[\w.,\s]+)?(?:\{[\s\S]*)?\s*$"""
    )
    /**
     * Replaced by spaces before JAVA_METHOD runs so they do not end up in the return-type group;
     * whether a method is public is read from the unblanked text instead.
     */
    private val JAVA_MODIFIERS = Regex(
        """\b(?:public|protected|private|static|final|synchronized|native|abstract|default|strictfp)\b"""
    )
    private val ANNOTATION_HEAD = Regex("""^\s*@([A-Za-z_][\w.]*)""")
    /**
     * The (?!=) lookahead keeps a comparison such as a == b from being read as a named argument.
     */
    private val NAMED_ATTRIBUTE = Regex("""^([A-Za-z_]\w*)\s*=(?!=)\s*(.*)$""", RegexOption.DOT_MATCHES_ALL)
    /**
     * The whole trimmed piece must be one double-quoted literal with backslash escapes; character
     * literals and anything with text outside the quotes do not match.
     */
    private val STRING_LITERAL = Regex("""^"((?:[^"\\]|\\.)*)"$""", RegexOption.DOT_MATCHES_ALL)
    /** Plain unsigned integer of at most nine digits. */
    private val INT_LITERAL = Regex("""^\d{1,9}$""")
    /**
     * Matches a Java class literal (Parameterized.class) or a Kotlin one (Parameterized::class);
     * group 1 may be qualified.
     */
    private val RUNNER_CLASS = Regex("""([A-Za-z_][\w.]*)\s*(?:\.class|::class)""")

    /**
     * JUnit 4 runners treated as running each test once; any other runner named in
     * @RunWith falls through to UNKNOWN.
     */
    private val JUNIT4_PLAIN_RUNNERS = setOf(
        "JUnit4", "BlockJUnit4ClassRunner", "Enclosed", "Suite", "Categories",
        "SpringRunner", "SpringJUnit4ClassRunner", "MockitoJUnitRunner", "PowerMockRunner",
        "AndroidJUnit4", "AndroidJUnit4ClassRunner", "RobolectricTestRunner", "DoqaRunner"
    )

    /**
     * Compares extensions without regard to case: "Foo.KTS" is Kotlin and "a.d.ts" TypeScript,
     * while an unlisted extension gives null.
     */
    fun languageOf(fileName: String): Language? = when {
        fileName.endsWith(".java", ignoreCase = true) -> Language.JAVA
        fileName.endsWith(".kt", ignoreCase = true) || fileName.endsWith(".kts", ignoreCase = true) ->
            Language.KOTLIN
        fileName.endsWith(".py", ignoreCase = true) -> Language.PYTHON
        listOf(".js", ".jsx", ".mjs", ".cjs").any { fileName.endsWith(it, ignoreCase = true) } -> Language.JAVASCRIPT
        listOf(".ts", ".tsx", ".mts", ".cts").any { fileName.endsWith(it, ignoreCase = true) } -> Language.TYPESCRIPT
        else -> null
    }

    /**
     * Python and JavaScript/TypeScript return early with an unknown context; everything after that
     * handles Java and Kotlin. Line numbers in the result are zero-based indices into the text
     * split on line breaks.
     */
    fun scan(text: String, language: Language, fileName: String? = null): ScannedFile {
        if (language == Language.PYTHON) {
            return PythonScanner.scan(text, PythonScanner.Context.UNKNOWN)
        }
        if (language.isJs()) {
            return JestScanner.scan(text, JestScanner.unknownContext(language, fileName))
        }
        // The stripping helpers blank text with spaces and keep line breaks, so columns in the
        // three lists line up. lines keeps the raw text for indentation and annotation spans. code
        // loses comments but keeps strings, so annotation arguments stay readable. noStrings also
        // loses string interiors, so braces, parentheses and keywords inside literals are not
        // counted. Comments are stripped first, so an apostrophe in a comment cannot open a quote.
        val lines = text.removePrefix("\ufeff").split(Regex("\r?\n"))
        val code = stripComments(text.removePrefix("\ufeff")).split(Regex("\r?\n")).toMutableList()
        val noStrings = stripStringLiterals(code.joinToString("\n")).split(Regex("\r?\n")).toMutableList()
        // Snapshot taken before annotations are blanked, so countImportUses still sees names used
        // only in annotations, such as an imported Test.
        val noStringsLines = noStrings.toList()
        val importStatements = mutableListOf<ImportStatement>()

        var packageName = ""
        // Line just past the last package or import line; stays 0 when the file has neither.
        var importAnchorLine = 0
        // Key is the alias or simple name, value the fully qualified name; static member imports
        // land here too.
        val imports = mutableMapOf<String, String>()
        val wildcards = mutableSetOf<String>()
        val tests = mutableListOf<FoundTest>()

        // Open classes around the current line, innermost last; depth is the brace depth after the
        // characters processed so far.
        val stack = ArrayDeque<ClassFrame>()
        var depth = 0
        // A class whose declaration has been seen but whose opening brace has not; it is pushed at
        // the next '{', so a brace on a following line still opens it.
        var pendingClass: ClassFrame? = null
        // Annotations read since the last declaration: blank lines keep them, and any other line
        // consumes and clears them, so they apply only to the next declaration.
        var pendingAnnotations = mutableListOf<ParsedAnnotation>()
        // Line of the first pending annotation, -1 when there is none; it becomes the test's
        // annotationLine.
        var annotationStart = -1

        var i = 0
        while (i < code.size) {
            val line = code[i]
            val trimmed = line.trim()

            when {
                // Lines emptied by comment stripping also land here and leave pending annotations
                // in place.
                trimmed.isEmpty() -> {
                    i++
                    continue
                }
                trimmed.startsWith("package ") -> {
                    // For example "package a.b;" becomes "a.b".
                    packageName = trimmed.removePrefix("package ").trim().trimEnd(';').trim()
                    importAnchorLine = i + 1
                    i++
                    continue
                }
                trimmed.startsWith("import ") -> {
                    importStatements.add(readImport(i, trimmed, imports, wildcards))
                    importAnchorLine = i + 1
                    i++
                    continue
                }
                trimmed.startsWith("@") -> {
                    // A '@' not followed by an identifier yields null, and the line is then
                    // handled as an ordinary one below.
                    val annotation = parseAnnotation(code, lines, i)
                    if (annotation != null) {
                        if (pendingAnnotations.isEmpty()) annotationStart = i
                        pendingAnnotations.add(annotation)
                        // Blanking in both lists lets the rest of the same line, such as "fun a()"
                        // after "@Test ", be read as the declaration, and keeps annotation
                        // arguments out of brace and parenthesis counting. Each pass blanks one
                        // annotation, so "@A @B fun f()" is re-read until only the declaration is
                        // left and the loop keeps advancing.
                        blankOut(code, annotation)
                        blankOut(noStrings, annotation)
                        // The end line is scanned again: a declaration may follow the annotation there.
                        i = annotation.endLine
                        continue
                    }
                }
            }

            val enclosing = stack.lastOrNull()
            // Matched on the string-blanked line so that "class" inside a literal is ignored; a
            // match with the '@' group set is an @interface and is skipped.
            val classMatch = CLASS_DECLARATION.find(noStrings.getOrElse(i) { "" })?.takeIf { it.groupValues[1].isEmpty() }
            if (classMatch != null) {
                // The class takes the pending annotations as its markers, runner and TestNG
                // defaults, and waits in pendingClass until its brace is seen.
                pendingClass = readClass(line, classMatch, language, pendingAnnotations, imports, wildcards)
            } else {
                // Any line inside the innermost class that carries a @Factory annotation marks
                // that class; finish then treats its TestNG tests as parameterized.
                if (enclosing != null && pendingAnnotations.any { simpleName(it.name) == "Factory" }) {
                    enclosing.hasFactory = true
                }
                // Only lines directly in the class body are checked, so a call such as Foo(x)
                // inside a method body does not count as a constructor.
                if (enclosing != null && depth == enclosing.depth &&
                    declaresConstructorWithParameters(line, enclosing.name, language)
                ) {
                    enclosing.hasParameterizedConstructor = true
                }
                // A parameter list wrapped over several lines is read with the lines that close it.
                val parens = { l: Int -> noStrings[l].count { it == '(' } - noStrings[l].count { it == ')' } }
                var declarationEnd = i
                var open = parens(i)
                // For example "fun a(" (+1) followed by "x: Int) {" (-1) stops with declarationEnd
                // one line below. Only this joined text is extended; the loop still visits each
                // following line on its own, so braces there are counted in their own turn.
                while (open > 0 && declarationEnd + 1 < code.size) open += parens(++declarationEnd)
                val core = readTest(
                    code.subList(i, declarationEnd + 1).joinToString("\n"), language, pendingAnnotations, imports, wildcards,
                    enclosing, isMember = enclosing != null && depth == enclosing.depth
                )
                if (core != null) {
                    // The stack holds only classes whose brace has been seen, joined with '$':
                    // package "a.b" with Outer and Inner gives "a.b.Outer$Inner".
                    val fqcn = buildFqcn(packageName, stack.map { it.name })
                    val declarationLine = i
                    // A test made by a class-level TestNG @Test may have no annotation of its own;
                    // then its declaration line is used.
                    val annotationLine = if (annotationStart >= 0) annotationStart else i
                    tests.add(
                        FoundTest(
                            core, enclosing, fqcn, declarationLine, annotationLine,
                            indent = lines.getOrElse(i) { "" }.takeWhile { it == ' ' || it == '\t' }
                        )
                    )
                }
            }
            // Reached for every line that was not blank, a header or an annotation, whether or not
            // it declared a test.
            pendingAnnotations = mutableListOf()
            annotationStart = -1

            // Braces are counted on the string- and annotation-blanked line. A '{' gives the
            // pending class the new depth, which is the depth of its members; a '}' first pops
            // frames at or above the current depth, then decrements. For a class opened at depth
            // 1, a method body reaches 2, its '}' pops nothing and returns to 1, and the class's
            // '}' pops the class.
            for (c in noStrings.getOrElse(i) { "" }) {
                when (c) {
                    '{' -> {
                        depth++
                        pendingClass?.let {
                            it.depth = depth
                            stack.addLast(it)
                            pendingClass = null
                        }
                    }
                    '}' -> {
                        while (stack.isNotEmpty() && stack.last().depth >= depth) stack.removeLast()
                        depth--
                    }
                }
            }
            i++
        }

        // Tests are completed here, once every frame's constructor and @Factory flags are final.
        return ScannedFile(
            language, packageName, tests.map { finish(it) }, importAnchorLine,
            imports, wildcards, importStatements = importStatements,
            importUses = countImportUses(noStringsLines, importStatements, imports)
        )
    }

    /**
     * Occurrence counts of imported names in the comment- and string-blanked code. The import
     * statement lines and package lines are not counted.
     */
    private fun countImportUses(
        noStringsLines: List<String>,
        importStatements: List<ImportStatement>,
        imports: Map<String, String>,
    ): Map<String, Int> {
        // Indices of import lines, skipped so that an import does not count itself.
        val header = importStatements.mapTo(HashSet()) { it.line }
        val counts = linkedMapOf<String, Int>()
        noStringsLines.forEachIndexed { index, line ->
            if (index in header) return@forEachIndexed
            if (Regex("""^\s*package\s""").containsMatchIn(line)) return@forEachIndexed
            // Every identifier-like word that is a key of imports counts once per occurrence; in a
            // written-out "org.junit.Test", the word Test counts. Names never seen are absent
            // rather than zero, wildcard imports are never counted, and the linked map keeps
            // first-seen order.
            for (word in Regex("""[A-Za-z_$][\w$]*""").findAll(line)) {
                if (imports.containsKey(word.value)) {
                    counts[word.value] = (counts[word.value] ?: 0) + 1
                }
            }
        }
        return counts
    }

    private fun finish(found: FoundTest): ScannedTest {
        val core = found.core
        // A TestNG class with a @Factory, or one constructed with arguments, may run its tests
        // once per created instance.
        val factory = core.framework == Framework.TESTNG && found.frame?.hasFactory == true
        // Only TestNG classes without a @Factory but with a constructor taking arguments; the
        // resulting EXTERNAL_FACTORY is used only when readTest chose no hash blocker.
        val outside = core.framework == Framework.TESTNG && !factory &&
            found.frame?.hasParameterizedConstructor == true
        return ScannedTest(
            methodName = core.methodName,
            fqcn = found.fqcn,
            declarationLine = found.declarationLine,
            annotationLine = found.annotationLine,
            indent = found.indent,
            framework = core.framework,
            hasParameters = core.hasParameters,
            parameterized = core.parameterized || factory,
            displayName = core.displayName,
            titleBlocker = core.titleBlocker,
            hashBlocker = core.hashBlocker ?: if (outside) Blocker.EXTERNAL_FACTORY else null,
            method = core.markers,
            enclosingClass = found.frame?.markers ?: Markers()
        )
    }

    private fun readImport(
        line: Int,
        trimmed: String,
        imports: MutableMap<String, String>,
        wildcards: MutableSet<String>
    ): ImportStatement {
        // Handles Java and Kotlin forms: "import static org.junit.Assert.*" is dropped as a static
        // wildcard, "import org.junit.*" adds "org.junit" to wildcards, "import a.B as C" maps C
        // to a.B, and a plain import maps its last segment. The returned statement keeps the name
        // without the alias, with ".*" included.
        val isStatic = Regex("""^import\s+static\s""").containsMatchIn(trimmed)
        // Drops the keyword and an optional static, then a trailing semicolon and whitespace.
        val target = trimmed.replace(Regex("""^import\s+(?:static\s+)?"""), "")
            .trimEnd(';', ' ', '\t')
        val alias = Regex("""^(\S+)\s+as\s+(\S+)$""").find(target)
        val fqcn = alias?.groupValues?.get(1) ?: target
        when {
            fqcn.endsWith(".*") -> {
                // A static wildcard imports members, not annotation types.
                if (!isStatic) wildcards.add(fqcn.removeSuffix(".*"))
            }
            else -> imports[alias?.groupValues?.get(2) ?: fqcn.substringAfterLast('.')] = fqcn
        }
        return ImportStatement(line, fqcn, isStatic)
    }

    private fun readClass(
        code: String,
        match: MatchResult,
        language: Language,
        annotations: List<ParsedAnnotation>,
        imports: Map<String, String>,
        wildcards: Set<String>
    ): ClassFrame {
        // Text before the keyword on the comment-stripped line, such as "public abstract " for
        // "public abstract class Foo"; the column from the noStrings match fits because the lists
        // line up.
        val modifiers = code.substring(0, match.range.first)
        // Interfaces, abstract classes and Kotlin sealed classes count as abstract, which gives
        // their tests the ABSTRACT_CLASS hash blocker.
        val abstract = match.groupValues[2] == "interface" ||
            Regex("""\babstract\b""").containsMatchIn(modifiers) ||
            (language == Language.KOTLIN && Regex("""\bsealed\b""").containsMatchIn(modifiers))
        // The first class annotation that resolves to TestNG supplies class-level defaults
        // (description, invocationCount, threadPoolSize) and lets readTest make member methods
        // tests.
        val testNgAnnotation = annotations.firstOrNull {
            frameworkOf(it.name, imports, wildcards) == Framework.TESTNG
        }
        return ClassFrame(
            match.groupValues[3],
            collectMarkers(annotations, language),
            abstract,
            junit4Runner(annotations),
            testNgAnnotation?.let { testNgTest(it, language) }
        ).apply {
            // For Kotlin, the text after the name on the declaration line is checked for a primary
            // constructor with parameters. "class Foo(val x: Int)", "class Foo<T> private
            // constructor(a: A)" and "class Foo(" with parameters on later lines match; "class
            // Foo()" and "class Foo : Base(x)" do not. Java constructors are found by
            // declaresConstructorWithParameters instead.
            val header = code.substring(match.range.last + 1)
            hasParameterizedConstructor = language == Language.KOTLIN &&
                Regex("""^\s*(?:<[^>]*>)?\s*(?:(?:private|internal|protected|public)\s+)?(?:constructor\s*)?\(\s*(?:[^)\s]|$)""")
                    .containsMatchIn(header)
        }
    }

    /**
     * @param isMember true only for a declaration directly inside its enclosing class — TestNG
     * class-level defaults apply to its methods and nothing else.
     */
    private fun readTest(
        code: String,
        language: Language,
        annotations: List<ParsedAnnotation>,
        imports: Map<String, String>,
        wildcards: Set<String>,
        frame: ClassFrame?,
        isMember: Boolean
    ): TestCore? {
        val testAnnotation = annotations.firstOrNull { isTestAnnotation(it.name, imports) }
        // A TestNG class-level @Test makes member methods tests, except lifecycle and
        // data-provider methods.
        val honorClassTest = testAnnotation == null &&
            isMember && frame?.classLevelTest != null &&
            annotations.none { simpleName(it.name) in TESTNG_NOT_A_TEST }
        if (testAnnotation == null && !honorClassTest) return null

        val name: String
        val parameters: String
        val mangled: Boolean
        if (language == Language.KOTLIN) {
            // Declaration text without a fun, such as an annotated property, is not a test.
            val fn = KOTLIN_FUN.find(code) ?: return null
            if (honorClassTest) {
                // Only a non-private function with a block body and no return value other than Unit.
                val returnType = fn.groupValues[4].trim()
                val bodySeparator = fn.groups[5]?.value
                val isVoid = bodySeparator != null && bodySeparator != "=" &&
                    (returnType.isEmpty() || returnType == "Unit")
                // Visibility is looked for only in the text before the fun keyword.
                if (!isVoid ||
                    Regex("""\b(?:private|protected|internal)\b""").containsMatchIn(code.substring(0, fn.range.first))
                ) return null
            }
            // "fun `adds two`()" yields "adds two".
            name = fn.groupValues[1].ifEmpty { fn.groupValues[2] }
            parameters = fn.groupValues[3].trim()
            // Kotlin gives internal members mangled JVM names; the flag becomes the MANGLED_NAME
            // hash blocker.
            mangled = Regex("""\binternal\b""").containsMatchIn(code.substring(0, fn.range.first))
        } else {
            // Modifiers are blanked so that group 1 holds only the return type.
            val method = JAVA_METHOD.find(code.replace(JAVA_MODIFIERS, " ")) ?: return null
            if (honorClassTest) {
                // An '=' before the first parenthesis marks an assignment rather than a method
                // signature.
                val declarationHead = code.substringBefore('(')
                // Needs "public" somewhere in the text and a void return type. Group 1 can carry
                // type parameters: for "public static <T> void foo()" it is "T> void", so only the
                // part after the last '>' is compared.
                val publicVoid = Regex("""\bpublic\b""").containsMatchIn(code) &&
                    method.groupValues[1].substringAfterLast('>').trim() == "void" &&
                    '=' !in declarationHead
                if (!publicVoid) return null
            }
            name = method.groupValues[2]
            parameters = method.groupValues[3].trim()
            mangled = false
        }
        val hasParameters = parameters.isNotEmpty()

        // testAnnotation cannot be null here: without it, and without a class-level @Test, the
        // method has already returned.
        val framework = if (honorClassTest) Framework.TESTNG
        else frameworkOf(testAnnotation!!.name, imports, wildcards)
        var parameterized = false
        var displayName: String? = null
        var titleBlocker: Blocker? = null
        var structural: Blocker? = null

        when (framework) {
            // An unresolved @Test gets no title.
            null, Framework.PYTEST -> titleBlocker = Blocker.UNKNOWN_FRAMEWORK
            Framework.JUNIT5 -> {
                parameterized = annotations.any { simpleName(it.name) in TEMPLATE_ANNOTATIONS }
                if (annotations.any { simpleName(it.name) == "TestFactory" }) {
                    structural = Blocker.DYNAMIC_TESTS
                }
                // The fallback is "foo()", or "foo(…)" when there are parameters.
                // @DisplayName("Adds " + "numbers") gives "Adds numbers", and a blank literal
                // falls back. An interpolated or constant-based name sets NAME_NOT_LITERAL and
                // leaves displayName null, as do all parameterized tests.
                if (!parameterized) {
                    val fallback = if (hasParameters) "$name(…)" else "$name()"
                    val literal = annotations.firstOrNull { simpleName(it.name) == "DisplayName" }
                        ?.let { stringLiteral(attributes(it.args)["value"], language) }
                    when (literal) {
                        null, Literal.Absent -> displayName = fallback
                        is Literal.Value -> displayName = literal.text.javaTrim().ifEmpty { fallback }
                        Literal.Unknown -> titleBlocker = Blocker.NAME_NOT_LITERAL
                    }
                }
            }
            Framework.JUNIT4 -> {
                // A Parameterized runner gives no single display name.
                parameterized = frame?.junit4Runner == Junit4Runner.PARAMETERIZED
                displayName = if (parameterized) null else name
                // Any runner not known to run each test once gets UNKNOWN_RUNNER, which ranks last
                // in the hash blocker choice.
                if (frame?.junit4Runner == Junit4Runner.UNKNOWN) structural = Blocker.UNKNOWN_RUNNER
            }
            Framework.TESTNG -> {
                // own is null for a method made a test only by the class-level @Test; then every
                // value comes from the class.
                val own = testAnnotation?.let { testNgTest(it, language) }
                val inherited = frame?.classLevelTest
                // The method's own description wins over the class-level one; empty ones are skipped.
                when (val description = listOfNotNull(own?.description, inherited?.description)
                    .firstOrNull { it == Literal.Unknown || (it is Literal.Value && it.text.isNotEmpty()) }
                ) {
                    null, Literal.Absent -> displayName = name
                    is Literal.Value -> displayName = description.text.javaTrim().ifEmpty { name }
                    Literal.Unknown -> titleBlocker = Blocker.NAME_NOT_LITERAL
                }
                // invocationCount above one repeats the method; without a parallel thread pool
                // the repetitions count as parameterized runs.
                val invocation = own?.invocationCount ?: inherited?.invocationCount ?: Literal.Absent
                // A TestNgTest's fields are never null, so a method with its own @Test keeps its
                // own Absent count or pool size; the class-level values are used only when own is
                // null.
                val threads = own?.threadPoolSize ?: inherited?.threadPoolSize ?: Literal.Absent
                // invocationCount = 3 with threadPoolSize = 4 runs in parallel and is not
                // parameterized; with no threadPoolSize, or with threadPoolSize = 1, it is.
                val repeated = invocation is Literal.Value && invocation.text.toInt() > 1
                when {
                    // A count the scanner cannot read is never treated as "not repeated".
                    invocation == Literal.Unknown -> structural = Blocker.COUNT_NOT_LITERAL
                    // A repeated test needs a readable thread pool size too.
                    repeated && threads == Literal.Unknown -> structural = Blocker.COUNT_NOT_LITERAL
                    repeated -> parameterized = threads !is Literal.Value || threads.text.toInt() <= 1
                }
                // A method with parameters is also counted as running more than once.
                parameterized = parameterized || hasParameters
            }
            else -> Unit
        }

        // The first applicable reason wins.
        val hashBlocker = when {
            // For example, a method with parameters in an abstract class gets ABSTRACT_CLASS, not
            // PARAMETERS; UNKNOWN_RUNNER and COUNT_NOT_LITERAL apply only when nothing above them
            // does.
            framework == null -> Blocker.UNKNOWN_FRAMEWORK
            structural == Blocker.DYNAMIC_TESTS -> structural
            frame?.isAbstract == true -> Blocker.ABSTRACT_CLASS
            mangled -> Blocker.MANGLED_NAME
            hasParameters -> Blocker.PARAMETERS
            else -> structural
        }
        // The markers come from the method's own annotations; class markers are attached in
        // finish.
        return TestCore(
            name, framework, hasParameters, parameterized, displayName,
            titleBlocker, hashBlocker, collectMarkers(annotations, language)
        )
    }

    private fun isTestAnnotation(annotationName: String, imports: Map<String, String>): Boolean =
        simpleName(annotationName) in TEST_ANNOTATIONS ||
            imports[annotationName]?.let { TEST_BY_FQN.containsKey(it) } == true

    private fun junit4Runner(annotations: List<ParsedAnnotation>): Junit4Runner {
        val runWith = annotations.firstOrNull { simpleName(it.name) == "RunWith" }
            ?: return Junit4Runner.PLAIN
        val match = RUNNER_CLASS.find(runWith.args ?: "") ?: return Junit4Runner.UNKNOWN
        // With a PowerMock delegate the runner that actually runs the tests is not known here.
        if (annotations.any { simpleName(it.name) == "PowerMockRunnerDelegate" }) {
            return Junit4Runner.UNKNOWN
        }
        val runner = match.groupValues[1].split('.').last()
        return when {
            runner == "Parameterized" -> Junit4Runner.PARAMETERIZED
            match.groupValues[1].split('.').any { it in JUNIT4_PLAIN_RUNNERS } -> Junit4Runner.PLAIN
            else -> Junit4Runner.UNKNOWN
        }
    }

    /** Whether the line declares a constructor of [className] that takes arguments. */
    private fun declaresConstructorWithParameters(code: String, className: String, language: Language): Boolean {
        // Kotlin: a secondary "constructor(" followed by an argument, or by a line end, anywhere
        // on the line. Java: the line must start with an optional visibility and the class name,
        // so "Foo(int x) {" counts and "Foo() {" does not. The escaped name makes any regex
        // characters in it literal.
        val name = Regex.escape(className)
        return if (language == Language.KOTLIN) {
            Regex("""\bconstructor\s*\(\s*(?:[^)\s]|$)""").containsMatchIn(code)
        } else {
            Regex("""^\s*(?:(?:public|protected|private)\s+)?$name\s*\(\s*(?:[^)\s]|$)""").containsMatchIn(code)
        }
    }

    /**
     * Resolution order: an import of the written name with a known target; JUnit 5-only simple
     * names; null for any other name than Test; a written-out qualified name looked up directly;
     * an explicit import of Test, where an unknown target gives null without trying wildcards; and
     * finally the wildcard packages, which must name exactly one framework. Importing both
     * org.junit.* and org.testng.annotations.* therefore gives null.
     */
    private fun frameworkOf(
        annotationName: String,
        imports: Map<String, String>,
        wildcards: Set<String>
    ): Framework? {
        imports[annotationName]?.let { TEST_BY_FQN[it]?.let { framework -> return framework } }
        val simple = simpleName(annotationName)
        if (simple in JUNIT5_ONLY) return Framework.JUNIT5
        if (simple != "Test") return null
        if ('.' in annotationName) return TEST_BY_FQN[annotationName]
        imports["Test"]?.let { return TEST_BY_FQN[it] }
        return wildcards.mapNotNull { TEST_BY_PACKAGE[it] }.distinct().singleOrNull()
    }

    private fun testNgTest(annotation: ParsedAnnotation, language: Language) =
        annotation.args.let(::attributes).let {
            TestNgTest(
                stringLiteral(it["description"], language),
                intLiteral(it["invocationCount"]),
                intLiteral(it["threadPoolSize"])
            )
        }

    /**
     * " 5 " gives Value("5"); "-1", "1_000" and a constant name are Unknown.
     */
    private fun intLiteral(raw: String?): Literal = when {
        raw == null -> Literal.Absent
        raw.trim().matches(INT_LITERAL) -> Literal.Value(raw.trim())
        else -> Literal.Unknown
    }

    /**
     * Reads marker annotations by simple name, and a later annotation of the same kind overwrites
     * an earlier one. Only a Value literal gives an id; an unreadable one sets the matching
     * unknown flag, and an absent one leaves both unset. Only the DoqaCaseIds and DoqaId spans are
     * kept.
     */
    private fun collectMarkers(annotations: List<ParsedAnnotation>, language: Language): Markers {
        var doqaId: String? = null
        var doqaIdUnknown = false
        var caseIds: List<Long> = emptyList()
        var allureId: String? = null
        var allureIdUnknown = false
        var caseIdsSpan: AnnotationSpan? = null
        var doqaIdSpan: AnnotationSpan? = null
        for (annotation in annotations) {
            when (simpleName(annotation.name)) {
                "DoqaCaseIds" -> {
                    // Every run of digits, with an optional leading minus, becomes an id, so
                    // "(101, -5)" gives [101, -5], and digits inside strings count too.
                    caseIds = numericArguments(annotation.args)
                    caseIdsSpan = annotation.span
                }
                "DoqaId" -> {
                    val literal = stringLiteral(attributes(annotation.args)["value"], language)
                    doqaId = (literal as? Literal.Value)?.text
                    doqaIdUnknown = literal == Literal.Unknown
                    doqaIdSpan = annotation.span
                }
                "AllureId" -> {
                    val raw = attributes(annotation.args)["value"]
                    // A bare number is accepted as well as a string literal.
                    val literal = if (raw != null && raw.trim().matches(Regex("""^-?\d+$"""))) {
                        // @AllureId(42) gives "42", the same as @AllureId("42").
                        Literal.Value(raw.trim())
                    } else {
                        stringLiteral(raw, language)
                    }
                    allureId = (literal as? Literal.Value)?.text
                    allureIdUnknown = literal == Literal.Unknown
                }
            }
        }
        return Markers(
            doqaId,
            doqaIdUnknown,
            caseIds,
            allureId,
            allureIdUnknown,
            caseIdsSpan,
            doqaIdSpan
        )
    }

    /**
     * Reads a (possibly multi-line) annotation starting at [line]; parentheses inside string
     * literals and text blocks do not count.
     */
    private fun parseAnnotation(lines: List<String>, raw: List<String>, line: Int): ParsedAnnotation? {
        // lines is the comment-stripped code, where strings are still readable; raw is the
        // original text used for the span.
        if (line !in lines.indices) return null
        val head = ANNOTATION_HEAD.find(lines[line]) ?: return null
        val name = head.groupValues[1]
        val startColumn = lines[line].indexOf('@')
        val afterName = lines[line].substring(head.value.length)
        if (!afterName.trimStart().startsWith("(")) {
            // With no '(' after the name, the annotation ends at the name's last character: for "
            // @Test" the head has 9 characters, so endColumn is 8.
            return parsedAnnotation(name, line, startColumn, raw, null, line, head.value.length - 1)
        }
        // Absolute column of the opening parenthesis.
        val openColumn = head.value.length + afterName.indexOf('(')

        // Scans from the opening parenthesis across lines; args collects everything between the
        // outer parentheses, nested ones included, with each line end turned into a space.
        var depth = 0
        var quote: Char? = null
        var block = false
        val args = StringBuilder()
        for (position in line until lines.size) {
            val text = lines[position]
            var column = if (position == line) openColumn else 0
            while (column < text.length) {
                val c = text[column]
                // Kotlin raw strings and Java text blocks carry ')', ',' and '(' that are not
                // argument delimiters; tracking the block keeps the closing paren found.
                if (quote == null && text.startsWith("\"\"\"", column)) {
                    block = !block
                    args.append("\"\"\"")
                    column += 3
                    continue
                }
                if (block) {
                    args.append(c)
                    column++
                    continue
                }
                when {
                    quote != null -> {
                        args.append(c)
                        when {
                            c == '\\' && column + 1 < text.length -> { args.append(text[column + 1]); column++ }
                            c == quote -> quote = null
                        }
                    }
                    c == '"' || c == '\'' -> { quote = c; args.append(c) }
                    // The outer '(' is not kept in args; nested ones are.
                    c == '(' -> if (depth++ == 0) null else args.append(c)
                    c == ')' -> {
                        // The ')' that brings depth back to 0 ends the annotation at this line and
                        // column.
                        if (--depth == 0) {
                            return parsedAnnotation(
                                name, line, startColumn, raw, args.toString(), position, column
                            )
                        }
                        args.append(c)
                    }
                    else -> args.append(c)
                }
                column++
            }
            // Quote state does not carry across a line end, so an unclosed quote on one line
            // cannot hide a closing parenthesis on a later one.
            quote = null
            args.append(' ')
        }
        // When no closing parenthesis is found, everything read to the end of the file becomes
        // args, but the annotation is taken to end at the end of its first line, so only that line
        // is blanked.
        return parsedAnnotation(name, line, startColumn, raw, args.toString(), line, lines[line].length - 1)
    }

    private fun parsedAnnotation(
        name: String,
        line: Int,
        startColumn: Int,
        raw: List<String>,
        args: String?,
        endLine: Int,
        endColumn: Int
    ): ParsedAnnotation {
        // For "  @DoqaId("x") fun a()" the prefix is "  " and the suffix " fun a()": the raw text
        // sharing the first and last lines with the annotation.
        val prefix = raw.getOrElse(line) { "" }.take(startColumn)
        val suffix = raw.getOrElse(endLine) { "" }.drop(endColumn + 1)
        return ParsedAnnotation(name, args, line, endLine, startColumn, endColumn,
            AnnotationSpan(line, endLine, prefix, suffix))
    }

    private fun blankOut(lines: MutableList<String>, annotation: ParsedAnnotation) {
        for (line in annotation.line..annotation.endLine) {
            val text = lines.getOrNull(line) ?: continue
            val from = if (line == annotation.line) annotation.startColumn else 0
            val until = if (line == annotation.endLine) minOf(annotation.endColumn + 1, text.length) else text.length
            if (from >= until) continue
            lines[line] = text.substring(0, from) + " ".repeat(until - from) + text.substring(until)
        }
    }

    /** Named arguments (a = b) with the bare-literal form mapped to `value`. */
    private fun attributes(args: String?): Map<String, String> {
        if (args.isNullOrBlank()) return emptyMap()
        val result = mutableMapOf<String, String>()
        for (part in splitTopLevel(args, ',')) {
            val trimmed = part.trim()
            if (trimmed.isEmpty()) continue
            // For "x", invocationCount = 3 the map is value to "x" with its quotes and
            // invocationCount to 3. Values keep their quotes for stringLiteral and intLiteral, a
            // repeated name keeps its last value, and only the first bare part becomes value.
            val named = NAMED_ATTRIBUTE.find(trimmed)
            if (named != null) {
                result[named.groupValues[1]] = named.groupValues[2].trim()
            } else {
                result.putIfAbsent("value", trimmed)
            }
        }
        return result
    }

    /**
     * Splits only outside quotes and brackets: a = f(1, 2), b = "x,y" split on ',' gives "a = f(1,
     * 2)" and " b = "x,y"". The last piece is always added, so empty input yields one empty
     * string.
     */
    private fun splitTopLevel(args: String, separator: Char): List<String> {
        val result = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var quote: Char? = null
        var i = 0
        while (i < args.length) {
            val c = args[i]
            when {
                quote != null -> {
                    current.append(c)
                    when {
                        c == '\\' && i + 1 < args.length -> { current.append(args[i + 1]); i++ }
                        c == quote -> quote = null
                    }
                }
                c == '"' || c == '\'' -> { quote = c; current.append(c) }
                c == '(' || c == '{' || c == '[' -> { depth++; current.append(c) }
                c == ')' || c == '}' || c == ']' -> { depth--; current.append(c) }
                c == separator && depth == 0 -> { result.add(current.toString()); current.clear() }
                else -> current.append(c)
            }
            i++
        }
        result.add(current.toString())
        return result
    }

    /**
     * Reads string literals, concatenation included, as text — never by evaluating anything.
     * Kotlin interpolation is only known at runtime, so it is unknown.
     */
    private fun stringLiteral(raw: String?, language: Language): Literal {
        // Each '+'-separated piece must be a whole literal: "a" + "b" gives ab, while PREFIX + "b"
        // is Unknown, and a template in any Kotlin piece makes the whole value Unknown.
        if (raw == null) return Literal.Absent
        val pieces = splitTopLevel(raw, '+')
        val result = StringBuilder()
        for (piece in pieces) {
            val literal = STRING_LITERAL.find(piece.trim()) ?: return Literal.Unknown
            val body = literal.groupValues[1]
            if (language == Language.KOTLIN && hasKotlinTemplate(body)) return Literal.Unknown
            result.append(unescape(body))
        }
        return Literal.Value(result.toString())
    }

    /**
     * "$name" and "${" start templates; "$1" and a trailing '$' do not, and an escaped dollar is
     * skipped together with the backslash.
     */
    private fun hasKotlinTemplate(body: String): Boolean {
        var i = 0
        while (i < body.length) {
            when (body[i]) {
                '\\' -> i += 2
                '$' -> {
                    val next = body.getOrNull(i + 1)
                    if (next == '{' || (next != null && (next == '_' || next.isLetter()))) return true
                    i++
                }
                else -> i++
            }
        }
        return false
    }

    /**
     * Decodes backslash escapes in a literal body; an unrecognized escape keeps the character
     * after the backslash, so an escaped quote gives a quote, and a lone trailing backslash stays
     * as it is.
     */
    private fun unescape(body: String): String {
        val out = StringBuilder(body.length)
        var i = 0
        while (i < body.length) {
            val c = body[i]
            if (c != '\\' || i + 1 >= body.length) { out.append(c); i++; continue }
            val next = body[i + 1]
            when {
                next == 'n' -> out.append('\n')
                next == 't' -> out.append('\t')
                next == 'r' -> out.append('\r')
                next == 'b' -> out.append('\b')
                next == 'f' -> out.append('\u000C')
                next == 's' -> out.append(' ')
                next == 'u' -> {
                    var j = i + 1
                    while (j < body.length && body[j] == 'u') j++
                    val hex = body.substring(j, minOf(j + 4, body.length))
                    val code = hex.toIntOrNull(16)
                    if (code != null && j + 4 <= body.length) {
                        out.append(code.toChar()); i = j + 4; continue
                    }
                    out.append('u')
                    i = j
                    continue
                }
                // Octal escapes take up to three digits, at most \377.
                next in '0'..'7' -> {
                    var j = i + 2
                    // A first digit up to 3 allows two more, so "\101" is octal 101, 'A'; a higher
                    // first digit allows one more, so "\477" gives octal 47, an apostrophe,
                    // followed by a plain '7'.
                    val maxDigits = if (next <= '3') 2 else 1
                    while (j < body.length && j - (i + 2) < maxDigits && body[j] in '0'..'7') j++
                    out.append(body.substring(i + 1, j).toInt(8).toChar())
                    i = j
                    continue
                }
                else -> out.append(next)
            }
            i += 2
        }
        return out.toString()
    }

    /**
     * With no package the class path alone is used; with no class the package alone, so a
     * top-level Kotlin function in package a.b gives "a.b".
     */
    private fun buildFqcn(packageName: String, classNames: List<String>): String {
        val cls = classNames.joinToString("$")
        return when {
            packageName.isEmpty() -> cls
            cls.isEmpty() -> packageName
            else -> "$packageName.$cls"
        }
    }

    private fun simpleName(annotationName: String): String = annotationName.substringAfterLast('.')

    private fun numericArguments(args: String?): List<Long> {
        if (args == null) return emptyList()
        return Regex("""-?\d+""").findAll(args).mapNotNull { it.value.toLongOrNull() }.toList()
    }

    // --- text helpers -----------------------------------------------------------

    /**
     * Brace depth at the start of each line, ignoring braces in comments and string literals;
     * each index is its source line.
     */
    fun braceDepths(text: String): List<Int> {
        // "class A {", "  fun f() {", "  }", "}" gives [0, 1, 2, 1]; unbalanced text can give
        // negative depths.
        val depths = mutableListOf<Int>()
        var depth = 0
        for (line in stripStringLiterals(stripComments(text.removePrefix("\ufeff"))).split(Regex("\r?\n"))) {
            depths.add(depth)
            for (c in line) {
                if (c == '{') depth++ else if (c == '}') depth--
            }
        }
        return depths
    }

    /** Blanks comments, delimiters included, keeping line breaks and string literals. */
    private fun stripComments(text: String): String {
        val out = StringBuilder(text.length)
        var line = false
        var block = false
        var quote: Char? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            val next = text.getOrNull(i + 1)
            when {
                line -> if (c == '\n') { line = false; out.append(c) } else out.append(' ')
                block -> {
                    if (c == '*' && next == '/') {
                        block = false
                        out.append("  ")
                        i += 2
                        continue
                    }
                    out.append(if (c == '\n') '\n' else ' ')
                }
                quote != null -> {
                    out.append(c)
                    if (c == '\\') { out.append(text.getOrNull(i + 1) ?: ' '); i++ } else if (c == quote) quote = null
                }
                // Kotlin backquoted names are copied as they are, so quotes or slashes
                // inside them open neither a string nor a comment.
                c == '`' -> {
                    val end = backtickEnd(text, i)
                    out.append(text, i, end + 1)
                    i = end + 1
                    continue
                }
                c == '"' || c == '\'' -> { quote = c; out.append(c) }
                // Each delimiter becomes two spaces so later columns stay in place.
                c == '/' && next == '/' -> { line = true; out.append("  "); i += 2; continue }
                c == '/' && next == '*' -> { block = true; out.append("  "); i += 2; continue }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /** Blanks string-literal interiors so braces inside them do not count as structure. */
    private fun stripStringLiterals(text: String): String {
        // Runs on comment-stripped text. Interiors become spaces while quotes and line breaks are
        // kept, and a backslash with its escaped character becomes two spaces, so a brace after an
        // escaped quote inside a literal is still hidden.
        val out = StringBuilder(text.length)
        var quote: Char? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quote != null -> when {
                    c == '\\' -> { out.append("  "); i++ }
                    c == quote -> { quote = null; out.append(c) }
                    else -> out.append(if (c == '\n') '\n' else ' ')
                }
                // Backquoted name interiors blank like any other quote span;
                // a dangling backtick disarms instead of blanking the rest.
                c == '`' -> {
                    val end = backtickEnd(text, i)
                    out.append('`').append(" ".repeat((end - i - 1).coerceAtLeast(0)))
                    if (end > i) out.append(text[end])
                    i = end + 1
                    continue
                }
                c == '"' || c == '\'' -> { quote = c; out.append(c) }
                else -> out.append(c)
            }
            i++
        }
        return out.toString()
    }

    /**
     * Index of the closing backtick on the same line, or start itself when there is none, which
     * both callers treat as a single literal backtick.
     */
    private fun backtickEnd(text: String, start: Int): Int {
        var i = start + 1
        while (i < text.length && text[i] != '`' && text[i] != '\n') i++
        return if (i < text.length && text[i] == '`') i else start
    }

    // --- data ---------------------------------------------------------------------

    private class ClassFrame(
        val name: String,
        val markers: Markers,
        val isAbstract: Boolean,
        val junit4Runner: Junit4Runner,
        val classLevelTest: TestNgTest?
    ) {
        /**
         * Brace depth of the class body, set when the frame is pushed; lines at this depth are
         * members.
         */
        var depth = 0
        /**
         * Set while scanning, from the Kotlin header or a constructor line in the body, and read
         * in finish.
         */
        var hasParameterizedConstructor = false
        var hasFactory = false
    }

    /**
     * PLAIN runs each test once; PARAMETERIZED makes readTest mark tests parameterized with no
     * display name; UNKNOWN blocks hashing.
     */
    private enum class Junit4Runner { PLAIN, PARAMETERIZED, UNKNOWN }

    /**
     * Absent: the attribute is not written; Unknown: it is written but cannot be read as a
     * literal; Value: the text read.
     */
    private sealed interface Literal {
        object Absent : Literal
        object Unknown : Literal
        data class Value(val text: String) : Literal
    }

    /**
     * Holds the frame itself, so finish sees flags that were set after the test was found.
     */
    private class FoundTest(
        val core: TestCore,
        val frame: ClassFrame?,
        val fqcn: String,
        val declarationLine: Int,
        val annotationLine: Int,
        val indent: String
    )

    /** One import statement of the scanned file. */
    data class ImportStatement(val line: Int, val name: String, val isStatic: Boolean)

    /** Line range of an annotation with the raw text before and after it. */
    data class AnnotationSpan(val line: Int, val endLine: Int, val prefix: String, val suffix: String)

    /**
     * readTest's result before finish applies the class-wide TestNG flags.
     */
    private data class TestCore(
        val methodName: String,
        val framework: Framework?,
        val hasParameters: Boolean,
        val parameterized: Boolean,
        val displayName: String?,
        val titleBlocker: Blocker?,
        val hashBlocker: Blocker?,
        val markers: Markers
    )

    private data class TestNgTest(
        val description: Literal,
        val invocationCount: Literal,
        val threadPoolSize: Literal
    )

    /**
     * Lines are zero-based; startColumn is the '@' and endColumn the last character (the closing
     * parenthesis or the name's end), both inclusive.
     */
    private data class ParsedAnnotation(
        val name: String,
        val args: String?,
        val line: Int,
        val endLine: Int,
        val startColumn: Int,
        val endColumn: Int,
        val span: AnnotationSpan
    )

    enum class Language {
        JAVA, KOTLIN, PYTHON, JAVASCRIPT, TYPESCRIPT;

        fun isJs(): Boolean = this == JAVASCRIPT || this == TYPESCRIPT
    }

    /**
     * Id markers of a method or a class; an unknown flag means the annotation is present but its
     * value is not a literal.
     */
    data class Markers(
        val doqaId: String? = null,
        val doqaIdUnknown: Boolean = false,
        val caseIds: List<Long> = emptyList(),
        val allureId: String? = null,
        val allureIdUnknown: Boolean = false,
        val caseIdsSpan: AnnotationSpan? = null,
        val doqaIdSpan: AnnotationSpan? = null,
        /** Why doqaId could not be read; null falls back to ID_NOT_LITERAL. */
        val doqaIdUnknownReason: Blocker? = null,
        val allureIdUnknownReason: Blocker? = null,
        /** The case ids are present but cannot be read from the text. */
        val caseIdsUnknown: Boolean = false,
        /** Case ids given at runtime (Jest), one span each. */
        val runtimeSpans: List<AnnotationSpan> = emptyList()
    )

    /**
     * Tests are listed in the order their declarations appear.
     */
    data class ScannedFile(
        val language: Language,
        val packageName: String,
        val tests: List<ScannedTest>,
        /** Zero-based line right after the package and import header. */
        val importAnchorLine: Int,
        val imports: Map<String, String>,
        /** Packages imported with a non-static wildcard. */
        val wildcardImports: Set<String>,
        val importLines: Map<String, Int> = emptyMap(),
        val importStatements: List<ImportStatement> = emptyList(),
        /** Comment- and string-blanked identifier occurrence counts of imported names. */
        val importUses: Map<String, Int> = emptyMap(),
        val jest: JestScanner.JestFile? = null
    ) {
        fun testAtLine(line: Int): ScannedTest? =
            tests.filter { it.annotationLine <= line }.maxByOrNull { it.annotationLine }
    }

    /**
     * annotationLine is the first annotation's line, or the declaration line when there is none.
     */
    data class ScannedTest(
        val methodName: String,
        val fqcn: String,
        val declarationLine: Int,
        val annotationLine: Int,
        val indent: String,
        val framework: Framework?,
        val hasParameters: Boolean,
        /** Runs more than once, e.g. once per parameter set. */
        val parameterized: Boolean,
        val displayName: String?,
        /** Why this method's name has no extractable literal; null means displayName is valid. */
        val titleBlocker: Blocker?,
        /** Why this test cannot be matched by hash; null when it can. */
        val hashBlocker: Blocker?,
        val method: Markers,
        val enclosingClass: Markers,
        /** Parts the test's hash is built from, when the scanner gives them (Jest). */
        val hashParts: List<String>? = null,
        val jest: JestScanner.JestTest? = null
    ) {
        /** Method markers win over class ones. */
        val effectiveDoqaId: String?
            get() = method.doqaId ?: enclosingClass.doqaId
        /** Why the effective bare-number marker is impossible; null when it is readable or absent. */
        val explicitIdBlocker: Blocker?
            get() = when {
                // An unreadable method-level id wins; a class-level one counts only when the
                // method has no readable id of its own.
                method.doqaIdUnknown -> method.doqaIdUnknownReason ?: Blocker.ID_NOT_LITERAL
                method.doqaId == null && enclosingClass.doqaIdUnknown ->
                    enclosingClass.doqaIdUnknownReason ?: Blocker.ID_NOT_LITERAL
                else -> null
            }
        val effectiveAllureId: String?
            get() = method.allureId ?: enclosingClass.allureId
        /** Why the effective allure_id is impossible; null when it is readable or absent. */
        val allureIdBlocker: Blocker?
            get() = when {
                // Same precedence as the bare-number marker, for the allure id.
                method.allureIdUnknown -> method.allureIdUnknownReason ?: Blocker.ALLURE_ID_NOT_LITERAL
                method.allureId == null && enclosingClass.allureIdUnknown ->
                    enclosingClass.allureIdUnknownReason ?: Blocker.ALLURE_ID_NOT_LITERAL
                else -> null
            }
        /**
         * The method's case ids replace the class's whenever it has any.
         */
        val effectiveCaseIds: List<Long>
            get() = method.caseIds.ifEmpty { enclosingClass.caseIds }
    }
}
