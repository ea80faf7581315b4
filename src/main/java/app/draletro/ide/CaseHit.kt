package app.draletro.ide

/** Кандидат из поиска тест-кейсов. */
data class CaseHit(val id: Long, val name: String, val folderName: String, val automationStatus: String?)
