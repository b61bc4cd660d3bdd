// The stand-in for the servers the app talks to (a plain stand-in; no real backend): one
// in-process HTTP server on 127.0.0.1 answering the content API, the sign-in part (token
// endpoint, profile, id token), the web app's pages, logos, the wallet app suggestions, the
// calendar feed, the radio streams and the arena probe. Routing (Routing.kt) sends the app's
// http(s) connections here by path and query.
// The hosts and path prefixes of the app's base URLs are not known here and are never shown:
// routes are recognised by their own path (the part the app appends) whatever comes before it.
package de.pridaren.werkself.mobile.android.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.Deflater

/**
 * The stand-in server. Kickoffs in the data are relative to [anchor] (by default the moment the
 * server is made); "now" for live states and token lifetimes is read from [clock].
 *
 * ```
 * val server = StandInServer().start()
 * server.listener = { line -> println("http: $line") }   // "GET /live_ticker/game_state 200"
 * Routing.install(server)
 * ...
 * server.stop()
 * ```
 */
class StandInServer(
    data: StandInData = StandInData.load(),
    private val clock: Clock = Clock.systemUTC(),
    anchor: Instant = clock.instant(),
) {
    private val content = ContentApi(data, anchor)
    private val signIn = SignIn(data)
    private val walletApps = data.walletApps
    private val streams = data.streams
    private val colours: Map<String, String> =
        data.teams.associate { it.id to it.colour } + data.walletApps.associate { it.id to it.colour }

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val answered = CopyOnWriteArrayList<String>()

    /** Called with each answered request as "METHOD PATH STATUS" (path and query, no host). */
    @Volatile
    var listener: ((String) -> Unit)? = null

    /** Every request answered so far, as given to [listener]. */
    val log: List<String> get() = answered.toList()

    /** Whether the device is on the arena's network, where the arena probe (the bare address) is answered. */
    @Volatile
    var arenaNetwork = false

    /** The port on 127.0.0.1; only valid between [start] and [stop]. */
    val port: Int
        get() = server?.address?.port ?: error("the stand-in server is not running")

    val isRunning: Boolean get() = server != null

    /** A code for the data set's user named [firstName] (null for none), as the login page hands it out. */
    fun signInCode(firstName: String): String? = signIn.code(firstName)

    /** Starts listening on an ephemeral port of 127.0.0.1. */
    @Synchronized
    fun start(): StandInServer {
        if (server != null) return this
        val pool = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "stand-in-server").apply { isDaemon = true }
        }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                try {
                    handle(exchange)
                } finally {
                    exchange.close()
                }
            }
            setExecutor(pool)
            start()
        }
        executor = pool
        return this
    }

    /** Stops the server; routing that pointed here then points nowhere. */
    @Synchronized
    fun stop() {
        val running = server ?: return
        if (Routing.currentPort == running.address.port) Routing.routeTo(null)
        running.stop(0)
        server = null
        executor?.shutdownNow()
        executor = null
    }

    /** One request: the method, the path and query as sent, headers and body. */
    private class Request(val method: String, val path: String, val rawQuery: String?, val exchange: HttpExchange) {
        val query: Map<String, String> = parseForm(rawQuery)
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    }

    /** An answer; [shown] is the path (without any unknown prefix) written to the log. */
    private class Reply(val status: Int, val type: String?, val body: ByteArray, val shown: String) {
        val headers = mutableMapOf<String, String>()
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val request = Request(exchange.requestMethod.uppercase(), uri.rawPath ?: "/", uri.rawQuery, exchange)
        val reply = try {
            answer(request)
        } catch (e: Exception) {
            Reply(500, TEXT, "stand-in server error: ${e.javaClass.simpleName}".toByteArray(), "/…")
        }
        reply.type?.let { exchange.responseHeaders.set("Content-Type", it) }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.responseHeaders.set("Cache-Control", "no-store")
        val noBody = request.method == "HEAD" || reply.body.isEmpty()
        exchange.sendResponseHeaders(reply.status, if (noBody) -1 else reply.body.size.toLong())
        if (!noBody) exchange.responseBody.write(reply.body)
        val line = "${request.method} ${reply.shown}${showQuery(request.rawQuery)} ${reply.status}"
        answered += line
        listener?.invoke(line)
    }

    private fun answer(request: Request): Reply {
        val path = request.path
        val now = clock.instant()
        val get = request.method == "GET" || request.method == "HEAD"
        fun route(suffix: String): String? = path.takeIf { it.endsWith(suffix) }?.removeSuffix(suffix)

        // content API
        route("/metadata/settings")?.let { prefix ->
            return if (!get) notFound("/metadata/settings")
            else json(content.settings(prefix, excludeRoutes = request.query["exclude"] == "routes"), "/metadata/settings")
        }
        Regex("(/gameschedule/([^/]+)/([^/]+))$").find(path)?.let { match ->
            val (shown, team, season) = match.destructured
            return if (!get) notFound(shown)
            else content.schedule(decode(team), decode(season), now)?.let { json(it, shown) } ?: notFound(shown)
        }
        route("/live_ticker/game_state")?.let {
            return if (!get) notFound("/live_ticker/game_state") else json(content.gameState(now), "/live_ticker/game_state")
        }
        route("/matchStatistics/goals")?.let {
            val shown = "/matchStatistics/goals"
            val goals = request.query["matchDayId"]?.let { content.goals(it, now) }
            return if (!get || goals == null) notFound(shown) else json(goals, shown)
        }
        Regex("(/standings/([^/]+))$").find(path)?.let { match ->
            val (shown, bundesligaId) = match.destructured
            return if (!get) notFound(shown) else content.standings(decode(bundesligaId))?.let { json(it, shown) } ?: notFound(shown)
        }

        // sign-in
        route("/token/")?.let {
            if (request.method != "POST") return notFound("/token/")
            val answer = signIn.token(
                clientAuthorized = SignIn.isBasicClient(request.header("Authorization")),
                form = parseForm(request.body.toString(Charsets.UTF_8)),
                now = now,
            )
            return json(answer.body, "/token/", answer.status).apply {
                if (answer.status == 401) headers["WWW-Authenticate"] = "Basic realm=\"stand-in\""
            }
        }
        route("/apf/api/v1/profile/")?.let {
            val shown = "/apf/api/v1/profile/"
            if (!get) return notFound(shown)
            val user = signIn.bearer(request.header("Authorization"), now) ?: return unauthorized(shown)
            return json(signIn.profile(user), shown)
        }
        route("/apf/api/v1/idtoken/")?.let {
            val shown = "/apf/api/v1/idtoken/"
            if (request.method != "POST" && !get) return notFound(shown)
            val user = signIn.bearer(request.header("Authorization"), now) ?: return unauthorized(shown)
            return json(signIn.idToken(user, now), shown)
        }

        // the arena probe
        if (path == "/" && request.rawQuery == null) return if (get && arenaNetwork) Reply(200, TEXT, ByteArray(0), "/") else notFound("/")

        // files
        route("/assets/walletappsuggestions.json")?.let {
            val shown = "/assets/walletappsuggestions.json"
            if (!get) return notFound(shown)
            if (!SignIn.isBasicClient(request.header("Authorization"))) return unauthorized(shown)
            return json(walletSuggestions(), shown)
        }
        if (!get) return notFound(path)
        streams.firstOrNull { path.endsWith("/${it.file}") }?.let { stream ->
            return Reply(200, "audio/wav", wav(stream), path)
        }
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        return when (extension) {
            "png", "jpg", "jpeg", "webp", "gif" -> Reply(200, "image/png", png(colourFor(path)), path)
            "ics" -> Reply(200, "text/calendar; charset=utf-8", calendar(now).toByteArray(), path)
            // the web app's addresses come from hidden strings: its paths are not shown
            "", "html", "htm" -> html(webPage(path), "/…")
            else -> notFound(path)
        }
    }

    /** The wallet apps of the data set, in the shape passbook/AppSuggestion.kt reads. */
    private fun walletSuggestions(): JsonElement = buildJsonObject {
        put("google", buildJsonArray {
            walletApps.forEach { app ->
                addJsonObject {
                    put("url", app.url)
                    // the app shows only icons given as data URLs
                    put("icon", "data:image/png;base64," + Base64.getEncoder().encodeToString(png(colourFor(app.id))))
                    putJsonArray("title") {
                        app.titles.forEach { title ->
                            addJsonObject {
                                put("lang", title.lang)
                                put("value", title.value)
                                if (title.fallback) put("fallback", true)
                            }
                        }
                    }
                }
            }
        })
    }

    /** A page of the web app, which cannot be had here: it names its path. */
    private fun webPage(path: String): String {
        val shown = SignIn.html(decode(path))
        return SignIn.page("Web app", "<p>Stand-in page for <code id=\"path\">$shown</code>.</p>")
    }

    /**
     * A VCALENDAR with the club's matches of confirmed date, two hours each, alarm an hour before;
     * the times are the club's local ones, whose time zone is named only, for the reader's registry.
     */
    private fun calendar(now: Instant): String {
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
        val local = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(CLUB_ZONE)
        val lines = mutableListOf(
            "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//stand-in//calendar feed//EN",
            "CALSCALE:GREGORIAN", "X-WR-CALNAME:Matches",
        )
        content.calendarMatches().forEach { match ->
            val kickoff = content.kickoff(match)
            val home = match.home.let { id -> teamName(id) }
            val guest = match.guest.let { id -> teamName(id) }
            lines += listOf(
                "BEGIN:VEVENT",
                "UID:${match.matchDayId}@standin.invalid",
                "DTSTAMP:${stamp.format(now)}",
                "DTSTART;TZID=${CLUB_ZONE.id}:${local.format(kickoff)}",
                "DTEND;TZID=${CLUB_ZONE.id}:${local.format(kickoff + Duration.ofHours(2))}",
                "SUMMARY:${icsText("$home – $guest")}",
                "DESCRIPTION:${icsText(match.title)}",
                "LOCATION:${icsText(venue(match.home))}",
                "BEGIN:VALARM", "ACTION:DISPLAY", "DESCRIPTION:${icsText("$home – $guest")}",
                "TRIGGER:-PT1H", "END:VALARM",
                "END:VEVENT",
            )
        }
        lines += "END:VCALENDAR"
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private val teams = data.teams.associateBy { it.id }
    private fun teamName(id: String) = teams[id]?.name ?: id
    private fun venue(id: String) = teams[id]?.venue.orEmpty()
    private fun icsText(text: String) =
        text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")

    /** A logo's colour: the team or wallet app its file name starts with, else grey. */
    private fun colourFor(path: String): Int {
        val key = path.substringAfterLast('/').substringBefore('_').substringBefore('.')
        val hex = colours[key] ?: "#9E9E9E"
        return hex.removePrefix("#").toInt(16)
    }

    /** A stream's tone as 16-bit mono PCM at 8 kHz in a WAV file. */
    private fun wav(stream: StandInData.Stream): ByteArray {
        val rate = 8000
        val samples = rate * stream.seconds
        val out = ByteArrayOutputStream()
        val littleEndian = { value: Int, bytes: Int -> repeat(bytes) { out.write(value shr (8 * it)) } }
        out.write("RIFF".toByteArray()); littleEndian(36 + 2 * samples, 4); out.write("WAVEfmt ".toByteArray())
        littleEndian(16, 4); littleEndian(1, 2); littleEndian(1, 2) // PCM, mono
        littleEndian(rate, 4); littleEndian(2 * rate, 4); littleEndian(2, 2); littleEndian(16, 2)
        out.write("data".toByteArray()); littleEndian(2 * samples, 4)
        for (i in 0 until samples) littleEndian((8000 * Math.sin(2 * Math.PI * stream.toneHz * i / rate)).toInt(), 2)
        return out.toByteArray()
    }

    private fun json(body: JsonElement, shown: String, status: Int = 200) =
        Reply(status, JSON, body.toString().toByteArray(Charsets.UTF_8), shown)

    private fun html(body: String, shown: String) = Reply(200, HTML, body.toByteArray(Charsets.UTF_8), shown)

    private fun notFound(shown: String) = Reply(404, TEXT, "not found".toByteArray(), shown)

    private fun unauthorized(shown: String) =
        json(buildJsonObject { put("error", "invalid_token") }, shown, 401)
            .apply { headers["WWW-Authenticate"] = "Bearer" }

    companion object {
        private const val JSON = "application/json; charset=utf-8"
        private const val HTML = "text/html; charset=utf-8"
        private const val TEXT = "text/plain; charset=utf-8"
        private val CLUB_ZONE: ZoneId = ZoneId.of("Europe/Berlin")

        /** Query parameters whose values are never shown: the client id is a hidden string. */
        private val HIDDEN_PARAMETERS = setOf("client_id", "client_secret")

        fun parseForm(text: String?): Map<String, String> =
            text.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
            }

        private fun decode(text: String): String =
            runCatching { URLDecoder.decode(text, Charsets.UTF_8) }.getOrDefault(text)

        private fun showQuery(rawQuery: String?): String {
            if (rawQuery.isNullOrEmpty()) return ""
            return "?" + rawQuery.split('&').joinToString("&") { pair ->
                val name = pair.substringBefore('=')
                if (decode(name) in HIDDEN_PARAMETERS) "$name=…" else pair
            }
        }

        /** A 16×16 PNG of one colour (0xRRGGBB). */
        fun png(rgb: Int, size: Int = 16): ByteArray {
            val row = ByteArray(1 + 3 * size).also { bytes ->
                for (x in 0 until size) {
                    bytes[1 + 3 * x] = (rgb shr 16).toByte()
                    bytes[2 + 3 * x] = (rgb shr 8).toByte()
                    bytes[3 + 3 * x] = rgb.toByte()
                }
            }
            val raw = ByteArrayOutputStream().apply { repeat(size) { write(row) } }.toByteArray()
            val deflater = Deflater().apply { setInput(raw); finish() }
            val compressed = ByteArrayOutputStream().apply {
                val buffer = ByteArray(1024)
                while (!deflater.finished()) write(buffer, 0, deflater.deflate(buffer))
            }.toByteArray()
            deflater.end()
            val out = ByteArrayOutputStream()
            val stream = DataOutputStream(out)
            fun chunk(type: String, body: ByteArray) {
                stream.writeInt(body.size)
                val typed = type.toByteArray(Charsets.US_ASCII) + body
                stream.write(typed)
                stream.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            stream.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            val header = ByteArrayOutputStream().also { bytes ->
                DataOutputStream(bytes).apply {
                    writeInt(size); writeInt(size)
                    write(byteArrayOf(8, 2, 0, 0, 0)) // 8 bits, RGB, deflate, no filter, no interlace
                }
            }.toByteArray()
            chunk("IHDR", header)
            chunk("IDAT", compressed)
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
