package app.draletro.ide

/** One page of history items plus the total matching count for pagination. */
data class HistoryPage(
    val items: List<HistoryItem> = emptyList(),
    val total: Int = 0,
)
