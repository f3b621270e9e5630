/*
 * Builds the player's settings panel from two kinds of rows. Live player values show only when the
 * caller passes them. Stored settings are each changed by handing a transform to the caller. Enum
 * settings are stored by name and move to the next constant on each click, wrapping around.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.runtime.Composable
import java.util.Locale
import net.cydadex.tvmovieplayer.data.model.AfrMode
import net.cydadex.tvmovieplayer.data.model.AspectMode
import net.cydadex.tvmovieplayer.data.model.AudioOutputMode
import net.cydadex.tvmovieplayer.data.model.CenterKeyBehavior
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.SubtitleSize

private const val SPEED_STEP = 0.25f
/**
 * Each press moves the subtitle delay by a tenth of a second.
 */
private const val SUBTITLE_OFFSET_STEP_MS = 100L

/**
 * Aspect, speed and subtitle delay show only when their value is given (the player's); then every
 * [PlayerSettings] choice, each changed through [onUpdateSettings].
 */
@Composable
fun PlayerSettingsSheet(
    settings: PlayerSettings,
    aspectMode: AspectMode?,
    playbackSpeed: Float?,
    subtitleOffsetMs: Long?,
    onUpdateSettings: ((PlayerSettings) -> PlayerSettings) -> Unit,
    onCycleAspectMode: () -> Unit,
    onSelectSpeed: (Float) -> Unit,
    onAdjustSubtitleOffset: (Long, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    PlayerSheet(title = "Настройки", onClose = onClose) {
        if (aspectMode != null) {
            SheetItem(title = "Масштаб", detail = aspectMode.label, onClick = onCycleAspectMode)
        }
        // From 1.75, + gives 2.0, and a second + gives 2.25, which is clamped back to 2.0, so the
        // button does nothing at the top. Locale.US keeps the dot in the label, as in 1.25x.
        if (playbackSpeed != null) {
            // PlayerManager clamps to the same 0.5–2.0 range.
            SheetStepper(
                label = "Скорость: ${String.format(Locale.US, "%.2fx", playbackSpeed)}",
                onMinus = { onSelectSpeed((playbackSpeed - SPEED_STEP).coerceIn(0.5f, 2f)) },
                onPlus = { onSelectSpeed((playbackSpeed + SPEED_STEP).coerceIn(0.5f, 2f)) },
            )
        }
        if (subtitleOffsetMs != null) {
            // The steps pass false and the reset passes 0 with true; the reset is the only call
            // here that sets the flag.
            SheetStepper(
                label = "Задержка субтитров: $subtitleOffsetMs мс",
                onMinus = { onAdjustSubtitleOffset(-SUBTITLE_OFFSET_STEP_MS, false) },
                onPlus = { onAdjustSubtitleOffset(SUBTITLE_OFFSET_STEP_MS, false) },
                onReset = { onAdjustSubtitleOffset(0L, true) },
            )
        }
        SheetSection("Воспроизведение")
        // The transform reads its argument rather than the captured settings, so it builds on
        // whatever value the caller applies it to.
        SheetItem(title = "Аудиовыход", detail = settings.resolvedAudioOutputMode().label, onClick = {
            onUpdateSettings { it.copy(audioOutputMode = nextOf(AudioOutputMode.entries, it.resolvedAudioOutputMode()).name) }
        })
        SheetItem(title = "Частота кадров (AFR)", detail = settings.resolvedAfrMode().label, onClick = {
            onUpdateSettings { it.copy(afrMode = nextOf(AfrMode.entries, it.resolvedAfrMode()).name) }
        })
        // Boolean settings flip in place instead of cycling.
        SheetItem(title = "Туннелирование", detail = onOff(settings.tunnelingEnabled), onClick = {
            onUpdateSettings { it.copy(tunnelingEnabled = !it.tunnelingEnabled) }
        })
        SheetItem(title = "Размер субтитров", detail = settings.resolvedSubtitleSize().label, onClick = {
            onUpdateSettings { it.copy(subtitleSize = nextOf(SubtitleSize.entries, it.resolvedSubtitleSize()).name) }
        })
        SheetItem(title = "Фон субтитров", detail = onOff(settings.subtitleBackgroundEnabled), onClick = {
            onUpdateSettings { it.copy(subtitleBackgroundEnabled = !it.subtitleBackgroundEnabled) }
        })
        SheetItem(title = "Центральная кнопка", detail = settings.resolvedCenterKeyBehavior().label, onClick = {
            onUpdateSettings { it.copy(centerKeyBehavior = nextOf(CenterKeyBehavior.entries, it.resolvedCenterKeyBehavior()).name) }
        })
    }
}

private fun onOff(enabled: Boolean) = if (enabled) "Вкл" else "Выкл"

/**
 * With three constants, the last one (ordinal 2) wraps to (2 + 1) % 3 = 0, the first.
 */
private fun <T : Enum<T>> nextOf(entries: List<T>, current: T): T = entries[(current.ordinal + 1) % entries.size]
