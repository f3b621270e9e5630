/*
 * Wraps a TextRenderer so that every Renderer call passes straight through except render and
 * resetPosition. Those two see the playback position plus an offset that is read fresh on each
 * call.
 */
package net.cydadex.tvmovieplayer.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.text.TextRenderer

/**
 * Applies a position offset to subtitle rendering, shifting subtitle
 * timing forward/backward by the provided offset in microseconds.
 */
@OptIn(UnstableApi::class)
class OffsetTextRenderer(
    private val delegate: TextRenderer,
    private val offsetUsProvider: () -> Long,
) : Renderer by delegate {

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        // The shifted position is clamped at zero, so a position of 2,000,000 µs with a −3,000,000
        // µs offset renders cues for time 0.
        val offsetPositionUs = (positionUs + offsetUsProvider()).coerceAtLeast(0L)
        delegate.render(offsetPositionUs, elapsedRealtimeUs)
    }

    override fun resetPosition(positionUs: Long, joining: Boolean) {
        val offsetPositionUs = (positionUs + offsetUsProvider()).coerceAtLeast(0L)
        delegate.resetPosition(offsetPositionUs, joining)
    }
}
