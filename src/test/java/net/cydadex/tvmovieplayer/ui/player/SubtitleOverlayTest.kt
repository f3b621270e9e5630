/*
 * Draws SubtitleOverlay with one cue at SubtitleSize.LARGE and checks the font size that the text
 * was actually laid out with.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.media3.common.text.Cue
import net.cydadex.tvmovieplayer.data.model.SubtitleSize
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: cues are drawn at the chosen size. */
@RunWith(RobolectricTestRunner::class)
class SubtitleOverlayTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun cuesShowAtTheChosenSize() {
        compose.setContent {
            SubtitleOverlay(listOf(Cue.Builder().setText("Привет").build()), SubtitleSize.LARGE, showBackground = true)
        }
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's layout; single() fails
        // unless exactly one layout is returned, and LARGE must come out as 32.sp.
        compose.onNodeWithText("Привет").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        assertEquals(32.sp, layouts.single().layoutInput.style.fontSize)
    }
}
