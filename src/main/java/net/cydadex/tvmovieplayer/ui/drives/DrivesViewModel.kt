/*
 * Merges six flows (drives and the all-files permission from the storage repository,
 * continue-watching records and settings from the history store, device capabilities and a refresh
 * flag) into one StateFlow for the drives screen. It runs in viewModelScope while collected and
 * stays active five seconds after the last collector leaves. Until each source has emitted, it
 * shows a default state that already holds the detected capabilities. Actions launch coroutines
 * that write to the repository or store, and their results reach the UI only through those source
 * flows.
 */
package net.cydadex.tvmovieplayer.ui.drives

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.UsbDrive
import net.cydadex.tvmovieplayer.data.preferences.PlaybackHistoryStore
import net.cydadex.tvmovieplayer.data.storage.UsbStorageRepository
import net.cydadex.tvmovieplayer.player.DolbyCapabilityDetector
import net.cydadex.tvmovieplayer.player.TvMediaCapabilities

class DrivesViewModel(
    private val storageRepository: UsbStorageRepository,
    private val historyStore: PlaybackHistoryStore,
    capabilityDetector: DolbyCapabilityDetector
) : ViewModel() {
    /**
     * Capabilities are detected once, at construction, and are held in a flow so that combine can
     * include them and the initial state can read them.
     */
    private val capabilitiesFlow = MutableStateFlow(capabilityDetector.detect())
    private val isRefreshingFlow = MutableStateFlow(false)

    // Values arrive in the same order as the flows passed to combine
    @Suppress("UNCHECKED_CAST")
    val uiState: StateFlow<DrivesUiState> = combine(
        storageRepository.drives,
        historyStore.continueWatchingFlow,
        capabilitiesFlow,
        historyStore.settingsFlow,
        storageRepository.hasAllFilesPermission,
        isRefreshingFlow
    ) { values ->
        DrivesUiState(
            drives = values[0] as List<UsbDrive>,
            continueWatching = values[1] as List<PlaybackRecord>,
            capabilities = values[2] as TvMediaCapabilities,
            settings = values[3] as PlayerSettings,
            hasAllFilesPermission = values[4] as Boolean,
            isRefreshing = values[5] as Boolean
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DrivesUiState(capabilities = capabilitiesFlow.value))

    /**
     * The flag is true only while refreshDrives suspends, so the UI can show progress until it
     * returns.
     */
    fun refresh() {
        viewModelScope.launch {
            isRefreshingFlow.value = true
            storageRepository.refreshDrives()
            isRefreshingFlow.value = false
        }
    }

    /**
     * The setting is written and awaited before refreshDrives starts, because both steps run in
     * order in one coroutine.
     */
    fun enableMediaStoreFallback() {
        viewModelScope.launch {
            historyStore.updateSettings { it.copy(useMediaStoreFallback = true) }
            storageRepository.refreshDrives()
        }
    }

    /**
     * The call returns at once, and the new settings reach uiState through settingsFlow.
     */
    fun updateSettings(transform: (PlayerSettings) -> PlayerSettings) {
        viewModelScope.launch {
            historyStore.updateSettings(transform)
        }
    }

    class Factory(
        private val storageRepository: UsbStorageRepository,
        private val historyStore: PlaybackHistoryStore,
        private val capabilityDetector: DolbyCapabilityDetector
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is not checked, so this factory builds a DrivesViewModel for any
            // requested class.
            return DrivesViewModel(storageRepository, historyStore, capabilityDetector) as T
        }
    }
}
