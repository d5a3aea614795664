/*
 * Asks the server for a Strava connection URL and opens it.
 */
package pl.evvaza

import android.content.Context

fun connectStrava(state: AppState, context: Context) = state.run {
    openUrl(context, str(api.call("/connections/strava", "POST"), "url"))
}
