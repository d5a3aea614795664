/*
 * Renders the profile page as one composable that reads and writes the shared state object and its
 * preference store. The reminder switch, hour and AI consent are seeded once from stored
 * preferences into remembered local state. Each change is written back to the preferences before
 * reminders are rescheduled from the current workouts. Strava actions go through the state's
 * mutate and sync helpers. A coach question goes to askCoach, whose callback fills the local reply
 * and mode shown beneath it.
 */
package pl.evvaza

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ProfileScreen(state: AppState) {
    val context = LocalContext.current
    // remember reads the preferences only on first composition, so later changes to these keys
    // made elsewhere are not picked up while this screen stays composed.
    var reminders by remember { mutableStateOf(state.store.prefs.getBoolean("reminders", false)) }
    // The hour is kept as text so the field can hold partial or invalid input; it is parsed only
    // on save, and the default 18 starts as "18".
    var hour by remember { mutableStateOf(state.store.prefs.getInt("reminderHour", 18).toString()) }
    var question by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    // Reply and mode start empty, so the answer block stays hidden until askCoach calls back.
    var mode by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(state.store.prefs.getBoolean("aiConsent", false)) }
    // Runs after the system permission dialog: the switch follows the grant result rather than the
    // tap, so a denial stores false and shows a hint, and scheduleReminders is still called.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        reminders = granted
        state.store.prefs.edit().putBoolean("reminders", granted).apply()
        scheduleReminders(context, state.workouts)
        if (!granted) state.message = "Powiadomienia nie zostały włączone. Możesz przyznać uprawnienie w ustawieniach Androida."
    }

    Page("Twój profil", "TY WYZNACZASZ KIERUNEK") {
        Block {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(state.me.str("name"), size = 56)
                Column {
                    Text(state.me.str("name"), fontSize = 21.sp, fontWeight = FontWeight.Bold)
                    Text(state.me.str("email"), color = Muted, fontSize = 12.sp)
                }
            }
        }
        Section("Połącz swoje aktywności", "Twoje treningi w jednym miejscu")
        // Flags are read with optBoolean, so a missing key counts as false and the card shows
        // disconnected and unconfigured.
        val strava = state.connections.obj("strava")
        Block {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("Strava", color = Orange, fontSize = 23.sp, fontWeight = FontWeight.Bold)
                Badge(if (strava.optBoolean("connected")) "POŁĄCZONO" else "NIEPOŁĄCZONO", if (strava.optBoolean("connected")) Lime else Muted)
            }
            Text(
                if (strava.optBoolean("configured")) "Automatyczny import aktywności. Dane ze Stravy są prywatne i nie trafiają do rozmowy AI."
                else "Połączenie wymaga skonfigurowania aplikacji Strava na serwerze.",
                color = Muted, fontSize = 12.sp, lineHeight = 19.sp
            )
            if (strava.optBoolean("connected")) {
                val lastSync = strava.str("lastSync")
                // take(16) keeps the first 16 characters, which is the date through minutes of an
                // ISO-8601 timestamp, and the T separator becomes a space; a shorter string is
                // kept whole.
                if (lastSync.isNotEmpty()) Text("Ostatnia synchronizacja: ${lastSync.take(16).replace('T', ' ')} UTC", color = Muted, fontSize = 10.sp)
                Primary("Synchronizuj teraz", enabled = !state.busy, onClick = { syncStravaActivities(state) })
                // Disconnecting sends DELETE through mutate, and its success message says imported
                // data was removed.
                TextButton(
                    onClick = { state.mutate("/connections/strava", "DELETE", message = "Strava odłączona. Importowane dane usunięto.") },
                ) { Text("Odłącz Stravę") }
            } else {
                // Connecting needs the server-side configured flag and no request in flight.
                Primary("Połącz ze Stravą", enabled = strava.optBoolean("configured") && !state.busy, onClick = { connectStrava(state, context) })
            }
        }
        Block {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("GARMIN", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Badge("WYMAGA DOSTĘPU", Muted)
            }
            // The server's garmin message is used when present; otherwise the fixed fallback text
            // is shown.
            Text(state.connections.obj("garmin").str("message", "Integracja wymaga zatwierdzonego dostępu do Garmin Connect Developer Program."), color = Muted, fontSize = 12.sp, lineHeight = 19.sp)
            TextButton(
                onClick = { openUrl(context, "https://developer.garmin.com/gc-developer-program/activity-api/") },
            ) { Text("Dowiedz się więcej") }
        }
        // Unlike the sync-all button at the bottom, this button stays enabled while busy and
        // passes a success message to run.
        OutlinedButton(onClick = { state.run("Odświeżono połączenia") { refreshAppState(state) } }, modifier = Modifier.fillMaxWidth()) { Text("Odśwież połączenia") }
        Section("Twój rytm treningu")
        Block {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text("Przypomnienia", fontWeight = FontWeight.Bold)
                    Text("O konkretnych jednostkach w planie", color = Muted, fontSize = 11.sp)
                }
                // Turning on without the permission only launches the request, and the callback
                // then sets state and preferences; turning off, or on when the permission is held
                // or the Android version is older, updates them here directly.
                Switch(checked = reminders, onCheckedChange = { enabled ->
                    // From Android 13 on, notifications need a runtime permission first
                    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        reminders = enabled
                        state.store.prefs.edit().putBoolean("reminders", enabled).apply()
                        scheduleReminders(context, state.workouts)
                    }
                })
            }
            Field("Godzina przypomnienia · 0–23", hour, { hour = it })
            // Only a whole number in 0..23 is saved: "7" stores 7, while "24", "-1" or "7.5" only
            // set the error message and leave the stored hour unchanged.
            TextButton(
                onClick = {
                    val value = hour.toIntOrNull()
                    if (value == null || value !in 0..23) state.message = "Wybierz godzinę od 0 do 23."
                    else {
                        state.store.prefs.edit().putInt("reminderHour", value).apply()
                        // Rescheduling comes after the write, so scheduleReminders runs once the
                        // new hour is stored.
                        scheduleReminders(context, state.workouts)
                        state.message = "Godzina przypomnień zapisana."
                    }
                },
            ) { Text("Zapisz godzinę") }
            Text("Android może opóźnić powiadomienie przy oszczędzaniu baterii. Wymagane jest połączenie z API, żeby sprawdzić aktualny status jednostki.", color = Muted, fontSize = 11.sp, lineHeight = 18.sp)
        }
        Section("Porozmawiaj z trenerem", if (state.connections.optBoolean("ai")) "AI uwzględni Twój profil i cel" else "Dostępny tryb bazowy")
        Block {
            // The consent box is hidden without AI, but the stored consent value is still passed
            // to askCoach.
            if (state.connections.optBoolean("ai")) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each toggle is persisted at once, so consent survives restarts without a
                    // separate save.
                    Checkbox(consent, { consent = it; state.store.prefs.edit().putBoolean("aiConsent", it).apply() })
                    Text("Zgadzam się na wysłanie pytania i profilu treningowego do OpenAI.", Modifier.weight(1f), color = Muted, fontSize = 11.sp)
                }
            }
            Field("O co chcesz zapytać?", question, { question = it })
            // Enabled only for non-blank text while idle; the question is not cleared after
            // asking.
            Primary("Zapytaj trenera", question.isNotBlank() && !state.busy) {
                // The callback overwrites the previous reply and mode, so only the latest answer
                // is shown.
                askCoach(state, question, consent) { answer, answerMode ->
                    reply = answer
                    mode = answerMode
                }
            }
            if (reply.isNotEmpty()) {
                // Any mode other than exactly "ai" is labelled as the basic mode.
                Badge(if (mode == "ai") "ODPOWIEDŹ AI" else "TRYB BAZOWY")
                Text(reply, fontSize = 13.sp, lineHeight = 22.sp)
            }
        }
        Text("TrainLumo 0.1 · Serwer: ${state.store.baseUrl}", color = Muted, fontSize = 10.sp)
        // Refreshes everything with no success message, and is disabled while busy.
        TextButton(onClick = { state.run { refreshAppState(state) } }, enabled = !state.busy) { Text("Synchronizuj wszystko") }
    }
}
