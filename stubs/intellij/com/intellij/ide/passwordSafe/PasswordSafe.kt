// Stand-in for the IntelliJ Platform (not the real one): PasswordSafe, kept as JSON in the stand-in's config folder (passwords.json).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import standin.StandIn

abstract class PasswordSafe {
    abstract fun getPassword(attributes: CredentialAttributes): String?
    abstract fun setPassword(attributes: CredentialAttributes, value: String?)

    companion object {
        @JvmStatic
        val instance: PasswordSafe get() = StandIn.host.passwords
    }
}
