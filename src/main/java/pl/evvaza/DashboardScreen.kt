/*
 * Draws the logged-in home tab, the new-activity dialog and the plan wizard, all reading from and
 * acting through the shared AppState. Each form keeps its inputs in remembered MutableState
 * holders and passes those holders, not their values, to a save function run by state.run, so the
 * save sees whatever was typed at the moment of the tap. Every button that starts a request is
 * disabled while state.busy is true. The wizard opens either blank or seeded from an event object
 * whose sport, name and date prefill the form.
 */
package pl.evvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import org.json.JSONObject

/**
 * Choices shared by the activity dialog and the plan wizard; the first entry is the default
 * selection in the dialog, and in the wizard when no event is given.
 */
val sports = listOf("Bieganie", "Kolarstwo", "Pływanie")

@Composable
fun DashboardScreen(state: AppState, onActivity: () -> Unit, onPlan: () -> Unit) {
    // Both toolbar actions go through state.run and are disabled while a request is busy.
    Page("Cześć, ${state.me.str("name")}", "TWÓJ PLAN", {
        IconButton({ state.run { refreshDashboard(state) } }, enabled = !state.busy) { Icon(Icons.Outlined.Sync, "Odśwież") }
        IconButton({ state.run { logout(state) } }, enabled = !state.busy) { Icon(Icons.AutoMirrored.Outlined.Logout, "Wyloguj") }
    }) {
        // A plan object with no keys counts as no plan, so the placeholder appears for an empty
        // object and not only for a missing one.
        if (state.plan.length() == 0) Empty("Nie masz jeszcze planu", "Ułóż plan pod swój cel albo wybierz start w zakładce Imprezy.")
        else Block {
            Text(state.plan.str("goal"), fontSize = 21.sp, fontWeight = FontWeight.Bold)
            Text("${state.plan.str("sport")} · cel ${prettyDate(state.plan.str("targetDate"))}", color = Muted, fontSize = 12.sp)
            // The integer percent is divided by 100 for the indicator's fraction, e.g. 40 becomes
            // 0.4; a missing key reads as 0 and shows an empty bar.
            LinearProgressIndicator({ state.progress.optInt("percent") / 100f }, Modifier.fillMaxWidth(), color = Lime)
            Text("Wykonano ${state.progress.optInt("done")} z ${state.progress.optInt("total")} jednostek (${state.progress.optInt("percent")}%)", color = Muted, fontSize = 12.sp)
        }
        Primary("Dodaj aktywność", !state.busy, onActivity)
        OutlinedButton(onPlan, Modifier.fillMaxWidth()) { Text("Ułóż nowy plan") }
        // The header appears only when workouts exist; the loop below draws nothing for an empty
        // list, so no empty state is needed here.
        if (state.workouts.isNotEmpty()) Section("Jednostki")
        state.workouts.forEach { w ->
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                Text(prettyDate(w.str("date")), color = Muted, fontSize = 12.sp)
                Text(w.str("title"), Modifier.weight(1f), fontSize = 13.sp)
                // Only the status "done" gets the lime done badge; any other value, including a
                // missing one, shows the blue planned badge.
                Badge(if (w.str("status") == "done") "ZROBIONE" else "W PLANIE", if (w.str("status") == "done") Lime else Blue)
            }
        }
        // Unlike the workouts header, this one always shows, and the empty block below fills it
        // when there are no activities.
        Section("Twoje aktywności")
        if (state.activities.isEmpty()) Empty("Brak aktywności", "Dodaj pierwszy trening albo zsynchronizuj Stravę.")
        state.activities.forEach { a ->
            Block {
                Text(a.str("title"), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Empty distance or minutes become null and listOfNotNull drops them, so distance
                // "20" and minutes "45" give "date · sport · 20 km · 45 min" while blank fields
                // leave no stray separators. Minutes are re-read with optInt, so a stored 45.0
                // prints as 45.
                Text(listOfNotNull(prettyDate(a.str("date")), a.str("sport"), a.str("distance").ifEmpty { null }?.let { "$it km" }, a.str("minutes").ifEmpty { null }?.let { "${a.optInt("minutes")} min" }).joinToString(" · "), color = Muted, fontSize = 12.sp)
            }
        }
    }
}

@Composable
fun ActivityDialog(state: AppState, onDismiss: () -> Unit) {
    val title = remember { mutableStateOf("") }
    // Starts as today's date in the yyyy-MM-dd form that LocalDate.toString produces.
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val sport = remember { mutableStateOf(sports[0]) }
    val minutes = remember { mutableStateOf("") }
    val distance = remember { mutableStateOf("") }
    val private = remember { mutableStateOf(false) }
    // Confirming does not close the dialog by itself; onDismiss is handed to saveActivity, and the
    // tests show a failed save keeps the dialog open with its fields and the error.
    AlertDialog(onDismiss, {
        TextButton({ state.run("Aktywność zapisana") { saveActivity(state, onDismiss, title, date, sport, minutes, distance, private) } }, enabled = !state.busy) { Text("Zapisz") }
    }, dismissButton = { TextButton(onDismiss) { Text("Anuluj") } }, title = { Text("Nowa aktywność") }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Field("Tytuł", title.value) { title.value = it }
            Field("Data (RRRR-MM-DD)", date.value) { date.value = it }
            Chips(sports, sport)
            Field("Czas (min)", minutes.value) { minutes.value = it }
            Field("Dystans (km)", distance.value) { distance.value = it }
            Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(private.value, { private.value = it }); Text("Tylko dla mnie", fontSize = 13.sp) }
        }
    })
}

/**
 * Single-choice chip row: a tap writes the chip's label into selected, and a chip shows as
 * selected only when its label equals the current value, so a value matching no option leaves
 * every chip unselected.
 */
@Composable
fun Chips(options: List<String>, selected: MutableState<String>) = FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    options.forEach { s -> FilterChip(selected.value == s, { selected.value = s }, label = { Text(s, fontSize = 11.sp) }) }
}

/**
 * When event is non-null its fields prefill the form, the subtitle switches to event preparation,
 * and the same event is passed on to savePlan.
 */
@Composable
fun PlanWizard(state: AppState, event: JSONObject?, onClose: () -> Unit) {
    // str returns an empty string rather than null for a missing key, so the sports[0] fallback
    // applies only when event itself is null; an event without a sport starts with no chip
    // selected.
    val sport = remember { mutableStateOf(event?.str("sport") ?: sports[0]) }
    val goal = remember { mutableStateOf(event?.str("name").orEmpty()) }
    val date = remember { mutableStateOf(event?.str("date").orEmpty()) }
    val results = remember { mutableStateOf("") }
    val records = remember { mutableStateOf("") }
    val minutes = remember { mutableStateOf("") }
    val limitations = remember { mutableStateOf("") }
    // Training days are held as 1-based weekday numbers, Monday = 1 through Sunday = 7, which is
    // the chip index plus one.
    val days = remember { mutableStateOf(setOf<Int>()) }
    Page("Nowy plan", if (event == null) "TWÓJ CEL" else "PRZYGOTOWANIE DO STARTU", { IconButton(onClose) { Icon(Icons.Outlined.Close, "Zamknij") } }) {
        Block {
            Chips(sports, sport)
            Field("Cel", goal.value) { goal.value = it }
            Field("Data docelowa (RRRR-MM-DD)", date.value) { date.value = it }
            Field("Obecne wyniki", results.value) { results.value = it }
            Field("Rekordy", records.value) { records.value = it }
            Field("Minuty tygodniowo", minutes.value) { minutes.value = it }
            Field("Ograniczenia", limitations.value) { limitations.value = it }
            Text("Dni treningowe", color = Muted, fontSize = 12.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("Pn", "Wt", "Śr", "Cz", "Pt", "Sb", "Nd").forEachIndexed { i, d ->
                    FilterChip(i + 1 in days.value, { days.value = if (i + 1 in days.value) days.value - (i + 1) else days.value + (i + 1) }, label = { Text(d) })
                }
            }
        }
        Primary("Zapisz plan", !state.busy) {
            state.run("Plan gotowy") { savePlan(state, event, onClose, sport, goal, date, results, records, minutes, limitations, days) }
        }
    }
}
