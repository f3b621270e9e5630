/*
 * Holds one immutable snapshot of the drives screen: drives, resume records, media capabilities,
 * settings, file-access permission and refresh flag.
 */
package net.cydadex.tvmovieplayer.ui.drives

import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.UsbDrive
import net.cydadex.tvmovieplayer.player.TvMediaCapabilities

/**
 * With every default, DrivesUiState() is empty and idle, with permission assumed granted and
 * capabilities null; all fields are read-only, so changes need copy().
 */
data class DrivesUiState(
    val drives: List<UsbDrive> = emptyList(),
    val continueWatching: List<PlaybackRecord> = emptyList(),
    val capabilities: TvMediaCapabilities? = null,
    val settings: PlayerSettings = PlayerSettings(),
    val hasAllFilesPermission: Boolean = true,
    val isRefreshing: Boolean = false
)
