/*
 * Checks TvMediaCapabilities.summaryBadges: within each family only the strongest supported flag
 * yields a badge, and the families come out in a fixed order.
 */
package net.cydadex.tvmovieplayer.player

import org.junit.Assert.assertEquals
import org.junit.Test

/** The drives screen's capability badges (job 3): one badge per family, the strongest. */
class TvMediaCapabilitiesTest {
    /**
     * Named flags default to false and are passed in the constructor's order, so each case sets
     * only what it needs.
     */
    private fun caps(
        ac3: Boolean = false, eac3: Boolean = false, atmos: Boolean = false, ac4: Boolean = false,
        dts: Boolean = false, dtsHd: Boolean = false, dv: Boolean = false, hdr10: Boolean = false, hdr10Plus: Boolean = false,
    ) = TvMediaCapabilities(ac3, eac3, atmos, ac4, dts, dtsHd, dv, hdr10, hdr10Plus)

    @Test
    fun strongestBadgeOfEachFamilyWins() {
        // With every flag set, Dolby Vision beats HDR10+ and HDR10, and Atmos beats Dolby Digital+
        // and Dolby Digital. AC-4 stands alone, and DTS-HD beats DTS.
        assertEquals(
            listOf("Dolby Vision", "HDR10+", "Dolby Atmos", "Dolby AC-4", "DTS-HD"),
            caps(ac3 = true, eac3 = true, atmos = true, ac4 = true, dts = true, dtsHd = true, dv = true, hdr10 = true, hdr10Plus = true).summaryBadges(),
        )
        assertEquals(listOf("HDR10", "Dolby Digital+", "DTS"), caps(ac3 = true, eac3 = true, dts = true, hdr10 = true).summaryBadges())
        assertEquals(listOf("Dolby Digital"), caps(ac3 = true).summaryBadges())
        // No flags give no badges.
        assertEquals(emptyList<String>(), caps().summaryBadges())
    }
}
