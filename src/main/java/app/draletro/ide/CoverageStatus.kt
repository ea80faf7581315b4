package app.draletro.ide

/** Статус покрытия тест-кейса. */
data class CoverageStatus(
    val caseId: Long = 0,
    val automationStatus: String? = null,
    val autotestId: Int? = null,
    val externalId: String? = null,
    val version: String? = null,
    val updatedAt: String? = null,
    val linked: Boolean = false
)
