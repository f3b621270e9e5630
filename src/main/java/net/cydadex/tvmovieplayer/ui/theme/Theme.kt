/*
 * NbknTvTheme wraps content in the TV Material 3 theme with a dark scheme built from the Color.kt
 * constants, and scheme roles it does not set keep darkColorScheme's defaults. TvDimensions is a
 * separate singleton of spacing and shape sizes that composables read directly rather than through
 * the theme.
 */
package net.cydadex.tvmovieplayer.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/** Safe-area insets and shared shapes for a TV screen. */
object TvDimensions {
    /**
     * The two overscan insets keep a 16:9 ratio (48:27).
     */
    val overscanHorizontal = 48.dp
    val overscanVertical = 27.dp
    val cardRadius = 14.dp
    val focusBorderWidth = 3.dp
}

@Composable
fun NbknTvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = TvGreenPrimary,
            onPrimary = TvGreenOnPrimary,
            primaryContainer = TvGreenContainer,
            secondary = TvBrandBlue,
            background = TvBackground,
            onBackground = TvOnSurface,
            surface = TvSurface,
            onSurface = TvOnSurface,
            surfaceVariant = TvSurfaceVariant,
            onSurfaceVariant = TvOnSurfaceVariant,
            error = TvError,
            errorContainer = TvErrorContainer,
            border = TvOutline,
        ),
        content = content,
    )
}
