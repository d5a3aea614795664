// Stand-in for the app's backend: one HTTP server on 127.0.0.1 keeping all data in memory, every answer
// computed from what was sent before. Strava and the AI coach service are stood in inside it, from the
// settings given at start (a Strava activities file, the --ai flag).
package stubs

import com.sun.net.httpserver.*
import java.io.File
import java.net.InetSocketAddress
import java.time.*
import java.time.temporal.ChronoUnit.*
import java.util.UUID
import kotlin.math.roundToInt
import org.json.*
import org.json.JSONObject.NULL

private class Fail(val code: Int, msg: String) : Exception(msg)
private fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
// A null value leaves the key out; JSON null is sent as NULL.
private fun o(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } }
private fun arr(l: Collection<*>) = JSONArray(l)
private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
// Android's optString reads JSON null as "null", so null and absent both give "".
private fun JSONObject.s(k: String) = if (isNull(k)) "" else optString(k).trim()
private fun JSONObject.num(k: String) = optDouble(k).takeIf { it.isFinite() && it >= 0 }
private val JSONObject.day get() = optString("date")
private fun date(s: String) = runCatching { LocalDate.parse(s) }.getOrNull()?.takeIf { "$it" == s } // yyyy-MM-dd only

private class User(val id: Int, val name: String, val email: String, val password: String) {
    fun json() = o("id" to id, "name" to name, "email" to email)
}
private class Act(val id: Int, val uid: Int, val o: JSONObject, val stravaId: String? = null) {
    val kudos = mutableSetOf<Int>(); val comments = JSONArray()
    fun json(me: Int) = JSONObject(o.toString()).put("id", id).put("kudos", kudos.size).put("liked", me in kudos).put("comments", comments)
}

private class Backend(val strava: JSONArray?, val ai: Boolean, val events: JSONArray) {
    val users = mutableListOf<User>(); val tokens = mutableMapOf<String, User>()
    val acts = mutableListOf<Act>(); val plans = mutableMapOf<Int, Pair<JSONObject, List<JSONObject>>>() // plan, workouts
    val status = mutableMapOf<Pair<Int, String>, String>() // (user, event id) -> interested/registered
    val friends = mutableSetOf<Set<Int>>(); val invites = mutableSetOf<Pair<Int, Int>>() // (from, to)
    val codes = mutableMapOf<String, Int>(); val linked = mutableMapOf<Int, String?>() // Strava: user -> last sync
    val newest = compareByDescending<Act> { it.o.day }.thenByDescending { it.id }
    var seq = 0

    fun handle(x: HttpExchange) {
        val (code, out) = try { 200 to route(x) } catch (e: Fail) { e.code to o("error" to e.message) }
            catch (e: JSONException) { 400 to o("error" to "Nieprawidłowe dane.") } catch (e: Exception) { 500 to o("error" to "Błąd serwera.") }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        x.responseHeaders.set("Content-Type", (if (out is String) "text/plain" else "application/json") + "; charset=UTF-8")
        x.sendResponseHeaders(code, bytes.size.toLong()); x.responseBody.use { it.write(bytes) }
    }

    fun session(u: User) = UUID.randomUUID().toString().let { tokens[it] = u; o("token" to it, "user" to u.json()) }
    fun friendsOf(uid: Int) = users.filter { setOf(uid, it.id) in friends }
    fun brief(u: User) = o("id" to u.id, "name" to u.name)
    fun list(l: List<Act>, me: Int) = o("activities" to arr(l.sortedWith(newest).map { it.json(me) }))
    fun done(uid: Int, d: String, strava: Boolean = true) = acts.any { it.uid == uid && it.o.day == d && (strava || it.stravaId == null) }
    fun shared(a: Act, uid: Int) = !a.o.optBoolean("private") && setOf(uid, a.uid) in friends
    fun activity(b: JSONObject, u: User, source: String, private: Boolean) = o("title" to b.s("title"), "date" to b.s("date"), "sport" to b.s("sport"),
        "minutes" to (b.num("minutes")?.roundToInt() ?: NULL), "distance" to (b.num("distance") ?: NULL), "private" to private, "source" to source, "author" to o("name" to u.name))

    fun planJson(uid: Int): JSONObject {
        val ws = plans[uid]?.second.orEmpty()
        ws.forEach { it.put("status", if (done(uid, it.day)) "done" else "planned") }
        val d = ws.count { it.optString("status") == "done" }
        return o("plan" to (plans[uid]?.first ?: o()), "workouts" to arr(ws), "progress" to o("done" to d, "total" to ws.size, "percent" to if (ws.isEmpty()) 0 else d * 100 / ws.size))
    }

    fun savePlan(uid: Int, b: JSONObject): JSONObject {
        val today = LocalDate.now()
        val t = date(b.s("targetDate"))?.takeIf { it > today && it <= today.plusYears(5) } ?: fail(400, "Podaj przyszłą datę docelową (rrrr-mm-dd).")
        val days = b.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) } }.orEmpty().filter { it in 1..7 }.distinct().sorted()
        if (days.isEmpty()) fail(400, "Wybierz co najmniej jeden dzień treningowy.")
        val weekly = b.optInt("weeklyMinutes").takeIf { it > 0 }
        val min = weekly?.div(days.size) ?: 45; val sport = b.s("sport").ifEmpty { "Trening" }
        val p = o("sport" to sport, "targetDate" to "$t", "weeklyMinutes" to (weekly ?: NULL), "days" to arr(days), "eventId" to b.s("eventId").ifEmpty { NULL })
        listOf("goal", "currentResults", "records", "limitations").forEach { p.put(it, b.s(it)) }
        plans[uid] = p to (generateSequence(today.plusDays(1)) { it.plusDays(1) }.takeWhile { it <= t }.filter { it.dayOfWeek.value in days }
            .map { o("id" to ++seq, "date" to "$it", "title" to "$sport · $min min", "minutes" to min) }.toList())
        return planJson(uid)
    }

    // Plain rules; "ai" also answers the question and adds plan detail. Strava imports are never read here.
    fun coach(uid: Int, q: String, ai: Boolean): String {
        val l = q.lowercase(); val today = LocalDate.now()
        val tip = when {
            listOf("ból", "bol", "kontuz", "uraz").any { it in l } -> "Przy bólu odpuść mocne jednostki, a gdy nie mija, idź do lekarza."
            listOf("zmęcz", "regener", "odpocz").any { it in l } -> "Zaplanuj lżejszy dzień i zadbaj o sen."
            else -> "Trzymaj się planu i dokładaj najwyżej 10% objętości na tydzień."
        }.let { if (ai) "Pytasz: „$q”. $it" else it }
        val (p, ws) = plans[uid] ?: return "$tip Nie masz jeszcze planu, ułóż go w kreatorze."
        val next = ws.firstOrNull { it.day >= "$today" && !done(uid, it.day, false) }
            ?.let { "Najbliżej: ${it.optString("title")}, ${it.day}." } ?: "Brak kolejnych treningów."
        val goal = "Cel: ${p.s("goal").ifEmpty { p.s("sport") }}, ${p.s("targetDate")}"
        return if (!ai) "$tip $goal. $next" else "$tip $goal, zostało ${DAYS.between(today, LocalDate.parse(p.s("targetDate")))} dni. $next" +
            (p.optInt("weeklyMinutes").takeIf { it > 0 }?.let { " Na tydzień masz $it min, rozłóż je równo." } ?: "")
    }

    fun route(x: HttpExchange): Any {
        val p = x.requestURI.path.trimEnd('/').split('/').drop(1)
        if (p.firstOrNull() != "api" || p.size < 2) fail(404, "Nie znaleziono.")
        val id = p.getOrElse(2) { "" } // ids go in place of "*" in the route
        val r = x.requestMethod + " " + (if (p[1] in listOf("events", "activities", "friends") && p.size > 2) listOf(p[1], "*") + p.drop(3) else p.drop(1)).joinToString("/")
        val text = x.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (text.isBlank()) o() else JSONObject(text)
        val email = b.s("email").lowercase()
        when (r) {
            "POST auth/register" -> {
                if (email.isEmpty() || b.s("password").isEmpty()) fail(400, "Podaj e-mail i hasło.")
                if (users.any { it.email == email }) fail(409, "Konto z tym adresem już istnieje.")
                return session(User(++seq, b.s("name").ifEmpty { email.substringBefore('@') }, email, b.optString("password")).also { users += it })
            }
            "POST auth/login" -> return session(users.find { it.email == email && it.password == b.optString("password") } ?: fail(401, "Nieprawidłowy e-mail lub hasło."))
            "GET connections/strava/callback" -> { // opened in the user's browser, without a token
                val uid = codes.remove(x.requestURI.query.orEmpty().substringAfter("code=").substringBefore('&')) ?: fail(400, "Link wygasł. Połącz Stravę ponownie w aplikacji.")
                if (uid !in linked) linked[uid] = null
                return "Strava połączona. Wróć do aplikacji i zsynchronizuj aktywności."
            }
        }
        val token = x.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)
        val me = tokens[token] ?: fail(401, "Sesja wygasła. Zaloguj się ponownie."); val m = me.id
        val f = id.toIntOrNull() ?: 0
        val act by lazy { acts.find { "${it.id}" == id && (it.uid == m || shared(it, m)) } ?: fail(404, "Nie ma takiej aktywności.") }
        when (r) {
            "POST auth/logout" -> tokens.remove(token)
            "GET me" -> return me.json()
            "GET events" -> return o("sourcesConfigured" to true, "events" to arr(events.objs().map { e ->
                val eid = e.optString("id")
                JSONObject(e.toString()).put("status", status[m to eid] ?: "none")
                    .put("friends", arr(friendsOf(m).mapNotNull { u -> status[u.id to eid]?.let { o("name" to u.name, "status" to it) } }))
            }))
            "PUT events/*/status" -> {
                if (events.objs().none { it.optString("id") == id }) fail(404, "Nie ma takiej imprezy.")
                when (val s = b.s("status")) { "none" -> status.remove(m to id); "interested", "registered" -> status[m to id] = s; else -> fail(400, "Nieprawidłowy status.") }
            }
            "GET plan" -> return planJson(m)
            "POST plan" -> return savePlan(m, b)
            "GET activities" -> return list(acts.filter { it.uid == m }, m)
            "POST activities" -> {
                if (b.s("title").isEmpty()) fail(400, "Podaj nazwę aktywności.")
                if (date(b.s("date")) == null) fail(400, "Podaj datę w formacie rrrr-mm-dd.")
                return Act(++seq, m, activity(b, me, "app", b.optBoolean("private"))).also { acts += it }.json(m)
            }
            "POST activities/*/kudos" -> if (!act.kudos.remove(m)) act.kudos += m
            "POST activities/*/comments" -> act.comments.put(o("name" to me.name, "text" to b.s("text").ifEmpty { fail(400, "Komentarz nie może być pusty.") }))
            "GET feed" -> return list(acts.filter { shared(it, m) }, m)
            "GET friends" -> return o("friends" to arr(friendsOf(m).map { u -> brief(u).put("events", arr(status.filterKeys { it.first == u.id }.map { (k, v) -> o("id" to k.second, "status" to v) })) }),
                "incoming" to arr(users.filter { (it.id to m) in invites }.map(::brief)), "outgoing" to arr(users.filter { (m to it.id) in invites }.map(::brief)))
            "POST friends" -> {
                val u = users.find { it.email == email } ?: fail(404, "Nie ma konta z tym adresem e-mail.")
                if (u == me) fail(400, "Nie możesz zaprosić samego siebie.")
                if (setOf(m, u.id) in friends || (m to u.id) in invites) fail(409, "Jesteście już znajomymi lub zaproszenie czeka.")
                if (invites.remove(u.id to m)) friends += setOf(m, u.id) else invites += m to u.id
            }
            "PUT friends/*" -> if (invites.remove(f to m)) friends += setOf(m, f) else fail(404, "Brak zaproszenia od tej osoby.")
            "DELETE friends/*" -> if (!(friends.remove(setOf(m, f)) or invites.remove(f to m) or invites.remove(m to f))) fail(404, "Nie ma takiej znajomości.")
            "GET connections" -> return o("ai" to ai, "strava" to o("configured" to (strava != null), "connected" to (m in linked), "lastSync" to linked[m]),
                "garmin" to o("message" to "Ten serwer nie ma dostępu do Garmin Connect Developer Program."))
            "POST connections/strava" -> {
                if (strava == null) fail(400, "Strava nie jest skonfigurowana na serwerze.")
                val c = UUID.randomUUID().toString(); codes[c] = m
                // Unlike Strava's OAuth flow, where the user is sent to Strava's authorization
                // page and the code it returns is exchanged for tokens, this URL leads straight to
                // this server's own callback. That callback marks the account as linked on the
                // spot, with no Strava login and no token exchange.
                return o("url" to "http://${x.requestHeaders.getFirst("Host")}/api/connections/strava/callback?code=$c")
            }
            "POST connections/strava/sync" -> {
                if (strava == null || m !in linked) fail(400, "Najpierw połącz konto Strava.")
                val have = acts.filter { it.uid == m }.mapNotNull { it.stravaId }
                // Strava's API lists only the signed-in athlete's own activities. Here every
                // linked user imports the same entries from the file given at start, skipping only
                // ids that this user has already imported.
                val n = strava.objs().filter { it.optString("id") !in have }.onEach { acts += Act(++seq, m, activity(it, me, "strava", true), it.optString("id")) }.size
                linked[m] = Instant.now().truncatedTo(SECONDS).toString()
                return o("imported" to n)
            }
            "DELETE connections/strava" -> { linked.remove(m); acts.removeAll { it.uid == m && it.stravaId != null } }
            "POST coach" -> {
                val q = b.s("message").ifEmpty { fail(400, "Wpisz pytanie.") }; val smart = ai && b.optBoolean("consent")
                return o("reply" to coach(m, q, smart), "mode" to if (smart) "ai" else "base")
            }
            else -> fail(404, "Nie znaleziono.")
        }
        return o()
    }
}

fun startBackend(port: Int = 0, strava: File? = null, ai: Boolean = false, events: File = File("stubs/events.json")): HttpServer {
    val backend = Backend(strava?.let { JSONArray(it.readText()) }, ai, JSONArray(events.readText()))
    return HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { backend.handle(it) }; start() }
}

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: error("Użycie: PORT [--strava PLIK] [--ai]")
    val i = args.indexOf("--strava")
    println("http://127.0.0.1:${startBackend(port, if (i > 0) File(args[i + 1]) else null, "--ai" in args).address.port}/api")
}
