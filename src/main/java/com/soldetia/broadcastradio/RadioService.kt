/*
 * Plays radio streams from a background media service and keeps them going. An ExoPlayer built in
 * onCreate is exposed through a MediaSession. A player listener and a five-second watchdog on the
 * main-thread handler both send stalls and failures to reconnect(). reconnect() keeps at most one
 * pending retry, backs off exponentially, switches to an alternate URL once per station and pauses
 * after eight attempts. The retry count, the buffering and ready timestamps and the alternate flag
 * are shared by all of these and are reset when the station changes.
 */
package com.soldetia.broadcastradio

import android.app.PendingIntent
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Service de lecture : lecteur, session média, watchdog de mise en mémoire
 * tampon et reconnexion automatique passent tous par ce même moteur.
 */
class RadioService : MediaSessionService() {
    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    private val handler = Handler(Looper.getMainLooper())
    private var retryTask: Runnable? = null
    private var bufferingSince = 0L
    private var readySince = 0L
    private var lastStationId: String? = null
    private var retries = 0
    private var alternateUsed = false

    /**
     * Reschedules itself every 5 s until onDestroy clears the handler. It restores the retry
     * budget after more than 120 s of playback since the last READY. It reconnects when playback
     * is wanted but buffering has lasted over 45 s, measured from the first tick that saw it.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (player.isPlaying && readySince > 0L && SystemClock.elapsedRealtime() - readySince > 120_000L) retries = 0
            if (player.playWhenReady && player.playbackState == Player.STATE_BUFFERING) {
                if (bufferingSince == 0L) bufferingSince = SystemClock.elapsedRealtime()
                if (SystemClock.elapsedRealtime() - bufferingSince > 45_000L) reconnect()
            } else bufferingSince = 0L
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The 12 s connect and 15 s read timeouts turn a dead or stalled stream into a player
        // error, which then goes through reconnect(); cross-protocol redirects let an http stream
        // that moves to https, or back, keep playing.
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent("PGzBroadcastRadio/1.0")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(15_000)
        // When audio becomes noisy the player pauses, which sets playWhenReady to false and so
        // also cancels any pending retry through onPlayWhenReadyChanged.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // Reads the same "pgz_radio" preferences file that RadioStore uses, with 0.8 as the volume
        // when none was saved.
        player.volume = getSharedPreferences("pgz_radio", MODE_PRIVATE).getFloat("volume", .8f)

        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Changement de station : l'état de reconnexion repart de zéro.
                if (mediaItem?.mediaId != lastStationId) {
                    cancelRetry()
                    retries = 0
                    alternateUsed = false
                    bufferingSince = 0L
                    readySince = 0L
                    // Matching by id means the retry task's switch to the alternate URL, which
                    // keeps the media id, does not reset the counters or alternateUsed.
                    lastStationId = mediaItem?.mediaId
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // A pause drops any scheduled retry. Only an explicit user play restores the full
                // budget of eight retries; other resume reasons keep the current count.
                if (!playWhenReady) cancelRetry() else if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) retries = 0
            }

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    bufferingSince = 0L
                    // Keeps the ready time of the current connection, so a return to READY more than
                    // two minutes after it also restores the retry budget; reconnect() clears it.
                    if (readySince == 0L) readySince = SystemClock.elapsedRealtime()
                    if (SystemClock.elapsedRealtime() - readySince > 120_000L) retries = 0
                }
                // An ended live stream means the connection closed, so it is retried only while
                // playback is still wanted.
                if (state == Player.STATE_ENDED && player.playWhenReady) reconnect()
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors that happen while paused are left alone.
                if (player.playWhenReady) reconnect()
            }
        })
        val open = Intent(this, MainActivity::class.java)
        // Lets the session UI open MainActivity; Android 12 and later require FLAG_IMMUTABLE or
        // FLAG_MUTABLE on a PendingIntent.
        val pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        session = MediaSession.Builder(this, player).setSessionActivity(pending).build()
        handler.postDelayed(watchdog, 5_000L)
    }

    /**
     * Returns at once while a retry is pending, so the listener and the watchdog reporting one
     * failure count only once.
     */
    private fun reconnect() {
        if (retryTask != null) return
        // After the eighth attempt it pauses instead of retrying; a user play then resets the
        // count.
        if (retries >= 8) { player.pause(); return }
        retries += 1
        // The connection dropped: its steady playback time starts again at the next READY.
        readySince = 0L
        // Captured so the delayed task gives up if the station changed in the meantime.
        val idAtFailure = player.currentMediaItem?.mediaId
        val task = Runnable {
            // Cleared first so that a failure in the prepare below can schedule the next attempt.
            retryTask = null
            if (!player.playWhenReady || player.currentMediaItem?.mediaId != idAtFailure) return@Runnable
            val current = player.currentMediaItem
            // Repli sur l'URL alternative, une seule fois par station.
            val fallback = current?.mediaMetadata?.extras?.getString("alternateUrl").orEmpty()
            if (!alternateUsed && Station.validUrl(fallback) && current != null) {
                // The count is carried across the item swap, so retries on the alternate URL draw
                // on the same budget.
                val savedRetries = retries
                player.setMediaItem(current.buildUpon().setUri(fallback).build())
                retries = savedRetries
                // The current item now carries the alternate URI, so later retries reuse it until
                // the station changes.
                alternateUsed = true
            }
            bufferingSince = 0L
            // Relancer à la position par défaut du flux (le direct).
            player.seekToDefaultPosition()
            // After an error the player sits in IDLE and needs prepare() before it can play again.
            player.prepare()
            player.play()
        }
        retryTask = task
        // Retries 1 to 8 wait 750, 1500, 3000 and 6000 ms, then 12000 ms, where 750 × 2^4 reaches
        // the cap, for retries 5 to 8.
        val delay = minOf(750L * (1L shl (retries - 1)), 12_000L)
        handler.postDelayed(task, delay)
    }

    private fun cancelRetry() {
        retryTask?.let(handler::removeCallbacks)
        retryTask = null
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // The null token removes the watchdog and any pending retry before the player is released,
        // so neither runs against a released player.
        handler.removeCallbacksAndMessages(null)
        session?.release()
        player.release()
        session = null
        super.onDestroy()
    }
}
