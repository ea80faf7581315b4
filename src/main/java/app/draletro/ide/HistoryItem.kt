package app.draletro.ide

/** One history entry for a given autotest. */
data class HistoryItem(
    val id: Long = 0,
    val runId: Long = 0,
    val runNumber: Int? = null,
    val status: String? = null,
    val duration: Long? = null,
    val isFlaky: Boolean = false,
    val attemptNo: Int? = null,
    val errorClusterId: Long? = null,
    val environment: String? = null,
    val branch: String? = null,
    val commitSha: String? = null,
    val errorMessage: String? = null,
    val errorTrace: String? = null,
    val createdAt: String? = null,
)
