/*
 * Turns a scanned test into a key, or returns null whenever the key can't be rebuilt exactly. Jest
 * tests go through the jest builder, which joins segments with " > ". Every other framework joins
 * a container name and the method name with a dot.
 */
package app.draletro.ide.core

/** Builds the readable key of a scanned test. */
object ReadableKey {

    // Jest project name + root-describe namespace + describe chain (outermost-first) + test name, joined with " > ".
    // A segment that is blank after jsTrim is omitted. `relativeFile`/`projectName` are nullable: the key is null
    // when either is unknown, and also when it would be longer than 255 characters.
    fun jest(projectName: String?, relativeFile: String?, chain: List<String>, name: String): String? {
        if (relativeFile == null || projectName == null) return null
        val raw = listOf(projectName, JestProject.namespaceOf(relativeFile)) + chain + name
        val key = raw.filter { jsTrim(it).isNotEmpty() }.joinToString(" > ")
        return if (key.length > Attribution.MAX_EXTERNAL_ID) null else key
    }

    fun of(test: TestScanner.ScannedTest): String? {
        // Jest: the project name + relative-file namespace + describe chain (outermost-first) joined with " > ".
        // A chain or name that isn't a plain literal can't be reconstructed, so the key is null.
        test.jest?.let { j ->
            val name = test.displayName ?: return null
            if (test.hashBlocker == Blocker.DESCRIBE_NOT_LITERAL) return null
            if (test.hashBlocker == Blocker.REGISTERED_IN_FUNCTION) return null
            return jest(j.projectName, j.relativeFile, j.chain, name)
        }

        // The method name is the last key segment, so a blank one means there is no key.
        val method = test.methodName.trim()
        if (method.isEmpty()) return null

        // pytest: ROOTDIR_UNKNOWN / ROOTDIR_AMBIGUOUS must be null, never a guessed key.
        if (test.framework == Framework.PYTEST && test.hashBlocker in setOf(Blocker.ROOTDIR_UNKNOWN, Blocker.ROOTDIR_AMBIGUOUS)) return null

        // For pytest, "pkg::TestX" becomes "pkg.TestX".
        val container = if (test.framework == Framework.PYTEST) {
             // Normalize pytest's `::` separators to `.`
             test.fqcn.replace("::", ".")
        } else {
             // For other frameworks, "Outer$Inner" becomes "Outer.Inner". The trim('.') then
             // strips dots from both ends so none are left over at either end.
             test.fqcn.replace('$', '.')
        }.trim('.')

        // Reject any key containing `{` / `}` dynamic markers
        if (container.contains('{') || container.contains('}') || method.contains('{') || method.contains('}')) return null

        // An empty container yields just the method name. Otherwise the key is, for example,
        // "Outer.Inner.method".
        return if (container.isEmpty()) method else "$container.$method"
    }
}
