// Stand-in for the IntelliJ Platform (not the real one): HttpConfigurable (no proxy: opens a plain HttpURLConnection).
package com.intellij.util.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

class HttpConfigurable {
    @Throws(IOException::class)
    fun openHttpConnection(location: String): HttpURLConnection = URI(location).toURL().openConnection() as HttpURLConnection

    companion object {
        private val INSTANCE = HttpConfigurable()

        @JvmStatic
        fun getInstance(): HttpConfigurable = INSTANCE
    }
}
