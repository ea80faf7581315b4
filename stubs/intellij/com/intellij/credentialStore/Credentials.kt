// Stand-in for the IntelliJ Platform (not the real one): CredentialAttributes and generateServiceName.
package com.intellij.credentialStore

class CredentialAttributes(
    val serviceName: String,
    val userName: String? = null,
    val requestor: Class<*>? = null,
    val isPasswordMemoryOnly: Boolean = false,
)

fun generateServiceName(subsystem: String, key: String): String = "IntelliJ Platform $subsystem — $key"
