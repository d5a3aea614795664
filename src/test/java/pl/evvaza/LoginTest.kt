/*
 * UI tests for signing in, registering and ending sessions against a local test Server, which is
 * stopped after each test. They check both the visible screen and the values kept in Store.
 */
package pl.evvaza

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val server = Server()
    val store get() = Store(rule.activity)

    @After fun stop() = server.http.stop(0)

    @Test fun startsOnTheLoginScreen() {
        rule.waitText("Zaloguj się")
        // With nothing stored, the server field shows the build's default API URL.
        rule.waitText(BuildConfig.DEFAULT_API_URL)
    }

    @Test fun refusesABadServerAddressAndKeepsTheStoredOne() {
        // An address that is not HTTPS must be refused with a message while the stored base URL
        // keeps the build default.
        rule.login("ftp://example.org/api", "a@b.pl")
        rule.waitText("Podaj prawidłowy adres serwera HTTPS.")
        assertEquals(BuildConfig.DEFAULT_API_URL, store.baseUrl)
    }

    @Test fun registersLogsOutAndLogsInAgain() {
        rule.login(server.url, "ola@example.pl", name = "Ola")
        rule.waitText("Cześć, Ola")
        rule.waitText("Imprezy")
        rule.click("Wyloguj", icon = true)
        rule.waitText("Zaloguj się")
        // A wrong password must show the error and leave no token stored.
        rule.login(server.url, "ola@example.pl", "złe hasło")
        rule.waitText("Nieprawidłowy e-mail lub hasło.")
        assertEquals("", store.token)
        rule.login(server.url, "ola@example.pl")
        rule.waitText("Cześć, Ola")
    }

    @Test fun logoutClearsTheSessionWhenTheServerIsGone() {
        rule.login(server.url, "ola@example.pl", name = "Ola")
        rule.waitText("Cześć, Ola")
        // With the server stopped, logout must still clear the local token and return to the login
        // screen.
        server.http.stop(0)
        rule.click("Wyloguj", icon = true)
        rule.waitText("Zaloguj się")
        assertEquals("", store.token)
    }

    @Test fun aRevokedTokenEndsTheSession() {
        rule.login(server.url, "ola@example.pl", name = "Ola")
        rule.waitText("Cześć, Ola")
        // The refresh that follows the login must end first, or it meets the revoked token itself.
        rule.idle()
        // Revoking the token on the server and then refreshing must log the app out and empty the
        // stored token.
        server.call(store.token, "/auth/logout", "POST")
        rule.click("Odśwież", icon = true)
        rule.waitText("Zaloguj się")
        assertFalse(store.token.isNotEmpty())
    }
}
