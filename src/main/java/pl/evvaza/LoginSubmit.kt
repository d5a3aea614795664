/*
 * Checks the server address, saves it as the base URL, then sends the credentials to the register
 * or login endpoint. It keeps the returned token and user.
 */
package pl.evvaza

import android.net.Uri
import androidx.compose.runtime.MutableState

suspend fun submitLogin(state: AppState, serverState: MutableState<String>, registerState: MutableState<Boolean>, emailState: MutableState<String>, passwordState: MutableState<String>, nameState: MutableState<String>) {
    // The same trimmed text is parsed here and saved below, so spaces around the address never
    // reach the base URL.
    val serverUri = Uri.parse(serverState.value.trim())
    // Plain http is accepted only in debug builds.
    require(serverUri.host != null && (serverUri.scheme == "https" || BuildConfig.DEBUG && serverUri.scheme == "http")) { "Podaj prawidłowy adres serwera HTTPS." }
    state.store.baseUrl = serverState.value.trim()
    val endpoint = if (registerState.value) "/auth/register" else "/auth/login"
    // The name is sent on login as well as on registration.
    val response = state.api.call(endpoint, "POST", json("email" to emailState.value, "password" to passwordState.value, "name" to nameState.value))
    state.store.token = response.str("token")
    state.me = response.obj("user")
    // The logged-in flag is set only after the token and user are stored.
    state.loggedIn = true
}
