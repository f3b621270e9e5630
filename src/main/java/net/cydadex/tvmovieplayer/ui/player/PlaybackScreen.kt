/*
 * Renders a full-screen TV video player in Compose and routes remote-control input back to the
 * caller. A single PlaybackUiState drives everything drawn, and every user action leaves through a
 * callback, so the screen keeps no playback state of its own beyond a focus requester. Layers are
 * stacked in one Box: the video surface sized by aspect mode, subtitles, buffering spinner, seek
 * and status banners, error banner, control overlay, the tracks or settings sheet, and the resume
 * prompt, each drawn above the earlier ones. Effects tie the keep-screen-on flag to playback and
 * save progress when the lifecycle pauses or stops; keys and Back are handled by priority
 * depending on which layer is open.
 */
package net.cydadex.tvmovieplayer.ui.player

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.Player
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.SURFACE_TYPE_SURFACE_VIEW
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.data.model.AspectMode
import net.cydadex.tvmovieplayer.data.model.CenterKeyBehavior
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.formatDuration
import net.cydadex.tvmovieplayer.player.AudioTrackOption
import net.cydadex.tvmovieplayer.player.SubtitleTrackOption
import net.cydadex.tvmovieplayer.ui.theme.TvError
import net.cydadex.tvmovieplayer.ui.theme.TvErrorContainer
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * Keys are read in the root Box's preview handler, so they reach it before any child; the handler
 * only consumes them when no overlay, sheet or resume prompt is showing, and otherwise lets
 * focused controls handle them.
 */
@Composable
fun PlaybackScreen(
    player: Player,
    uiState: PlaybackUiState,
    onBackExit: () -> Unit,
    onSaveProgress: () -> Unit,
    onConfirmResume: () -> Unit,
    onRestartFromBeginning: () -> Unit,
    onTogglePlayPauseMiniOsd: () -> Unit,
    onProgressiveSeek: (Int) -> Unit,
    onSeekTo: (Long) -> Unit,
    onShowOverlay: () -> Unit,
    onHideOverlay: () -> Unit,
    onOpenTracks: () -> Unit,
    onOpenSettings: () -> Unit,
    onCloseSheet: () -> Unit,
    onResetOverlayAutoHide: () -> Unit,
    onSelectAudio: (AudioTrackOption) -> Unit,
    onSelectSubtitle: (SubtitleTrackOption) -> Unit,
    onDisableSubtitles: () -> Unit,
    onCycleAspectMode: () -> Unit,
    onSelectSpeed: (Float) -> Unit,
    onAdjustSubtitleOffset: (Long, Boolean) -> Unit,
    onUpdateSettings: (PlayerSettings.() -> PlayerSettings) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val playerRootFocus = remember { FocusRequester() }

    // Keyed on isPlaying, so the flag is added when playback starts and cleared when it pauses;
    // the window is null when the context is not an Activity, and then nothing happens.
    DisposableEffect(uiState.isPlaying) {
        val window = (context as? Activity)?.window
        if (uiState.isPlaying) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Clearing again on dispose keeps the screen from staying on after leaving the player,
        // even if it was playing at that moment.
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Progress is saved whenever the host goes to ON_PAUSE or ON_STOP, e.g. the Home button, so a
    // position survives leaving the app without pressing Back.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                onSaveProgress()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // When the overlay hides, a sheet closes or the resume prompt is dismissed, focus goes back to
    // the root Box; without this, D-pad keys could stay on a vanished control and the root key
    // handler would not see them.
    LaunchedEffect(uiState.isOverlayVisible, uiState.activeSheet, uiState.resumePromptPositionMs) {
        if (!uiState.isOverlayVisible && uiState.activeSheet == ActivePlayerSheet.NONE && uiState.resumePromptPositionMs == null) {
            // runCatching swallows any exception from requestFocus, so a failed focus request
            // cannot crash the screen.
            runCatching { playerRootFocus.requestFocus() }
        }
    }

    // Back is handled innermost first: an open sheet closes, else a visible overlay hides, and
    // only with both gone does it save progress and exit; onSaveProgress runs before onBackExit so
    // the position is stored before the screen leaves.
    BackHandler {
        when {
            uiState.activeSheet != ActivePlayerSheet.NONE -> onCloseSheet()
            uiState.isOverlayVisible -> onHideOverlay()
            else -> {
                onSaveProgress()
                onBackExit()
            }
        }
    }

    // Focusable and holding playerRootFocus, this Box is the focus target whenever no other
    // control is focused, which lets its key handler see bare D-pad presses.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(playerRootFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Any key press while the overlay is up restarts its auto-hide timer, including
                // keys that are then passed on to the overlay's own buttons.
                if (uiState.isOverlayVisible) {
                    onResetOverlayAutoHide()
                }
                // Returning false leaves the key unconsumed, so the resume dialog or open sheet
                // gets full D-pad navigation.
                if (uiState.resumePromptPositionMs != null || uiState.activeSheet != ActivePlayerSheet.NONE) {
                    return@onPreviewKeyEvent false
                }
                // With the overlay shown, keys fall through to its focused controls.
                when (event.key) {
                    // The settings choose what the center key does with the overlay hidden: toggle
                    // pause with a small status message, or open the full overlay.
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        if (!uiState.isOverlayVisible) {
                            when (uiState.settings.resolvedCenterKeyBehavior()) {
                                CenterKeyBehavior.TOGGLE_PAUSE_MINI_OSD -> onTogglePlayPauseMiniOsd()
                                CenterKeyBehavior.SHOW_FULL_OVERLAY -> onShowOverlay()
                            }
                            true
                        } else false
                    }
                    // Left and right pass a direction of -1 or +1; the seek step size is decided
                    // by the caller behind onProgressiveSeek.
                    Key.DirectionLeft -> {
                        if (!uiState.isOverlayVisible) {
                            onProgressiveSeek(-1)
                            true
                        } else false
                    }
                    Key.DirectionRight -> {
                        if (!uiState.isOverlayVisible) {
                            onProgressiveSeek(1)
                            true
                        } else false
                    }
                    // Up and Down are shortcuts that only apply with the overlay hidden: Up opens
                    // the overlay, Down opens the track sheet.
                    Key.DirectionUp -> {
                        if (!uiState.isOverlayVisible) {
                            onShowOverlay()
                            true
                        } else false
                    }
                    Key.DirectionDown -> {
                        if (!uiState.isOverlayVisible) {
                            onOpenTracks()
                            true
                        } else false
                    }
                    else -> false
                }
            }
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds(),
            contentAlignment = Alignment.Center
        ) {
            // Ratios are width over height; with a zero height, e.g. before layout, 16:9 is
            // assumed so the divisions below stay finite. A 960×540 dp container gives 1.78.
            val containerRatio = if (maxHeight > 0.dp) maxWidth / maxHeight else 16f / 9f
            // The floor of 0.1 keeps a zero or negative ratio from producing a division by zero or
            // a negative size below.
            val videoRatio = uiState.videoAspectRatio.coerceAtLeast(0.1f)
            // FIT keeps the whole frame visible; ZOOM fills the container and crops the overflow.
            val videoModifier = when (uiState.aspectMode) {
                // FIT: a video wider than the container is sized to full width, otherwise to full
                // height. Example: 2.39 video in a 960×540 dp container gives 960×402 dp with bars
                // above and below; a 1.33 video gives 718×540 dp with bars at the sides.
                AspectMode.FIT -> if (videoRatio > containerRatio) {
                    Modifier
                        .width(maxWidth)
                        .height(maxWidth / videoRatio)
                } else {
                    Modifier
                        .height(maxHeight)
                        .width(maxHeight * videoRatio)
                }
                // FILL stretches the surface to the container, ignoring the video ratio.
                AspectMode.FILL -> Modifier.fillMaxSize()
                // ZOOM reverses FIT's choice so the frame covers the container. Example: 2.39
                // video in 960×540 dp gives 1291×540 dp, centered, with the sides cut by
                // clipToBounds on the parent.
                AspectMode.ZOOM -> if (videoRatio > containerRatio) {
                    Modifier
                        .height(maxHeight)
                        .width(maxHeight * videoRatio)
                } else {
                    Modifier
                        .width(maxWidth)
                        .height(maxWidth / videoRatio)
                }
            }
            // PlayerSurface binds the Media3 player's video output to a SurfaceView inside the
            // sized modifier.
            PlayerSurface(
                player = player,
                modifier = videoModifier,
                surfaceType = SURFACE_TYPE_SURFACE_VIEW
            )
        }

        // Subtitles are drawn by this screen from uiState.cues above the video, using size and
        // background options from the settings.
        SubtitleOverlay(
            cues = uiState.cues,
            subtitleSize = uiState.settings.resolvedSubtitleSize(),
            showBackground = uiState.settings.subtitleBackgroundEnabled
        )

        // The spinner is suppressed while the resume prompt is showing, so it does not sit behind
        // the dialog.
        if (uiState.isBuffering && uiState.resumePromptPositionMs == null) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(48.dp),
                color = TvGreenPrimary
            )
        }

        // The seek banner and the mini status indicator share the same top-center anchor and
        // padding.
        SeekOsdBanner(
            label = uiState.seekOsdLabel,
            currentPositionMs = uiState.currentPositionMs,
            durationMs = uiState.durationMs,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 36.dp)
        )

        MiniStatusIndicator(
            message = uiState.miniOsdMessage,
            isPlaying = uiState.isPlaying,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 36.dp)
        )

        // A non-null errorBanner shows a centered card whose button calls onBackExit directly.
        uiState.errorBanner?.let { errorMessage ->
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 620.dp)
                    .background(TvErrorContainer, RoundedCornerShape(14.dp))
                    .border(1.5.dp, TvError, RoundedCornerShape(14.dp))
                    .padding(24.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = errorMessage,
                        color = TvOnSurface,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Button(
                        onClick = onBackExit,
                        colors = ButtonDefaults.colors(
                            containerColor = TvGreenPrimary,
                            contentColor = TvGreenOnPrimary
                        )
                    ) {
                        Text("Назад")
                    }
                }
            }
        }

        // The control overlay is composed on every pass with the whole uiState; each interaction
        // inside it reports through onInteraction to restart the auto-hide timer.
        PlayerOverlay(
            player = player,
            uiState = uiState,
            onSeekTo = onSeekTo,
            onOpenTracks = onOpenTracks,
            onOpenSettings = onOpenSettings,
            onCycleAspectMode = onCycleAspectMode,
            onInteraction = onResetOverlayAutoHide
        )

        // activeSheet holds one value, so at most one of the tracks and settings sheets is
        // composed at a time.
        if (uiState.activeSheet == ActivePlayerSheet.TRACKS) {
            TrackSelectionSheet(
                audioTracks = uiState.audioTracks,
                subtitleTracks = uiState.subtitleTracks,
                subtitlesDisabled = uiState.subtitlesDisabled,
                onSelectAudio = onSelectAudio,
                onSelectSubtitle = onSelectSubtitle,
                onDisableSubtitles = onDisableSubtitles,
                onClose = onCloseSheet
            )
        }

        if (uiState.activeSheet == ActivePlayerSheet.SETTINGS) {
            PlayerSettingsSheet(
                settings = uiState.settings,
                aspectMode = uiState.aspectMode,
                playbackSpeed = uiState.playbackSpeed,
                subtitleOffsetMs = uiState.subtitleOffsetMs,
                onUpdateSettings = onUpdateSettings,
                onCycleAspectMode = onCycleAspectMode,
                onSelectSpeed = onSelectSpeed,
                onAdjustSubtitleOffset = onAdjustSubtitleOffset,
                onClose = onCloseSheet
            )
        }

        // A non-null resume position shows the prompt; composed last, it sits above every other
        // layer.
        uiState.resumePromptPositionMs?.let { savedPositionMs ->
            ResumePlaybackDialog(
                title = uiState.title,
                savedPositionMs = savedPositionMs,
                onContinue = onConfirmResume,
                onRestart = onRestartFromBeginning
            )
        }
    }
}

/**
 * Asks whether to resume from savedPositionMs or restart. The continue button gets focus as soon
 * as the dialog enters composition, so a single center press resumes; the two buttons only call
 * back and never change state themselves.
 */
@Composable
private fun ResumePlaybackDialog(
    title: String,
    savedPositionMs: Long,
    onContinue: () -> Unit,
    onRestart: () -> Unit
) {
    val continueFocus = remember { FocusRequester() }
    // Keyed on Unit, this runs once each time the dialog enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        runCatching { continueFocus.requestFocus() }
    }
    // The translucent black scrim dims the video and other layers while the card is showing.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.78f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(TvSurface, RoundedCornerShape(18.dp))
                .border(1.5.dp, TvGreenPrimary, RoundedCornerShape(18.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Продолжить просмотр?",
                style = MaterialTheme.typography.headlineMedium,
                color = TvOnSurface
            )
            Text(
                text = title,
                color = TvOnSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The continue button keeps the same green colors when focused and signals focus
                // with a white pill-shaped border instead.
                Button(
                    onClick = onContinue,
                    modifier = Modifier.focusRequester(continueFocus),
                    colors = ButtonDefaults.colors(
                        containerColor = TvGreenPrimary,
                        contentColor = TvGreenOnPrimary,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary
                    ),
                    border = ButtonDefaults.border(
                        focusedBorder = Border(
                            BorderStroke(2.5.dp, Color.White),
                            shape = RoundedCornerShape(50)
                        )
                    )
                ) {
                    // The label shows the saved position formatted by formatDuration from
                    // milliseconds.
                    Text("Продолжить с ${formatDuration(savedPositionMs)}")
                }
                // The restart button is grey until focused, then takes the green colors.
                OutlinedButton(
                    onClick = onRestart,
                    colors = ButtonDefaults.colors(
                        containerColor = TvSurfaceVariant,
                        contentColor = TvOnSurface,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary
                    )
                ) {
                    Text("С начала")
                }
            }
        }
    }
}
