/*
 * Wraps one page of autotest rows with its paging numbers.
 */
package app.draletro.ide

/**
 * Every field defaults to empty or zero.
 */
data class AutotestPage(
    val items: List<AutotestItem> = emptyList(),
    val total: Int = 0,
    val limit: Int = 0,
    val offset: Int = 0,
)
