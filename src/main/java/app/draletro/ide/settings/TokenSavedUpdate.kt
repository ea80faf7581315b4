package app.draletro.ide.settings

// Applies the token-saved state, refreshes the hint and checks the connection when a token is saved.
internal class TokenSavedUpdate(
    private val configurable: DoqaConfigurable,
    private val saved: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The flag is set before the hint update so the hint shows the new state; the connection
        // check runs only when saved.
        configurable.tokenSaved = saved
        configurable.updateTokenHint()
        if (saved) configurable.checkConnection()
    }
}
