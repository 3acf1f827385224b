/*
 * Drives MainActivity through AppHost to check tabs, search, filters, menus, favourites, custom
 * stations and station details against a RadioBrowserStub. Each test taps labels as a user would,
 * then reads back titles, status lines, field errors and the server's request log. Dialog fields
 * are reached with AppHost.all in layout order, so destructuring by position depends on the order
 * of views in each dialog.
 */
package com.soldetia.broadcastradio

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Spinner
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Jobs 1 to 4 and 8 to 11: the screen, its dialogs and menus, against the directory stand-in. */
class ScreenTest : AppTestBase() {

    @Test
    fun openListsGbStationsOnTheUkTabAndAsksTheDirectoryForGb() {
        host.open()
        val titles = host.titles()
        val gb = store.catalogue.filter { it.countryCode == "GB" }.map { it.name }
        // Bundled GB stations lead the list in catalogue order, with directory results after them.
        assertEquals(gb, titles.take(gb.size))
        assertTrue(store.catalogue.filter { it.countryCode != "GB" }.none { it.name in titles })
        assertTrue(host.rows().all { host.line(it, 1).startsWith("GB ·") })
        assertEquals("${titles.size} stations · Radio Browser · live directory", host.status)
        // Start-up sends exactly one directory query, filtered by country and not by language.
        val ask = stub.asked.single { it.startsWith("/json") }
        assertTrue(ask, "countrycode=GB" in ask && "language" !in ask)
        assertTrue(host.views("UK").first().isSelected)
    }

    @Test
    fun tabsListTheirStationsStatusAndEmptyText() {
        host.open()
        host.click("Worldwide")
        host.settle()
        val world = host.titles()
        assertTrue("KEXP 90.3 FM" in world && "London Sound" in world && "FIP" !in world)
        // The Worldwide request carries language=English, and FIP is absent from its list.
        assertTrue(stub.asked.last().contains("language=English"))
        assertEquals("${world.size} stations · Radio Browser · live directory", host.status)
        host.click("Favourites")
        assertEquals("0 favourites · use ⋮ to reorder or remove", host.status)
        // An empty tab shows its hint text in place of rows.
        assertEquals("Your favourites belong here.\nTap ☆ beside any station to save it.", host.empty)
        host.click("Custom")
        assertEquals("0 custom stations · stored on this phone", host.status)
        assertEquals("Bring your own station.\nTap + Add and paste its stream URL.", host.empty)
        host.click("UK")
        assertTrue(host.titles().all { it !in setOf("KEXP 90.3 FM", "FIP") })
    }

    @Test
    fun searchFiltersAtOnceAsksTheDirectoryAfterTypingStopsAndClears() {
        host.open()
        val box = host.all(EditText::class.java).single()
        val asked = stub.asked.size
        box.setText("jazz")
        // Typing filters the listed rows at once, before any request is sent.
        assertTrue(host.rows().isNotEmpty())
        assertTrue(host.rows().all { (host.line(it, 0) + host.line(it, 1)).contains("jazz", true) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        Thread.sleep(300)
        // No request has gone out after 600 ms of looper time and 300 ms of real time, so the
        // typing delay is longer than that.
        assertEquals(asked, stub.asked.size)
        assertTrue(host.pump { stub.asked.size > asked })
        assertTrue(stub.asked.last().contains("name=jazz"))
        host.settle()
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Step 0 only runs tasks that are already due, so the search key must send its request
        // without any delay.
        assertTrue(host.pump(2_000, step = 0) { stub.asked.size > asked + 1 })
        host.settle()
        host.click("Clear search")
        assertEquals("", box.text.toString())
        assertTrue("BBC Radio One" in host.titles())
    }

    @Test
    fun filtersApplyGenreCountryAndLanguageRejectABadCodeAndClear() {
        host.open()
        host.click("Worldwide")
        host.settle()
        host.click("Filters")
        val (genre, country, language) = host.all(Spinner::class.java)
        val code = host.all(EditText::class.java).single()
        genre.choose("jazz")
        country.choose("FR")
        language.choose("French")
        host.pump(200) { false }
        // Picking FR in the country spinner copies it into the code field.
        assertEquals("FR", code.text.toString())
        code.setText("France")
        host.click("Apply")
        // A full country name is rejected on the field and the dialog stays open.
        assertEquals("Use a two-letter country code", code.error)
        assertNotNull(host.dialog)
        country.setSelection(0)
        host.pump(200) { false }
        // The spinner's first entry clears the code field.
        assertEquals("", code.text.toString())
        // A leading space and lower case are accepted, and the request carries FR.
        code.setText(" fr")
        host.click("Apply")
        assertNull(host.dialog)
        host.settle()
        assertTrue(stub.asked.last().let { "countrycode=FR" in it && "tag=jazz" in it && "language=French" in it })
        assertEquals(setOf("FIP", "FR Jazz Radio"), host.titles().toSet())
        assertEquals("Filters •", host.filters)
        host.click("Filters")
        host.click("Clear")
        host.settle()
        // Clear removes every filter, the language included.
        assertFalse(stub.asked.last().contains("language="))
        assertEquals("Filters", host.filters)
    }

    @Test
    fun appMenuSwitchesPreferUkStreamsAndShowsAbout() {
        host.open()
        host.click("More options")
        // The title starts with a check mark while the option is on, which it is by default.
        assertEquals("✓ Prefer UK BBC streams in favourites", host.popup!!.menu.getItem(1).title.toString())
        // A substring tap reaches the item despite the check mark in its title.
        host.click("Prefer UK BBC streams")
        assertEquals("BBC favourites use worldwide streams", ShadowToast.getTextOfLatestToast())
        assertFalse(store.prefs.getBoolean("bbcUk", true))
        host.click("More options")
        assertEquals("Prefer UK BBC streams in favourites", host.popup!!.menu.getItem(1).title.toString())
        host.click("About")
        assertEquals("PGz Broadcast Radio 1.0", shadowOf(host.dialog as AlertDialog).title)
    }

    @Test
    fun favouritesToggleKeepTheirOrderAndMove() {
        host.open()
        host.click("Save Jazz FM to favourites")
        host.click("Save BBC Radio One to favourites")
        // The row's star shows ★ once the station is a favourite.
        assertEquals("★", host.star(host.row("Jazz FM")).text)
        host.click("Favourites")
        assertEquals(listOf("Jazz FM", "BBC Radio One"), host.titles())
        host.click("Options for Jazz FM")
        host.click("Move favourite down")
        // The move changes both the list shown and the stored order.
        assertEquals(listOf("BBC Radio One", "Jazz FM"), host.titles())
        host.click("Remove Jazz FM from favourites")
        assertEquals(listOf("BBC Radio One"), host.titles())
        assertEquals(listOf("BBC Radio One"), store.favourites.map { it.name })
    }

    @Test
    fun customStationsAreCheckedSavedEditedCopiedAndDeleted() {
        host.open()
        host.click("Add custom station")
        // The dialog's five fields in layout order; the fourth is not checked here.
        val (name, url, genres, _, code) = host.all(EditText::class.java)
        host.click("Save")
        // Saving with every field empty first flags the missing name.
        assertEquals("Enter a station name", name.error)
        name.setText("My FM")
        url.setText("ftp://example.org/live")
        host.click("Save")
        assertEquals("Enter a valid http:// or https:// stream URL", url.error)
        url.setText("${stub.url}/stream/my.wav")
        code.setText("GBR")
        host.click("Save")
        // A three-letter code is rejected.
        assertEquals("Use two letters", code.error)
        code.setText("gb")
        genres.setText("Rock, Indie")
        host.click("Save")
        assertNull(host.dialog)
        host.click("Custom")
        assertEquals(listOf("My FM"), host.titles())
        // The detail line is the code, then the genres lower-cased and joined by a slash, then
        // Auto.
        assertEquals("GB · rock / indie · Auto", host.line(host.row("My FM"), 1))

        host.click("Options for My FM")
        host.click("Edit custom station")
        host.all(EditText::class.java)[0].setText("Your FM")
        host.click("Save")
        assertEquals(listOf("Your FM"), host.titles())

        host.click("UK")
        host.click("Options for Jazz FM")
        host.click("Copy to custom")
        host.click("Save")
        // The copy gets a new custom- id and the personal flag, while the bundled original keeps
        // its source.
        val copy = store.custom.last()
        assertTrue(copy.id.startsWith("custom-") && copy.personal && copy.name == "Jazz FM")
        assertEquals("Bundled", store.catalogue.first { it.name == "Jazz FM" }.source)

        host.click("Custom")
        host.click("Save Your FM to favourites")
        host.click("Options for Your FM")
        host.click("Delete custom station")
        host.click("Delete")
        assertEquals(listOf("Jazz FM"), host.titles())
        // Deleting a favourited custom station removes it from both lists.
        assertTrue(store.favourites.isEmpty())
    }

    @Test
    fun detailsShowTheStationAndOpenItsWebsite() {
        host.open()
        val jazz = store.catalogue.first { it.name == "Jazz FM" }
        host.click("Options for Jazz FM")
        host.click("Station details")
        val details = shadowOf(host.dialog as AlertDialog)
        assertEquals("Jazz FM", details.title)
        assertTrue(details.message.toString().let { "London" in it && "Source: Bundled" in it && jazz.streamUrl in it })
        host.click("Station website")
        // The website button starts a VIEW intent whose data is the homepage.
        val intent = shadowOf(host.activity.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(jazz.homepage, intent.dataString)
    }
}
