/*
 * Pairs a Media3 TrackGroup and a track index with display metadata and flags for external and
 * selected.
 */
package net.cydadex.tvmovieplayer.player

import androidx.media3.common.TrackGroup

data class SubtitleTrackOption(
    val group: TrackGroup,
    val trackIndex: Int,
    val id: String?,
    val language: String,
    val label: String?,
    val formatBadge: String,
    val isExternal: Boolean,
    val isSelected: Boolean,
)
