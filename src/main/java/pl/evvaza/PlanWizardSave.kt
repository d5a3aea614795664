/*
 * Sends the plan wizard's answers as one plan request, then refreshes the shared state and calls
 * onSaved.
 */
package pl.evvaza

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

suspend fun savePlan(state: AppState, event: JSONObject?, onSaved: () -> Unit, sportState: MutableState<String>, goalState: MutableState<String>, dateState: MutableState<String>, resultsState: MutableState<String>, recordsState: MutableState<String>, minutesState: MutableState<String>, limitationsState: MutableState<String>, daysState: MutableState<Set<Int>>) {
    // Weekly minutes that are not a whole number, such as "90.5", become null. The days set is
    // sent sorted, so {5, 1, 3} goes as [1, 3, 5]. The event id is null when there is no event.
    state.api.call(
        "/plan", "POST", json(
            "sport" to sportState.value,
            "goal" to goalState.value,
            "targetDate" to dateState.value,
            "currentResults" to resultsState.value,
            "records" to recordsState.value,
            "weeklyMinutes" to minutesState.value.toIntOrNull(),
            "limitations" to limitationsState.value,
            "days" to JSONArray(daysState.value.sorted()),
            "eventId" to event?.str("id")
        )
    )
    state.refresh()
    onSaved()
}
