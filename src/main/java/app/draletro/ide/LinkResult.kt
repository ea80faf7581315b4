package app.draletro.ide

/** Result of linking a test case to an autotest. */
data class LinkResult(
    val caseId: Long = 0,
    val autotestId: Int = 0,
    val externalId: String? = null,
    val automationStatus: String = "",
    val linked: Boolean = false,
)
