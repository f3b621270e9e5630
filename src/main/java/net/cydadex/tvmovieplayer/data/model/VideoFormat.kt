/*
 * Maps file extensions to container formats, each with a display badge.
 */
package net.cydadex.tvmovieplayer.data.model

/**
 * Сопоставление расширения файла с поддерживаемым контейнером видеоформата
 */
enum class VideoFormat(val extension: String, val badge: String) {
    MP4("mp4", "MP4"),
    MKV("mkv", "MKV"),
    AVI("avi", "AVI"),
    MPV("mpv", "MPV");

    companion object {
        /**
         * Ignores case, so "MKV" gives MKV; an extension with no match gives null.
         */
        fun fromExtension(ext: String): VideoFormat? =
            entries.firstOrNull { it.extension.equals(ext, ignoreCase = true) }
    }
}
