/*
 * Ignores spaceId; each call builds a new, separate SpaceCache instance.
 */
package app.draletro.ide

/** Создаёт пустой кеш пространства. */
internal object NewSpaceCache : (Int) -> DoqaCoverageService.SpaceCache {
    override fun invoke(spaceId: Int): DoqaCoverageService.SpaceCache = DoqaCoverageService.SpaceCache()
}
