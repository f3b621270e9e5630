/*
 * Bundles a step delta in milliseconds, an accumulated delta and a step label.
 */
package net.cydadex.tvmovieplayer.player

data class SeekBurstResult(
    val stepDeltaMs: Long,
    val accumulatedDeltaMs: Long,
    val stepLabel: String,
)
