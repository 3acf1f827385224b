/*
 * Models a radio station and converts it to and from JSON. Each field maps to a JSON key of the
 * same name, and parse and encode work on whole arrays. The matches method filters stations by
 * text, tag, country code and language, and url picks which stream to play. validUrl checks a link
 * before it is stored.
 */
package com.soldetia.broadcastradio

import java.net.URI
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Station(
    val id: String,
    val name: String,
    val streamUrl: String,
    val homepage: String = "",
    val country: String = "",
    val countryCode: String = "",
    val region: String = "",
    val language: String = "",
    val tags: List<String> = emptyList(),
    val codec: String = "Auto",
    val bitrate: Int = 0,
    val source: String = "Custom",
    val ukStreamUrl: String = "",
    val personal: Boolean = false
) {
    /**
     * A blank UK link falls back to streamUrl, so stations without one play the same stream either
     * way.
     */
    fun url(uk: Boolean): String =
        if (uk && ukStreamUrl.isNotBlank()) ukStreamUrl else streamUrl

    fun matches(
        query: String,
        tag: String = "",
        countryCode: String = "",
        language: String = ""
    ): Boolean {
        // Fields are joined with spaces into one string, so a query can even span two fields, such
        // as a name followed by its country.
        val text = listOf(name, country, region, this.language, tags.joinToString(" "))
            .joinToString(" ")
        // Every blank filter is skipped; a station passes only if every non-blank filter matches,
        // ignoring case.
        if (query.isNotBlank() && !text.contains(query.trim(), true)) return false
        if (tag.isNotBlank() && tags.none { it.equals(tag, true) }) return false
        // Country code must match exactly, while language only needs to contain the filter, so
        // "eng" matches "English".
        if (countryCode.isNotBlank() && !this.countryCode.equals(countryCode, true)) return false
        if (language.isNotBlank() && !this.language.contains(language, true)) return false
        return true
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("streamUrl", streamUrl)
        put("homepage", homepage)
        put("country", country)
        put("countryCode", countryCode)
        put("region", region)
        put("language", language)
        put("tags", JSONArray(tags))
        put("codec", codec)
        put("bitrate", bitrate)
        put("source", source)
        put("ukStreamUrl", ukStreamUrl)
        put("personal", personal)
    }

    companion object {
        fun validUrl(value: String): Boolean = runCatching {
            val uri = URI(value.trim())
            uri.scheme?.lowercase() in listOf("https", "http") && !uri.host.isNullOrBlank()
        }.getOrDefault(false)

        /**
         * id, name and streamUrl throw JSONException when missing; the other keys fall back to the
         * constructor's defaults.
         */
        @Throws(JSONException::class)
        fun fromJson(j: JSONObject): Station = Station(
            id = j.getString("id"),
            name = j.getString("name"),
            streamUrl = j.getString("streamUrl"),
            homepage = j.optString("homepage"),
            country = j.optString("country"),
            countryCode = j.optString("countryCode"),
            region = j.optString("region"),
            language = j.optString("language"),
            tags = j.optJSONArray("tags")?.let { a -> List(a.length()) { a.getString(it) } }
                ?: emptyList(),
            codec = j.optString("codec", "Auto"),
            bitrate = j.optInt("bitrate"),
            source = j.optString("source", "Custom"),
            ukStreamUrl = j.optString("ukStreamUrl"),
            personal = j.optBoolean("personal")
        )

        fun parse(text: String): List<Station> {
            // A text that is not a JSON array throws here instead of being skipped.
            val array = JSONArray(text)
            // Entries that are not valid station objects are skipped
            return (0 until array.length())
                .mapNotNull { i -> runCatching { fromJson(array.getJSONObject(i)) }.getOrNull() }
        }

        fun encode(stations: List<Station>): String =
            JSONArray().also { a -> stations.forEach { a.put(it.toJson()) } }.toString()
    }
}
