package app.draletro.ide

/** По умолчанию [needsSettings] = true при статусе 401. */
class DoqaApiException(val status: Int, message: String, val needsSettings: Boolean = status == 401) : RuntimeException(message)
