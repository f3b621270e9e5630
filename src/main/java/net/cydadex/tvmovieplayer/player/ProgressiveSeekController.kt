/*
 * Turns repeated seek-key presses into growing seek steps. Presses in the same direction within
 * burstWindowMs form a burst: the step grows with the press count, and the running total is kept
 * for a label. A change of direction or a longer gap starts a new burst, and reset clears all
 * state.
 */
package net.cydadex.tvmovieplayer.player

import kotlin.math.abs

class ProgressiveSeekController(
    private val burstWindowMs: Long = 1_200L,
) {
    private var lastDirection: Int = 0
    private var lastEventTimeMs: Long = 0L
    private var burstCount: Int = 0
    private var accumulatedDeltaMs: Long = 0L

    fun onSeekKey(direction: Int, nowMs: Long): SeekBurstResult {
        require(direction == -1 || direction == 1) { "Direction must be -1 or 1" }
        // lastDirection starts at 0, so the first press after creation or reset never continues a
        // burst. The window is measured from the previous press, so it slides with each press.
        val isContinuation = nowMs - lastEventTimeMs <= burstWindowMs && lastDirection == direction
        burstCount = if (isContinuation) burstCount + 1 else 1
        if (!isContinuation) {
            accumulatedDeltaMs = 0L
            lastDirection = direction
        }
        lastEventTimeMs = nowMs

        // Presses 1-2 step 10 s, presses 3-5 step 30 s, presses 6-8 step 60 s, and later presses
        // step 180 s. Three quick forward presses total 10+10+30 = 50 s.
        val stepSeconds = when {
            burstCount <= 2 -> 10
            burstCount <= 5 -> 30
            burstCount <= 8 -> 60
            else -> 180
        }

        val stepDeltaMs = direction * stepSeconds.toLong() * 1000L
        accumulatedDeltaMs += stepDeltaMs

        return SeekBurstResult(
            stepDeltaMs = stepDeltaMs,
            accumulatedDeltaMs = accumulatedDeltaMs,
            stepLabel = formatDeltaLabel(accumulatedDeltaMs),
        )
    }

    fun reset() {
        lastDirection = 0
        lastEventTimeMs = 0L
        burstCount = 0
        accumulatedDeltaMs = 0L
    }

    companion object {
        /**
         * Truncates to whole seconds, so 999 ms shows as +0. 120000 gives the minutes-only form
         * with 2, 90000 gives 1 minute and 30 seconds, and anything under 60 s shows seconds only.
         */
        fun formatDeltaLabel(deltaMs: Long): String {
            val sign = if (deltaMs >= 0) "+" else "-"
            val absSeconds = abs(deltaMs) / 1000L
            if (absSeconds >= 60L && absSeconds % 60L == 0L) {
                return "$sign${absSeconds / 60L} м"
            }
            if (absSeconds >= 60L) {
                return "$sign${absSeconds / 60L}м ${absSeconds % 60L}с"
            }
            return "$sign${absSeconds}с"
        }
    }
}
