/*
 * Checks that taps in MainActivity reach RadioService's ExoPlayer through the MediaController, and
 * that the player's recovery rules hold. Those rules are falling back to an alternate URL, pausing
 * after a capped number of retries, and reconnecting ended or stalled streams. Each test reads the
 * service's player and the server's request log, waiting with pump because playback runs on other
 * threads. playCustom saves a station through RadioStore before open, so the Custom tab already
 * lists it.
 */
package com.soldetia.broadcastradio

import android.Manifest
import android.os.Looper
import android.view.KeyEvent
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import androidx.media3.common.Player
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12 to 15: MainActivity's MediaController driving RadioService's ExoPlayer. */
class PlaybackTest : AppTestBase() {
    /**
     * Null while no item is loaded.
     */
    private val uri get() = host.player.currentMediaItem?.localConfiguration?.uri?.toString()

    /**
     * Both the now-playing label and the player must agree before the stream counts as live.
     */
    private fun live() = host.pump { host.nowDetail.startsWith("LIVE") && host.player.isPlaying }

    /** A custom station that plays [primary] from the Custom tab and keeps [alternate]. */
    private fun playCustom(primary: String, alternate: String) {
        // The primary URL goes in ukStreamUrl and the alternate in streamUrl.
        store.saveCustom(Station("custom-t", "Test FM", alternate, codec = "WAV", ukStreamUrl = primary, personal = true))
        host.open()
        host.click("Custom")
        host.click("Play Test FM")
    }

    @Test
    fun tappingARowPlaysItsStreamThroughRadioService() {
        host.open()
        val bbc = store.catalogue.first { it.name == "BBC Radio One" }
        host.click("Play BBC Radio One")
        // On the UK tab, a BBC station plays its UK stream first.
        assertTrue(host.pump { uri == bbc.ukStreamUrl })
        val item = host.player.currentMediaItem!!
        // The UK stream is an HLS playlist and is labelled with its mime type.
        assertEquals("application/x-mpegURL", item.localConfiguration!!.mimeType)
        assertEquals(bbc.streamUrl, item.mediaMetadata.extras!!.getString("alternateUrl"))
        // The first play asks once for notification permission and records that it asked.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(host.activity.get()).lastRequestedPermission.requestedPermissions.single())
        assertTrue(store.prefs.getBoolean("notificationAsked", false))

        host.click("Worldwide")
        host.settle()
        host.play("BBC Radio One")
        // From Worldwide, the same station plays its worldwide stream and keeps the UK one as the
        // alternate, so the two tabs swap primary and alternate.
        assertTrue(host.pump { uri == bbc.streamUrl })
        assertEquals(bbc.ukStreamUrl, host.player.currentMediaItem!!.mediaMetadata.extras!!.getString("alternateUrl"))
        host.play("Camden Sound")
        assertTrue(live())
        assertEquals("${stub.url}/stream/camden_sound.wav", uri)
        // A plain WAV stream gets no mime type, leaving the player to detect it.
        assertEquals(null, host.player.currentMediaItem!!.localConfiguration!!.mimeType)
        assertEquals("Camden Sound", host.nowName)
        assertEquals("LIVE · WAV", host.nowDetail)
    }

    @Test
    fun transportPausesResumesStopsAndSetsTheSavedVolume() {
        host.open()
        host.play("Camden Sound")
        assertTrue(live())
        host.click("Pause")
        assertTrue(host.pump { !host.player.playWhenReady })
        assertEquals("Paused · tap Play to return to live", host.nowDetail)
        host.click("Play")
        assertTrue(live())
        host.click("Stop playback")
        assertTrue(host.pump { host.nowDetail == "Stopped" })
        assertEquals(Player.STATE_IDLE, host.player.playbackState)

        // One left key press on the only slider sets the volume to 0.75 and saves it under volume.
        host.all(SeekBar::class.java).single().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(host.pump { host.player.volume == 0.75f })
        assertEquals(0.75f, store.prefs.getFloat("volume", 0f))
        host.close()
        // A new host builds a new service, which must read the saved volume when it is created,
        // before any activity opens.
        host = AppHost()
        assertEquals(0.75f, host.player.volume)
    }

    @Test
    fun aFailingStreamIsRetriedOnceOnItsAlternateUrl() {
        // The primary answers 404, so playback has to land on the alternate.
        playCustom("${stub.url}/gone.wav", "${stub.url}/stream/alternate.wav")
        assertTrue(live())
        assertEquals("${stub.url}/stream/alternate.wav", uri)
        assertTrue("/gone.wav" in stub.asked)
    }

    @Test
    fun retriesPauseAfterEightTries() {
        playCustom("${stub.url}/gone.wav", "${stub.url}/also-gone.wav")
        // Large looper steps let the retry delays pass; the wait ends once the player gives up and
        // clears playWhenReady.
        assertTrue(host.pump(30_000, step = 250) { !host.player.playWhenReady })
        // Each try reads its URL as often as the first one did: once on /gone.wav, then 8 on its alternate.
        val once = stub.asked.count { it == "/gone.wav" }
        // If once is 2, the log must read two /gone.wav requests and then sixteen /also-gone.wav
        // requests; other requests are filtered out.
        assertEquals(List(once) { "/gone.wav" } + List(8 * once) { "/also-gone.wav" }, stub.asked.filter { it.contains("gone") })
    }

    @Test
    fun aStreamThatEndsIsReconnected() {
        playCustom("${stub.url}/stream/short.wav?seconds=1", "")
        // Two or more requests for the same path show that the player reconnected after the stream
        // ended.
        assertTrue(host.pump(20_000, step = 100) { stub.asked.count { it.startsWith("/stream/short.wav") } >= 2 })
    }

    @Test
    fun aStalledStreamIsReconnectedByTheWatchdog() {
        playCustom("${stub.url}/stream/stall.wav?stall=1", "${stub.url}/stream/alternate.wav")
        assertTrue(host.pump(2_000) { host.player.playbackState == Player.STATE_BUFFERING })
        // Forty seconds of looper time while still buffering must not yet switch streams.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(Player.STATE_BUFFERING, host.player.playbackState)
        assertFalse(uri!!.contains("alternate"))
        // One-second steps then carry the clock past the watchdog's limit, and it moves to the
        // alternate URL.
        assertTrue(host.pump(10_000, step = 1_000) { uri!!.contains("alternate") && host.player.isPlaying })
    }

    @Test
    fun deletingTheCurrentCustomStationStopsAndForgetsIt() {
        playCustom("${stub.url}/stream/custom.wav", "")
        assertTrue(live())
        host.click("Options for Test FM")
        host.click("Delete custom station")
        host.click("Delete")
        // Deleting the playing station empties the playlist, stops playback and removes the saved
        // last station.
        assertTrue(host.pump { host.player.mediaItemCount == 0 && !host.player.playWhenReady })
        assertEquals("Choose a station", host.nowName)
        assertFalse(store.prefs.contains("lastStation"))
    }

    @Test
    fun theLastStationAndTheScreenStateComeBack() {
        host.open()
        host.play("Camden Sound")
        assertTrue(live())
        host.close()
        // A fresh host restores the last station without starting it.
        host = AppHost().open()
        assertEquals("Camden Sound", host.nowName)
        assertEquals("Ready · tap Play to listen", host.nowDetail)
        host.click("Play")
        assertTrue(live())

        host.click("Worldwide")
        host.settle()
        host.all(EditText::class.java).single().setText("jazz")
        host.click("Filters")
        host.all(Spinner::class.java).first().choose("jazz")
        host.click("Apply")
        // recreate keeps the service; the tab, the search text and the filters must come back and
        // be sent again in the next request.
        host.activity.recreate()
        assertTrue(host.pump { host.controller != null && host.status.contains("live directory") })
        assertTrue(host.views("Worldwide").first().isSelected)
        assertEquals("jazz", host.all(EditText::class.java).single().text.toString())
        assertEquals("Filters •", host.filters)
        assertTrue(stub.asked.last().let { "name=jazz" in it && "tag=jazz" in it && "language=English" in it })
    }
}
