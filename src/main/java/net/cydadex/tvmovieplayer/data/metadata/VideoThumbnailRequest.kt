/*
 * Bundles a video's path, optional content URI, byte size and modification time.
 */
package net.cydadex.tvmovieplayer.data.metadata

data class VideoThumbnailRequest(
    val path: String,
    val contentUri: String? = null,
    val sizeBytes: Long,
    val lastModified: Long = 0L,
)
