/*
 * Renders the app's social screens with Compose: an event catalog with search and filters, a
 * friends area with pending requests, a shared activity feed and friends' race plans, and a card
 * for each feed activity with kudos and comments. Every screen reads from the shared AppState
 * (events, friends, feed, busy). Each writes back through state.mutate, or through state.run
 * blocks that call api and then refresh, so the lists change only through that state and are never
 * edited locally. EventCard is reused by the catalog and the friends' plans tab, and FeedCard by
 * the activity tab. Search text, chosen tab, dialog visibility and comment drafts live in remember
 * and reset when the composable leaves composition.
 */
package pl.evvaza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ThumbUpAlt
import androidx.compose.material.icons.outlined.ThumbUpOffAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Shows the event catalog filtered by local controls; onPlan receives the raw event JSONObject of
 * the tapped card.
 */
@Composable
fun EventsScreen(state: AppState, onPlan: (JSONObject) -> Unit) {
    // An empty query keeps every event, since contains("") is true.
    var q by remember { mutableStateOf("") }
    // "Wszystkie" means no sport filter; it must equal the label prepended to sports for the
    // chips, or choosing that chip would filter everything out.
    var sport by remember { mutableStateOf("Wszystkie") }
    var mine by remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // An event survives only if all three checks pass. The query is matched case-insensitively
    // against name and city joined with no separator, so for name "Bieg" and city "Kraków" the
    // text is "BiegKraków" and the query "gkra" also matches.
    val items = state.events.filter { e ->
        (sport == "Wszystkie" || e.str("sport") == sport) && (!mine || e.str("status") != "none") &&
            (e.str("name") + e.str("city")).contains(q, true)
    }
    Page("Znajdź swój start", "CELE, KTÓRE ŁĄCZĄ", {
        // Reloads the whole AppState through state.run rather than a single list.
        IconButton({ state.run { refreshAppState(state) } }) { Icon(Icons.Outlined.Sync, null) }
    }) {
        OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), placeholder = { Text("Szukaj miejscowości lub imprezy") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (listOf("Wszystkie") + sports).forEach { s ->
                FilterChip(sport == s, { sport = s }, label = { Text(s, fontSize = 11.sp) })
            }
            // "Moje starty" keeps only events whose status is anything other than "none", so both
            // interested and registered events stay.
            FilterChip(mine, { mine = !mine }, label = { Text("Moje starty") })
        }
        // The count is of the filtered list, not the whole catalog.
        Text("${items.size} imprez · zainteresowania i starty Twoich znajomych", color = Muted, fontSize = 11.sp)
        if (items.isEmpty()) Empty("Poszukaj kolejnego celu", "Zmień filtry. Jeśli katalog jest pusty, skonfiguruj źródło imprez na serwerze i pobierz wydarzenia.")
        // Both callbacks are passed here, so catalog cards always show the plan button, and the
        // link icon appears when the event has a url.
        items.forEach { event -> EventCard(event, state, { onPlan(event) }) { openUrl(ctx, event.str("url")) } }
        Text("„Jestem zapisany/a” zapisuje Twój status w TrainLumo. Rejestrację i opłatę startową załatwia się u organizatora.", color = Muted, fontSize = 11.sp, lineHeight = 18.sp)
    }
}

@Composable
fun EventCard(event: JSONObject, state: AppState, onPlan: (() -> Unit)? = null, onOpen: (() -> Unit)? = null) {
    Block {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Badge(event.str("sport"), Blue); Text(prettyDate(event.str("date")), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Text(event.str("name"), fontSize = 21.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp)
        Text("${event.str("city")} · ${event.str("distance")}", color = Muted, fontSize = 12.sp)
        // Sample events get an orange badge instead of the source line.
        if (event.optBoolean("sample")) Badge("PRZYKŁADOWA IMPREZA", Orange) else Text("Źródło: ${event.str("source")}", color = Muted, fontSize = 10.sp, maxLines = 2)
        if (event.list("friends").isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                // At most three avatars are drawn, but the lines below list every friend with
                // their status.
                event.list("friends").take(3).forEach { Avatar(it.str("name"), size = 28) }
                Text("Znajomi też tu będą", color = Muted, fontSize = 11.sp)
            }
            event.list("friends").forEach { Text("${it.str("name")} · ${statusName(it.str("status"))}", color = Muted, fontSize = 11.sp) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip sends the chip's status, or "none" when it is already the current one.
            // With status "interested", tapping "Jestem zapisany/a" sends PUT {status:
            // registered}, so the two statuses replace each other rather than combine. Both chips
            // are disabled while state.busy.
            FilterChip(event.str("status") == "interested", { state.mutate("/events/${event.str("id")}/status", "PUT", json("status" to if (event.str("status") == "interested") "none" else "interested")) }, enabled = !state.busy, label = { Text("Rozważam", fontSize = 11.sp) }, leadingIcon = { Icon(Icons.Outlined.Star, null) })
            FilterChip(event.str("status") == "registered", { state.mutate("/events/${event.str("id")}/status", "PUT", json("status" to if (event.str("status") == "registered") "none" else "registered")) }, enabled = !state.busy, label = { Text("Jestem zapisany/a", fontSize = 11.sp) }, leadingIcon = { Icon(Icons.Outlined.CheckCircle, null) })
        }
        if (onPlan != null || onOpen != null) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            if (onPlan != null) TextButton(onPlan) { Text("Zaplanuj przygotowanie", fontSize = 11.sp) }
            // The open icon is skipped for an empty url even when onOpen is given.
            if (onOpen != null && event.str("url").isNotEmpty()) IconButton(onOpen) { Icon(Icons.AutoMirrored.Outlined.OpenInNew, null, Modifier.size(18.dp)) }
        }
    }
}

@Composable
fun FriendsScreen(state: AppState, onEvent: () -> Unit) {
    var tab by remember { mutableIntStateOf(0) }
    var invite by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    // The dialog closes only when the state.run block reaches its last step, after the POST and
    // refresh. The email text is kept between openings.
    if (invite) AlertDialog({ invite = false }, { TextButton({ state.run("Zaproszenie wysłane") { api.call("/friends", "POST", json("email" to email)); refresh(); invite = false } }, enabled = !state.busy) { Text("Zaproś") } }, dismissButton = { TextButton({ invite = false }) { Text("Anuluj") } }, title = { Text("Zaproszenie do ekipy") }, text = { Field("Adres e-mail znajomego", email) { email = it } })
    Page("Razem dalej", "TWOJA SPORTOWA EKIPA", { IconButton({ invite = true }) { Icon(Icons.Outlined.PersonAdd, null) } }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tab indices are 0 feed, 1 friends, 2 plans; the checks below rely on this order.
            listOf("Aktywności", "Znajomi", "Starty").forEachIndexed { i, s -> FilterChip(tab == i, { tab = i }, label = { Text(s, fontSize = 12.sp) }) }
        }
        // Incoming requests show above every tab. Accept sends PUT and reject sends DELETE to the
        // same friend path.
        state.friends.list("incoming").forEach { f ->
            Block { Text("${f.str("name")} chce dołączyć do znajomych", fontWeight = FontWeight.Bold); Row { TextButton({ state.mutate("/friends/${f.str("id")}", "PUT") }) { Text("Akceptuj") }; TextButton({ state.mutate("/friends/${f.str("id")}", "DELETE") }) { Text("Odrzuć") } } }
        }
        if (tab == 0) {
            if (state.feed.isEmpty()) Empty("Wspólne kilometry, wspólna motywacja", "Dodaj znajomych. Zobaczysz tutaj aktywności, które zdecydują się udostępnić.")
            state.feed.forEach { FeedCard(it, state) }
        }
        if (tab == 1) {
            if (state.friends.list("friends").isEmpty()) Empty("Zbuduj swoją ekipę", "Zaproś znajomego przez adres e-mail jego konta w TrainLumo.")
            // "Zobacz plany" switches to the plans tab for all friends, not just this one. "Usuń"
            // uses DELETE on the same path as rejecting a request, with its own message.
            state.friends.list("friends").forEach { f -> Block { Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { Avatar(f.str("name")); Column(Modifier.weight(1f)) { Text(f.str("name"), fontWeight = FontWeight.Bold); Text("${f.list("events").size} imprez w kalendarzu", color = Muted, fontSize = 12.sp) } }; TextButton({ tab = 2 }) { Text("Zobacz plany", fontSize = 11.sp) }; TextButton({ state.mutate("/friends/${f.str("id")}", "DELETE", message = "Znajomość usunięta") }) { Text("Usuń", fontSize = 11.sp) } } }
            state.friends.list("outgoing").forEach { Text("Zaproszenie oczekuje: ${it.str("name")}", color = Muted, fontSize = 12.sp) }
            Primary("Zaproś znajomego", !state.busy) { invite = true }
        }
        if (tab == 2) {
            // This flattened list serves only the empty check.
            val friendEvents = state.friends.list("friends").flatMap { f -> f.list("events") }
            if (friendEvents.isEmpty()) Empty("Starty przed nami", "Gdy znajomi wybiorą zawody, ich kalendarze pojawią się tutaj.")
            state.friends.list("friends").forEach { f ->
                if (f.list("events").isNotEmpty()) {
                    Section(f.str("name"))
                    // Each friend entry is looked up in state.events by id, and entries missing
                    // from the loaded catalog are skipped. A friend whose events are all missing
                    // still gets a section header with no cards. No callbacks are passed, so these
                    // cards have no action row.
                    f.list("events").forEach { fe -> state.events.firstOrNull { it.str("id") == fe.str("id") }?.let { event -> Text("Znajomy: ${statusName(fe.str("status"))}", color = Muted, fontSize = 11.sp); EventCard(event, state) } }
                }
            }
            OutlinedButton(onEvent, Modifier.fillMaxWidth()) { Text("Dodaj mój cel i zobacz plany ekipy", fontSize = 12.sp) }
        }
    }
}

@Composable
fun FeedCard(activity: JSONObject, state: AppState) {
    // The draft is keyed on the activity id, so it resets if this card is reused for another
    // activity.
    var comment by remember(activity.str("id")) { mutableStateOf("") }
    // The comment panel's open flag is not keyed and starts closed.
    var open by remember { mutableStateOf(false) }
    Block {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { Avatar(activity.obj("author").str("name"), Blue); Column { Text(activity.obj("author").str("name"), fontSize = 14.sp, fontWeight = FontWeight.Bold); Text("${prettyDate(activity.str("date"))} · ${activity.str("sport")}", color = Muted, fontSize = 11.sp) } }
        Text(activity.str("title"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // optInt gives 0 when "minutes" is absent, so the card shows "0 min".
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) { Column { Text("${activity.optDouble("distance")} km", fontSize = 23.sp, fontWeight = FontWeight.Bold); Text("DYSTANS", color = Muted, fontSize = 8.sp) }; Column { Text("${activity.optInt("minutes")} min", fontSize = 23.sp, fontWeight = FontWeight.Bold); Text("CZAS", color = Muted, fontSize = 8.sp) } }
        HorizontalDivider(color = Muted.copy(alpha = .15f))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The icon and its tint both follow the "liked" flag from the server, and the count
            // updates only after the state changes.
            TextButton({ state.mutate("/activities/${activity.str("id")}/kudos", message = "") }, enabled = !state.busy) { Icon(if (activity.optBoolean("liked")) Icons.Outlined.ThumbUpAlt else Icons.Outlined.ThumbUpOffAlt, null, Modifier.size(17.dp), tint = if (activity.optBoolean("liked")) Lime else Muted); Text(" ${activity.optInt("kudos")} kudos", fontSize = 12.sp) }
            // This only toggles the comment list and input; the number is the count of loaded
            // comments.
            TextButton({ open = !open }) { Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(17.dp)); Text(" ${activity.list("comments").size}", fontSize = 12.sp) }
        }
        if (open) {
            activity.list("comments").forEach { c -> Text("${c.str("name")}: ${c.str("text")}", color = Muted, fontSize = 12.sp) }
            Field("Napisz komentarz", comment) { comment = it }
            // Sending is disabled for blank or whitespace-only text and while busy. The field is
            // cleared only after the comment is sent.
            TextButton({ state.run("Komentarz dodany") { api.call("/activities/${activity.str("id")}/comments", "POST", json("text" to comment)); refresh(); comment = "" } }, enabled = comment.isNotBlank() && !state.busy) { Text("Wyślij") }
        }
    }
}
