/*
 * Keeps video durations in memory, keyed by a caller-supplied file key, and reads them on demand
 * with MediaMetadataRetriever on the IO dispatcher. getOrExtractDuration checks the map, waits for
 * one of two permits, checks again and then extracts. getCachedDuration only reads the map and
 * never starts an extraction.
 */
package net.cydadex.tvmovieplayer.data.metadata

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Thread-safe in-memory cache for video metadata extracted via MediaMetadataRetriever.
 */
class VideoMetadataCache(
    private val context: Context,
) {
    private val durations = ConcurrentHashMap<String, Long>()

    // Limit to 2 concurrent metadata extractions
    private val semaphore = Semaphore(2)

    fun getCachedDuration(fileKey: String): Long? = durations[fileKey]

    suspend fun getOrExtractDuration(
        fileKey: String,
        path: String,
        contentUri: String? = null,
    ): Long =
        withContext(Dispatchers.IO) {
            durations[fileKey]?.let { return@withContext it }
            
            semaphore.withPermit {
                // Check again in case another coroutine extracted it while we were waiting for the permit
                durations[fileKey]?.let { return@withContext it }
                
                // Only positive durations are stored, so a failed or zero read is tried again on
                // the next call instead of being remembered.
                extractDuration(path, contentUri).also { duration ->
                    if (duration > 0) {
                        durations[fileKey] = duration
                    }
                }
            }
        }

    private fun extractDuration(
        path: String,
        contentUri: String?,
    ): Long {
        // Every failure returns 0 instead of throwing: a missing file, absent or non-numeric
        // metadata, or any exception from the retriever.
        return try {
            val retriever = MediaMetadataRetriever()
            try {
                if (contentUri != null) {
                    // A content URI takes precedence, and the path is then neither checked nor
                    // used.
                    retriever.setDataSource(context, Uri.parse(contentUri))
                } else {
                    if (!File(path).exists()) return 0L
                    retriever.setDataSource(path)
                }

                val durationText =
                    retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION,
                    ) ?: return 0L

                // Negative values are clamped to 0, so callers see 0 for any unusable duration.
                durationText.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            } finally {
                runCatching { retriever.release() }
            }
        } catch (_: Throwable) {
            0L
        }
    }
}
