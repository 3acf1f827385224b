/*
 * Checks the Station and RadioStore rules without the screen: text and field matching, URL checks,
 * and JSON parsing and encoding. It also covers the favourite and custom lists kept in
 * preferences. The store test builds new RadioStore instances on the same application to show that
 * changes are written to storage, not only held in memory.
 */
package com.soldetia.broadcastradio

import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The station and store rules that the screen jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val jazz = Station("j", "Jazz FM", "http://x/j", country = "France", countryCode = "FR",
        language = "English", tags = listOf("jazz", "smooth"))

    @Test
    fun matchesSpansTextFieldsButNeedsAWholeTagAndCountry() {
        // Free text ignores case and outer spaces and spans fields: fm is found in the name and
        // france in the country.
        assertTrue(jazz.matches(" fm france "))
        // Tag and country code must match whole but ignore case, while the language accepts a
        // prefix such as eng.
        assertTrue(jazz.matches("", tag = "JAZZ", countryCode = "fr", language = "eng"))
        assertFalse(jazz.matches("", tag = "jaz"))
        assertFalse(jazz.matches("", countryCode = "F"))
        assertFalse(jazz.matches("", language = "French"))
        assertFalse(jazz.matches("rock"))
    }

    @Test
    fun validUrlTakesHttpAndHttpsWithAHost() {
        assertTrue(Station.validUrl(" https://a.example/live "))
        assertTrue(Station.validUrl("HTTP://a.example"))
        assertFalse(Station.validUrl("ftp://a.example/live"))
        // A URL with a scheme but no host is rejected.
        assertFalse(Station.validUrl("http:///live"))
        assertFalse(Station.validUrl("not a url"))
    }

    @Test
    fun parseSkipsBadEntriesFillsDefaultsAndRoundTrips() {
        // Entries without an id, or that are not objects, are skipped; missing fields take the
        // constructor defaults.
        val parsed = Station.parse("""[{"id":"a","name":"A","streamUrl":"http://a"},{"name":"no id"},7]""")
        assertEquals(listOf(Station("a", "A", "http://a")), parsed)
        assertEquals(listOf(jazz), Station.parse(Station.encode(listOf(jazz))))
        // A top-level object instead of an array throws rather than giving an empty list.
        assertThrows(JSONException::class.java) { Station.parse("{}") }
    }

    @Test
    fun storeTogglesMovesSavesAndDeletes() {
        val app = RuntimeEnvironment.getApplication()
        val store = RadioStore(app)
        val a = Station("custom-a", "A", "http://a", personal = true)
        val b = Station("b", "B", "http://b")
        store.toggleFavourite(a)
        store.toggleFavourite(b)
        // Moving the first entry up or the last entry down changes nothing.
        store.moveFavourite("custom-a", -1)
        store.moveFavourite("b", 1)
        assertEquals(listOf(a, b), store.favourites)
        store.moveFavourite("custom-a", 1)
        assertEquals(listOf(b, a), store.favourites)
        store.toggleFavourite(b)
        assertEquals(listOf(a), store.favourites)

        val renamed = a.copy(name = "A2")
        store.saveCustom(a)
        store.saveCustom(Station("custom-c", "C", "http://c", personal = true))
        // Saving an existing id replaces that station, moves it to the end, and updates its
        // favourite copy as well.
        store.saveCustom(renamed)
        assertEquals(listOf("C", "A2"), store.custom.map { it.name })
        assertEquals(listOf(renamed), store.favourites)
        store.deleteCustom("custom-a")
        // Deleting a custom station also drops it from favourites, as the fresh stores show.
        assertEquals(listOf("C"), RadioStore(app).custom.map { it.name })
        assertTrue(RadioStore(app).favourites.isEmpty())

        store.prefs.edit().putString("favourites", "not json").commit()
        // Unreadable JSON gives an empty list instead of an error.
        assertTrue(RadioStore(app).favourites.isEmpty())
    }
}
