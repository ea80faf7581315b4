/*
 * Holds the data types of a Jest scanner. A JestFile result carries the source text, formatting
 * traits such as quote style and semicolons, a list of Describe records and a per-line depth list.
 * The private Scope, Call and FunctionParts types record positions in the source as integers, and
 * Family sorts calls into four kinds. Scope.nested returns a copy that is marked as inside a
 * function, with ownerDepth set to -1.
 */
package app.draletro.ide.core

/**
 * Scanner for Jest test files: it finds the `describe` and test calls and
 * records how they are nested.
 */
class JestScanner {

    data class Describe(
        val chain: List<String>,
        /** Line of the describe call. */
        val line: Int,
        /** Line of the callback body. */
        val bodyLine: Int,
        /** Line where the body ends. */
        val endLine: Int,
        val blocked: Boolean,
        val depth: Int,
    )

    /**
     * The fields doqaCallee, relativeFile, projectName and projectBlocker are nullable, so any
     * reader must handle null; describes and lineDepths are never null.
     */
    data class JestFile(
        val source: String,
        val doqaCallee: String?,
        val importName: String,
        val style: String,
        val quote: String,
        val semicolons: Boolean,
        val relativeFile: String?,
        val projectName: String?,
        val projectBlocker: Blocker?,
        val describes: List<Describe>,
        /** Describe nesting depth per line. */
        val lineDepths: List<Int>,
    )

    /**
     * The describes that are open at one offset, outermost first.
     */
    private data class Scope(
        val chain: List<String>,
        val chainBlocker: Blocker?,
        val inFunction: Boolean,
        val owner: Rec?,
        val ownerDepth: Int,
        val ownerFrom: Int,
        /** Names bound in this scope that shadow the Jest globals. */
        val shadowed: Set<String>,
    ) {
        /** The scope inside a nested function: no owning depth. */
        fun nested(): Scope = copy(inFunction = true, ownerDepth = -1)
    }

    /**
     * Call.family keeps one of these four kinds for each call.
     */
    private enum class Family { TEST, DESCRIBE, DOQA, METADATA }

    /**
     * Start and chainEnd bound the name chain, argsOpen and argsClose bound the argument list, and
     * rowsFrom and rowsTo bound a row range.
     */
    private class Call(
        val start: Int,
        /** Index just past the call's name chain. */
        val chainEnd: Int,
        val family: Family,
        val base: String,
        val modifiers: List<String>,
        val each: Boolean,
        /** The callee is a tagged template. */
        val tagged: Boolean,
        val rowsFrom: Int,
        val rowsTo: Int,
        val argsOpen: Int,
        val argsClose: Int,
    )

    /**
     * The parameters and the body are each held as a from/to pair, and end is stored separately.
     */
    private class FunctionParts(
        /** Parameter list range. */
        val paramsFrom: Int,
        val paramsTo: Int,
        /** Function body range. */
        val bodyFrom: Int,
        val bodyTo: Int,
        val end: Int,
    )

}
