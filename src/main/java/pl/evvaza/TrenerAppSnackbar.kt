/*
 * Shows a pending message in a snackbar and clears it once the snackbar closes.
 */
package pl.evvaza

import androidx.compose.material3.SnackbarHostState

suspend fun showMessage(state: AppState, snackbar: SnackbarHostState) {
    if (state.message.isNotEmpty()) {
        snackbar.showSnackbar(state.message)
        state.message = ""
    }
}
