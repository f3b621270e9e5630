/*
 * Renders the TV home screen from a DrivesUiState: a header with capability badges and action
 * buttons, an optional row of resume cards, and a row of drive cards, with a settings sheet drawn
 * on top when asked for. Every user action goes up through the callbacks. The only local state is
 * whether the settings sheet is open, plus one FocusRequester that is attached to an element
 * chosen by which lists are empty. The drive row gets an extra MediaStore entry when the settings
 * ask for it or when all-files permission is missing. Each drive card turns its total and free
 * bytes into a usage bar.
 */
package net.cydadex.tvmovieplayer.ui.drives

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PermMedia
import androidx.compose.material.icons.rounded.Usb
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.R
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.UsbDrive
import net.cydadex.tvmovieplayer.data.model.formatFileSize
import net.cydadex.tvmovieplayer.ui.components.CodecBadgeRow
import net.cydadex.tvmovieplayer.ui.player.PlayerSettingsSheet
import net.cydadex.tvmovieplayer.ui.theme.TvBackground
import net.cydadex.tvmovieplayer.ui.theme.TvDimensions
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceElevated
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * Stateless apart from the settings flag and the focus requester; all data comes from uiState and
 * every action is passed up. onUpdateSettings receives a transform of the current settings rather
 * than a finished PlayerSettings object, and it is handed unchanged to the settings sheet.
 */
@Composable
fun DrivesScreen(
    uiState: DrivesUiState,
    onRefresh: () -> Unit,
    onOpenDrive: (UsbDrive) -> Unit,
    onResumeVideo: (PlaybackRecord) -> Unit,
    onOpenPermissions: () -> Unit,
    onUpdateSettings: ((PlayerSettings) -> PlayerSettings) -> Unit
) {
    // Held with plain remember, not rememberSaveable, so an open settings sheet closes again after
    // a configuration change recreates the composition.
    var showSettings by remember { mutableStateOf(false) }

    // Remembered so the LaunchedEffect below and the focusRequester modifiers attached further
    // down share one instance across recompositions.
    val primaryFocusRequester = remember { FocusRequester() }
    // Keyed on list sizes only, so focus is re-requested when items are added or removed, not when
    // they are reordered or replaced. requestFocus throws when no element currently holds the
    // requester; runCatching swallows that case.
    LaunchedEffect(uiState.drives.size, uiState.continueWatching.size) {
        // Move focus to the primary element whenever the lists change.
        runCatching { primaryFocusRequester.requestFocus() }
    }

    // A Box is used so the settings sheet, composed after the list, is drawn over it instead of
    // taking part in the list layout.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Horizontal and vertical padding come from the overscan dimensions so content stays
        // inside the visible TV area; the bottom gets 16dp more so the last row is not cut off
        // when scrolled to the end.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = TvDimensions.overscanHorizontal,
                top = TvDimensions.overscanVertical,
                end = TvDimensions.overscanHorizontal,
                bottom = TvDimensions.overscanVertical + 16.dp
            ),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            item {
                // A null capabilities object becomes an empty list, which hides the badge row. The
                // header Refresh button is the focus target only when both lists are empty. For
                // example, with no drives and no history but the MediaStore card shown, focus
                // still lands here, because that card is not drives.first.
                DrivesHeader(
                    capabilities = uiState.capabilities?.summaryBadges().orEmpty(),
                    hasAllFilesPermission = uiState.hasAllFilesPermission,
                    onRefresh = onRefresh,
                    onOpenPermissions = onOpenPermissions,
                    onOpenSettings = { showSettings = true },
                    refreshFocusRequester = if (uiState.drives.isEmpty() && uiState.continueWatching.isEmpty()) primaryFocusRequester else null
                )
            }

            // The whole section, title included, is left out when there is nothing to resume.
            if (uiState.continueWatching.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            text = "Продолжить просмотр",
                            color = TvOnSurface,
                            style = MaterialTheme.typography.headlineMedium
                        )
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // fileKey is the lazy-list key, so it must be unique across records;
                            // Compose lazy lists throw on duplicate keys. Stable keys also keep
                            // each card's focus and state in place when records shift.
                            items(
                                uiState.continueWatching,
                                key = { record -> record.fileKey }
                            ) { record ->
                                val focusMod = if (uiState.continueWatching.first().fileKey == record.fileKey) {
                                    Modifier.focusRequester(primaryFocusRequester)
                                } else Modifier

                                ContinueWatchingCard(
                                    record = record,
                                    onClick = { onResumeVideo(record) },
                                    modifier = focusMod.width(320.dp)
                                )
                            }
                        }
                    }
                }
            }

            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Подключённые накопители",
                        color = TvOnSurface,
                        style = MaterialTheme.typography.headlineMedium
                    )
                    // Real drives come first and the synthetic MediaStore entry is appended last,
                    // so it always appears at the end of the row.
                    val driveCards = buildList {
                        addAll(uiState.drives)
                        // The fallback card appears whenever permission is missing, whatever the
                        // setting says. With permission granted it appears only if
                        // useMediaStoreFallback is on. With permission granted and the setting
                        // off, the row holds only real drives.
                        if (uiState.settings.useMediaStoreFallback || !uiState.hasAllFilesPermission) {
                            // Its id is also the lazy-list key, so a real drive must never report
                            // the same id. totalBytes of zero, together with isMediaStoreFallback,
                            // keeps the usage bar hidden on this card. onOpenDrive receives this
                            // object like any real drive and tells it apart by the flag or the
                            // root path.
                            add(
                                UsbDrive(
                                    id = "mediastore",
                                    name = "Видеотека устройства (MediaStore)",
                                    rootPath = "__mediastore__",
                                    totalBytes = 0L,
                                    freeBytes = 0L,
                                    isMediaStoreFallback = true
                                )
                            )
                        }
                    }

                    // The list can be empty only when there are no real drives and the fallback
                    // condition is false, meaning permission is granted and the setting is off.
                    if (driveCards.isEmpty()) {
                        // The empty-state Refresh button takes the shared requester only when
                        // there are no resume cards above it to take focus first.
                        EmptyDrivesState(
                            onRefresh = onRefresh,
                            focusRequester = if (uiState.continueWatching.isEmpty()) primaryFocusRequester else null
                        )
                    } else {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            // Focus is matched against the first entry of uiState.drives, not
                            // driveCards, so the synthetic MediaStore card never takes the shared
                            // requester, even when it is the only card.
                            items(driveCards, key = { drive -> drive.id }) { drive ->
                                val perDriveFocus = if (uiState.continueWatching.isEmpty() &&
                                    uiState.drives.firstOrNull()?.id == drive.id
                                ) {
                                    Modifier.focusRequester(primaryFocusRequester)
                                } else Modifier

                                UsbDriveCard(
                                    drive = drive,
                                    onClick = { onOpenDrive(drive) },
                                    modifier = perDriveFocus.width(360.dp)
                                )
                            }
                        }
                    }
                }
            }
        }

        // No video is playing on this screen, so the player-only values are passed as null and
        // their handlers do nothing. Only persistent settings are wired to a real callback, and
        // closing the sheet just clears the local flag.
        if (showSettings) {
            PlayerSettingsSheet(
                settings = uiState.settings,
                aspectMode = null,
                playbackSpeed = null,
                subtitleOffsetMs = null,
                onUpdateSettings = onUpdateSettings,
                onCycleAspectMode = {},
                onSelectSpeed = {},
                onAdjustSubtitleOffset = { _, _ -> },
                onClose = { showSettings = false }
            )
        }
    }
}

/**
 * Placeholder shown in place of the drive row when there are no drive cards at all. Its Refresh
 * button calls the same callback as the header button and optionally takes focus.
 */
@Composable
private fun EmptyDrivesState(
    onRefresh: () -> Unit,
    focusRequester: FocusRequester?
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TvSurface, RoundedCornerShape(16.dp))
            .border(1.dp, TvOutline, RoundedCornerShape(16.dp))
            .padding(28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) lets the icon and text take whatever width is left after the button and
        // spacer, so a long hint wraps instead of pushing the button off screen.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Icon(
                imageVector = Icons.Rounded.Usb,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = TvGreenPrimary
            )
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = "USB-накопители не обнаружены",
                    color = TvOnSurface,
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    text = "Подключите флешку или внешний HDD/SSD к USB-порту Xiaomi TV — список обновится автоматически.",
                    color = TvOnSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        Spacer(Modifier.width(20.dp))

        // The focused colours match the unfocused ones, so focus on this button shows only through
        // the white border. RoundedCornerShape(50) is a percentage, which gives a pill shape.
        Button(
            onClick = onRefresh,
            modifier = if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier,
            colors = ButtonDefaults.colors(
                containerColor = TvGreenPrimary,
                contentColor = TvGreenOnPrimary,
                focusedContainerColor = TvGreenPrimary,
                focusedContentColor = TvGreenOnPrimary
            ),
            border = ButtonDefaults.border(
                focusedBorder = Border(
                    border = BorderStroke(2.5.dp, Color.White),
                    shape = RoundedCornerShape(50)
                )
            )
        ) {
            Text(text = "Обновить")
        }
    }
}

/**
 * Top bar: the brand row and optional codec badges on the left, and the permission, refresh and
 * settings buttons on the right, spread to opposite edges by SpaceBetween.
 */
@Composable
private fun DrivesHeader(
    capabilities: List<String>,
    hasAllFilesPermission: Boolean,
    onRefresh: () -> Unit,
    onOpenPermissions: () -> Unit,
    onOpenSettings: () -> Unit,
    refreshFocusRequester: FocusRequester?
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Brand header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_nbkn_tv_logo),
                    contentDescription = "Demo Player",
                    modifier = Modifier.height(26.dp),
                    contentScale = ContentScale.Fit
                )
                Box(
                    Modifier
                        .width(2.dp)
                        .height(20.dp)
                        .background(TvGreenPrimary)
                )
                Text(
                    text = "USB Кинотеатр",
                    color = TvOnSurfaceVariant,
                    style = MaterialTheme.typography.titleLarge
                )
            }
            // CodecBadgeRow is skipped for an empty list, so there is no empty gap under the brand
            // row.
            if (capabilities.isNotEmpty()) {
                CodecBadgeRow(capabilities)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The permission button exists only while access is missing; once uiState reports the
            // permission, it disappears on the next recomposition.
            if (!hasAllFilesPermission) {
                OutlinedButton(
                    onClick = onOpenPermissions,
                    colors = ButtonDefaults.colors(
                        containerColor = TvSurfaceVariant,
                        contentColor = TvGreenPrimary,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary
                    )
                ) {
                    Text(text = "Разрешить доступ")
                }
            }
            // The refresh button registers the shared requester only when DrivesScreen passes it
            // in, which happens when both lists are empty.
            OutlinedButton(
                onClick = onRefresh,
                modifier = if (refreshFocusRequester != null) Modifier.focusRequester(refreshFocusRequester) else Modifier,
                colors = ButtonDefaults.colors(
                    containerColor = TvSurfaceVariant,
                    contentColor = TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary
                )
            ) {
                Text(text = "Обновить")
            }
            OutlinedButton(
                onClick = onOpenSettings,
                colors = ButtonDefaults.colors(
                    containerColor = TvSurfaceVariant,
                    contentColor = TvOnSurface,
                    focusedContainerColor = TvGreenPrimary,
                    focusedContentColor = TvGreenOnPrimary
                )
            ) {
                Text(text = "Настройки")
            }
        }
    }
}

/**
 * The opt-in annotation is needed for the TV Material3 Card overload used here. The card grows
 * slightly and gets a green border when focused; its content depends on whether the drive is the
 * MediaStore fallback.
 */
@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun UsbDriveCard(
    drive: UsbDrive,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Used share of the drive, from 0 to 1. For example, total 64 GB and free 16 GB gives 48/64 =
    // 0.75. A zero total gives 0 instead of dividing by zero, and coerceIn turns free space above
    // the total, a negative result, into 0.
    val usedFraction = if (drive.totalBytes > 0) {
        ((drive.totalBytes - drive.freeBytes).toFloat() / drive.totalBytes).coerceIn(0f, 1f)
    } else 0f

    Card(
        onClick = onClick,
        modifier = modifier,
        shape = CardDefaults.shape(shape = RoundedCornerShape(TvDimensions.cardRadius)),
        colors = CardDefaults.colors(
            containerColor = TvSurface,
            focusedContainerColor = TvSurfaceElevated
        ),
        scale = CardDefaults.scale(focusedScale = 1.04f),
        border = CardDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, TvOutline),
                shape = RoundedCornerShape(TvDimensions.cardRadius)
            ),
            focusedBorder = Border(
                border = BorderStroke(TvDimensions.focusBorderWidth, TvGreenPrimary),
                shape = RoundedCornerShape(TvDimensions.cardRadius)
            )
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(TvSurfaceVariant, RoundedCornerShape(12.dp))
                        .border(1.dp, TvGreenPrimary.copy(alpha = 0.45f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The media icon marks the MediaStore entry; all other drives show the USB
                    // icon.
                    Icon(
                        imageVector = if (drive.isMediaStoreFallback) Icons.Rounded.PermMedia else Icons.Rounded.Usb,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = TvGreenPrimary
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = drive.name,
                        color = TvOnSurface,
                        style = MaterialTheme.typography.titleLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The fallback card has no real path to show, so it gets a fixed label instead
                    // of its sentinel rootPath.
                    Text(
                        text = if (drive.isMediaStoreFallback) "Системное сканирование видео" else drive.rootPath,
                        color = TvOnSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }

            // The usage bar and size labels need a real drive with a known capacity. The
            // MediaStore entry and any drive reporting zero total bytes show only the name row.
            if (!drive.isMediaStoreFallback && drive.totalBytes > 0) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The outer box is the full-width track, and the clip rounds the filled part
                    // too. The inner box fills usedFraction of that width, so 0.75 colours three
                    // quarters of the track green.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(TvOutline)
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(usedFraction)
                                .height(6.dp)
                                .background(TvGreenPrimary)
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Free space is shown on the left in the accent colour and total size on
                        // the right; both strings come from formatFileSize.
                        Text(
                            text = "Свободно ${formatFileSize(drive.freeBytes)}",
                            color = TvGreenPrimary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Text(
                            text = "Всего ${formatFileSize(drive.totalBytes)}",
                            color = TvOnSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
    }
}
