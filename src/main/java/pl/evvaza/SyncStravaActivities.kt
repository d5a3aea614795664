/*
 * Imports Strava activities through the server, reloads state, and reports how many were imported.
 */
package pl.evvaza

fun syncStravaActivities(state: AppState) = state.run {
    val result = api.call("/connections/strava/sync", "POST")
    refresh()
    // optInt yields 0 when "imported" is missing.
    message = "Pobrano ${result.optInt("imported")} aktywności ze Stravy."
}
