/*
 * Keeps the screen state as Compose observable values filled from server JSON, and routes all
 * server work through it. refresh fetches seven endpoints in parallel and assigns the fields only
 * after all of them have answered, then schedules reminders from the new workouts. run launches
 * one action at a time on the given scope, toggling busy and turning failures into a message.
 * mutate wraps one request plus a refresh in run, and clearSession empties every field.
 */
package pl.evvaza

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.work.WorkManager
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppState(val context: Context, val scope: CoroutineScope) {
    val store = Store(context)
    val api = Api(store)

    /**
     * A non-empty stored token counts as logged in at startup, before any request confirms it.
     */
    var loggedIn by mutableStateOf(store.token.isNotEmpty())
    var busy by mutableStateOf(false)
    var message by mutableStateOf("")
    var me by mutableStateOf(JSONObject())
    var events by mutableStateOf<List<JSONObject>>(emptyList())
    var plan by mutableStateOf(JSONObject())
    var workouts by mutableStateOf<List<JSONObject>>(emptyList())
    var progress by mutableStateOf(JSONObject())
    var activities by mutableStateOf<List<JSONObject>>(emptyList())
    var friends by mutableStateOf(JSONObject())
    var feed by mutableStateOf<List<JSONObject>>(emptyList())
    var connections by mutableStateOf(JSONObject())
    var sourcesConfigured by mutableStateOf(false)

    suspend fun refresh(): Unit = coroutineScope {
        // Zapytania są niezależne, więc pobieramy je równolegle; stan ustawiamy
        // dopiero, gdy wszystkie odpowiedzi są gotowe.
        val meReq = async { api.call("/me") }
        val eventsReq = async { api.call("/events") }
        val planReq = async { api.call("/plan") }
        val activitiesReq = async { api.call("/activities") }
        val friendsReq = async { api.call("/friends") }
        val feedReq = async { api.call("/feed") }
        val connectionsReq = async { api.call("/connections") }

        // If any request throws, coroutineScope cancels the others and rethrows, so no field below
        // is assigned and the previous state stays as it was.
        val me = meReq.await()
        val events = eventsReq.await()
        val plan = planReq.await()
        val activities = activitiesReq.await()
        val friends = friendsReq.await()
        val feed = feedReq.await()
        val connections = connectionsReq.await()

        this@AppState.me = me
        this@AppState.events = list(events, "events")
        // optBoolean yields false when the key is absent, so a response without it reads as not
        // configured.
        this@AppState.sourcesConfigured = events.optBoolean("sourcesConfigured")
        this@AppState.plan = obj(plan, "plan")
        this@AppState.workouts = list(plan, "workouts")
        this@AppState.progress = obj(plan, "progress")
        this@AppState.activities = list(activities, "activities")
        this@AppState.friends = friends
        this@AppState.feed = list(feed, "activities")
        this@AppState.connections = connections

        scheduleReminders(context, this@AppState.workouts)
    }

    fun run(success: String = "", block: suspend AppState.() -> Unit) {
        // A call made while another action is running is dropped, not queued.
        if (busy) return
        scope.launch {
            busy = true
            try {
                block()
                if (success.isNotEmpty()) message = success
            } catch (e: CancellationException) {
                // Anulowanie nie jest błędem i musi zostać przekazane dalej.
                throw e
            } catch (e: Exception) {
                // The loggedIn check means a 401 received while logged out clears nothing; only
                // the message is shown.
                if (e is ApiException && e.code == HttpURLConnection.HTTP_UNAUTHORIZED && loggedIn) clearSession()
                message = e.message ?: "Nie udało się połączyć. Sprawdź adres serwera."
            } finally {
                busy = false
            }
        }
    }

    fun clearSession() {
        store.token = ""
        loggedIn = false
        me = JSONObject()
        events = emptyList()
        plan = JSONObject()
        workouts = emptyList()
        progress = JSONObject()
        activities = emptyList()
        friends = JSONObject()
        feed = emptyList()
        connections = JSONObject()
        // Removes work tagged "training" and resets the stored AI consent, so the next session
        // starts without either.
        WorkManager.getInstance(context).cancelAllWorkByTag("training")
        store.prefs.edit().putBoolean("aiConsent", false).apply()
    }

    /**
     * refresh runs only after the request succeeds, and the message appears only if both succeed;
     * a failing request leaves the state untouched.
     */
    fun mutate(path: String, method: String = "POST", body: JSONObject? = null, message: String = "Zapisano") = run(message) { api.call(path, method, body); refresh() }

}
