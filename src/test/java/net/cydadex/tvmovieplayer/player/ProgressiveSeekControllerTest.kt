/*
 * Feeds ProgressiveSeekController key presses with explicit timestamps, so no clock is involved.
 * It checks each result's step size, running total and label, and formatDeltaLabel on its own.
 */
package net.cydadex.tvmovieplayer.player

import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 8's progressive seek, on explicit key times. */
class ProgressiveSeekControllerTest {
    @Test
    fun stepsGrowWithinABurstAndRestartAfterTheGapOrInTheOtherDirection() {
        val controller = ProgressiveSeekController()
        // Presses exactly the 1.2 s window apart still continue the burst.
        val burst = (1..9).map { controller.onSeekKey(1, 10_000L + it * 1_200L) }
        assertEquals(listOf(10, 10, 30, 30, 30, 60, 60, 60, 180).map { it * 1_000L }, burst.map { it.stepDeltaMs })
        assertEquals(listOf("+10с", "+20с", "+50с", "+1м 20с"), burst.take(4).map { it.stepLabel })
        // 10+10+30+30+30+60+60+60+180 seconds = 470 s.
        assertEquals(470_000L, burst.last().accumulatedDeltaMs)

        // More than the 1.2 s window after the last press: a new burst.
        val afterGap = controller.onSeekKey(1, 10_000L + 9 * 1_200L + 1_201L)
        assertEquals(SeekBurstResult(10_000L, 10_000L, "+10с"), afterGap)
        // Within the window but the other way: a new burst too.
        assertEquals(SeekBurstResult(-10_000L, -10_000L, "-10с"), controller.onSeekKey(-1, 10_000L + 9 * 1_200L + 1_300L))
        assertEquals(SeekBurstResult(-10_000L, -20_000L, "-20с"), controller.onSeekKey(-1, 10_000L + 9 * 1_200L + 1_400L))
    }

    @Test
    fun labelsShowWholeMinutesAloneAndTruncateToWholeSeconds() {
        assertEquals("+2 м", ProgressiveSeekController.formatDeltaLabel(120_000L))
        // -90 999 ms truncates to -90 s, shown as one minute 30 seconds; a whole-minute label
        // keeps a space before its unit, unlike the mixed form.
        assertEquals("-1м 30с", ProgressiveSeekController.formatDeltaLabel(-90_999L))
    }
}
