package app.draletro.ide

/**
 * Точечное обновление записи автотеста: добавить привязку к кейсу (идемпотентно). Если записи в
 * кеше ещё не было — создаём каркас по метаданным связки.
 */
internal class AddLinkedCase(
    private val autotestId: Int,
    private val externalId: String,
    private val caseId: Long,
) : (AutotestItem?) -> AutotestItem? {
    override fun invoke(current: AutotestItem?): AutotestItem? {
        // A new record gets an empty third field, which is filled only by a later full refresh.
        val base = current ?: AutotestItem(autotestId, externalId, "")
        // distinct() makes repeating the same link a no-op, and it keeps the order of the existing
        // ids.
        val ids = ((current?.linkedCaseIds ?: emptyList()) + caseId).distinct()
        return base.copy(linkedCaseIds = ids)
    }
}
