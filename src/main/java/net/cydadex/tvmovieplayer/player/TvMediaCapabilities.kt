/*
 * Records which Dolby, DTS and HDR formats are supported and turns those flags into display
 * badges.
 */
package net.cydadex.tvmovieplayer.player

data class TvMediaCapabilities(
    val supportsAc3: Boolean,
    val supportsEac3: Boolean,
    val supportsDolbyAtmos: Boolean,
    val supportsAc4: Boolean,
    val supportsDts: Boolean,
    val supportsDtsHd: Boolean,
    val supportsDolbyVision: Boolean,
    val supportsHdr10: Boolean,
    val supportsHdr10Plus: Boolean,
) {
    /**
     * Badges come out in a fixed order, and the list is empty when no flag is set.
     */
    fun summaryBadges(): List<String> = buildList {
        if (supportsDolbyVision) add("Dolby Vision")
        if (supportsHdr10Plus) add("HDR10+") else if (supportsHdr10) add("HDR10")
        // Each else-if chain adds only its first true flag, so Atmos alone yields one badge even
        // when E-AC-3 and AC-3 are also true.
        if (supportsDolbyAtmos) add("Dolby Atmos") else if (supportsEac3) add("Dolby Digital+") else if (supportsAc3) add("Dolby Digital")
        if (supportsAc4) add("Dolby AC-4")
        if (supportsDtsHd) add("DTS-HD") else if (supportsDts) add("DTS")
    }
}
