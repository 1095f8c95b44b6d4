// Stand-ins for the three servers the app talks to, none of which can be reached here, served by one
// HTTP server on this machine's loopback address:
// - the team API (TeamApiService): GET /teams answers {"mainTeam": ...} built from a team file
//   ({"partners": [...], "affiliates": [...], "others": [...]}), read anew for every request; a
//   profileImage that starts with "/" is made an address of this server, which answers every
//   /images/ address with the placeholder stubs/profile.png;
// - the GQL API (TwitchApiService): POST /gql answers a PlaybackAccessToken for the login in the
//   request's variables, a token value naming that login and its HMAC signature; a request without
//   a Client-ID header is refused;
// - the HLS server: /api/channel/hls/<login>.m3u8 checks the signature against the token and that
//   the token names that login, then serves a live HLS playlist where that login is live in the
//   team file; otherwise it refuses.
// start() points the app's settings at it; requests lists what each stand-in was asked.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

class Stubs(private val teamFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val key = SecretKeySpec(Random.nextBytes(32), "HmacSHA256")
    private val gson = Gson()
    val requests = CopyOnWriteArrayList<String>()
    val url get() = "http://${server.address.hostString}:${server.address.port}"

    fun start(): Stubs {
        server.createContext("/teams") { answer(it, 200, team().toString(), "team API: GET /teams") }
        server.createContext("/images/") { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(File("stubs/profile.png").readBytes()) } }
        server.createContext("/gql", ::gql)
        server.createContext("/api/channel/hls/", ::hls)
        server.createContext("/live/") { answer(it, 200, mediaPlaylist(), null) }
        server.start()
        System.setProperty("team.api.url", "$url/")
        System.setProperty("gql.api.url", "$url/")
        System.setProperty("hls.server.url", url)
        return this
    }

    fun stop() = server.stop(0)

    private fun readTeam() = gson.fromJson(teamFile.readText(), JsonObject::class.java)

    private fun members(team: JsonObject) = team.entrySet().flatMap { it.value.asJsonArray }.map { it.asJsonObject }

    private fun team(): JsonObject {
        val team = readTeam()
        members(team).forEach { member ->
            val image = member.get("profileImage")?.asString ?: ""
            if (image.startsWith("/")) member.addProperty("profileImage", url + image)
        }
        return JsonObject().apply { add("mainTeam", team) }
    }

    private fun sign(value: String) =
        Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun gql(exchange: HttpExchange) {
        // Only variables.login is read and the query text is ignored, unlike Twitch's GraphQL
        // endpoint, which answers according to the query it is sent.
        val login = gson.fromJson(exchange.requestBody.reader(), JsonObject::class.java)
            .getAsJsonObject("variables").get("login").asString
        if (exchange.requestHeaders.getFirst("Client-ID").isNullOrEmpty()) {
            return answer(exchange, 401, """{"error":"no Client-ID"}""", "GQL API: token for $login refused, no Client-ID")
        }
        val value = JsonObject().apply { addProperty("channel", login) }.toString()
        val token = JsonObject().apply { addProperty("value", value); addProperty("signature", sign(value)) }
        val body = JsonObject().apply { add("data", JsonObject().apply { add("streamPlaybackAccessToken", token) }) }
        answer(exchange, 200, body.toString(), "GQL API: token for $login")
    }

    private fun hls(exchange: HttpExchange) {
        val login = exchange.requestURI.path.substringAfterLast('/').removeSuffix(".m3u8")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = query["token"].orEmpty()
        val named = runCatching { gson.fromJson(token, JsonObject::class.java).get("channel").asString }.getOrNull()
        val live = members(readTeam()).any { it.get("name").asString == login && it.get("isLive").asBoolean }
        when {
            query["sig"] != sign(token) || named != login -> answer(exchange, 403, "bad token", "HLS: $login refused, bad token")
            !live -> answer(exchange, 404, "offline", "HLS: $login refused, not live")
            else -> answer(exchange, 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720," +
                "CODECS=\"avc1.4d401f,mp4a.40.2\"\n/live/$login.m3u8\n", "HLS: $login token accepted")
        }
    }

    /** A live media playlist whose two-second segments move on with the clock. */
    private fun mediaPlaylist(): String {
        val sequence = System.currentTimeMillis() / 2000
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$sequence\n" +
            (0..2).joinToString("") { "#EXTINF:2.0,\nsegment${sequence + it}.ts\n" }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String, request: String?) {
        request?.let { requests.add(it + (exchange.requestURI.rawQuery?.let { q -> " ($q)" } ?: "")) }
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
