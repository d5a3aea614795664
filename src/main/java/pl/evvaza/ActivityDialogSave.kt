/*
 * Posts the activity dialog's fields to the activities endpoint, then refreshes the shared state
 * and closes the dialog, in that order.
 */
package pl.evvaza

import androidx.compose.runtime.MutableState

suspend fun saveActivity(state: AppState, onDismiss: () -> Unit, titleState: MutableState<String>, dateState: MutableState<String>, sportState: MutableState<String>, minutesState: MutableState<String>, distanceState: MutableState<String>, isPrivateState: MutableState<Boolean>) {
    // Number fields that fail to parse are sent as null; distance swaps a comma for a dot first,
    // so "5,2" becomes 5.2.
    state.api.call(
        "/activities", "POST", json(
            "title" to titleState.value,
            "date" to dateState.value,
            "sport" to sportState.value,
            "minutes" to minutesState.value.toDoubleOrNull(),
            "distance" to distanceState.value.replace(',', '.').toDoubleOrNull(),
            "private" to isPrivateState.value
        )
    )
    state.refresh()
    onDismiss()
}
