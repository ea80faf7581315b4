package app.draletro.ide.core

/**
 * The pytest project a Python file belongs to: its rootdir and the collection rules
 * (`python_files`, `python_classes`, `python_functions`), read from config files as plain data,
 * plus the path and pattern helpers the scanners share. All file access goes through [FileSystem].
 */
object PytestProject {
    /** File access for the resolver; [readText] returns null for an unreadable file. */
    interface FileSystem {
        fun isFile(path: String): Boolean

        fun readText(path: String): String?
    }

    /** A null [rootdir] always comes with a [blocker]. */
    data class Resolution(
        val rootdir: String?,
        val rules: PytestRules,
        val blocker: Blocker?,
    )

    private val DRIVE_ROOT = Regex("^[A-Za-z]:/$")

    /** `\` becomes `/`, repeated slashes collapse, a trailing slash goes except on a root. */
    fun normalize(path: String): String {
        val p = path.replace('\\', '/').replace(Regex("/{2,}"), "/")
        return if (p.length > 1 && p.endsWith("/") && !DRIVE_ROOT.matches(p)) p.dropLast(1) else p
    }

    /** The directory holding [path] in [normalize] form; null at a root or for a bare name. */
    fun parentOf(path: String): String? {
        val p = normalize(path)
        if (p == "/" || DRIVE_ROOT.matches(p)) return null
        val slash = p.lastIndexOf('/')
        return when {
            slash < 0 -> null
            slash == 0 -> "/"
            // C:/a has the parent C:/, the drive root keeps its slash.
            slash == 2 && p[1] == ':' -> p.substring(0, 3)
            else -> p.substring(0, slash)
        }
    }

    /**
     * Walks up from the directory of [filePath] to [boundary] (inclusive; with no boundary up to
     * the root). Each directory holding a rootdir candidate counts once: pytest.ini always,
     * pyproject.toml with `[tool.pytest.ini_options]`, tox.ini with `[pytest]`, setup.cfg with
     * `[tool:pytest]`, or setup.py. The first of these in that order gives the directory's rules.
     * No candidate gives ROOTDIR_UNKNOWN; candidates in more than one directory give
     * ROOTDIR_AMBIGUOUS, since the rootdir then depends on where pytest starts.
     */
    fun resolve(
        filePath: String,
        boundary: String?,
        fs: FileSystem,
    ): Resolution {
        val limit = boundary?.let { normalize(it) }
        val found = ArrayList<Pair<String, PytestRules>>()
        var dir: String? = parentOf(normalize(filePath))
        while (dir != null) {
            val current: String = dir
            candidateRules(current, fs)?.let { found.add(current to it) }
            dir = if (dir == limit) null else parentOf(dir)
        }
        return when {
            found.isEmpty() -> Resolution(null, PytestRules.DEFAULT, Blocker.ROOTDIR_UNKNOWN)
            found.size > 1 -> Resolution(null, found[0].second, Blocker.ROOTDIR_AMBIGUOUS)
            else -> Resolution(found[0].first, found[0].second, null)
        }
    }

    // The rules of the first config in [dir] that makes it a rootdir candidate, or null.
    private fun candidateRules(
        dir: String,
        fs: FileSystem,
    ): PytestRules? {
        val base = if (dir.endsWith("/")) dir else "$dir/"
        // An unreadable config reads as empty: pytest.ini still counts, the others lack their section.
        fun text(name: String): String? = (base + name).let { if (fs.isFile(it)) fs.readText(it) ?: "" else null }
        text("pytest.ini")?.let { return rulesOf(iniSection(it, "pytest") ?: emptyMap()) }
        text("pyproject.toml")?.let { toml -> tomlTable(toml, "tool.pytest.ini_options")?.let { return rulesOf(it) } }
        text("tox.ini")?.let { ini -> iniSection(ini, "pytest")?.let { return rulesOf(it) } }
        text("setup.cfg")?.let { ini -> iniSection(ini, "tool:pytest")?.let { return rulesOf(it) } }
        return if (text("setup.py") != null) PytestRules.DEFAULT else null
    }

    private fun rulesOf(options: Map<String, String>): PytestRules {
        fun list(key: String, default: List<String>) = options[key]?.split(Regex("\\s+"))?.filter(String::isNotEmpty) ?: default
        return PytestRules(
            pythonFiles = list("python_files", PytestRules.DEFAULT.pythonFiles),
            pythonClasses = list("python_classes", PytestRules.DEFAULT.pythonClasses),
            pythonFunctions = list("python_functions", PytestRules.DEFAULT.pythonFunctions),
        )
    }

    // key = value pairs of an ini [section]; indented lines continue the previous value. Null when absent.
    private fun iniSection(
        text: String,
        section: String,
    ): Map<String, String>? {
        var inSection = false
        var found = false
        var key: String? = null
        val values = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue
            if (line[0].isWhitespace() && inSection && key != null) {
                values[key] = values[key] + " " + trimmed
                continue
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                inSection = trimmed.substring(1, trimmed.length - 1).trim() == section
                found = found || inSection
                key = null
                continue
            }
            if (!inSection) continue
            val eq = trimmed.indexOfAny(charArrayOf('=', ':'))
            if (eq < 0) continue
            key = trimmed.substring(0, eq).trim()
            values[key] = trimmed.substring(eq + 1).trim()
        }
        return if (found) values else null
    }

    // key = value pairs of a TOML [table]; an array becomes its items joined by spaces. Null when absent.
    private fun tomlTable(
        text: String,
        table: String,
    ): Map<String, String>? {
        var inTable = false
        var found = false
        val values = LinkedHashMap<String, String>()
        val lines = text.lines().iterator()
        while (lines.hasNext()) {
            val trimmed = lines.next().substringBefore('#').trim()
            if (trimmed.startsWith("[")) {
                inTable = trimmed.removePrefix("[").removeSuffix("]").trim() == table
                found = found || inTable
                continue
            }
            if (!inTable || !trimmed.contains('=')) continue
            var value = trimmed.substringAfter('=').trim()
            if (value.startsWith("[")) {
                // An array may run over several lines up to its closing bracket.
                while (!value.contains(']') && lines.hasNext()) value += " " + lines.next().substringBefore('#').trim()
                value = value.removePrefix("[").substringBefore(']')
                    .split(',').filter(String::isNotBlank).joinToString(" ", transform = TomlUnquote)
            } else {
                value = TomlUnquote(value).toString()
            }
            values[trimmed.substringBefore('=').trim()] = value
        }
        return if (found) values else null
    }

    /** `tests/test_a.py` under [rootdir] is `tests.test_a`; null for a file outside [rootdir]. */
    fun moduleName(
        filePath: String,
        rootdir: String,
    ): String? {
        val root = normalize(rootdir).let { if (it.endsWith("/")) it else "$it/" }
        val path = normalize(filePath)
        if (!path.startsWith(root) || path.length == root.length) return null
        return path.substring(root.length).removeSuffix(".py").replace('/', '.')
    }

    /**
     * Python's `fnmatch.fnmatchcase`: `*` any run (slashes included), `?` one character,
     * `[seq]` / `[!seq]` a set; a `[` without its `]` is literal. Case-sensitive.
     */
    fun fnmatch(
        name: String,
        pattern: String,
    ): Boolean {
        val regex = StringBuilder()
        var i = 0
        val n = pattern.length
        while (i < n) {
            val c = pattern[i++]
            when (c) {
                '*' -> regex.append(".*")
                '?' -> regex.append('.')
                '[' -> {
                    var j = i
                    if (j < n && pattern[j] == '!') j++
                    if (j < n && pattern[j] == ']') j++
                    while (j < n && pattern[j] != ']') j++
                    if (j >= n) {
                        regex.append("\\[")
                    } else {
                        var set = pattern.substring(i, j)
                        i = j + 1
                        regex.append('[')
                        if (set.startsWith("!")) {
                            regex.append('^')
                            set = set.substring(1)
                        }
                        for (ch in set) if (ch == '-' || ch.isLetterOrDigit()) regex.append(ch) else regex.append('\\').append(ch)
                        regex.append(']')
                    }
                }
                else -> regex.append(Regex.escape(c.toString()))
            }
        }
        return Regex(regex.toString(), RegexOption.DOT_MATCHES_ALL).matches(name)
    }

    /** The code point of exactly [digits] hex digits, null for any other text or above U+10FFFF. */
    fun hexCodePoint(
        hex: String,
        digits: Int,
    ): Int? {
        if (hex.length != digits || !hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return hex.toLong(16).takeIf { it <= 0x10FFFF }?.toInt()
    }
}
