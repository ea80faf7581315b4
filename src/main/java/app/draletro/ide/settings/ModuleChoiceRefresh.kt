package app.draletro.ide.settings

/**
 * Replaces a choice that points at a space with the matching entry from the configurable's current choices.
 */
internal class ModuleChoiceRefresh(private val configurable: DoqaProjectConfigurable) :
    (String, DoqaProjectConfigurable.Choice) -> DoqaProjectConfigurable.Choice {

    override fun invoke(
        key: String,
        choice: DoqaProjectConfigurable.Choice
    ): DoqaProjectConfigurable.Choice {
        // Throws NoSuchElementException when no current choice has the same spaceId, so choices
        // must already hold every referenced space. Choices without a ref come back unchanged; the
        // key is ignored.
        return choice.ref?.let { ref ->
            configurable.choices.first { it.ref?.spaceId == ref.spaceId }
        } ?: choice
    }
}
