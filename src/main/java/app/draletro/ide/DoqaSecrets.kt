package app.draletro.ide

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe
import java.util.concurrent.ConcurrentHashMap

/**
 * API tokens are kept in [PasswordSafe], one entry per DoQA instance (base URL),
 * with a small in-memory cache in front of it.
 */
object DoqaSecrets {

    // base URL -> token ("" = known to be absent)
    private val known = ConcurrentHashMap<String, String>()

    private fun key(baseUrl: String): String = baseUrl.trim().trimEnd('/')

    private fun attributes(baseUrl: String) = CredentialAttributes(
        generateServiceName("DoQA", key(baseUrl)),
        null,
        null,
        false,
    )

    /**
     * Token for the given instance. Blocking keychain I/O — call from a
     * background thread; [cachedPresence] answers cheaply on the EDT.
     */
    fun getToken(baseUrl: String): String? {
        if (baseUrl.isBlank()) return null
        // An empty cached value means the keychain was already asked and had nothing, so a miss is
        // not retried.
        known[key(baseUrl)]?.let { return it.ifEmpty { null } }
        val token = PasswordSafe.instance.getPassword(attributes(baseUrl))?.takeIf { it.isNotBlank() }
        // Caches absence as "" so later calls and cachedPresence skip the blocking keychain read.
        known[key(baseUrl)] = token.orEmpty()
        return token
    }

    fun setToken(baseUrl: String, token: String) {
        PasswordSafe.instance.setPassword(attributes(baseUrl), token.trim())
        // Drops the cache entry rather than storing the token, so the next getToken rereads what
        // the keychain actually kept.
        known.remove(key(baseUrl))
    }

    /** `true` = known present, `false` = known absent, `null` = not asked yet. */
    fun cachedPresence(baseUrl: String): Boolean? {
        // A blank URL can never have a token, so this answers false instead of null and no
        // keychain lookup is triggered.
        if (baseUrl.isBlank()) return false
        return known[key(baseUrl)]?.isNotEmpty()
    }
}
