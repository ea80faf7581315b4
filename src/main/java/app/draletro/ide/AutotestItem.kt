package app.draletro.ide

/**
 * Строка списка автотестов. Здесь же полоса прогонов (`ticks`/`newFail`),
 * стабильность (`state`/`stabilityPercent`) и флакость.
 */
data class AutotestItem(
    val id: Int = 0,
    val externalId: String? = null,
    val name: String = "",
    val title: String? = null,
    val linkedCaseIds: List<Long> = emptyList(),
    val lastRunStatus: String? = null,
    val lastRunAt: String? = null,
    val lastRunBranch: String? = null,
    val state: String? = null,
    val stabilityPercent: Int? = null,
    val flakinessScore: Double? = null,
    val runsCounted: Int? = null,
    val passCount: Int? = null,
    val failCount: Int? = null,
    val isQuarantined: Boolean = false,
    val quarantineReason: String? = null,
    val ticks: List<String> = emptyList(),
    val newFail: Boolean = false,
    val labels: List<CatalogLabel> = emptyList(),
)
