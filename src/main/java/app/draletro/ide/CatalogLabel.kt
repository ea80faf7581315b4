package app.draletro.ide

/** Каталоговая метка (name + опциональный kind). */
data class CatalogLabel(val name: String = "", val kind: String? = null)
