/*
 * Tests reminder scheduling and the TrainingReminder worker under Robolectric. training() counts
 * unfinished WorkManager jobs tagged "training", which the assertions treat as the number of
 * pending reminders. The user is registered when the test class is built, and plan() creates
 * through the API a running plan ending three days from today with every weekday selected, so the
 * planned workouts depend on the current date.
 */
package pl.evvaza

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReminderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val server = Server()
    val context get() = rule.activity.application
    /**
     * Registered at construction, so every test can call the API as this user before the app logs
     * in.
     */
    val token = server.register("ola@example.pl", "Ola").str("token")
    val today: LocalDate = LocalDate.now()

    @After fun stop() = server.http.stop(0)

    fun training() = WorkManager.getInstance(context).getWorkInfosByTag("training").get().count { !it.state.isFinished }
    fun plan() = server.call(token, "/plan", "POST", json("sport" to "Bieganie", "targetDate" to "${today.plusDays(3)}", "days" to org.json.JSONArray((1..7).toList()))).list("workouts")
    /**
     * Takes the first toggleable node on the screen, which the tests use as the reminders switch.
     */
    fun switch() = rule.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    @Test fun remindersFollowTheSwitchRefreshAndLogout() {
        val workouts = plan()
        // The notification permission is granted before the switch is turned on.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        rule.login(server.url, "ola@example.pl"); rule.idle()
        rule.click("Profil"); switch()
        // Switching on schedules 3 pending reminders and switching off cancels them all; after an
        // activity is logged on the first workout's date and the dashboard refreshed, one is
        // dropped leaving 2, and logout cancels the rest.
        assertEquals(3, training())
        switch()
        assertEquals(0, training())
        switch()
        server.call(token, "/activities", "POST", json("title" to "Bieg", "date" to workouts[0].str("date"), "sport" to "Bieganie"))
        rule.click("Start"); rule.click("Odśwież", icon = true); rule.idle()
        assertEquals(2, training())
        rule.click("Wyloguj", icon = true); rule.waitText("Zaloguj się")
        assertEquals(0, training())
    }

    @Test fun pastWorkoutsGetNoReminder() {
        // The reminders preference is set directly so scheduleReminders can be called without the
        // UI; of the two planned workouts only tomorrow's is scheduled and yesterday's is skipped.
        Store(context).prefs.edit().putBoolean("reminders", true).apply()
        scheduleReminders(context, listOf(json("id" to "1", "date" to "${today.minusDays(1)}", "status" to "planned"), json("id" to "2", "date" to "${today.plusDays(1)}", "status" to "planned")))
        assertEquals(1, training())
    }

    @Test fun anHourOutsideTheDayIsRefused() {
        rule.login(server.url, "ola@example.pl"); rule.idle()
        rule.click("Profil")
        // Hour 24 must be refused with a message, leaving no reminderHour key in prefs.
        rule.type("Godzina przypomnienia · 0–23", "24")
        rule.click("Zapisz godzinę")
        rule.waitText("Wybierz godzinę od 0 do 23.")
        assertFalse(Store(context).prefs.contains("reminderHour"))
    }

    @Test fun theWorkerNotifiesOnlyWhileTheWorkoutIsPlanned() {
        // The worker builds its own Store, so the base URL and token are written into prefs before
        // it runs.
        Store(context).apply { baseUrl = server.url; this.token = this@ReminderTest.token }
        val workouts = plan()
        // An activity on the second workout's date means only the first workout stays planned.
        server.call(token, "/activities", "POST", json("title" to "Bieg", "date" to workouts[1].str("date"), "sport" to "Bieganie"))
        fun remind(id: String) = runBlocking { TestListenableWorkerBuilder<TrainingReminder>(context).setInputData(workDataOf("workoutId" to id)).build().doWork() }
        // Both runs report success, yet only the first posts a notification, as the title list
        // below checks.
        for (w in workouts.take(2)) assertEquals(Result.success(), remind(w.str("id")))
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf(workouts[0].str("title")), posted.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // With the server stopped the connection fails with IOException, and the worker must ask
        // for a retry.
        server.http.stop(0)
        assertEquals(Result.retry(), remind(workouts[0].str("id")))
    }
}
