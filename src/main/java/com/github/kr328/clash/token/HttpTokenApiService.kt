/*
 * Runs one blocking HTTP GET on the IO dispatcher and turns the outcome into a TokenApiResponse.
 * Any status the server returns becomes Http with its body text. An IOException, including a
 * malformed URL, becomes NetworkFailure.
 */
package com.github.kr328.clash.token

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class HttpTokenApiService {

    suspend fun request(url: String): TokenApiResponse = withContext(Dispatchers.IO) {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "text/plain, application/json")
            connection.setRequestProperty("Connection", "close")
            // A 3xx is returned as is, with its status and its error-stream body.
            connection.instanceFollowRedirects = false
            val statusCode = connection.responseCode
            // Non-2xx responses deliver their body on the error stream
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            // errorStream may be null, and then the body is empty instead of an error.
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            TokenApiResponse.Http(statusCode = statusCode, body = body)
        } catch (error: IOException) {
            TokenApiResponse.NetworkFailure(exception = error)
        } finally {
            // Runs on success and on failure alike.
            connection?.disconnect()
        }
    }
}
