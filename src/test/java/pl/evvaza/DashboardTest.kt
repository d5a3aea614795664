/*
 * UI tests for the home tab against a local test Server: each test first registers and logs in,
 * drives the dialogs by their labels, then checks both the screen and what the server stored. The
 * server's HTTP listener is stopped after every test.
 */
package pl.evvaza

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DashboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val server = Server()
    /**
     * Read fresh from prefs on each access, so it always reflects the current session.
     */
    val token get() = Store(rule.activity).token

    @Before fun login() { rule.login(server.url, "ola@example.pl", name = "Ola"); rule.idle() }
    @After fun stop() = server.http.stop(0)

    /**
     * Fields left at their defaults are typed as empty strings, while the date is typed only when
     * given, so the dialog's default of today otherwise stays.
     */
    fun addActivity(title: String, date: String? = null, minutes: String = "", distance: String = "") {
        rule.click("Dodaj aktywność")
        rule.type("Tytuł", title)
        date?.let { rule.type("Data (RRRR-MM-DD)", it) }
        rule.type("Czas (min)", minutes)
        rule.type("Dystans (km)", distance)
        rule.click("Zapisz")
    }

    @Test fun addsActivitiesThroughTheDialog() {
        // A comma decimal "2,5" must reach the server as 2.5 and show as 2.5 km, and the empty
        // minutes field must arrive as JSON null.
        addActivity("Wybieganie", distance = "2,5")
        rule.waitText("2.5 km", substring = true)
        addActivity("Rower", minutes = "45", distance = "20")
        rule.waitText("20 km · 45 min", substring = true)
        rule.waitText("Wybieganie")
        val sent = server.call(token, "/activities").list("activities").first { it.str("title") == "Wybieganie" }
        assertEquals(2.5, sent.getDouble("distance"), 0.0)
        assertTrue(sent.isNull("minutes"))
    }

    @Test fun aFailedSaveKeepsTheDialogOpenWithTheError() {
        // A date in the wrong format must show the error while the dialog title stays visible,
        // proving the dialog remained open.
        addActivity("Wybieganie", date = "15.12.2026")
        rule.waitText("Podaj datę w formacie rrrr-mm-dd.")
        rule.waitText("Nowa aktywność")
    }

    @Test fun plansForAnEventOnTheChosenDays() {
        rule.click("Imprezy")
        rule.click("Zaplanuj przygotowanie")
        rule.waitText("Bieg Nadwiślański")
        // Days are tapped out of order, yet the server must receive them as [1,3,5].
        for (day in listOf("Pt", "Pn", "Śr")) rule.click(day)
        rule.click("Zapisz plan")
        rule.waitText("Jednostki")
        val plan = server.call(token, "/plan").obj("plan")
        assertEquals("[1,3,5]", plan.getJSONArray("days").toString())
        assertEquals("1", plan.str("eventId"))
    }

    @Test fun refreshShowsWhatChangedOnTheServer() {
        // The activity is posted directly to the server, so it can appear in the app only after
        // the refresh.
        server.call(token, "/activities", "POST", json("title" to "Basen", "date" to "2026-12-01", "sport" to "Pływanie"))
        rule.click("Odśwież", icon = true)
        rule.waitText("Basen")
    }
}
