// Stand-in for the IntelliJ Platform (not the real one): HttpRequests, making real HTTP calls with HttpURLConnection.
package com.intellij.util.io

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection

object HttpRequests {
    @JvmStatic
    fun request(url: String): RequestBuilder = Builder(url, null, null)

    @JvmStatic
    fun post(url: String, contentType: String?): RequestBuilder = Builder(url, "POST", contentType)

    fun interface ConnectionTuner {
        @Throws(IOException::class)
        fun tune(connection: URLConnection)
    }

    interface Request {
        @Throws(IOException::class)
        fun write(data: String)

        @Throws(IOException::class)
        fun readString(): String
    }

    fun interface RequestProcessor<T> {
        @Throws(IOException::class)
        fun process(request: Request): T
    }

    abstract class RequestBuilder {
        abstract fun tuner(tuner: ConnectionTuner?): RequestBuilder

        @Throws(IOException::class)
        abstract fun <T> connect(processor: RequestProcessor<T>): T

        @Throws(IOException::class)
        fun readString(): String = connect { it.readString() }
    }

    open class HttpStatusException(message: String, val statusCode: Int, val url: String) : IOException(message)

    private class Builder(val url: String, val method: String?, val contentType: String?) : RequestBuilder() {
        private var tuner: ConnectionTuner? = null

        override fun tuner(tuner: ConnectionTuner?): RequestBuilder = apply { this.tuner = tuner }

        /**
         * Applies only the timeouts, method, content type and tuner to a plain HttpURLConnection;
         * the platform also sets up proxy settings and a user agent.
         */
        override fun <T> connect(processor: RequestProcessor<T>): T {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 60_000
            if (method != null) connection.requestMethod = method
            if (contentType != null) connection.setRequestProperty("Content-Type", contentType)
            tuner?.tune(connection)
            try {
                return processor.process(object : Request {
                    override fun write(data: String) {
                        connection.doOutput = true
                        connection.outputStream.use { it.write(data.toByteArray(Charsets.UTF_8)) }
                    }

                    override fun readString(): String {
                        val code = connection.responseCode
                        if (code >= 400) {
                            connection.errorStream?.close()
                            throw HttpStatusException("Request failed with status code $code", code, url)
                        }
                        // Always decodes as UTF-8, whereas the platform takes the charset from the
                        // response's Content-Type.
                        return connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                    }
                })
            } finally {
                connection.disconnect()
            }
        }
    }
}
