/*
 * Lists a folder's subfolders and video files for a browser, and finds subtitle files that belong
 * to a video, using plain java.io.File calls. listDirectory drops hidden entries, ignored system
 * folders and files whose extension VideoFormat does not recognise, then sorts folders and videos
 * separately. findExternalSubtitles scans the video's own folder and then known subtitle
 * subfolders, each through scanSubtitleDirectory. Every match goes into one map keyed by absolute
 * path, and extractLanguageTag derives its label from the part of the name after the video's base
 * name.
 */
package net.cydadex.tvmovieplayer.data.storage

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.cydadex.tvmovieplayer.data.model.BrowserEntry
import net.cydadex.tvmovieplayer.data.model.SortMode
import net.cydadex.tvmovieplayer.data.model.SubtitleFile
import net.cydadex.tvmovieplayer.data.model.VideoFormat

/**
 * Pure file-system scanner. No Android storage APIs — works against
 * java.io.File.
 */
object FileScanner {

    /**
     * Compared against lowercased folder names, so these entries must stay lowercase to match.
     */
    private val ignoredDirectories = setOf(
        "system volume information", "lost.dir", "android", "\$recycle.bin", "recycler"
    )

    /**
     * Returns immediate children (folders + video files) of [directory],
     * applying [sortMode]. Subtitle files and other non-video files are
     * excluded. Hidden files (name starts with ".") are excluded.
     */
    suspend fun listDirectory(
        directory: File,
        sortMode: SortMode
    ): List<BrowserEntry> = withContext(Dispatchers.IO) {
        // A missing path or a plain file gives an empty list rather than an error.
        if (!directory.exists() || !directory.isDirectory) return@withContext emptyList()

        // listFiles returns null when the folder cannot be read, which also yields an empty list.
        val children = directory.listFiles() ?: return@withContext emptyList()

        val folders = mutableListOf<BrowserEntry.FolderEntry>()
        val files = mutableListOf<BrowserEntry.VideoFileEntry>()

        for (child in children) {
            val name = child.name
            if (name.startsWith(".")) continue

            if (child.isDirectory) {
                // Only folders are checked against the ignore list; a video file with one of these
                // names is still listed.
                if (name.lowercase() in ignoredDirectories) continue
                folders.add(
                    BrowserEntry.FolderEntry(
                        name = name,
                        path = child.absolutePath,
                        lastModified = child.lastModified()
                    )
                )
            } else if (child.isFile) {
                // Files whose extension VideoFormat does not recognise, subtitles included, are
                // skipped here.
                val format = VideoFormat.fromExtension(child.extension) ?: continue
                files.add(
                    BrowserEntry.VideoFileEntry(
                        name = name,
                        displayName = child.nameWithoutExtension,
                        path = child.absolutePath,
                        sizeBytes = child.length(),
                        lastModified = child.lastModified(),
                        format = format,
                    )
                )
            }
        }

        val sortedFolders = when (sortMode) {
            SortMode.NAME_ASC -> folders.sortedBy { it.name.lowercase() }
            SortMode.DATE_DESC -> folders.sortedByDescending { it.lastModified }
            // Folder entries carry no size, so under SIZE_DESC folders fall back to name order.
            SortMode.SIZE_DESC -> folders.sortedBy { it.name.lowercase() }
        }
        val sortedFiles = when (sortMode) {
            SortMode.NAME_ASC -> files.sortedBy { it.displayName.lowercase() }
            SortMode.DATE_DESC -> files.sortedByDescending { it.lastModified }
            SortMode.SIZE_DESC -> files.sortedByDescending { it.sizeBytes }
        }

        // Folders always come before videos, whatever the sort mode.
        sortedFolders + sortedFiles
    }

    /**
     * Find external subtitle files for [videoFile]. Looks for subtitle
     * files in the same directory that share the same filename prefix
     * (case-insensitive), either directly or within a nested subfolder.
     */
    fun findExternalSubtitles(videoFile: File): List<SubtitleFile> {
        // A video path with no parent component has nowhere to search, so it gets no subtitles.
        val parent = videoFile.parentFile ?: return emptyList()
        if (!parent.exists() || !parent.isDirectory) return emptyList()

        val videoBaseName = videoFile.nameWithoutExtension
        val found = mutableMapOf<String, SubtitleFile>()

        scanSubtitleDirectory(parent, videoBaseName, requirePrefix = true, out = found)

        // Nested subtitle folders: parent/subs/, parent/subtitles/, parent/sub/ and parent/<subfolder>/<videoName>/
        val subDirs = parent.listFiles()?.filter {
            // The folder-name match ignores case, so "Subs" and "SUBTITLES" are both searched.
            it.isDirectory && it.name.lowercase() in subtitleFolderNames
        } ?: emptyList()
        for (sub in subDirs) {
            scanSubtitleDirectory(sub, videoBaseName, requirePrefix = true, out = found)
            // Also accept any subtitle inside a subfolder named after the video
            val exactMatch = sub.listFiles()?.firstOrNull { it.isDirectory && it.name.equals(videoBaseName, ignoreCase = true) }
            if (exactMatch != null) {
                scanSubtitleDirectory(exactMatch, videoBaseName, requirePrefix = false, out = found)
            }
        }

        // The map keeps insertion order, so matches from the video's own folder come first.
        return found.values.toList()
    }

    private fun scanSubtitleDirectory(
        dir: File,
        videoBaseName: String,
        requirePrefix: Boolean,
        out: MutableMap<String, SubtitleFile>
    ) {
        // An unreadable folder adds nothing and is not an error.
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (!child.isFile) continue
            val name = child.name
            if (name.startsWith(".")) continue
            val ext = child.extension.lowercase()
            // Files whose lowercase extension is not a key in subtitleMimeTypes are ignored.
            val mime = subtitleMimeTypes[ext] ?: continue
            val nameWithoutExt = child.nameWithoutExtension
            // With video "Movie", "Movie.en" matches through the "Movie." prefix, but "Movies"
            // does not, because a separator must follow the base name.
            val matchesPrefix = !requirePrefix ||
                nameWithoutExt.equals(videoBaseName, ignoreCase = true) ||
                nameWithoutExt.startsWith("$videoBaseName.", ignoreCase = true) ||
                nameWithoutExt.startsWith("${videoBaseName}_", ignoreCase = true) ||
                nameWithoutExt.startsWith("$videoBaseName-", ignoreCase = true) ||
                nameWithoutExt.startsWith("$videoBaseName ", ignoreCase = true)
            if (matchesPrefix) {
                val langTag = extractLanguageTag(nameWithoutExt, videoBaseName)
                // Keying by absolute path stores each file once; a later write for the same path
                // replaces the earlier entry.
                out[child.absolutePath] = SubtitleFile(
                    path = child.absolutePath,
                    fileName = child.name,
                    language = langTag,
                    mimeType = mime,
                    formatLabel = ext.uppercase(),
                )
            }
        }
    }

    /**
     * Extract a language tag from a subtitle filename. Returns null when
     * no tag is recognizable.
     */
    internal fun extractLanguageTag(subNameWithoutExt: String, videoBaseName: String): String? {
        // Prefix stripping ignores case, so "movie.EN" with base "Movie" keeps only the part after
        // "movie".
        val remainder = if (subNameWithoutExt.startsWith(videoBaseName, ignoreCase = true)) {
            subNameWithoutExt.substring(videoBaseName.length).trimStart(*charArrayOf())
        } else subNameWithoutExt
        // A subtitle named exactly like the video leaves a blank remainder and gets no tag.
        if (remainder.isBlank()) return null

        val parts = remainder.split(*charArrayOf())
        // The last non-blank part decides the tag and is lowercased before matching.
        val lastPart = parts.lastOrNull { it.isNotBlank() }?.lowercase() ?: return null

        return when (lastPart) {
            "en", "eng", "english" -> ""
            "es", "spa", "spanish" -> ""
            "ru", "rus", "russian" -> ""
            "de", "deu", "ger", "german" -> ""
            "fr", "fre", "fra", "french" -> ""
            "it", "ita", "italian" -> ""
            "ja", "jpn", "japanese" -> ""
            "ko", "kor", "korean" -> ""
            "zh", "zho", "chi", "chinese" -> ""
            "uk", "ukr", "ukrainian" -> ""
            "forced" -> lastPart.uppercase()
            "sdh", "cc" -> lastPart.uppercase()
            else -> if (lastPart.length in 2..3 && lastPart.all { it.isLetter() }) {
                // An unlisted part of two or three letters, such as "pt", becomes "PT"; longer
                // parts or parts with digits give null.
                lastPart.uppercase()
            } else null
        }
    }

    /**
     * Looked up with lowercased folder names, so entries stay lowercase.
     */
    private val subtitleFolderNames = setOf("subs", "subtitles", "sub")

    /**
     * The keys are matched against lowercased file extensions, and each value becomes the mimeType
     * of a found SubtitleFile.
     */
    private val subtitleMimeTypes = mapOf(
        "" to "application/x-subrip",
        "" to "",
        "" to "",
        "" to "",
    )
}
