/*
 * Models the two kinds of item a file browser lists: folders, with an optional item count, and
 * video files carrying format, size, duration and saved position. Both expose name, path and
 * modification time through the shared interface.
 */
package net.cydadex.tvmovieplayer.data.model

sealed interface BrowserEntry {
    val name: String
    val path: String
    val lastModified: Long

    data class FolderEntry(
        override val name: String,
        override val path: String,
        override val lastModified: Long,
        val itemCount: Int? = null,
    ) : BrowserEntry

    data class VideoFileEntry(
        override val name: String,
        val displayName: String,
        override val path: String,
        val contentUri: String? = null,
        val format: VideoFormat,
        val sizeBytes: Long,
        override val lastModified: Long,
        val durationMs: Long = 0L,
        val positionMs: Long = 0L,
    ) : BrowserEntry {
        /**
         * Recomputed on each read from path and size, such as "/a.mkv|1024", so the same path with
         * a new size yields a new key.
         */
        val fileKey: String
            get() = buildFileKey(path = path, sizeBytes = sizeBytes)
    }
}
