/*
 * Checks RadioDirectory's paging, merging, mirror order and offline cache, both through the screen
 * and by calling it directly. The screen tests open the app against a RadioBrowserStub, then
 * compare titles, the status line and the request log in stub.asked. The direct tests call search
 * and the helpers without a screen. The counts follow this server's fixed pages: 100 raw rows,
 * then 35.
 */
package com.soldetia.broadcastradio

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.RadioBrowserStub

/** Jobs 5 to 7 and 8's Refresh against the directory stand-in, then the rules they rest on. */
class DirectoryTest : AppTestBase() {
    /**
     * Only the country code is set, so each direct search asks for GB alone.
     */
    private val gb = DirectoryQuery("", "GB", "", "")

    @Test
    fun searchMergesThePageWithTheCatalogueAndDropsDuplicates() {
        host.open()
        val titles = host.titles()
        // No title appears twice after the bundled catalogue and the directory page are merged.
        assertEquals(titles.distinct(), titles)
        assertTrue("Camden Sound" in titles && "BBC Radio Two" in titles)
        assertTrue(titles.none { it in setOf("Radio Two UK relay", "Nowhere FM", "Dead Air FM") })
        // The fetched stations are kept under directoryCache as encoded JSON; 98 is what this
        // server's first page leaves after the app's checks.
        val cache = Station.parse(store.prefs.getString("directoryCache", "")!!)
        assertEquals(98, cache.size)
        // The search key sends a request at once instead of waiting for typing to stop.
        host.all(EditText::class.java).single().apply { setText("Radio Two") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        host.settle()
        assertTrue(stub.asked.last().contains("name=Radio+Two"))
        assertEquals(listOf("BBC Radio Two"), host.titles())
        assertEquals("1 stations · Radio Browser · live directory", host.status)
    }

    @Test
    fun loadMoreAppendsTheNextPage() {
        host.open()
        val first = host.titles()
        assertEquals(View.VISIBLE, host.loadMore.visibility)
        host.click("Load more stations")
        host.settle()
        // The second request starts at 100, the first page's nextOffset.
        assertTrue(stub.asked.last().contains("offset=100"))
        assertEquals(first, host.titles().take(first.size))
        // The 35-row last page yields no next offset, which hides the button.
        assertEquals(first.size + 35, host.titles().size)
        assertEquals(View.GONE, host.loadMore.visibility)
    }

    @Test
    fun anOfflineDirectoryShowsTheCachedPages() {
        host.open()
        val cached = host.titles()
        // Only the activity restarts; the service and the preferences holding the cache stay.
        host.activity.pause().stop().destroy()
        // Both mirrors fail: the first is a refused local port and the second answers 404 for
        // /gone.
        System.setProperty(RadioBrowserStub.SETTING, "http://127.0.0.1:1,${stub.url}/gone")
        host.open()
        assertEquals("${cached.size} stations · Directory offline · bundled and saved stations available. Tap Refresh to retry.", host.status)
        assertEquals(cached, host.titles())
    }

    @Test
    fun refreshFromFavouritesMovesToWorldwideAndFetches() {
        host.open()
        host.click("Favourites")
        val asked = stub.asked.size
        host.click("More options")
        host.click("Refresh directory")
        host.settle()
        assertTrue(host.views("Worldwide").first().isSelected)
        // Exactly one new request follows Refresh, and it carries the Worldwide tab's
        // language=English.
        assertTrue(stub.asked.drop(asked).single().contains("language=English"))
        assertTrue(host.status.endsWith("stations · Radio Browser · live directory"))
    }

    @Test
    fun pagesCountRawRowsAndRowsFallBackToUrlOrDrop() {
        val first = RadioDirectory().search(gb)
        // nextOffset counts all 100 raw rows even though one row is dropped, leaving 99 stations.
        assertEquals(100, first.nextOffset)
        assertEquals(99, first.stations.size)
        assertTrue(first.stations.none { it.name == "Nowhere FM" })
        // A row without a usable stream URL falls back to its other URL field instead of being
        // dropped.
        assertTrue(first.stations.single { it.name == "Fallback FM" }.streamUrl.endsWith("/stream/fallback_fm.wav"))
        val last = RadioDirectory().search(gb, 100)
        assertNull(last.nextOffset)
        assertEquals(35, last.stations.size)
    }

    @Test
    fun mirrorsAreTriedInTurnAndTheLastErrorIsThrown() {
        System.setProperty(RadioBrowserStub.SETTING, "http://127.0.0.1:1,${stub.url}")
        // The first mirror cannot connect, so the answer comes from the second and names it.
        assertEquals(stub.url, RadioDirectory().search(gb).mirror)
        System.setProperty(RadioBrowserStub.SETTING, "http://127.0.0.1:1,${stub.url}/gone")
        val error = assertThrows(IllegalStateException::class.java) { RadioDirectory().search(gb) }
        // When every mirror fails, the thrown error is the last mirror's 404 rather than the
        // connection failure.
        assertEquals("Directory HTTP 404", error.message)
    }

    @Test
    fun normalizeDeduplicateAndPreferOriginalBbc() {
        // A bracketed format note is dropped while a bracketed (live) is kept; One becomes 1 only
        // in the first name.
        assertEquals("bbcradio1", RadioDirectory.normalize("BBC Radio One (AAC 128kbps)"))
        assertEquals("onefmlive", RadioDirectory.normalize("One FM (live)"))
        val a = Station("a", "Jazz FM", "http://x/1")
        val sameName = Station("b", "JAZZ-FM", "http://x/2")
        val sameUrl = Station("c", "Other", "http://x/1")
        val sameId = Station("a", "New", "http://x/3")
        // The first entry seen wins; the others share a normalised name, a URL or an id with a.
        assertEquals(listOf(a), RadioDirectory.deduplicate(listOf(a, sameName, sameUrl, sameId)))
        val original = Station("bbc-bbc_radio_two", "BBC Radio Two", "http://bbc/bbc_radio_two.m3u8")
        val relay = Station("r", "Relay", "http://h/live/bbc_radio_two/x.m3u8")
        val named = Station("n", "BBC Radio 2", "http://h/other")
        val near = Station("m", "More", "http://h/bbc_radio_two_extra/x")
        // relay matches by the bbc_radio_two key in its URL and named by its name, so both become
        // the original; near's bbc_radio_two_extra matches neither and stays.
        assertEquals(listOf(original, original, near),
            RadioDirectory.preferOriginalBbc(listOf(relay, named, near), listOf(original)))
    }
}
