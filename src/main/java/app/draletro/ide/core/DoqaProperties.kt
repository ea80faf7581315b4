package app.draletro.ide.core

import java.math.BigInteger

/**
 * Граница файла настроек: ровно то, что должен проверять редактор файла.
 */
object DoqaProperties {

    const val FILE_NAME = "doqa.properties"

    enum class Kind { TEXT, ID, INT, LONG, BOOL, MODE, REPORTING, URL }

    data class Key(val name: String, val kind: Kind, val description: String)

    val KEYS: List<Key> = listOf(
        Key("url", Kind.URL, "Адрес DoQA"),
        Key("token", Kind.TEXT, "API-токен проекта"),
        Key("spaceId", Kind.ID, "Space, куда уходят результаты"),
        Key("configurationId", Kind.ID, "Конфигурация прогона"),
        Key("testRunId", Kind.ID, "Существующий прогон для результатов"),
        Key("testRunName", Kind.TEXT, "Имя нового прогона"),
        Key("adapterMode", Kind.MODE, "0/selective, 1/existing, 2/new"),
        Key("importRealtime", Kind.BOOL, "Отправлять результаты по мере выполнения"),
        Key("certValidation", Kind.BOOL, "Проверять TLS-сертификат DoQA"),
        Key("proxy", Kind.TEXT, "HTTP-прокси"),
        Key("reporting", Kind.REPORTING, "auto, api, files или off"),
        Key("resultsDir", Kind.TEXT, "Каталог файлов результатов"),
        Key("environment", Kind.TEXT, "Окружение прогона"),
        Key("pipelineId", Kind.TEXT, "Пайплайн CI"),
        Key("ciRunId", Kind.ID, "Запуск CI, начатый из DoQA"),
        Key("branch", Kind.TEXT, "Ветка"),
        Key("batchSize", Kind.INT, "Результатов в одном запросе"),
        Key("requestTimeoutMs", Kind.LONG, "Таймаут запроса, мс"),
        Key("retries", Kind.INT, "Повторов запроса"),
        Key("retryBackoffMs", Kind.LONG, "Пауза между повторами, мс"),
        Key("maxTraceLength", Kind.INT, "Предел длины стека"),
        Key("maxMessageLength", Kind.INT, "Предел длины сообщения"),
        Key("maxParameterLength", Kind.INT, "Предел длины параметра"),
    )

    /** Синонимы ключей. */
    private val ALIASES = mapOf("privatetoken" to "token", "projectid" to "spaceId")

    private val BY_NORMALIZED = KEYS.associateBy { normalize(it.name) }

    private val BOOLS = setOf("1", "true", "yes", "on", "y", "0", "false", "no", "off", "n")
    private val MODES = setOf(
        "0", "1", "2",
        "selective", "existing", "existingrun", "existing-run",
        "new", "newrun", "new-run",
    )
    private val REPORTING = listOf("auto", "api", "files", "off")

    /** Ссылка целиком на переменную среды: такое значение в файле не раскроется и сочтёт ключ незаданным. */
    private val VARIABLE = Regex("""^\$\{?[A-Za-z_][A-Za-z0-9_]*}?$""")

    // Пробельные символы формата properties, без переводов строк.
    private val PROPERTIES_SPACE = charArrayOf(' ', '\t', '\u000C')

    /** Нормализация ключа: без регистра, без `-` и `_`. */
    fun normalize(key: String): String =
        key.javaTrim().lowercase().replace("-", "").replace("_", "")

    fun keyOf(raw: String): Key? {
        val normalized = normalize(raw)
        return BY_NORMALIZED[normalized]
            ?: ALIASES[normalized]?.let { BY_NORMALIZED[normalize(it)] }
    }

    data class Problem(val onKey: Boolean, val message: String)

    fun check(rawKey: String, rawValue: String, tracked: Boolean): Problem? {
        val key = keyOf(unescape(rawKey))
        if (key == null) {
            val message = if (normalize(rawKey).startsWith("doqa.")) {
                "В файле ключи пишутся без префикса doqa.: адаптер не узнает «$rawKey»"
            } else {
                "Адаптер DoQA не знает ключ «$rawKey»: он будет пропущен"
            }
            // An unknown key yields a problem with onKey true, meaning the message is about the
            // key's text rather than the value's, and the value is not checked at all.
            return Problem(onKey = true, message)
        }
        /**
         * The value is unescaped before trimming, so escaped characters are judged as the adapter
         * would see them; the variable-reference check comes next and runs even before the empty
         * check.
         */
        val value = unescape(rawValue).javaTrim()
        // Ссылка на переменную проверяется раньше формата значения.
        if (VARIABLE.matches(value)) {
            return Problem(
                onKey = false,
                message = "Ссылки на переменные в файле не раскрываются: адаптер сочтёт ключ незаданным",
            )
        }
        /**
         * An empty value, or one that is only whitespace, passes for every kind, including URL and
         * ID.
         */
        if (value.isEmpty()) return null
        val lower = value.lowercase()
        return when (key.kind) {
            // The all-digits test runs first and short-circuits, so BigInteger never sees
            // non-digit text. bitLength below 64 means the number fits a positive Long:
            // 9223372036854775807 has bitLength 63 and passes, while 9223372036854775808 has 64
            // and is flagged. A sign such as "+5" fails the digit test.
            Kind.ID -> when (value.all { it in '0'..'9' } && BigInteger(value).bitLength() < 64) {
                true -> null
                false -> Problem(onKey = false, "Нужен номер из цифр: адаптер передаст значение в DoQA как есть")
            }
            Kind.INT, Kind.LONG -> {
                // INT and LONG differ only in range: "3000000000" passes as LONG but fails as INT.
                // A leading sign is accepted, as in "-5".
                val parsed = if (key.kind == Kind.INT) runCatching { value.toInt() } else runCatching { value.toLong() }
                when (parsed.isSuccess) {
                    true -> null
                    // Непарсящееся число заменится умолчанием: значение будет не тем, что написано.
                    false -> Problem(
                        onKey = false,
                        "Нужно целое число: иначе адаптер возьмёт значение по умолчанию",
                    )
                }
            }
            // BOOLS holds both true and false spellings, so only a word outside the set is
            // flagged, for example "enabled".
            Kind.BOOL -> when (lower in BOOLS) {
                true -> null
                false -> Problem(onKey = false, "Адаптер поймёт «$value» как false: пишите true или false")
            }
            // The numeric branch catches spellings outside MODES: "+1" and "02" parse to 1 and 2
            // and pass. Unparsable text gives null, which is not in 0..2.
            Kind.MODE -> when {
                lower in MODES -> null
                runCatching { value.toInt() }.getOrNull() in 0..2 -> null
                else -> Problem(onKey = false, "Режим: 0 или selective, 1 или existing, 2 или new")
            }
            Kind.REPORTING -> when (lower in REPORTING) {
                true -> null
                false -> Problem(onKey = false, "Варианты: auto, api, files, off; иначе сработает auto")
            }
            Kind.URL -> when (value.startsWith("http://") || value.startsWith("https://")) {
                true -> null
                false -> Problem(onKey = false, "Адрес начинается с http:// или https://")
            }
            // Of all text keys, only token is flagged, and only when the caller passes tracked as
            // true.
            Kind.TEXT -> when {
                key.name == "token" && tracked -> Problem(
                    onKey = false,
                    "Токен в файле под контролем версий: передайте его через DOQA_TOKEN",
                )
                else -> null
            }
        }
    }

    /** То, что автокомплит предлагает в значение. */
    fun valuesOf(key: Key): List<String> = when (key.kind) {
        Kind.BOOL -> listOf("true", "false")
        // Completion offers mode names only, not the numbers 0 to 2 that check also accepts.
        Kind.MODE -> listOf("selective", "existing", "new")
        // The REPORTING list itself is returned, so its order is the order in which completion
        // offers the values.
        Kind.REPORTING -> REPORTING
        else -> emptyList()
    }

    /**
     * Разбор строки файла properties: ключ от значения отделяют `=`, `:` или пробельный символ.
     * Возвращает диапазоны ключа и значения в строке; null для пустой строки и комментария.
     */
    fun parseLine(line: String): Pair<IntRange, IntRange>? {
        // A line of nothing but spaces, tabs or form feeds gives -1 and counts as blank. A comment
        // marker counts only as the first non-space character.
        var keyStart = line.indexOfFirst { it !in PROPERTIES_SPACE }
        if (keyStart < 0 || line[keyStart] == '#' || line[keyStart] == '!') return null
        var keyEnd = keyStart
        // The key runs up to the first unescaped '=', ':' or space. A backslash skips the next
        // character.
        while (keyEnd < line.length && line[keyEnd] != '=' && line[keyEnd] != ':' && line[keyEnd] !in PROPERTIES_SPACE) {
            // Символ после `\` экранирован: `adapter\=auto` - один ключ.
            if (line[keyEnd] == '\\') keyEnd++
            keyEnd++
        }
        // A backslash as the last character pushes keyEnd one past the end. For "a\" it reaches 3
        // on a length of 2 and is clamped back to 2.
        keyEnd = keyEnd.coerceAtMost(line.length)
        var valueStart = keyEnd
        // For "key = value", keyEnd is 3. Spaces move valueStart to 4 ('='), the separator to 5,
        // and the next spaces to 6, giving a value range of 6..<11. A bare "key" gives the empty
        // range 3..<3.
        while (valueStart < line.length && line[valueStart] in PROPERTIES_SPACE) valueStart++
        // Разделитель (`=`, `:`) - один; после него и окружавших его пробелов начинается значение.
        if (valueStart < line.length && (line[valueStart] == '=' || line[valueStart] == ':')) valueStart++
        while (valueStart < line.length && line[valueStart] in PROPERTIES_SPACE) valueStart++
        return keyStart..<keyEnd to valueStart..<line.length
    }

    /**
     * line is a 0-based index into the list passed to parseEntries. Both ranges are offsets within
     * that line.
     */
    data class Entry(val line: Int, val key: IntRange, val value: IntRange)

    /** Все пары файла; строки продолжения не начинают новых записей. */
    fun parseEntries(lines: List<String>): List<Entry> {
        val entries = mutableListOf<Entry>()
        var continued = false
        lines.forEachIndexed { index, line ->
            // Строка продолжения - не новая запись: `a=1\` + `#b=2` - это значение `1#b=2`, не комментарий.
            val parsed = if (continued) null else parseLine(line)
            // Only a parsed entry line or a line already inside a continuation can carry the
            // continuation on. A comment or blank line ending in a backslash does not. After
            // "a=1\" the flag is true, so the next line "#b=2" is skipped and, since it does not
            // end in a backslash, resets the flag.
            continued = (continued || parsed != null) && continues(line)
            parsed?.let { (key, value) -> entries += Entry(index, key, value) }
        }
        return entries
    }

    /** Строка продолжается, если оканчивается нечётным числом `\`. */
    fun continues(line: String): Boolean {
        var end = line.length - 1
        // This walks back over trailing backslashes. "a\" has one, so it continues; "a\\" has two,
        // an escaped backslash, so it does not. An empty line counts zero.
        while (end > -1 && line[end] == '\\') end--
        return (line.length - 1 - end) % 2 == 1
    }

    /**
     * Значение ключа: строка из [lines] с номером [index], начиная с [valueStart], вместе со строками
     * продолжения (ведущие пробельные символы отброшены, завершающая `\` стёрта).
     */
    fun joinedValue(lines: List<String>, index: Int, valueStart: Int): String {
        var at = index
        var line = lines[at]
        // valueStart is clamped so that a short line yields an empty value instead of throwing.
        var value = line.substring(valueStart.coerceAtMost(line.length))
        // The loop stops at the last line even if that line ends in a backslash, and then the
        // backslash stays in the value.
        while (continues(line) && at + 1 < lines.size) {
            at += 1
            line = lines[at]
            // dropLast removes the continuation backslash. For ["k=ab\", "  cd"] with valueStart
            // 2, "ab\" becomes "ab" plus "cd", giving "abcd".
            value = value.dropLast(1) + line.trimStart { it in PROPERTIES_SPACE }
        }
        return value
    }

    /** Снимает экранирования `\uXXXX` и `\x`. */
    private fun unescape(text: String): String =
        Regex("""\\(u[0-9A-Fa-f]{4}|[\s\S])""").replace(text, PropertiesEscapeText)

}

// Обрезка как у String.trim() в Java: отбрасываются символы не старше пробела.
internal fun String.javaTrim(): String = trim { it <= ' ' }
