package app.draletro.ide

/**
 * Точечное обновление записи автотеста: флаг карантина. При отсутствии записи — без изменений.
 */
internal class SetQuarantined(
    private val quarantined: Boolean,
) : (AutotestItem?) -> AutotestItem? {
    /**
     * Returns null when the record is absent, so no record is ever created from a quarantine flag
     * alone.
     */
    override fun invoke(current: AutotestItem?): AutotestItem? = current?.copy(isQuarantined = quarantined)
}
