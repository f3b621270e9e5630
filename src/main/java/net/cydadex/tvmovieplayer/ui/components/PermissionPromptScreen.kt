/*
 * Renders a full-screen storage-access prompt for TV and routes the user to one of three outcomes.
 * The grant button passes control to openManageAllFilesSettings, which tries broader and broader
 * system settings screens until one opens. The check-again button only calls onCheckAgain, so the
 * caller decides whether access now exists. The fallback button requests a runtime media
 * permission and reports the result through the same two callbacks. The screen keeps no state of
 * its own beyond a remembered focus requester and the permission launcher.
 */
package net.cydadex.tvmovieplayer.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.OutlinedButton
import androidx.tv.material3.Text
import net.cydadex.tvmovieplayer.ui.theme.TvBackground
import net.cydadex.tvmovieplayer.ui.theme.TvDimensions
import net.cydadex.tvmovieplayer.ui.theme.TvGreenOnPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvGreenPrimary
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurface
import net.cydadex.tvmovieplayer.ui.theme.TvOnSurfaceVariant
import net.cydadex.tvmovieplayer.ui.theme.TvOutline
import net.cydadex.tvmovieplayer.ui.theme.TvSurface
import net.cydadex.tvmovieplayer.ui.theme.TvSurfaceVariant

/**
 * Shown when external-storage access has not been granted. The primary button
 * opens the system "All files access" (MANAGE_EXTERNAL_STORAGE) settings page
 * for this app. A fallback button requests the runtime media permission, which
 * can authorize the MediaStore path.
 */
@Composable
fun PermissionPromptScreen(
    onCheckAgain: () -> Unit,
    onUseMediaStoreFallback: () -> Unit,
) {
    // The context supplies the package name for the adb command and is the starter for the
    // settings intents.
    val context = LocalContext.current
    // Remembered so the same requester survives recomposition; it is attached to the grant button
    // and triggered once by the effect below.
    val primaryFocusRequester = remember { FocusRequester() }

    // The launcher is registered during composition because it cannot be created inside a click
    // handler; the fallback button only calls launch. A grant moves to the MediaStore path, while
    // a denial goes to onCheckAgain, so the caller re-evaluates access instead of leaving the
    // screen waiting.
    val runtimePermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) onUseMediaStoreFallback() else onCheckAgain()
        },
    )

    // Keyed on Unit, this runs once when the screen enters composition. It gives D-pad focus to
    // the grant button so a remote user starts on the main action. It runs after the composition
    // is applied, so the focusRequester modifier is already bound.
    LaunchedEffect(Unit) {
        primaryFocusRequester.requestFocus()
    }

    // Overscan padding keeps the card inside the area that TV panels may crop at the edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBackground)
            .padding(
                horizontal = TvDimensions.overscanHorizontal,
                vertical = TvDimensions.overscanVertical,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The width is capped at 780dp on wide screens and can shrink on narrower ones. The fill
        // and the outline use the same 18dp shape, so the border follows the rounded corners.
        Column(
            modifier = Modifier
                .widthIn(max = 780.dp)
                .background(TvSurface, RoundedCornerShape(18.dp))
                .border(1.dp, TvOutline, RoundedCornerShape(18.dp))
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The icon has a null content description because it is decorative; the heading
                // text carries the meaning.
                Icon(
                    imageVector = Icons.Rounded.Security,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp),
                    tint = TvGreenPrimary,
                )
                Column {
                    Text(
                        text = "Доступ к USB-накопителям",
                        color = TvOnSurface,
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    Text(
                        text = "Для просмотра папок и видео на флешках и внешних дисках " +
                            "Android TV 14 требуется разрешение «Доступ ко всем файлам».",
                        color = TvOnSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            // adb hint for boxes where the switcher is hidden in firmware.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(TvSurfaceVariant, RoundedCornerShape(12.dp))
                    .border(1.dp, TvOutline, RoundedCornerShape(12.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Terminal,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = TvGreenPrimary,
                    )
                    Text(
                        text = "Если переключатель скрыт в прошивке Xiaomi TV (ADB):",
                        color = TvOnSurface,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The package name is filled in at runtime, so the command names the app id this
                // build actually runs as. Monospace keeps the command easy to copy character by
                // character.
                Text(
                    text = "adb shell appops set ${context.packageName} MANAGE_EXTERNAL_STORAGE allow",
                    color = TvGreenPrimary,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = FontFamily.Monospace,
                    ),
                )
            }

            // The Column's 18dp spacing applies on both sides of this spacer, so the gap before
            // the buttons is 18 + 4 + 18 = 40dp, larger than the other gaps.
            Spacer(Modifier.height(4.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The focused and unfocused colors are identical, so focus on this button is shown
                // only by the 2.5dp white border. RoundedCornerShape(50) means 50 percent corners,
                // which gives a pill shape.
                Button(
                    onClick = { openManageAllFilesSettings(context) },
                    modifier = Modifier.focusRequester(primaryFocusRequester),
                    colors = ButtonDefaults.colors(
                        containerColor = TvGreenPrimary,
                        contentColor = TvGreenOnPrimary,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary,
                    ),
                    border = ButtonDefaults.border(
                        focusedBorder = Border(
                            border = BorderStroke(2.5.dp, Color.White),
                            shape = RoundedCornerShape(50),
                        ),
                    ),
                ) {
                    Text("Предоставить доступ")
                }
                // This button does not inspect any permission itself; re-checking is left entirely
                // to the caller's callback.
                OutlinedButton(
                    onClick = onCheckAgain,
                    colors = ButtonDefaults.colors(
                        containerColor = TvSurfaceVariant,
                        contentColor = TvOnSurface,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary,
                    ),
                ) {
                    Text("Проверить снова")
                }
                OutlinedButton(
                    onClick = {
                        // On Android 13+ request READ_MEDIA_VIDEO explicitly; on
                        // older versions request the older storage permission.
                        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Manifest.permission.READ_MEDIA_VIDEO
                        } else {
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        }
                        runtimePermissionLauncher.launch(perm)
                    },
                    colors = ButtonDefaults.colors(
                        containerColor = TvSurfaceVariant,
                        contentColor = TvOnSurface,
                        focusedContainerColor = TvGreenPrimary,
                        focusedContentColor = TvGreenOnPrimary,
                    ),
                ) {
                    Text("Показать видео (MediaStore fallback)")
                }
            }
        }
    }
}

/**
 * Opens the system "All files access" settings for [context]'s package.
 *
 * On API 30+ we ask for the per-app MANAGE_APP_ALL_FILES_ACCESS_PERMISSION page
 * directly; if it cannot be started we fall through to the general
 * MANAGE_ALL_FILES_ACCESS_PERMISSION list, and finally to the app info page.
 */
fun openManageAllFilesSettings(context: Context) {
    // The package: URI points both the per-app page and the app-details page at this app. The
    // general list intent is built without it.
    val pkgUri = Uri.parse("package:${context.packageName}")
    // The all-files-access settings actions exist only from API 30 (R), so older devices go
    // straight to the app-details page.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // FLAG_ACTIVITY_NEW_TASK is added to every intent because startActivity from a
        // non-Activity context requires it.
        val perApp = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            pkgUri,
        ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // runCatching absorbs whatever startActivity throws, such as ActivityNotFoundException
        // when no settings screen handles the action. Success only means a screen opened, not that
        // access was granted.
        if (runCatching { context.startActivity(perApp) }.isSuccess) return

        val general = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
            .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // This is the general list of apps, where the user has to find this app themselves; it is
        // tried only when the per-app page failed.
        if (runCatching { context.startActivity(general) }.isSuccess) return
    }

    // Below API 30, or when neither page could be opened: app info page.
    val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkgUri)
        .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    // The result is ignored. If even the app-details page cannot open, nothing happens and the
    // prompt stays on screen.
    runCatching { context.startActivity(fallback) }
}
