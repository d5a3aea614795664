package pl.evvaza

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnTheLoginScreen() {
        rule.waitText("Zaloguj się")
        rule.waitText(BuildConfig.DEFAULT_API_URL)
    }

    @Test fun refusesABadServerAddressAndKeepsTheStoredOne() {
        rule.login("ftp://example.org/api", "a@b.pl")
        rule.waitText("Podaj prawidłowy adres serwera HTTPS.")
        assertEquals(BuildConfig.DEFAULT_API_URL, Store(rule.activity).baseUrl)
    }
}
