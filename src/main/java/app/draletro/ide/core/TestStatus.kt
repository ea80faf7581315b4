package app.draletro.ide.core

/**
 * The status of one test: its external id, attribution source, framework, hash [blocker], whether it is [dynamic],
 * its annotated case ids and, once the catalog has been checked, its autotest and linked case ids.
 */
data class TestStatus(
    val externalId: String?,
    val source: Attribution.Source,
    val framework: Framework?,
    val blocker: Blocker?,
    val dynamic: Boolean,
    val annotatedCaseIds: List<Long>,
    val caseIdsUnknown: Boolean = false,
    val autotestId: Int? = null,
    val autotestName: String? = null,
    val linkedCaseIds: List<Long> = emptyList(),
    val missingInCatalog: Boolean = false,
) {
    /** Effective cases — the linked case ids when there are any, else the annotations. */
    val cases: List<Long> get() = linkedCaseIds.ifEmpty { annotatedCaseIds }
    /** Linked: at least one effective case. */
    val linked: Boolean get() = cases.isNotEmpty()
    /** Whether the catalog has been queried for this test (missing-from-catalog is meaningless before then). */
    val catalogChecked: Boolean get() = autotestId != null || missingInCatalog
}
