/*
 * Holds one immutable snapshot of what the player screen shows: playback progress, track lists and
 * choices, overlay and sheet visibility, short-lived messages and settings. Nullable fields use
 * null to mean nothing is shown or chosen, such as no error banner or no resume prompt.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.media3.common.text.Cue
import net.cydadex.tvmovieplayer.data.model.AspectMode
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.player.AudioTrackOption
import net.cydadex.tvmovieplayer.player.SubtitleTrackOption

/**
 * Defaults describe the state before playback starts: buffering is true, position and duration are
 * zero, and the frame ratio is 16:9 (about 1.78). As a data class, copy() gives a changed snapshot
 * and leaves this one as it is.
 */
data class PlaybackUiState(
    val title: String = "",
    val formatBadge: String = "",
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val videoAspectRatio: Float = 16f / 9f,
    val aspectMode: AspectMode = AspectMode.FIT,
    val playbackSpeed: Float = 1f,
    val subtitleOffsetMs: Long = 0L,
    val cues: List<Cue> = emptyList(),
    val audioTracks: List<AudioTrackOption> = emptyList(),
    val subtitleTracks: List<SubtitleTrackOption> = emptyList(),
    val subtitlesDisabled: Boolean = false,
    val activeVideoBadge: String? = null,
    val activeAudioBadge: String? = null,
    val isOverlayVisible: Boolean = false,
    val activeSheet: ActivePlayerSheet = ActivePlayerSheet.NONE,
    val seekOsdLabel: String? = null,
    val miniOsdMessage: String? = null,
    val resumePromptPositionMs: Long? = null,
    val errorBanner: String? = null,
    val settings: PlayerSettings = PlayerSettings(),
)
