/*
 * Creates the shared storage, history, metadata and DolbyCapabilityDetector objects once in
 * onCreate, exposes them read-only to screens, and supplies Coil's singleton image loader with a
 * fetcher for video thumbnail requests.
 */
package net.cydadex.tvmovieplayer

import android.app.Application
import android.content.Context
import coil3.ImageLoader
import coil3.SingletonImageLoader
import net.cydadex.tvmovieplayer.data.metadata.VideoMetadataCache
import net.cydadex.tvmovieplayer.data.metadata.VideoThumbnailFetcher
import net.cydadex.tvmovieplayer.data.metadata.VideoThumbnailRequest
import net.cydadex.tvmovieplayer.data.preferences.PlaybackHistoryStore
import net.cydadex.tvmovieplayer.data.storage.UsbStorageRepository
import net.cydadex.tvmovieplayer.player.DolbyCapabilityDetector

class TvPlayerApplication : Application(), SingletonImageLoader.Factory {
    /**
     * Being lateinit, reading any of these before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var storageRepository: UsbStorageRepository
        private set
    lateinit var historyStore: PlaybackHistoryStore
        private set
    lateinit var capabilityDetector: DolbyCapabilityDetector
        private set

    lateinit var metadataCache: VideoMetadataCache
        private set

    override fun onCreate() {
        super.onCreate()
        storageRepository = UsbStorageRepository(this)
        historyStore = PlaybackHistoryStore(this)
        metadataCache = VideoMetadataCache(this)
        capabilityDetector = DolbyCapabilityDetector(this)
    }

    /**
     * Coil calls this lazily the first time the singleton loader is needed.
     */
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components {
                // The factory is registered for VideoThumbnailRequest only, so it is consulted
                // just when the requested data is of that type.
                add(VideoThumbnailFetcher.Factory(this@TvPlayerApplication), VideoThumbnailRequest::class)
            }
            .build()
}
