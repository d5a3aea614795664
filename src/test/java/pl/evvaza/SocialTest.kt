/*
 * UI tests for friends, the activity feed, event statuses, the linked external account and the
 * coach, against a test Server started with both optional features on. A second user is registered
 * at construction so the tests can act as that user through direct server calls while the app is
 * signed in as the first user. refresh() returns to the home tab, taps its refresh button, waits,
 * then goes back to the wanted tab, since the refresh button it uses sits on the home tab.
 */
package pl.evvaza

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SocialTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Both feature flags are on, so the linking and coach tests have server endpoints to reach.
     */
    val server = Server(strava = true, ai = true)
    val store get() = Store(rule.activity)
    val ala = server.register("ala@example.pl", "Ala").str("token")

    @After fun stop() = server.http.stop(0)

    fun login() { rule.login(server.url, "ola@example.pl", name = "Ola"); rule.idle() }
    fun refresh(tab: String) { rule.click("Start"); rule.click("Odśwież", icon = true); rule.idle(); rule.click(tab) }
    /**
     * Waits up to 20 seconds until no node shows the text, since waitText can only wait for text
     * to appear.
     */
    fun gone(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun invitesAcceptsRejectsAndRemovesFriends() {
        login()
        rule.click("Ekipa"); rule.click("Znajomi"); rule.click("Zaproś znajomego")
        rule.type("Adres e-mail znajomego", "ala@example.pl")
        rule.click("Zaproś")
        // An invitation by e-mail must show as pending until the invited user accepts it.
        rule.waitText("Zaproszenie oczekuje: Ala")
        // The invited user accepts with a PUT to /friends/ followed by the app user's id, read
        // from /me.
        server.call(ala, "/friends/${server.call(store.token, "/me").str("id")}", "PUT")
        // A third user sends an incoming invitation, which is rejected in the app below.
        server.call(server.register("ewa@example.pl", "Ewa").str("token"), "/friends", "POST", json("email" to "ola@example.pl"))
        refresh("Ekipa"); rule.click("Znajomi")
        rule.waitText("Ala")
        // Acceptance must be mutual: the second user's friend list holds exactly the app user.
        assertEquals("Ola", server.call(ala, "/friends").list("friends").single().str("name"))
        rule.click("Odrzuć")
        gone("Ewa chce dołączyć do znajomych")
        // Removing the only friend must bring back the empty state.
        rule.click("Usuń")
        rule.waitText("Zbuduj swoją ekipę")
    }

    @Test fun kudosAndCommentsOnTheFeed() {
        login()
        server.call(ala, "/friends", "POST", json("email" to "ola@example.pl"))
        server.call(store.token, "/friends/${server.call(ala, "/me").str("id")}", "PUT")
        // Once the two are friends, an activity posted by the second user appears in the app
        // user's feed.
        server.call(ala, "/activities", "POST", json("title" to "Długie wybieganie", "date" to "2026-12-13", "sport" to "Bieganie", "distance" to 18))
        refresh("Ekipa")
        // A first tap gives a kudos (0 to 1) and a second takes it back (1 to 0); the labels begin
        // with a space.
        rule.click(" 0 kudos"); rule.click(" 1 kudos"); rule.waitText(" 0 kudos")
        rule.click(" 0")
        // Sending stays disabled while the comment is empty.
        rule.onNodeWithText("Wyślij").assertIsNotEnabled()
        rule.type("Napisz komentarz", "Brawo!")
        rule.click("Wyślij")
        rule.waitText("Ola: Brawo!")
        // After sending, no editable field still holds the text, so the input must have been
        // cleared.
        assertTrue(rule.onAllNodes(hasSetTextAction() and hasText("Brawo!")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun statusChipsMyStartsAndSearch() {
        login()
        rule.click("Imprezy")
        // Choosing one status and then the other must leave only the second, and the starts filter
        // then shows one event.
        rule.click("Rozważam"); rule.click("Jestem zapisany/a")
        rule.click("Moje starty")
        rule.waitText("1 imprez", substring = true)
        assertEquals("registered", server.call(store.token, "/events").list("events")[0].str("status"))
        // Tapping the selected status again must clear it, emptying the filtered list.
        rule.click("Jestem zapisany/a")
        rule.waitText("0 imprez", substring = true)
        rule.click("Moje starty")
        // With the filter off, a search query must narrow the list to exactly one event.
        rule.type("Szukaj miejscowości lub imprezy", "ŃSKIkrak")
        rule.waitText("1 imprez", substring = true)
        rule.waitText("Bieg Nadwiślański")
    }

    @Test fun connectsSyncsAndDisconnectsStrava() {
        login()
        rule.click("Profil"); rule.click("Połącz ze Stravą")
        var opened: Intent? = null
        // Captures the intent the connect button starts, then requests its URL directly as a
        // browser would, before the status refresh shows the account connected.
        rule.waitUntil { shadowOf(rule.activity).nextStartedActivity?.also { opened = it } != null }
        URL(opened!!.dataString).readText()
        rule.click("Odśwież połączenia"); rule.waitText("POŁĄCZONO")
        // A sync must import three activities into the feed, and disconnecting must delete them,
        // leaving the empty state.
        rule.click("Synchronizuj teraz"); rule.waitText("Pobrano 3 aktywności ze Stravy.")
        rule.click("Start"); rule.waitText("Poranny bieg")
        rule.click("Profil"); rule.click("Odłącz Stravę"); rule.waitText("Strava odłączona. Importowane dane usunięto."); rule.waitText("NIEPOŁĄCZONO")
        rule.click("Start"); rule.waitText("Brak aktywności")
    }

    @Test fun theCoachAnswersInTheModeTheServerGives() {
        login()
        rule.click("Profil")
        rule.type("O co chcesz zapytać?", "Jak się przygotować?")
        // The first answer comes in base mode; after the last toggle on the screen is switched on,
        // the answer comes in AI mode.
        rule.click("Zapytaj trenera"); rule.waitText("TRYB BAZOWY")
        rule.onAllNodes(isToggleable()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        rule.click("Zapytaj trenera"); rule.waitText("ODPOWIEDŹ AI")
        rule.click("Start"); rule.click("Wyloguj", icon = true); rule.waitText("Zaloguj się")
        // Read with a default of true, so the assertion passes only if logout stored false.
        assertFalse(store.prefs.getBoolean("aiConsent", true))
    }
}
