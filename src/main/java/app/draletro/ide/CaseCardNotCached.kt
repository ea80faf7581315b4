package app.draletro.ide

/** Нужна ли подгрузка карточки кейса: её ещё нет в кеше пространства. */
internal class CaseCardNotCached(
    private val cache: DoqaCoverageService.SpaceCache,
) : (Long) -> Boolean {
    /**
     * Cards already cached are skipped, so each card is fetched at most once per cache.
     */
    override fun invoke(caseId: Long): Boolean = !cache.caseCards.containsKey(caseId)
}
