/*
 * Searches the Radio Browser station API and turns its JSON array into Station rows wrapped in a
 * DirectoryPage. search builds one query string, then tries each mirror in order until one returns
 * HTTP 200 with parseable JSON. Any failure moves on to the next mirror, and the last error is
 * rethrown if none succeeds. The companion helpers work on the returned rows: normalize builds a
 * comparison key that deduplicate and preferOriginalBbc both rely on.
 */
package com.soldetia.broadcastradio

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray

class RadioDirectory {
    /**
     * nextOffset is set only when a full page arrived: offset 200 with 100 rows gives 300, while
     * 37 rows gives null.
     */
    fun search(query: DirectoryQuery, offset: Int = 0): DirectoryPage {
        val params = linkedMapOf(
            "hidebroken" to "true",
            "order" to "clicktrend",
            "reverse" to "true",
            "limit" to PAGE_SIZE.toString(),
            "offset" to offset.toString()
        )
        // Only the name text is trimmed; the other filters are sent as given.
        if (query.text.isNotBlank()) params["name"] = query.text.trim()
        if (query.country.isNotBlank()) params["countrycode"] = query.country
        if (query.tag.isNotBlank()) params["tag"] = query.tag
        if (query.language.isNotBlank()) params["language"] = query.language
        // Values are URL-encoded but keys are not; the linked map keeps insertion order.
        val qs = params.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        var lastError: Exception? = null
        // Try each mirror in turn; the first successful response wins. The system property
        // broadcastradio.mirrors (comma-separated base URLs) replaces the public ones.
        for (mirror in System.getProperty("broadcastradio.mirrors")?.split(',') ?: MIRRORS) {
            // Checking between mirrors lets a cancelled worker stop before opening another
            // connection.
            if (Thread.currentThread().isInterrupted) throw InterruptedException()
            try {
                val c = URL("$mirror/json/stations/search?$qs").openConnection() as HttpURLConnection
                val body = try {
                    c.connectTimeout = 6_000
                    c.readTimeout = 8_000
                    c.setRequestProperty("User-Agent", "PGzBroadcastRadio/1.0")
                    c.setRequestProperty("Accept", "application/json")
                    // The thrown error lands in the catch below, so a non-200 reply moves on to
                    // the next mirror.
                    if (c.responseCode != HttpURLConnection.HTTP_OK) error("Directory HTTP ${c.responseCode}")
                    c.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    c.disconnect()
                }
                // Malformed JSON also throws inside the try and falls through to the next mirror.
                val a = JSONArray(body)
                val stations = (0 until a.length()).mapNotNull { i ->
                    val o = a.getJSONObject(i)
                    // Rows with no valid resolved or plain URL are skipped, so a page can hold
                    // fewer stations than a.length().
                    val url = o.optString("url_resolved").takeIf { Station.validUrl(it) }
                        ?: o.optString("url").takeIf { Station.validUrl(it) }
                        ?: return@mapNotNull null
                    // The id falls back to the stream URL; tags lose empty pieces and are capped
                    // at 12; hls 1 with codec AAC gives "HLS AAC".
                    Station(
                        o.optString("stationuuid", url),
                        o.optString("name", "Unnamed station").trim(),
                        url,
                        o.optString("homepage"),
                        o.optString("country"),
                        o.optString("countrycode"),
                        o.optString("state"),
                        o.optString("language"),
                        o.optString("tags").split(',').map { it.trim() }
                            .filter { it.isNotEmpty() }.take(12),
                        (if (o.optInt("hls") == 1) "HLS " else "") +
                            o.optString("codec"),
                        o.optInt("bitrate"),
                        "Radio Browser"
                    )
                }
                return DirectoryPage(stations,
                    if (a.length() == PAGE_SIZE) offset + PAGE_SIZE else null, mirror)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // When every mirror fails, the error from the last one tried is thrown.
        throw lastError ?: IllegalStateException("Directory unavailable")
    }

    companion object {
        const val PAGE_SIZE = 100
        val MIRRORS = listOf(
            "https://de1.api.radio-browser.info",
            "https://nl1.api.radio-browser.info",
            "https://at1.api.radio-browser.info"
        )

        // Reduces a station name to a comparable key: BBC number words become digits,
        // codec/bitrate notes in parentheses and all non-alphanumerics are dropped
        fun normalize(name: String): String {
            // For example, "BBC Radio Four (AAC 128kbps)" becomes "bbcradio4"; word boundaries
            // keep "someone" unchanged.
            var s = name.lowercase().trim()
            if (s.startsWith("bbc")) listOf("one", "two", "three", "four", "five", "six")
                .forEachIndexed { i, w -> s = s.replace(Regex("\\b$w\\b"), "${i + 1}") }
            return s.replace(Regex("\\([^)]*(?:aac|mp3|kbps|kbit)[^)]*\\)"), "")
                .replace(Regex("[^a-z0-9]"), "")
        }

        /**
         * Keeps the first occurrence in input order, dropping any later row whose id, normalized
         * name or stream URL matches one already kept.
         */
        fun deduplicate(rows: List<Station>): List<Station> {
            val seenName = hashSetOf<String>()
            val seenUrl = hashSetOf<String>()
            val seenId = hashSetOf<String>()
            return rows.filter {
                val n = normalize(it.name)
                if (it.id in seenId || n in seenName || it.streamUrl in seenUrl) false
                else { seenId += it.id; seenName += n; seenUrl += it.streamUrl; true }
            }
        }

        /**
         * Replaces each row with the first "bbc-" original sharing its normalized name, or whose
         * id suffix appears in the stream URL after / or = and before /.?&# or the end. Suffix
         * "abc" matches "…/abc/x.m3u8" but not "…/abcd". Rows without a match are kept, so order
         * and count stay the same.
         */
        fun preferOriginalBbc(rows: List<Station>, originals: List<Station>) = rows.map { row ->
            originals.firstOrNull { it.id.startsWith("bbc-") &&
                (normalize(row.name) == normalize(it.name) ||
                 row.streamUrl.contains(Regex("(?:^|[/=])${Regex.escape(it.id.removePrefix("bbc-"))}(?:[/.?&#]|$)"))) }
                ?: row
        }
    }
}
