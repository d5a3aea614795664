/*
 * Logs out on the server, then clears the local session.
 */
package pl.evvaza

suspend fun logout(state: AppState) {
    try {
        state.api.call("/auth/logout", "POST")
    } finally {
        // Runs even when the logout request throws, so the local session is dropped either way.
        state.clearSession()
    }
}
