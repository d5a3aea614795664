/*
 * A suspending entry point that delegates to the state's own refresh.
 */
package pl.evvaza

suspend fun refreshAppState(state: AppState) = state.refresh()
