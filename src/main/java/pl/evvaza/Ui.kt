/*
 * Shared look of the screens: colour constants, layout wrappers and small widgets, plus helpers
 * for dates, event status labels and opening links. Page is the scrolling frame every screen draws
 * into, Block is the card placed inside it, and the remaining widgets are leaves used within
 * either.
 */
package pl.evvaza

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Used for secondary text such as dates, hints and empty-state bodies.
 */
val Muted = Color(0xFF6B7280)
val Orange = Color(0xFFE8590C)
val Lime = Color(0xFF4D7C0F)
val Blue = Color(0xFF1D4ED8)

@Composable
fun Page(title: String, subtitle: String, actions: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // The scroll modifier comes before padding, so the padding sits inside the scrolling content
    // and scrolls with it.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title column takes the remaining width, pushing the action icons to the right
            // edge.
            Column(Modifier.weight(1f)) {
                Text(subtitle, color = Orange, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Text(title, fontSize = 27.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            }
            actions()
        }
        content()
    }
}

@Composable
fun Block(content: @Composable ColumnScope.() -> Unit) = Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
}

@Composable
fun Section(title: String, subtitle: String = "") = Column {
    Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    if (subtitle.isNotEmpty()) Text(subtitle, color = Muted, fontSize = 12.sp)
}

@Composable
fun Badge(text: String, color: Color = Orange) =
    Text(text, Modifier.background(color.copy(alpha = .14f), RoundedCornerShape(50)).padding(horizontal = 9.dp, vertical = 3.dp), color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold)

@Composable
fun Avatar(name: String, color: Color = Orange, size: Int = 40) = Box(Modifier.size(size.dp).background(color, CircleShape), contentAlignment = Alignment.Center) {
    // Shows the first character upper-cased at size / 2.4 sp, e.g. 40 gives about 16.7 sp; an
    // empty name leaves the circle blank.
    Text(name.take(1).uppercase(), color = Color.White, fontSize = (size / 2.4).sp, fontWeight = FontWeight.Bold)
}

@Composable
fun Empty(title: String, text: String) = Block {
    Text(title, fontWeight = FontWeight.Bold)
    Text(text, color = Muted, fontSize = 12.sp, lineHeight = 18.sp)
}

@Composable
fun Field(label: String, value: String, onChange: (String) -> Unit) = OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)

@Composable
fun Primary(text: String, enabled: Boolean = true, onClick: () -> Unit) = Button(onClick, Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }

/**
 * Only the first 10 characters are parsed, so a value carrying a time after the date still works;
 * the output uses Polish month abbreviations in d MMM yyyy form. Any parse failure, including an
 * empty string, returns the input unchanged.
 */
fun prettyDate(date: String): String = runCatching { LocalDate.parse(date.take(10)).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale("pl"))) }.getOrDefault(date)

/**
 * Maps the two known event statuses to Polish labels and passes any other value through unchanged.
 */
fun statusName(status: String) = when (status) { "interested" -> "rozważa"; "registered" -> "zapisany/a"; else -> status }

/**
 * NEW_TASK lets a non-activity context start the viewer; a URL with no app to handle it makes
 * startActivity throw.
 */
fun openUrl(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
