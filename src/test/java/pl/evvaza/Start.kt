/*
 * Launches MainActivity under Robolectric, applies the server, optional login and tab from system
 * properties through the Support.kt helpers in that order, and once the UI settles draws the decor
 * view to a PNG.
 */
package pl.evvaza

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (not one of the tests): MainActivity in Robolectric against -Dserver,
 * logged in with -Dlogin=email:password when given, on the tab named by -Dtab, drawn to
 * target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        val server = System.getProperty("server", BuildConfig.DEFAULT_API_URL)
        rule.type("Adres serwera", server)
        System.getProperty("login")?.split(":", limit = 2)?.let { (email, password) -> rule.login(server, email, password, register = false); rule.idle() }
        System.getProperty("tab")?.let { rule.click(it) }
        Thread.sleep(1000)
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory, and its target folder must already exist
        // because the output stream does not create parent folders.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
