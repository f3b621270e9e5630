/*
 * Supplies video thumbnails to Coil. Factory builds one fetcher per VideoThumbnailRequest. fetch
 * first decodes a JPEG from the app's cache directory. On a miss it takes one of two permits
 * shared by all fetchers, checks the cache again, grabs a scaled frame with MediaMetadataRetriever
 * and writes it back as a JPEG. The cache file name comes from the path, size and modification
 * time, so a change in size or time produces a new entry. fetch returns null when no frame could
 * be extracted.
 */
package net.cydadex.tvmovieplayer.data.metadata

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DataSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.ImageFetchResult
import coil3.request.Options
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Coil Fetcher that extracts a video frame using Android's native MediaMetadataRetriever
 * and caches it on disk as a JPEG.
 */
class VideoThumbnailFetcher(
    private val context: Context,
    private val data: VideoThumbnailRequest
) : Fetcher {

    override suspend fun fetch(): FetchResult? {
        return withContext(Dispatchers.IO) {
            val cacheFile = cacheFileFor(context, data)

            // Check video thumbnail cache first
            if (cacheFile.exists() && cacheFile.length() > 0L) {
                val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                if (bitmap != null) {
                    return@withContext ImageFetchResult(
                        image = bitmap.asImage(),
                        isSampled = true,
                        dataSource = DataSource.DISK,
                    )
                }
            }

            // Limit simultaneous extractions
            extractionSemaphore.withPermit {
                // Check cache again in case another coroutine extracted it while we were waiting
                if (cacheFile.exists() && cacheFile.length() > 0L) {
                    val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                    if (bitmap != null) {
                        return@withContext ImageFetchResult(
                            image = bitmap.asImage(),
                            isSampled = true,
                            dataSource = DataSource.DISK,
                        )
                    }
                }

                // A null frame makes the whole fetch return null and nothing is cached, so the
                // next request tries again.
                val bitmap = extractThumbnailBitmap()
                    ?: return@withContext null

                // Failures while saving are swallowed, so the bitmap is still returned even when
                // it could not be cached.
                saveBitmapToCache(bitmap, cacheFile)

                ImageFetchResult(
                    image = bitmap.asImage(),
                    isSampled = true,
                    dataSource = DataSource.DISK,
                )
            }
        }
    }

    private fun extractThumbnailBitmap(): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            if (data.contentUri != null) {
                retriever.setDataSource(context, Uri.parse(data.contentUri))
            } else {
                val f = File(data.path)
                // Without a content URI, the path must exist and be readable, otherwise there is
                // no thumbnail.
                if (!f.exists() || !f.canRead()) return null
                retriever.setDataSource(data.path)
            }

            // Pick the frame timestamp from the duration: 10% of the duration for longer videos,
            // 1s for short ones, otherwise the first frame.
            val durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            val durationMs = durationText?.toLongOrNull() ?: 0L

            var targetTimeUs: Long = 0L
            // Above 20 s the target is 10% of the duration in microseconds: durationMs * 1000 / 10
            // = durationMs * 100. For example, 3,000,000 ms gives 300,000,000 µs. From just over 2
            // s up to 20 s it is 1 s. At 2 s or less, or when the duration is unknown, it is 0.
            if (durationMs > 20000L) {
                // Grab frame at 10% (e.g. at 5 minutes for a 50 min episode)
                targetTimeUs = durationMs * 100L // * 1000 for microseconds
            } else if (durationMs > 2000L) {
                // Grab frame at 1 second for short videos
                targetTimeUs = 1_000_000L
            } else {
                targetTimeUs = 0L
            }

            // Extract bitmap scaled down directly
            retriever.getScaledFrameAtTime(
                targetTimeUs,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                MAX_THUMB_WIDTH,
                MAX_THUMB_HEIGHT
            )
        } catch (e: Throwable) {
            // Any exception from setDataSource or frame extraction becomes a null bitmap.
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun saveBitmapToCache(bitmap: Bitmap, cacheFile: File) {
        try {
            cacheFile.parentFile?.mkdirs()
            // Compressing into a sibling .tmp file and renaming it afterwards keeps the
            // exists/length check in fetch from seeing a half-written JPEG.
            val tempFile = File(cacheFile.parentFile, "${cacheFile.name}.tmp")
            FileOutputStream(tempFile).use { output ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, output)
            }
            if (tempFile.exists()) {
                tempFile.renameTo(cacheFile)
            }
        } catch (e: Throwable) {
            // ignore cache write failure
        }
    }

    class Factory(private val context: Context) : Fetcher.Factory<VideoThumbnailRequest> {
        override fun create(
            data: VideoThumbnailRequest,
            options: Options,
            imageLoader: ImageLoader,
        ): Fetcher? {
            // The application context is passed so that a fetcher never holds the caller's
            // context.
            return VideoThumbnailFetcher(context.applicationContext, data)
        }
    }

    companion object {
        /**
         * getScaledFrameAtTime scales frames to fit within 480x270.
         */
        private const val MAX_THUMB_WIDTH = 480
        private const val MAX_THUMB_HEIGHT = 270
        
        // Limit to 2 concurrent MediaMetadataRetriever usages.
        private val extractionSemaphore = Semaphore(2)

        /**
         * Joins path, size and last-modified with '|' and hashes the result with SHA-256 into 64
         * hex characters. This gives a fixed-length file name under cacheDir/thumbnails.
         */
        private fun cacheFileFor(context: Context, req: VideoThumbnailRequest): File {
            val dir = File(context.cacheDir, "thumbnails")
            val keyRaw = "${req.path}|${req.sizeBytes}|${req.lastModified}"
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(keyRaw.toByteArray())
            val hex = digest.joinToString("") { "%02x".format(it) }
            return File(dir, "$hex.jpg")
        }
    }
}
