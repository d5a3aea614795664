/*
 * Collects the server address, e-mail, password and, for a new account, a name, then hands all the
 * holders to submitLogin through state.run. The server field starts from the stored base URL but
 * is held only in local state until submit, and the tests show that a rejected address leaves the
 * stored value unchanged.
 */
package pl.evvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun LoginScreen(state: AppState) {
    val server = remember { mutableStateOf(state.store.baseUrl) }
    val register = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    Page("Trenuj z planem", "TRAINLUMO") {
        Block {
            Field("Adres serwera", server.value) { server.value = it }
            Field("E-mail", email.value) { email.value = it }
            // Uses OutlinedTextField directly because the Field helper offers no visual
            // transformation for masking the password.
            OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Hasło") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // The name field is hidden when registration is switched off, but its value is kept
            // and reappears if the switch is turned back on.
            if (register.value) Field("Imię", name.value) { name.value = it }
            // The whole row is toggleable and the Switch gets a null callback, so a tap anywhere
            // on the row flips register exactly once.
            Row(Modifier.toggleable(register.value) { register.value = it }, Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                Switch(register.value, null)
                Text("Nowe konto", color = Muted)
            }
            Primary(if (register.value) "Załóż konto" else "Zaloguj się", !state.busy) {
                state.run { submitLogin(state, server, register, email, password, name) }
            }
        }
    }
}
