/*
 * Sends one JSON request per call to the stored server on the IO dispatcher and returns the parsed
 * reply. The base URL and token are read from Store on every call, so a change to either applies
 * to the next request without rebuilding Api.
 */
package pl.evvaza

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ApiException(val code: Int, message: String) : Exception(message)

class Api(private val store: Store) {
    // The server's {"error"} text becomes the message and its status the code.
    suspend fun call(path: String, method: String = "GET", body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed from the base, so a base ending in '/' and a path such as
        // /plan still join with a single slash.
        val c = URL(store.baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (store.token.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer ${store.token}")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = c.responseCode
        // Status 400 and above reads the error stream; a missing stream or a blank body becomes an
        // empty object instead of a parse failure.
        val text = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        val result = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (code >= 400) throw ApiException(code, result.str("error", "Błąd serwera ($code)."))
        result
    }
}
