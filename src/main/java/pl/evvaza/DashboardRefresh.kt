/*
 * Passes a dashboard refresh straight to the shared state's refresh.
 */
package pl.evvaza

suspend fun refreshDashboard(state: AppState) {
    state.refresh()
}
