// Stand-in for androidx.media3:media3-ui-compose-material3 (its buttons), which no registry here
// serves. Each button acts on the player through media3-ui-compose's button state and shows its
// icon in an androidx.compose.material3 IconButton.
package androidx.media3.ui.compose.material3.buttons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.media3.common.Player
import androidx.media3.ui.compose.state.rememberPlayPauseButtonState
import androidx.media3.ui.compose.state.rememberSeekBackButtonState
import androidx.media3.ui.compose.state.rememberSeekForwardButtonState

@Composable
fun PlayPauseButton(
    player: Player,
    modifier: Modifier = Modifier,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
) {
    val state = rememberPlayPauseButtonState(player)
    IconButton(onClick = state::onClick, modifier = modifier, enabled = state.isEnabled, colors = colors) {
        // Content descriptions in this stub are fixed Russian strings, as in the two seek buttons
        // below, while the library loads them from its string resources, so there they follow the
        // device language.
        Icon(
            imageVector = if (state.showPlay) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
            contentDescription = if (state.showPlay) "Воспроизвести" else "Пауза",
        )
    }
}

@Composable
fun SeekBackButton(
    player: Player,
    modifier: Modifier = Modifier,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
) {
    val state = rememberSeekBackButtonState(player)
    IconButton(onClick = state::onClick, modifier = modifier, enabled = state.isEnabled, colors = colors) {
        Icon(Icons.Rounded.Replay10, contentDescription = "Назад на ${state.seekBackAmountMs / 1000} с")
    }
}

@Composable
fun SeekForwardButton(
    player: Player,
    modifier: Modifier = Modifier,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
) {
    val state = rememberSeekForwardButtonState(player)
    IconButton(onClick = state::onClick, modifier = modifier, enabled = state.isEnabled, colors = colors) {
        Icon(Icons.Rounded.Forward10, contentDescription = "Вперёд на ${state.seekForwardAmountMs / 1000} с")
    }
}
