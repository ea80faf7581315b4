/*
 * Declares the record types for Jest test calls: JestTest describes one call through the positions
 * of its callee, name and end, plus flags, case ids, metadata and its title chain, and Body gives
 * the span of the call's callback body.
 */
package app.draletro.ide.core

object JestScanner {

    /**
     * Nullable fields such as nameStart, nameEnd, metadata, body and title let a test be recorded
     * without those parts.
     */
    data class JestTest(
        val doqa: Boolean,
        val base: String,
        val modifiers: List<String>,
        val each: Boolean,
        val taggedEach: Boolean,
        val calleeStart: Int,
        val calleeEnd: Int,
        val nameStart: Int?,
        val nameEnd: Int?,
        val quote: String,
        val callEnd: Int,
        val metadata: Metadata?,
        val metadataOpaque: Boolean,
        val caseIdsOpaque: Boolean,
        val caseIdsByName: Boolean,
        val callbackParams: Boolean,
        val wrapUnsafe: Boolean,
        val runtimeId: Boolean,
        val metadataCaseIds: List<Long>,
        val runtimeCases: List<RuntimeCases>,
        val runtimeCasesOpaque: Boolean,
        val body: Body?,
        val doqaShadowed: Boolean,
        val chain: List<String>,
        val title: String?,
        val endLine: Int,
        val relativeFile: String?,
        val projectName: String?,
    )

    /**
     * The nullable first, prologueEnd and arrowEnd fields may be absent for a given body.
     */
    data class Body(
        val block: Boolean,      // `{ ... }` body vs an expression body
        val start: Int,
        val end: Int,
        val first: Int?,
        val firstHazard: Boolean,
        val prologueEnd: Int?,
        val arrowEnd: Int?,
    )

}
