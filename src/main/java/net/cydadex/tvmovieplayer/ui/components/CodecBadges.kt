/*
 * Renders short text labels as rounded, bordered badges whose colors depend on the label's
 * content, and lays a list of them out in a horizontal row. CodecBadgeRow emits one CodecBadge per
 * string in list order, and each badge classifies its own label independently, with no shared
 * state.
 */
package net.cydadex.tvmovieplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.ui.theme.TvBrandBlue
import net.cydadex.tvmovieplayer.ui.theme.TvDolbyBadgeBg
import net.cydadex.tvmovieplayer.ui.theme.TvGreenContainer
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvHdrGold
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * Codec/format badge.
 *  - Dolby Vision: azul corporativo + fondo translúcido.
 *  - Dolby Audio: verde.
 *  - HDR / HLG: dorado.
 *  - MP4 / MKV / AVI / MPV: verde.
 *  - Demás: neutros.
 */
@Composable
fun CodecBadge(label: String, modifier: Modifier = Modifier) {
    val isDolbyVision = label.contains("Dolby Vision", ignoreCase = true)
    // Every "Dolby Vision" label also contains "Dolby", so excluding it keeps the audio style from
    // claiming it: "Dolby Atmos" counts as audio, "Dolby Vision" does not.
    val isDolbyAudio = label.contains("Dolby", ignoreCase = true) && !isDolbyVision
    // HDR matches anywhere in the label, so "HDR10" qualifies, while HLG must be the whole label,
    // ignoring case.
    val isHdr = label.contains("HDR", ignoreCase = true) || label.equals("HLG", ignoreCase = true)
    // This match is exact and case-sensitive, so "mkv" or "MKV 4K" fall through to the neutral
    // colors.
    val isFormat = label in setOf("MP4", "MKV", "AVI", "MPV")

    // The first true branch wins and yields background, border and text colors in that order;
    // "Dolby Vision HDR" gets the blue style, and any HDR label beats the Dolby audio and format
    // styles.
    val (bg, border, text) = when {
        isDolbyVision -> Triple(TvBrandBlue.copy(alpha = 0.35f), Color(0xFF818CF8), Color.White)
        isHdr -> Triple(TvHdrGold.copy(alpha = 0.16f), TvHdrGold.copy(alpha = 0.7f), TvHdrGold)
        isDolbyAudio -> Triple(TvDolbyBadgeBg, TvGreenPrimary.copy(alpha = 0.65f), TvGreenPrimary)
        isFormat -> Triple(TvGreenContainer.copy(alpha = 0.85f), TvGreenPrimary.copy(alpha = 0.55f), TvGreenPrimary)
        else -> Triple(TvSurfaceVariant, TvOutline, TvOnSurface)
    }

    Box(
        modifier = modifier
            .background(bg, RoundedCornerShape(6.dp))
            .border(1.dp, border, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = label, color = text, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

@Composable
fun CodecBadgeRow(badges: List<String>, modifier: Modifier = Modifier) {
    // An empty list emits nothing, so no Row or its modifier takes up space.
    if (badges.isEmpty()) return
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { badges.forEach { CodecBadge(it) } }
}
