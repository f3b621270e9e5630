/*
 * Renders subtitle cues as centred white lines near the bottom of the screen, sized by the chosen
 * subtitle size. When the background is enabled, each line sits on its own band.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.text.Cue
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.data.model.SubtitleSize

/** The current cues' text near the bottom, on a dark translucent band when [showBackground]. */
@Composable
fun SubtitleOverlay(
    cues: List<Cue>,
    subtitleSize: SubtitleSize,
    showBackground: Boolean,
) {
    // Cues without text, such as image cues, and blank ones are dropped. With nothing left, the
    // overlay draws nothing at all, not even an empty band.
    val lines = cues.mapNotNull { it.text?.toString()?.takeIf(String::isNotBlank) }
    if (lines.isEmpty()) return
    Box(modifier = Modifier.fillMaxSize().padding(bottom = 56.dp), contentAlignment = Alignment.BottomCenter) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Each cue gets its own Text, so with a background each line has a band sized to it
            // rather than one shared box.
            lines.forEach { line ->
                Text(
                    text = line,
                    color = Color.White,
                    fontSize = subtitleSize.sp.sp,
                    modifier = if (showBackground) {
                        Modifier
                            .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                    } else Modifier,
                )
            }
        }
    }
}
