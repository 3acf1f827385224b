/*
 * Sends HLS-typed media items to a progressive source factory, passing DRM and load-error settings
 * on to it, so each item plays as one plain stream.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Stand-in for media3-exoplayer-hls, which no registry here serves. DefaultMediaSourceFactory
 * looks this factory up by name for items with the HLS mime type; without it RadioService's player
 * refuses them. It reads no playlist: it plays the item's URL as one progressive stream, which is
 * enough for the stand-in server's streams, and lets an unreachable one reach the player's error
 * and reconnect path.
 */
class HlsMediaSource {
    class Factory(dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        private val progressive = ProgressiveMediaSource.Factory(dataSourceFactory)

        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) =
            apply { progressive.setDrmSessionManagerProvider(provider) }

        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) =
            apply { progressive.setLoadErrorHandlingPolicy(policy) }

        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): MediaSource = progressive.createMediaSource(mediaItem)
    }
}
