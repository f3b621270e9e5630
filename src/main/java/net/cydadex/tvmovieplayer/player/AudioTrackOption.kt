/*
 * Bundles a Media3 track group and track index with display strings and two flags for one audio
 * track.
 */
package net.cydadex.tvmovieplayer.player

import androidx.media3.common.TrackGroup

data class AudioTrackOption(
    val group: TrackGroup,
    val trackIndex: Int,
    val id: String?,
    val language: String,
    val label: String?,
    val codecBadge: String,
    val bitrateLabel: String?,
    val isSelected: Boolean,
    val isSupported: Boolean,
)
