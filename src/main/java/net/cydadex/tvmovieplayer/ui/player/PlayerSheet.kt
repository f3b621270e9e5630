/*
 * Provides the side panel used by the player's menus and the rows that go in it. PlayerSheet draws
 * the scrim, the scrolling panel and its title, then the caller's rows, and ends with a close row.
 * SheetItem is the basic focusable row, SheetSection is a heading, and SheetStepper is a label
 * with step buttons made of SheetItems.
 */
package net.cydadex.tvmovieplayer.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/** A panel at the right edge over a dimmed screen, with a title, its items and a close button. */
@Composable
internal fun PlayerSheet(title: String, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The 55 % black layer covers the whole screen and dims the video, and CenterEnd pins the
    // panel to the right edge.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Only the left corners are rounded, as the right side meets the screen edge. Background
        // and border come before verticalScroll, so they stay put while the items scroll. Padding
        // comes after it, so the 24 dp margin scrolls with the items.
        Column(
            modifier = Modifier
                .width(480.dp)
                .fillMaxHeight()
                .background(TvSurface, RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp))
                .border(1.dp, TvOutline, RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(title, color = TvOnSurface, style = MaterialTheme.typography.headlineSmall)
            content()
            // Added after the caller's rows, so close is always the last item, reached by
            // scrolling down.
            SheetItem(title = "Закрыть", onClick = onClose)
        }
    }
}

@Composable
internal fun SheetSection(title: String) {
    // The 8 dp top padding adds to the column's 10 dp spacing to set a section apart.
    Text(title, color = TvGreenPrimary, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** A full-width focusable row; [selected] shows a check mark, [detail] a second line. */
@Composable
internal fun SheetItem(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    detail: String? = null,
    selected: Boolean = false,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        colors = ButtonDefaults.colors(
            containerColor = TvSurfaceVariant,
            contentColor = TvOnSurface,
            focusedContainerColor = TvGreenPrimary,
            focusedContentColor = TvGreenOnPrimary,
        ),
    ) {
        // The button's content is a row, so the weighted text column takes the free width and
        // pushes the check mark to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            if (detail != null) Text(detail, style = MaterialTheme.typography.bodySmall)
        }
        // Unlike the decorative icons elsewhere, the check mark has a description for
        // accessibility services.
        if (selected) Icon(Icons.Rounded.Check, contentDescription = "Выбрано", modifier = Modifier.size(20.dp))
    }
}

/** A row whose value is changed by − and + buttons (and an optional reset). */
@Composable
internal fun SheetStepper(
    label: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
    onReset: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes what the fixed buttons leave. In the panel's 432 dp inner width, 64 + 64
        // + 96 plus three 8 dp gaps leave 184 dp.
        Text(label, color = TvOnSurfaceVariant, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        // The width passed in comes first in the chain, so SheetItem's fillMaxWidth can only fill
        // those 64 dp.
        SheetItem(title = "−", onClick = onMinus, modifier = Modifier.width(64.dp))
        SheetItem(title = "+", onClick = onPlus, modifier = Modifier.width(64.dp))
        if (onReset != null) SheetItem(title = "Сброс", onClick = onReset, modifier = Modifier.width(96.dp))
    }
}
