/*
 * Turns planned workouts into delayed WorkManager jobs, reading the on/off switch and the hour
 * from Store preferences.
 */
package pl.evvaza

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import org.json.JSONObject

// Replaces all pending reminders with one per planned workout, due at the configured hour on its date.
fun scheduleReminders(context: Context, workouts: List<JSONObject>) {
    val store = Store(context)
    val manager = WorkManager.getInstance(context)
    // Cancelling before the enabled check means switching reminders off also removes jobs that are
    // already queued.
    manager.cancelAllWorkByTag("training")
    if (!store.prefs.getBoolean("reminders", false)) return
    // With no saved hour the reminder fires at 18:00.
    val hour = store.prefs.getInt("reminderHour", 18)
    workouts.filter { str(it, "status") == "planned" }.forEach { workout ->
        val date = LocalDate.parse(str(workout, "date"))
        val due = ZonedDateTime.of(date, LocalTime.of(hour, 0), ZoneId.systemDefault())
        // For example, a workout today at hour 18 checked at 17:30 gives 1,800,000 ms.
        val delay = due.toInstant().toEpochMilli() - System.currentTimeMillis()
        // Skips reminder times already past, including today's workouts after the hour.
        if (delay > 0) {
            // The per-workout unique name with REPLACE stops duplicates, and the tag lets the
            // cancel above remove them all.
            manager.enqueueUniqueWork(
                "training-${str(workout, "id")}", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<TrainingReminder>()
                    .setInputData(workDataOf("workoutId" to str(workout, "id")))
                    .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                    .setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    )
                    .addTag("training").build()
            )
        }
    }
}
