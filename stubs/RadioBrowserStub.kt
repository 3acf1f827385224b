/*
 * Starts an HTTP server when it is constructed and records each request in asked. Each request is
 * routed by its path: search filters the in-memory rows, and stream writes a WAV header followed
 * by a tone. close stops both the server and its daemon thread pool.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the Radio Browser directory API and for radio streams, which can't be reached here.
 * It runs in-process on 127.0.0.1: GET /json/stations/search filters, orders and pages a directory
 * that it makes from the short lists below, and /stream/… serves a generated PCM WAV tone
 * (?seconds=N sets its length, ?stall=1 sends the header and then nothing). Point the app at it
 * with the system property [SETTING].
 */
class RadioBrowserStub : AutoCloseable {
    /** Every request's path and query, in order. */
    val asked: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = pool
        createContext("/") {
            asked += it.requestURI.toString()
            when {
                it.requestURI.path == "/json/stations/search" -> reply(it, search(query(it)).toString().toByteArray())
                it.requestURI.path.startsWith("/stream/") -> stream(it, query(it))
                else -> it.sendResponseHeaders(404, -1).also { _ -> it.close() }
            }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"

    private val countries = mapOf("GB" to "United Kingdom", "US" to "United States", "FR" to "France",
        "DE" to "Germany", "PL" to "Poland", "ES" to "Spain")

    /** Every row of the directory, broken and invalid ones too. */
    val rows: List<JSONObject> = buildList {
        val places = listOf("London", "Manchester", "Leeds", "Bristol", "Glasgow", "Cardiff", "Belfast",
            "Brighton", "Norwich", "York", "Bath", "Derby", "Hull")
        val kinds = listOf("Sound", "Gold", "Talk", "Beats", "Jazz", "Rock", "Classic", "Dance", "Soul", "News")
        places.forEach { place -> kinds.forEach { kind -> add(row("$place $kind", "GB", "England", "english", kind)) } }
        listOf("US" to "english", "FR" to "french", "DE" to "german", "PL" to "polish", "ES" to "spanish").forEach { (code, lang) ->
            kinds.take(5).forEach { kind -> add(row("$code $kind Radio", code, "", lang, kind)) }
        }
        // A copy of a bundled BBC station under another name, its service id in the stream path.
        add(row("Radio Two UK relay", "GB", "", "english", "Pop", trend = 999, stream = "bbc_radio_two/relay"))
        // The same row twice.
        add(row("Camden Sound", "GB", "England", "english", "Sound", trend = 998))
        add(last())
        add(row("Fallback FM", "GB", "", "english", "Talk", trend = 997).put("url_resolved", "nonsense"))
        add(row("Nowhere FM", "GB", "", "english", "Talk", trend = 997).put("url", "not a url").put("url_resolved", ""))
        add(row("Dead Air FM", "GB", "", "english", "Talk", trend = 996).put("lastcheckok", 0))
    }

    /**
     * Rows carry only part of the real API's station fields; favicon, votes, clickcount and geo
     * coordinates are absent, so readers of those keys find nothing.
     */
    private fun row(name: String, code: String, state: String, language: String, kind: String,
                    trend: Int = name.hashCode().mod(500), stream: String = name.lowercase().replace(' ', '_')) =
        JSONObject()
            .put("stationuuid", "stub-" + name.lowercase().replace(' ', '-'))
            .put("name", name)
            .put("url", "$url/stream/$stream.wav")
            .put("url_resolved", "$url/stream/$stream.wav")
            .put("homepage", "$url/home/${name.lowercase().replace(' ', '-')}")
            .put("country", countries[code])
            .put("countrycode", code)
            .put("state", state)
            .put("language", language)
            .put("tags", "${kind.lowercase()},local")
            .put("codec", "WAV")
            .put("bitrate", 1411)
            .put("hls", 0)
            .put("clicktrend", trend)
            .put("lastcheckok", 1)

    fun search(q: Map<String, String>): JSONArray {
        val found = rows.filter { r ->
            (q["name"]?.let { r.getString("name").contains(it, true) } ?: true) &&
                (q["countrycode"]?.let { r.getString("countrycode").equals(it, true) } ?: true) &&
                (q["tag"]?.let { t -> r.getString("tags").split(',').any { it.contains(t, true) } } ?: true) &&
                (q["language"]?.let { r.getString("language").contains(it, true) } ?: true) &&
                (q["hidebroken"] != "true" || r.getInt("lastcheckok") == 1)
        }.sortedWith(compareBy<JSONObject>({ it.getInt(if (q["order"] == "clicktrend") "clicktrend" else "name") }, { it.getString("name") }))
            .let { if (q["reverse"] == "true") it.reversed() else it }
        val offset = q["offset"]?.toInt() ?: 0
        return JSONArray(found.drop(offset).take(q["limit"]?.toInt() ?: 100000))
    }

    /**
     * Parameters come only from the URL query; the real API also accepts them in a POST body,
     * which this stub ignores.
     */
    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** A 44.1 kHz 16-bit stereo 440 Hz tone, written as the client reads it. */
    private fun stream(exchange: HttpExchange, q: Map<String, String>) {
        val frames = 44_100L * (q["seconds"]?.toLong() ?: 3_600L)
        exchange.responseHeaders.add("Content-Type", "audio/wav")
        exchange.sendResponseHeaders(200, 44 + frames * 4)
        runCatching {
            exchange.responseBody.use { out ->
                out.write(wavHeader(frames))
                out.flush()
                if (q["stall"] == "1") Thread.sleep(600_000)
                tone(out, frames)
            }
        }
        exchange.close()
    }

    private fun wavHeader(frames: Long) = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + frames * 4).toInt()); put("WAVEfmt ".toByteArray())
        putInt(16); putShort(1); putShort(2); putInt(44_100); putInt(44_100 * 4); putShort(4); putShort(16)
        put("data".toByteArray()); putInt((frames * 4).toInt())
    }.array()

    private fun tone(out: OutputStream, frames: Long) {
        val chunk = ByteBuffer.allocate(4_410 * 4).order(ByteOrder.LITTLE_ENDIAN)
        var frame = 0L
        while (frame < frames) {
            chunk.clear()
            repeat(minOf(4_410L, frames - frame).toInt()) {
                val sample = (sin(2 * PI * 440 * frame++ / 44_100) * 8_000).toInt().toShort()
                chunk.putShort(sample).putShort(sample)
            }
            out.write(chunk.array(), 0, chunk.position())
        }
    }

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        /** The system property that RadioDirectory reads for its mirrors. */
        const val SETTING = "broadcastradio.mirrors"
    }
}
