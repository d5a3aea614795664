/*
 * Compose test helpers that find nodes by their visible Polish labels and fill or press them, plus
 * a Server wrapper that starts the in-memory backend for each test. login is built from type and
 * click and is given Server.url as the address. Server.call reaches the same backend over plain
 * HTTP with another user's token, without going through the UI.
 */
package pl.evvaza

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import stubs.startBackend

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
/**
 * onNodeWithText expects exactly one match, so this fails when the label is missing or shown
 * twice.
 */
fun ComposeTestRule.type(label: String, value: String) { onNodeWithText(label).performTextReplacement(value) }
// Waits on the dashboard until the running call (a refresh, say) has ended.
fun ComposeTestRule.idle() = waitUntil(30_000) { onAllNodes(hasContentDescription("Odśwież") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }

// Clicks (by its action, so off screen or under a snackbar too) the first enabled node with this text, or with this description when it is an icon.
fun ComposeTestRule.click(text: String, icon: Boolean = false) {
    // Leaving out nodes with a set-text action skips text fields whose content or label matches,
    // so the click lands on a button or similar node rather than an input.
    val node = (if (icon) hasContentDescription(text) else hasText(text) and !hasSetTextAction()) and isEnabled()
    waitUntil(20_000) { onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(node).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/**
 * register defaults to whether a name was given: with name = "Ala" it creates the account, and
 * without a name it logs in with the default password that Server.register also uses.
 */
fun ComposeTestRule.login(server: String, email: String, password: String = "tajne123", name: String = "", register: Boolean = name.isNotEmpty()) {
    type("Adres serwera", server)
    type("E-mail", email)
    type("Hasło", password)
    if (register) { click("Nowe konto"); type("Imię", name) }
    click(if (register) "Załóż konto" else "Zaloguj się")
}

// The backend stand-in on a free port for one test, and a plain client for what other users do.
class Server(strava: Boolean = false, ai: Boolean = false) {
    /**
     * startBackend's default port 0 lets the OS pick a free port, which url then reads back from
     * the bound address; the Strava file path is relative to the working directory.
     */
    val http = startBackend(strava = if (strava) File("stubs/strava.json") else null, ai = ai)
    val url = "http://127.0.0.1:${http.address.port}/api"

    fun call(token: String, path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
        // Error statuses read the error stream, so a 404 returns its {"error": ...} body instead
        // of throwing; every response body must parse as a JSON object.
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    fun register(email: String, name: String) = call("", "/auth/register", "POST", json("email" to email, "password" to "tajne123", "name" to name))
}
