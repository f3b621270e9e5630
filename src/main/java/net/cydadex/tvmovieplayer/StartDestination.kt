/*
 * Picks the screen shown after splash from stored settings and current permission, then navigates
 * there.
 */
package net.cydadex.tvmovieplayer

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.first

/** Initial nav target: drives vs permission, honoring stored preference and live permission state. */
internal suspend fun navigateToStartDestination(
    app: TvPlayerApplication,
    navController: NavHostController,
) {
    val settings = app.historyStore.settingsFlow.first()
    val hasAllFilesAccess = app.storageRepository.refreshPermissionState()
    val target =
        if (hasAllFilesAccess || settings.useMediaStoreFallback) {
            Routes.DRIVES
        } else {
            Routes.PERMISSION
        }
    // Removes splash from the back stack.
    navController.navigate(target) { popUpTo(Routes.SPLASH) { inclusive = true } }
}
