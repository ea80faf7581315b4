package app.draletro.ide

/** Точечное обновление записи автотеста: убрать привязку к кейсу. */
internal class RemoveLinkedCase(
    private val caseId: Long,
) : (AutotestItem?) -> AutotestItem? {
    /**
     * Removing an id that is not linked leaves the list unchanged, and an absent record stays
     * null.
     */
    override fun invoke(current: AutotestItem?): AutotestItem? =
        current?.copy(linkedCaseIds = current.linkedCaseIds - caseId)
}
