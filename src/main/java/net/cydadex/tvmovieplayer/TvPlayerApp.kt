/*
 * Builds the TV app's navigation graph: a timed splash, then a permission prompt, the drive list,
 * a folder browser and the player. A single DrivesViewModel is created outside the NavHost, so the
 * permission and drive destinations act on the same instance; the permission callbacks update it
 * before moving to the drive list. Browser and player view models are built per destination from
 * route arguments, with dependencies taken from the application object. Each screen collects its
 * view model's state and reports user actions through lambdas that either call view model methods
 * or navigate.
 */
package net.cydadex.tvmovieplayer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import net.cydadex.tvmovieplayer.ui.browser.BrowserScreen
import net.cydadex.tvmovieplayer.ui.browser.BrowserViewModel
import net.cydadex.tvmovieplayer.ui.components.PermissionPromptScreen
import net.cydadex.tvmovieplayer.ui.drives.DrivesScreen
import net.cydadex.tvmovieplayer.ui.drives.DrivesViewModel
import net.cydadex.tvmovieplayer.ui.player.PlaybackScreen
import net.cydadex.tvmovieplayer.ui.player.PlaybackViewModel
import net.cydadex.tvmovieplayer.ui.theme.NbknTvTheme
import net.cydadex.tvmovieplayer.ui.theme.TvBackground
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline

/**
 * Needs the application object to expose the storage repository, history store, capability
 * detector and metadata cache, which the view model factories below use. Every destination is
 * wrapped in NbknTvTheme.
 */
@Composable
fun TvPlayerApp(app: TvPlayerApplication) {
    NbknTvTheme {
        val navController = rememberNavController()
        // Created above the NavHost, so this call resolves against the owner in scope outside the
        // graph rather than a back-stack entry. The same instance therefore outlives navigation
        // between destinations, which lets the permission callbacks refresh it or switch its mode
        // before the drive screen shows it.
        val drivesViewModel: DrivesViewModel = viewModel(
            factory = DrivesViewModel.Factory(
                app.storageRepository,
                app.historyStore,
                app.capabilityDetector,
            ),
        )

        // The graph always starts at the splash. Leaving the splash is decided only by
        // navigateToStartDestination.
        NavHost(navController = navController, startDestination = Routes.SPLASH) {
            composable(Routes.SPLASH) {
                SplashScreen(
                    // navigateToStartDestination removes the splash entry from the back stack, so
                    // Back from the next screen cannot land on it and rerun the timed effect.
                    onFinished = { navigateToStartDestination(app, navController) },
                )
            }

            composable(Routes.PERMISSION) {
                PermissionPromptScreen(
                    onCheckAgain = {
                        if (app.storageRepository.refreshPermissionState()) {
                            drivesViewModel.refresh()
                            navController.navigate(Routes.DRIVES) {
                                // Removing the prompt entry, inclusive, means Back from the drive
                                // list does not return to it once access is settled. The fallback
                                // branch below does the same.
                                popUpTo(Routes.PERMISSION) { inclusive = true }
                            }
                        }
                    },
                    onUseMediaStoreFallback = {
                        drivesViewModel.enableMediaStoreFallback()
                        navController.navigate(Routes.DRIVES) {
                            popUpTo(Routes.PERMISSION) { inclusive = true }
                        }
                    },
                )
            }

            composable(Routes.DRIVES) {
                // Collection is tied to the lifecycle, so state updates stop while this entry is
                // below STARTED.
                val state by drivesViewModel.uiState.collectAsStateWithLifecycle()
                DrivesScreen(
                    uiState = state,
                    onRefresh = { drivesViewModel.refresh() },
                    onOpenDrive = { drive ->
                        navController.navigate(Routes.browser(drive.name, drive.rootPath))
                    },
                    onResumeVideo = { record ->
                        navController.navigate(
                            Routes.player(
                                record.title,
                                record.path,
                                record.contentUri,
                                record.formatBadge,
                                record.sizeBytes,
                            ),
                        )
                    },
                    onOpenPermissions = {
                        navController.navigate(Routes.PERMISSION)
                    },
                    onUpdateSettings = { transform ->
                        drivesViewModel.updateSettings(transform)
                    },
                )
            }

            composable(
                route = Routes.BROWSER,
                arguments = listOf(
                    navArgument("name") { type = NavType.StringType; defaultValue = "USB" },
                    navArgument("root") { type = NavType.StringType; defaultValue = "__mediastore__" },
                ),
            ) { entry ->
                val name = entry.arguments?.getString("name") ?: "USB"
                // These fallbacks repeat the navArgument defaults. A missing argument bundle
                // therefore gives the same name and root as a missing argument.
                val root = entry.arguments?.getString("root") ?: "__mediastore__"
                // Inside a composable destination the owner is the back-stack entry, so this view
                // model is cleared when the browser entry is popped. The key includes the root, so
                // within that store a different root gets its own instance instead of reusing one
                // built for another drive.
                val browserViewModel: BrowserViewModel = viewModel(
                    key = "browser:$root",
                    factory = BrowserViewModel.Factory(
                        driveName = name,
                        rootPath = root,
                        storageRepository = app.storageRepository,
                        metadataCache = app.metadataCache,
                        historyStore = app.historyStore,
                    ),
                )
                // Folder changes, breadcrumb jumps, view mode and sort mode all run through this
                // view model and come back as new state. Only leaving to the drives list or to the
                // player goes through the nav controller.
                val state by browserViewModel.uiState.collectAsStateWithLifecycle()
                BrowserScreen(
                    uiState = state,
                    onNavigateBackToDrives = {
                        navController.popBackStack()
                    },
                    onNavigateUp = { browserViewModel.navigateUp() },
                    onBreadcrumbClick = { segment -> browserViewModel.navigateToBreadcrumb(segment) },
                    onToggleViewMode = { browserViewModel.toggleViewMode() },
                    onCycleSortMode = { browserViewModel.cycleSortMode() },
                    onOpenFolder = { folder ->
                        browserViewModel.openFolder(folder.path, folder.path)
                    },
                    onPlayVideo = { video ->
                        browserViewModel.onVideoClicked(video.path)
                        navController.navigate(
                            Routes.player(
                                video.displayName,
                                video.path,
                                video.contentUri,
                                video.format.badge,
                                video.sizeBytes,
                            ),
                        )
                    },
                )
            }

            composable(
                route = Routes.PLAYER,
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType; defaultValue = "" },
                    navArgument("path") { type = NavType.StringType; defaultValue = "" },
                    navArgument("uri") { type = NavType.StringType; defaultValue = "" },
                    navArgument("format") { type = NavType.StringType; defaultValue = "MP4" },
                    navArgument("size") { type = NavType.LongType; defaultValue = 0L },
                ),
            ) { entry ->
                val context = LocalContext.current
                // Title and path fall back to empty strings instead of null, so the factory always
                // receives non-null text.
                val title = entry.arguments?.getString("title").orEmpty()
                val path = entry.arguments?.getString("path").orEmpty()
                // Blank URIs become null, so an empty "uri" argument reaches the factory as no URI
                // at all. For example, "" becomes null and "  " also becomes null.
                val uri = entry.arguments?.getString("uri")?.takeIf { it.isNotBlank() }
                val formatBadge = entry.arguments?.getString("format") ?: "MP4"
                // Size is read as a Long, matching the LongType argument. The default 0L applies
                // when the argument is absent.
                val sizeBytes = entry.arguments?.getLong("size") ?: 0L

                // Keying by path and size separates, within this entry's store, two files that
                // share a path but differ in size. The view model gets the application context,
                // which outlives the activity, rather than the composition's context.
                val playbackViewModel: PlaybackViewModel = viewModel(
                    key = "player:$path:$sizeBytes",
                    factory = PlaybackViewModel.Factory(
                        appContext = context.applicationContext,
                        title = title,
                        path = path,
                        contentUri = uri,
                        formatBadge = formatBadge,
                        sizeBytes = sizeBytes,
                        historyStore = app.historyStore,
                    ),
                )
                // State drives the overlay, sheets and resume prompt. Every control below maps
                // one-to-one to a view model method, apart from Back, which only pops the stack.
                val state by playbackViewModel.uiState.collectAsStateWithLifecycle()
                // The player object comes straight from the view model, so the screen renders the
                // instance that the view model seeks, pauses and configures.
                PlaybackScreen(
                    player = playbackViewModel.player,
                    uiState = state,
                    onBackExit = { navController.popBackStack() },
                    onSaveProgress = { playbackViewModel.saveCurrentProgress() },
                    onConfirmResume = { playbackViewModel.confirmResumeFromSaved() },
                    onRestartFromBeginning = { playbackViewModel.restartFromBeginning() },
                    onTogglePlayPauseMiniOsd = { playbackViewModel.togglePlayPauseWithMiniOsd() },
                    onProgressiveSeek = { direction -> playbackViewModel.handleProgressiveSeek(direction) },
                    onSeekTo = { position -> playbackViewModel.seekToPosition(position) },
                    onShowOverlay = { playbackViewModel.showOverlay() },
                    onHideOverlay = { playbackViewModel.hideOverlay() },
                    onOpenTracks = { playbackViewModel.openTrackSheet() },
                    onOpenSettings = { playbackViewModel.openSettingsSheet() },
                    onCloseSheet = { playbackViewModel.closeActiveSheet() },
                    onResetOverlayAutoHide = { playbackViewModel.resetOverlayAutoHide() },
                    onSelectAudio = { option -> playbackViewModel.selectAudioTrack(option) },
                    onSelectSubtitle = { option -> playbackViewModel.selectSubtitleTrack(option) },
                    onDisableSubtitles = { playbackViewModel.disableSubtitles() },
                    onCycleAspectMode = { playbackViewModel.cycleAspectMode() },
                    onSelectSpeed = { speed -> playbackViewModel.setPlaybackSpeed(speed) },
                    onAdjustSubtitleOffset = { deltaMs, reset -> playbackViewModel.adjustSubtitleOffset(deltaMs, reset) },
                    onUpdateSettings = { transform -> playbackViewModel.updateSettings(transform) },
                )
            }
        }
    }
}

/**
 * The splash is shown for about 450 + 650 + 120 = 1220 ms before onFinished runs. onFinished is a
 * suspend function called from the effect's coroutine. If the splash leaves composition earlier,
 * that coroutine is cancelled and onFinished is not called.
 */
@Composable
private fun SplashScreen(onFinished: suspend () -> Unit) {
    // Drives the opacity of the whole logo column, from fully transparent to opaque.
    val fade = remember { Animatable(0f) }
    // Starts at 0.15 rather than 0, so the bar already shows a 30 dp fill (200 × 0.15) while the
    // logo fades in.
    val progress = remember { Animatable(0.15f) }

    // Keyed on Unit, so the sequence runs once each time the splash enters composition, not on
    // recomposition. The two animations run one after the other, not at the same time.
    LaunchedEffect(Unit) {
        fade.animateTo(1f, tween(450))
        progress.animateTo(1f, tween(650))
        // The pause keeps the full bar visible briefly before navigation replaces the screen.
        delay(120)
        onFinished()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha applies to the column as a whole, so the logo, bar and caption fade together.
        Column(
            modifier = Modifier.alpha(fade.value),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_nbkn_tv_logo),
                contentDescription = "NBKN TV",
                modifier = Modifier.width(300.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(modifier = Modifier.height(26.dp))

            // This is the 200 dp track. Its clip rounds the corners of the inner fill too, because
            // the fill is drawn inside it.
            Box(
                modifier = Modifier
                    .width(200.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(TvOutline),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fill width follows progress linearly. For example, 0.15 gives 30 dp, 0.5 gives
                // 100 dp and 1.0 fills the 200 dp track.
                Box(
                    modifier = Modifier
                        .height(4.dp)
                        .width((200f * progress.value).dp)
                        .background(TvGreenPrimary),
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            // The caption shares the column's fade and is drawn in the theme's body style.
            Text(
                text = "USB Видеоплеер",
                color = TvOnSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
