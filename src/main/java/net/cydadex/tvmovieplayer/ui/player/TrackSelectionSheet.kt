/*
 * Builds the track picker shown inside PlayerSheet. It has an audio section with every audio
 * option, then a subtitle section with an "off" row followed by every subtitle option. Each row
 * reports clicks through its matching callback. One FocusRequester is attached to the row chosen
 * from the current selection, and a one-time effect moves focus there when the sheet first
 * composes. Selection is not kept here: the caller passes the lists and subtitlesDisabled, and
 * must recompose with new values after a callback before the marks change.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import net.cydadex.tvmovieplayer.player.AudioTrackOption
import net.cydadex.tvmovieplayer.player.SubtitleTrackOption

/** Audio tracks, subtitle tracks and "off"; focus starts on the selected item. */
@Composable
fun TrackSelectionSheet(
    audioTracks: List<AudioTrackOption>,
    subtitleTracks: List<SubtitleTrackOption>,
    subtitlesDisabled: Boolean,
    onSelectAudio: (AudioTrackOption) -> Unit,
    onSelectSubtitle: (SubtitleTrackOption) -> Unit,
    onDisableSubtitles: () -> Unit,
    onClose: () -> Unit,
) {
    // remember keeps one requester across recompositions, so the row's modifier and the effect
    // refer to the same object.
    val initialFocus = remember { FocusRequester() }
    // The first selected audio track takes focus; without one, the subtitle choice that is marked.
    val focusAudio = audioTracks.firstOrNull { it.isSelected }
    // While subtitles are off, a track still flagged as selected is ignored for focus; for
    // example, subtitles off and no selected audio gives focusOff = true, so the "off" row takes
    // focus.
    val focusSubtitle = if (subtitlesDisabled) null else subtitleTracks.firstOrNull { it.isSelected }
    val focusOff = focusAudio == null && focusSubtitle == null
    // Keyed on Unit, the request runs only on the first composition, not after later selection
    // changes; runCatching swallows the exception requestFocus throws if the requester is not yet
    // attached to a placed node.
    LaunchedEffect(Unit) { runCatching { initialFocus.requestFocus() } }

    PlayerSheet(title = "Дорожки", onClose = onClose) {
        SheetSection("Аудио")
        // Titles join language and label with a middle dot and skip nulls: language "eng" with no
        // label gives "eng", and both null gives an empty title; the detail line is built the same
        // way.
        audioTracks.forEach { option ->
            SheetItem(
                title = listOfNotNull(option.language, option.label).joinToString(" · "),
                detail = listOfNotNull(
                    option.codecBadge,
                    option.bitrateLabel,
                    if (option.isSupported) null else "не поддерживается",
                ).joinToString(" · "),
                selected = option.isSelected,
                onClick = { onSelectAudio(option) },
                modifier = if (option == focusAudio) Modifier.focusRequester(initialFocus) else Modifier,
            )
        }
        SheetSection("Субтитры")
        SheetItem(
            title = "Выключены",
            selected = subtitlesDisabled,
            onClick = onDisableSubtitles,
            modifier = if (focusOff) Modifier.focusRequester(initialFocus) else Modifier,
        )
        // A subtitle row is marked selected only while subtitles are on, and takes focus only when
        // no audio row already holds it.
        subtitleTracks.forEach { option ->
            SheetItem(
                title = listOfNotNull(option.language, option.label).joinToString(" · "),
                detail = listOfNotNull(option.formatBadge, if (option.isExternal) "внешние" else null).joinToString(" · "),
                selected = !subtitlesDisabled && option.isSelected,
                onClick = { onSelectSubtitle(option) },
                modifier = if (focusAudio == null && option == focusSubtitle) Modifier.focusRequester(initialFocus) else Modifier,
            )
        }
    }
}
