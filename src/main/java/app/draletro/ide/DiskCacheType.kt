/*
 * Captures the DiskCache type as a Gson TypeToken for reading JSON.
 */
package app.draletro.ide

import com.google.gson.reflect.TypeToken

internal class DiskCacheType internal constructor() :
    TypeToken<DoqaCoverageService.DiskCache>()
