/*
 * Holds the station lists. The catalogue is read once from the bundled stations.json asset.
 * Favourites and custom stations are decoded from the "pgz_radio" preferences and become empty
 * lists if their JSON fails to parse. Each mutator swaps in a new list, matching stations by id,
 * and then persist() writes both stored lists back.
 */
package com.soldetia.broadcastradio

import android.content.Context
import android.content.SharedPreferences

class RadioStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("pgz_radio", Context.MODE_PRIVATE)
    val catalogue: List<Station> = context.assets.open("stations.json").bufferedReader().use { Station.parse(it.readText()) }
    var favourites: List<Station> = read("favourites"); private set
    var custom: List<Station> = read("custom"); private set

    /**
     * A missing key decodes as "[]", and any parse exception gives an empty list.
     */
    private fun read(key: String) = runCatching { Station.parse(prefs.getString(key, "[]")!!) }.getOrDefault(emptyList())

    fun toggleFavourite(station: Station) {
        favourites = if (favourites.any { it.id == station.id }) favourites.filterNot { it.id == station.id }
        else favourites + station
        persist()
    }

    fun moveFavourite(id: String, delta: Int) {
        val from = favourites.indexOfFirst { it.id == id }
        val to = from + delta
        // With favourites [A, B, C], moveFavourite("C", -1) gives from 2 and to 1, which yields
        // [A, C, B]; moving the first entry up gives to = -1 and changes nothing.
        if (from < 0 || to !in favourites.indices) return
        favourites = favourites.toMutableList().also { it.add(to, it.removeAt(from)) }
        persist()
    }

    fun saveCustom(station: Station) {
        // An edited station replaces its old entry by id and moves to the end; its favourite copy
        // is updated in place.
        custom = custom.filterNot { it.id == station.id } + station
        favourites = favourites.map { if (it.id == station.id) station else it }
        persist()
    }

    fun deleteCustom(id: String) {
        custom = custom.filterNot { it.id == id }
        favourites = favourites.filterNot { it.id == id }
        persist()
    }

    private fun persist() {
        // apply() writes in the background, and the in-memory lists are already updated.
        prefs.edit()
            .putString("favourites", Station.encode(favourites))
            .putString("custom", Station.encode(custom))
            .apply()
    }
}
