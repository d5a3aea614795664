/*
 * Posts a single reminder notification for the workout named by the workoutId input, fetching the
 * current plan to find it.
 */
package pl.evvaza

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

// Checks the workout's current status over the API and notifies only while it is still planned.
class TrainingReminder(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val id = inputData.getString("workoutId")
        // A connection failure (IOException) asks WorkManager to retry later, while a server error
        // status ends the work as failed.
        val workout = try {
            // The whole plan is fetched and searched by id; a missing workoutId input matches no
            // workout and ends the work as a success.
            list(Api(Store(applicationContext)).call("/plan"), "workouts").firstOrNull { str(it, "id") == id }
        } catch (e: IOException) {
            return Result.retry()
        } catch (e: ApiException) {
            return Result.failure()
        }
        if (workout == null || str(workout, "status") != "planned") return Result.success()
        val manager = applicationContext.getSystemService(NotificationManager::class.java)!!
        // Recreating an existing channel does not add a duplicate, so it runs on every posting.
        manager.createNotificationChannel(NotificationChannel("training", "Przypomnienia o treningu", NotificationManager.IMPORTANCE_DEFAULT))
        // The notification id is the hash of the workout id, so another run for the same workout
        // replaces its earlier notification instead of adding a second one.
        manager.notify(id.hashCode(), Notification.Builder(applicationContext, "training").setSmallIcon(R.drawable.ic_logo)
            .setContentTitle(str(workout, "title")).setContentText("Trening na ${prettyDate(str(workout, "date"))}").setAutoCancel(true).build())
        return Result.success()
    }
}
