package pl.evvaza

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement

fun ComposeTestRule.waitText(text: String, substring: Boolean = false) = waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
fun ComposeTestRule.type(label: String, value: String) { onNodeWithText(label).performTextReplacement(value) }
fun ComposeTestRule.click(text: String) { waitText(text); onNodeWithText(text).performClick() }

fun ComposeTestRule.login(server: String, email: String, password: String = "tajne123", name: String = "", register: Boolean = name.isNotEmpty()) {
    type("Adres serwera", server)
    type("E-mail", email)
    type("Hasło", password)
    if (register) { click("Nowe konto"); type("Imię", name) }
    click(if (register) "Załóż konto" else "Zaloguj się")
}
