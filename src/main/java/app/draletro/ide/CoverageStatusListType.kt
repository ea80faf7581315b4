package app.draletro.ide

import com.google.gson.reflect.TypeToken

/** TypeToken для списка [CoverageStatus]. */
class CoverageStatusListType internal constructor() : TypeToken<List<CoverageStatus>>()
