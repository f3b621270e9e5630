/*
 * Draws a TV player's on-screen controls with Compose: a fading overlay showing the title, codec
 * badges, a seek timeline and two rows of controls, plus two small indicators for seek feedback
 * and play/pause status. PlayerOverlay reads its data from PlaybackUiState and passes user actions
 * out through callbacks. The one exception is the round buttons: the Media3 play/pause, seek-back
 * and seek-forward buttons act on the Player directly. The timeline turns D-pad left and right
 * into ±10 s deltas, which the overlay adds to the current position before calling onSeekTo.
 * TvFocusWrap reports focus to its content so each round button can restyle itself when the remote
 * lands on it.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.FastRewind
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.media3.ui.compose.material3.buttons.PlayPauseButton
import androidx.media3.ui.compose.material3.buttons.SeekBackButton
import androidx.media3.ui.compose.material3.buttons.SeekForwardButton
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import kotlin.math.abs
import net.cydadex.tvmovieplayer.data.model.formatDuration
import net.cydadex.tvmovieplayer.ui.components.CodecBadgeRow
import net.cydadex.tvmovieplayer.ui.theme.TvDimensions
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * Owns no playback state; every value shown comes from uiState or player, so the screen redraws
 * only when the caller recomposes it with new state. Seeks from the timeline go out as absolute
 * positions: uiState.currentPositionMs plus the delta, with no clamping here. For example, -10 000
 * at position 5 000 reaches onSeekTo as -5 000, and the callback must handle out-of-range values.
 * onInteraction is called before each such seek.
 */
@Composable
fun PlayerOverlay(
    player: Player,
    uiState: PlaybackUiState,
    onSeekTo: (Long) -> Unit,
    onOpenTracks: () -> Unit,
    onOpenSettings: () -> Unit,
    onCycleAspectMode: () -> Unit,
    onInteraction: () -> Unit,
) {
    // Attached to the play/pause button so focus can be moved there every time the overlay
    // appears, and the D-pad starts from the central control.
    val playPauseFocus = remember { FocusRequester() }

    // Keyed on visibility, so the effect restarts on every show or hide, but it requests focus
    // only on show. runCatching absorbs the IllegalStateException that requestFocus throws when
    // the requester is not yet attached to a composed node. That can happen while
    // AnimatedVisibility is still bringing the content in.
    LaunchedEffect(uiState.isOverlayVisible) {
        if (uiState.isOverlayVisible) {
            runCatching { playPauseFocus.requestFocus() }
        }
    }

    // When hidden, the content leaves composition once the fade-out ends. The buttons and timeline
    // then cannot take focus, and the focus requester is detached until the overlay shows again.
    AnimatedVisibility(
        visible = uiState.isOverlayVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // Основной контейнер с градиентом
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.80f),
                            Color.Transparent,
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.88f)
                        )
                    )
                )
                .padding(
                    horizontal = TvDimensions.overscanHorizontal,
                    vertical = TvDimensions.overscanVertical
                )
        ) {
            // Заголовок и метаданные
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopStart),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column all the width left in the row, so a long title
                // is cut with an ellipsis instead of widening the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = uiState.title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = TvOnSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    
                    // The format badge always comes first; the video and audio badges follow only
                    // when non-null. distinct() uses equals and keeps the first occurrence. For
                    // example, if the audio badge equals the format badge, three entries collapse
                    // to two and the duplicate is not drawn twice.
                    CodecBadgeRow(
                        badges = buildList {
                            add(uiState.formatBadge)
                            uiState.activeVideoBadge?.let(::add)
                            uiState.activeAudioBadge?.let(::add)
                        }.distinct()
                    )
                }
            }

            // Двухрядковый таймлайн (сверху) и панель управления (снизу)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomStart),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Компактный двухрядковый таймлайн со временем под полосой
                TvSeekTimeline(
                    currentPositionMs = uiState.currentPositionMs,
                    durationMs = uiState.durationMs,
                    onSeekDelta = { deltaMs ->
                        onInteraction()
                        onSeekTo(uiState.currentPositionMs + deltaMs)
                    }
                )

                // Основное управление (назад, плей/пауза, вперед | список дорожек, соотношение, скорость)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Левая сторона: Управляющие круглые кнопки с индикацией фокуса пульта
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // SEEK BACK
                        TvFocusWrap { isFocused ->
                            SeekBackButton(
                                player = player,
                                modifier = Modifier
                                    .size(48.dp)
                                    .background(
                                        if (isFocused) TvGreenPrimary else TvSurfaceVariant,
                                        CircleShape
                                    )
                                    .border(
                                        width = if (isFocused) 2.dp else 1.dp,
                                        color = if (isFocused) Color.White else TvOutline,
                                        shape = CircleShape
                                    ),
                                colors = IconButtonDefaults.iconButtonColors(
                                    contentColor = if (isFocused) TvGreenOnPrimary else TvOnSurface
                                )
                            )
                        }

                        // PLAY / PAUSE (центральная кнопка)
                        TvFocusWrap { isFocused ->
                            PlayPauseButton(
                                player = player,
                                modifier = Modifier
                                    .focusRequester(playPauseFocus)
                                    .size(56.dp)
                                    .background(
                                        if (isFocused) TvGreenPrimary else TvGreenPrimary.copy(alpha = 0.22f),
                                        CircleShape
                                    )
                                    .border(
                                        width = 2.5.dp,
                                        color = if (isFocused) Color.White else TvGreenPrimary,
                                        shape = CircleShape
                                    ),
                                colors = IconButtonDefaults.iconButtonColors(
                                    contentColor = if (isFocused) TvGreenOnPrimary else TvGreenPrimary
                                )
                            )
                        }

                        // SEEK FORWARD
                        TvFocusWrap { isFocused ->
                            SeekForwardButton(
                                player = player,
                                modifier = Modifier
                                    .size(48.dp)
                                    .background(
                                        if (isFocused) TvGreenPrimary else TvSurfaceVariant,
                                        CircleShape
                                    )
                                    .border(
                                        width = if (isFocused) 2.dp else 1.dp,
                                        color = if (isFocused) Color.White else TvOutline,
                                        shape = CircleShape
                                    ),
                                colors = IconButtonDefaults.iconButtonColors(
                                    contentColor = if (isFocused) TvGreenOnPrimary else TvOnSurface
                                )
                            )
                        }
                    }

                    // Правая сторона: Текстовые настройки с выделением при фокусировке
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Opens the track list through onOpenTracks. Unlike the two buttons after
                        // it, this one also sets a focused border: a white 2 dp pill shape
                        // (RoundedCornerShape(50) rounds corners by half the height).
                        OutlinedButton(
                            onClick = onOpenTracks,
                            colors = ButtonDefaults.colors(
                                containerColor = TvSurfaceVariant,
                                contentColor = TvOnSurface,
                                focusedContainerColor = TvGreenPrimary,
                                focusedContentColor = TvGreenOnPrimary
                            ),
                            border = ButtonDefaults.border(
                                focusedBorder = Border(
                                    border = BorderStroke(2.dp, Color.White),
                                    shape = RoundedCornerShape(50)
                                )
                            )
                        ) { Text("Список") }

                        // The label comes from uiState.aspectMode.label, so the text changes only
                        // after onCycleAspectMode leads to a new uiState and recomposition.
                        OutlinedButton(
                            onClick = onCycleAspectMode,
                            colors = ButtonDefaults.colors(
                                containerColor = TvSurfaceVariant,
                                contentColor = TvOnSurface,
                                focusedContainerColor = TvGreenPrimary,
                                focusedContentColor = TvGreenOnPrimary
                            )
                        ) {
                            // contentDescription is null because the text label beside the icon
                            // already names the action.
                            Icon(
                                imageVector = Icons.Rounded.AspectRatio,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            // Fixed 6 dp gap between icon and label; the button content is a Row,
                            // so the spacer works horizontally.
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(uiState.aspectMode.label)
                        }

                        OutlinedButton(
                            onClick = onOpenSettings,
                            colors = ButtonDefaults.colors(
                                containerColor = TvSurfaceVariant,
                                contentColor = TvOnSurface,
                                focusedContainerColor = TvGreenPrimary,
                                focusedContentColor = TvGreenOnPrimary
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Settings,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // Shows the speed only when it differs from 1.0 by more than 0.01,
                            // which tolerates float rounding. For example, 1.25f gives "Настройки
                            // (1.25x)", while 1.0f or 1.005f give the plain label. The number uses
                            // Kotlin's default Float formatting, so 1.5f prints as "1.5".
                            val speedText = if (abs(uiState.playbackSpeed - 1.0f) > 0.01f) {
                                "Настройки (${uiState.playbackSpeed}x)"
                            } else {
                                "Настройки"
                            }
                            Text(speedText)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Обертка для автоматической смены стиля элементов управления при получении фокуса пульта.
 */
@Composable
private fun TvFocusWrap(
    content: @Composable (isFocused: Boolean) -> Unit
) {
    // Each wrapper remembers its own flag, so the three round buttons track focus independently.
    var isFocused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier.onFocusChanged { 
            // hasFocus is true when this Box or any descendant holds focus. The Box itself is not
            // focusable, so the flag follows the wrapped button.
            isFocused = it.hasFocus 
        }
    ) {
        // Content is recomposed with the new flag on every focus change, which switches the
        // button's background, border and icon colours.
        content(isFocused)
    }
}

/**
 * Компактный таймлайн перемотки, навигация стрелкой ВЛЕВО/ВПРАВО.
 */
@Composable
fun TvSeekTimeline(
    currentPositionMs: Long,
    durationMs: Long,
    onSeekDelta: (Long) -> Unit
) {
    // Local focus flag that drives the highlight, border and bar thickness below.
    var isFocused by remember { mutableStateOf(false) }
    // Progress as a 0..1 fraction. For example, 30 min into 120 min gives 0.25. A duration of zero
    // or less gives 0 and avoids dividing by zero. coerceIn caps the bar at full when the position
    // runs past the duration.
    val progressFraction = if (durationMs > 0) {
        (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }

    // Background, border and padding come before focusable, so the highlight wraps the whole
    // timeline and the 10/8 dp padding sits inside the border. onFocusChanged is placed just
    // before focusable so it sees that node's focus state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isFocused) TvSurfaceVariant.copy(alpha = 0.85f) else Color.Transparent,
                RoundedCornerShape(10.dp)
            )
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) TvGreenPrimary else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .padding(horizontal = 10.dp, vertical = 8.dp)
            .onFocusChanged { isFocused = it.hasFocus }
            .focusable()
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // Only KeyDown is handled, so one press seeks once. Android repeats KeyDown
                    // while a key is held, so holding the key seeks again every repeat.
                    when (keyEvent.key) {
                        // Returning true consumes the arrow, so left and right seek instead of
                        // moving focus off the timeline. Up, down and select return false, which
                        // keeps normal focus navigation to the buttons below.
                        Key.DirectionLeft -> {
                            // Back by 10 000 ms, which is 10 s; the overlay turns this delta into
                            // an absolute target.
                            onSeekDelta(-10_000L)
                            true
                        }
                        Key.DirectionRight -> {
                            // Forward by the same fixed 10 s, whatever seek increment the Player's
                            // own seek buttons use.
                            onSeekDelta(10_000L)
                            true
                        }
                        else -> false
                    }
                } else {
                    // Key-up and other event types are never consumed, so they continue to other
                    // handlers.
                    false
                }
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Само тонкое полотно
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (isFocused) 10.dp else 6.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.White.copy(alpha = 0.25f))
        ) {
            // The fill width is the fraction times the track width. At 0.25 it covers a quarter.
            // It uses the same height rule as the track, so both thicken from 6 dp to 10 dp
            // together when focused.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressFraction)
                    .height(if (isFocused) 10.dp else 6.dp)
                    .background(TvGreenPrimary)
            )
        }

        // Ряд с двумя часиками по краям:
        // [Часики текущего времени]-----------------------[Часики общей длины фильма]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Часики текущей позиции
            Text(
                text = formatDuration(currentPositionMs),
                style = MaterialTheme.typography.labelLarge,
                color = TvOnSurface
            )

            // Часики длительности фильма
            Text(
                text = formatDuration(durationMs),
                style = MaterialTheme.typography.labelLarge,
                color = TvOnSurfaceVariant
            )
        }
    }
}

/**
 * Встроенный OSD-баннер, занимающий минимум места.
 */
@Composable
fun SeekOsdBanner(
    label: String?,
    currentPositionMs: Long,
    durationMs: Long,
    modifier: Modifier = Modifier
) {
    // A null label draws nothing and returns early; the caller controls when the banner appears by
    // setting or clearing the label.
    val text = label ?: return
    // Direction comes only from a leading "+". Any other label, for example "-10 s", shows the
    // rewind icon.
    val isForward = text.startsWith("+")
    // Same fraction rule as the timeline: zero or negative duration gives an empty bar, and
    // overshoot is capped at full.
    val progressFraction = if (durationMs > 0) {
        (currentPositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }

    // Padding comes before width in the chain, so 340 dp is the content width. The outer box is
    // 340 + 2 × 24 = 388 dp wide, and the background and border cover all of it.
    Column(
        modifier = modifier
            .background(
                TvSurface.copy(alpha = 0.90f),
                RoundedCornerShape(14.dp)
            )
            .border(
                width = 1.5.dp,
                color = TvGreenPrimary,
                shape = RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 24.dp, vertical = 14.dp)
            .width(340.dp), // Компактная фиксированная ширина
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Верхняя строка: Иконка + Текст
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon shows only direction; the amount appears in the label text beside it.
            Icon(
                imageVector = if (isForward) Icons.Rounded.FastForward else Icons.Rounded.FastRewind,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = TvGreenPrimary
            )
            // The label is shown exactly as given; any wording or sign formatting comes from the
            // caller.
            Text(
                text = text,
                style = MaterialTheme.typography.headlineMedium,
                color = TvGreenPrimary
            )
        }

        // Таймлайн-ползунок
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(TvOutline)
        ) {
            // Fill proportional to progressFraction inside the track. The track stays 6 dp here
            // because the banner has no focus state.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progressFraction)
                    .height(6.dp)
                    .background(TvGreenPrimary)
            )
        }

        // Текущая позиция и длительность
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Current position, left-aligned because SpaceBetween pushes the two texts to opposite
            // edges.
            Text(
                text = formatDuration(currentPositionMs),
                style = MaterialTheme.typography.labelLarge,
                color = TvOnSurface
            )
            // Total duration on the right edge, in the dimmer variant colour.
            Text(
                text = formatDuration(durationMs),
                style = MaterialTheme.typography.labelLarge,
                color = TvOnSurfaceVariant
            )
        }
    }
}

/**
 * Минималистичный и компактный индикатор Play/Pause.
 */
@Composable
fun MiniStatusIndicator(
    message: String?,
    isPlaying: Boolean,
    modifier: Modifier = Modifier
) {
    // A null message hides the indicator; isPlaying alone never makes it visible.
    val text = message ?: return

    // RoundedCornerShape(50) rounds each corner by half the pill's height, for both the background
    // and the matching border.
    Row(
        modifier = modifier
            .background(
                TvSurface.copy(alpha = 0.90f),
                RoundedCornerShape(50)
            )
            .border(
                width = 1.5.dp,
                color = TvGreenPrimary,
                shape = RoundedCornerShape(50)
            )
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon shows the current state rather than the next action: PlayArrow while playing,
        // Pause otherwise.
        Icon(
            imageVector = if (isPlaying) Icons.Rounded.PlayArrow else Icons.Rounded.Pause,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = TvGreenPrimary
        )
        // The message text comes from the caller, so the wording can differ from what the icon
        // shows.
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            color = TvOnSurface
        )
    }
}
