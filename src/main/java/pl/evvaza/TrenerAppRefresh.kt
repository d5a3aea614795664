/*
 * Refreshes the shared state only while a user is logged in.
 */
package pl.evvaza

suspend fun refreshIfLoggedIn(state: AppState) { if (state.loggedIn) state.run { state.refresh() } }
