/*
 * Hosts the app: the activity sets TrenerApp as its content, and TrenerApp owns the single
 * AppState plus the navigation flags that choose which screen shows. Screen choice follows a fixed
 * priority: the login screen while logged out, then the plan wizard, then the selected tab. Two
 * effects react to state changes, one passing messages to the snackbar and one refreshing when the
 * login status changes. The Application class supplies WorkManager's configuration.
 */
package pl.evvaza

import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.work.Configuration
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

// WorkManager initializes on demand from this, as the library's manifest entries are not merged.
class TrenerApplication : Application(), Configuration.Provider {
    /**
     * A fresh default configuration is built on each read; no custom worker factory or executor is
     * set.
     */
    override val workManagerConfiguration get() = Configuration.Builder().build()
}

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TrenerApp() }
    }
}

@Composable
fun TrenerApp() {
    val context = LocalContext.current
    // The state's calls go on in the main thread after each request, whatever dispatcher the composition runs on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // remember keeps one AppState for the composition, built with the application context so it
    // holds no reference to the activity.
    val state = remember { AppState(context.applicationContext, scope) }
    val snackbar = remember { SnackbarHostState() }
    // Indexes the four navigation items in order: 0 is the home tab, 1 events, 2 friends, and
    // anything else the profile.
    var tab by remember { mutableIntStateOf(0) }
    var adding by remember { mutableStateOf(false) }
    var planning by remember { mutableStateOf(false) }
    // Null means a blank plan; an event object means the wizard was opened from the events tab and
    // prefills from it.
    var planEvent by remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on the message, so every new message value relaunches the effect; the same value set
    // twice in a row does not.
    LaunchedEffect(state.message) { showMessage(state, snackbar) }
    // Runs once on first composition and again on every change of loggedIn, covering both login
    // and logout.
    LaunchedEffect(state.loggedIn) { refreshIfLoggedIn(state) }
    MaterialTheme(lightColorScheme(primary = Orange, secondaryContainer = Orange.copy(alpha = .18f))) {
        Scaffold(snackbarHost = { SnackbarHost(snackbar) }, bottomBar = {
            if (state.loggedIn && !planning) NavigationBar {
                listOf("Start" to Icons.Outlined.Home, "Imprezy" to Icons.Outlined.EmojiEvents, "Ekipa" to Icons.Outlined.Group, "Profil" to Icons.Outlined.Person).forEachIndexed { i, (label, icon) ->
                    NavigationBarItem(tab == i, { tab = i }, { Icon(icon, null) }, label = { Text(label) })
                }
            }
        }) { padding ->
            Box(Modifier.padding(padding)) {
                when {
                    !state.loggedIn -> LoginScreen(state)
                    // Closing the wizard always returns to the home tab, wherever it was opened
                    // from.
                    planning -> PlanWizard(state, planEvent) { planning = false; tab = 0 }
                    // The dashboard's new-plan button clears any earlier event so the wizard opens
                    // blank.
                    tab == 0 -> DashboardScreen(state, { adding = true }) { planEvent = null; planning = true }
                    tab == 1 -> EventsScreen(state) { planEvent = it; planning = true }
                    // The friends screen's callback jumps to the events tab.
                    tab == 2 -> FriendsScreen(state) { tab = 1 }
                    else -> ProfileScreen(state)
                }
            }
            // Drawn outside the Box and shown only while logged in, so a logout hides the dialog.
            if (adding && state.loggedIn) ActivityDialog(state) { adding = false }
        }
    }
}
