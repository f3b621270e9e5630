/*
 * Holds one file's saved playback position and its per-file audio, subtitle and aspect preferences
 * as a single serializable record.
 */
package net.cydadex.tvmovieplayer.data.model

import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization treats the properties with defaults as optional, so stored
 * data that lacks a property gets its default value.
 */
@Serializable
data class PlaybackRecord(
    val fileKey: String,
    val path: String,
    val contentUri: String? = null,
    val title: String,
    val formatBadge: String,
    val sizeBytes: Long,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
    // Audio preference persistence
    val audioLanguage: String? = null,
    val audioLabel: String? = null,
    // Subtitle preference persistence
    val subtitleTrackId: String? = null,
    val subtitlesDisabled: Boolean = false,
    val subtitleOffsetMs: Long = 0L,
    // Video playback preferences
    val aspectMode: String = "FIT",
)
