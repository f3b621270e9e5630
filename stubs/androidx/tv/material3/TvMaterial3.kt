// Stand-in for androidx.tv:tv-material (androidx.tv.material3), which no registry here serves.
// Only the members that the app calls, handing on to androidx.compose.material3: focused colours,
// border and scale follow focus, and centre/Enter click through Modifier.clickable.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api

/**
 * These aliases are androidx.compose.material3's own types, while tv-material has a ColorScheme
 * class of its own with a border colour; this darkColorScheme has no defaults, unlike
 * tv-material's, and puts border into the compose scheme's outline.
 */
typealias ColorScheme = androidx.compose.material3.ColorScheme
typealias Typography = androidx.compose.material3.Typography

fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    secondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
    errorContainer: Color,
    border: Color,
): ColorScheme = androidx.compose.material3.darkColorScheme(
    primary = primary,
    onPrimary = onPrimary,
    primaryContainer = primaryContainer,
    secondary = secondary,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    error = error,
    errorContainer = errorContainer,
    outline = border,
)

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable get() = androidx.compose.material3.MaterialTheme.colorScheme
    val typography: Typography
        @Composable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface, content = content)
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    overflow = overflow,
    maxLines = maxLines,
    style = style,
)

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
) = androidx.compose.material3.Icon(imageVector, contentDescription, modifier, tint)

class Border(val border: BorderStroke, val shape: Shape = RoundedCornerShape(50))

class ButtonColors(
    val containerColor: Color,
    val contentColor: Color,
    val focusedContainerColor: Color,
    val focusedContentColor: Color,
)

class ButtonBorder(val border: Border?, val focusedBorder: Border)

object ButtonDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    @Composable
    fun border(
        focusedBorder: Border = Border(BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface)),
    ) = ButtonBorder(null, focusedBorder)
}

/**
 * This Button takes no enabled, shape, scale or glow arguments, and ButtonColors has no pressed or
 * disabled colours, which tv-material's ButtonDefaults.colors offers.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    content: @Composable RowScope.() -> Unit,
) = FocusRow(onClick, modifier, colors, border.border, border.focusedBorder, content)

@Composable
fun OutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: ButtonColors = ButtonDefaults.colors(),
    border: ButtonBorder = ButtonDefaults.border(),
    content: @Composable RowScope.() -> Unit,
) = FocusRow(
    onClick, modifier, colors,
    border.border ?: Border(BorderStroke(1.dp, MaterialTheme.colorScheme.outline)),
    border.focusedBorder,
    content,
)

/**
 * Buttons drawn here change colour and border on focus but never grow, unlike tv-material's
 * buttons, whose default focused scale enlarges them.
 */
@Composable
private fun FocusRow(
    onClick: () -> Unit,
    modifier: Modifier,
    colors: ButtonColors,
    border: Border?,
    focusedBorder: Border,
    content: @Composable RowScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shape = RoundedCornerShape(50)
    val shownBorder = if (focused) focusedBorder else border
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape)
            .then(if (shownBorder != null) Modifier.border(shownBorder.border, shownBorder.shape) else Modifier)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(PaddingValues(horizontal = 16.dp, vertical = 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (focused) colors.focusedContentColor else colors.contentColor,
        ) { content() }
    }
}

class CardShape(val shape: Shape)
/**
 * A single contentColor is used whether or not the card is focused, whereas tv-material's
 * CardDefaults.colors also takes a focusedContentColor.
 */
class CardColors(val containerColor: Color, val focusedContainerColor: Color, val contentColor: Color)
class CardScale(val focusedScale: Float)
class CardBorder(val border: Border, val focusedBorder: Border)

object CardDefaults {
    fun shape(shape: Shape = RoundedCornerShape(8.dp)) = CardShape(shape)

    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        focusedContainerColor: Color = containerColor,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
    ) = CardColors(containerColor, focusedContainerColor, contentColor)

    fun scale(focusedScale: Float = 1.1f) = CardScale(focusedScale)

    fun border(border: Border, focusedBorder: Border) = CardBorder(border, focusedBorder)
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: CardShape = CardDefaults.shape(),
    colors: CardColors = CardDefaults.colors(),
    scale: CardScale = CardDefaults.scale(),
    border: CardBorder = CardDefaults.border(
        Border(BorderStroke(1.dp, MaterialTheme.colorScheme.outline), shape.shape),
        Border(BorderStroke(3.dp, MaterialTheme.colorScheme.onSurface), shape.shape),
    ),
    content: @Composable ColumnScope.() -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val shownBorder = if (focused) border.focusedBorder else border.border
    val factor = if (focused) scale.focusedScale else 1f
    Column(
        modifier = modifier
            .graphicsLayer { scaleX = factor; scaleY = factor }
            .clip(shape.shape)
            .background(if (focused) colors.focusedContainerColor else colors.containerColor, shape.shape)
            .border(shownBorder.border, shownBorder.shape)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
    ) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}
