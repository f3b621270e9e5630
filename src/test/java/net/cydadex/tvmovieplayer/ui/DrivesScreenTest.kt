/*
 * Robolectric UI tests that launch MainActivity and drive the drives screen through Compose
 * semantics. A removable volume appears after a refresh and goes away on an unmount broadcast. A
 * stored playback record shows as a continue-watching card that opens the resume prompt. The
 * allow-access button opens the permission prompt. A choice in the settings sheet lands in the
 * history store and changes a PlayerManager's audio track selection. Each test runs under
 * FreshSingletonsRule and uses a TemporaryFolder as the drive's root, and any records or settings
 * are written before launch so they are in place when the screen first appears.
 */
package net.cydadex.tvmovieplayer.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import java.io.File
import net.cydadex.tvmovieplayer.FreshSingletonsRule
import net.cydadex.tvmovieplayer.MainActivity
import net.cydadex.tvmovieplayer.addUsbVolume
import net.cydadex.tvmovieplayer.app
import net.cydadex.tvmovieplayer.idleMain
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import net.cydadex.tvmovieplayer.data.model.buildFileKey
import net.cydadex.tvmovieplayer.data.model.formatFileSize
import net.cydadex.tvmovieplayer.player.PlayerManager
import net.cydadex.tvmovieplayer.setAllFilesAccess
import net.cydadex.tvmovieplayer.storageManager
import net.cydadex.tvmovieplayer.waitForNoText
import net.cydadex.tvmovieplayer.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the drives screen follows the removable volumes. */
@RunWith(RobolectricTestRunner::class)
class DrivesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val store = FreshSingletonsRule()

    @Test
    fun volumesAppearOnRefreshAndGoOnUnmount() {
        setAllFilesAccess(true)
        ActivityScenario.launch(MainActivity::class.java)
        // With all-files access on and no volume added yet, the screen must show its empty text
        // ("no USB drives found").
        compose.waitForText("USB-накопители не обнаружены")

        val usb = tmp.newFolder("usb")
        // The volume is added after launch, so the card can only appear once the refresh
        // ("Обновить") button is pressed; onFirst takes the first of any nodes carrying that
        // label.
        addUsbVolume(usb, "KINGSTON")
        compose.onAllNodesWithText("Обновить").onFirst().performClick()
        compose.waitForText("KINGSTON")
        // Checking a width of at least 1 dp on the unmerged node proves the label is laid out with
        // real size, not merely present in the tree.
        compose.onNodeWithText("KINGSTON", useUnmergedTree = true).assertWidthIsAtLeast(1.dp)
        // The total line is built with the same formatFileSize from the folder's totalSpace, so it
        // must match exactly; only the "Свободно" (free) prefix is checked for the free line.
        compose.onNodeWithText("Всего ${formatFileSize(usb.totalSpace)}").assertExists()
        compose.onNodeWithText("Свободно", substring = true).assertExists()
        compose.onNodeWithText(usb.absolutePath).assertExists()

        // The shadow's volume list is emptied before the unmount broadcast for the folder's file
        // Uri is sent, and the card must go away without another refresh press.
        shadowOf(storageManager()).resetStorageVolumeList()
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(usb)))
        compose.waitForNoText("KINGSTON")
        compose.waitForText("USB-накопители не обнаружены")
    }

    @Test
    fun continueWatchingCardOpensTheResumePrompt() {
        val usb = tmp.newFolder("usb")
        // Exactly 1,000 bytes are written so the file's length equals both sizeBytes and the size
        // given to buildFileKey in the record below.
        val clip = File(usb, "film.mkv").apply { writeBytes(ByteArray(1_000)) }
        runBlocking {
            app.historyStore.saveRecord(
                PlaybackRecord(
                    fileKey = buildFileKey(clip.absolutePath, 1_000), path = clip.absolutePath, title = "Фильм",
                    formatBadge = "MKV", sizeBytes = 1_000, positionMs = 60_000, durationMs = 240_000, updatedAtMs = 1,
                ),
            )
            app.historyStore.updateSettings { it.copy(useMediaStoreFallback = true) }
        }
        // All-files access is off and the MediaStore fallback is on, yet the continue-watching
        // card must still appear from the stored record.
        setAllFilesAccess(false)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Продолжить просмотр")
        // positionMs 60_000 and durationMs 240_000 must be shown as 01:00 / 04:00.
        compose.onNodeWithText("01:00 / 04:00").assertExists()
        // Clicking the card's title must open the prompt to continue from 01:00, and choosing "С
        // начала" (from the start) must close it.
        compose.onNodeWithText("Фильм").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Продолжить с 01:00")
        compose.onNodeWithText("С начала").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForNoText("Продолжить с 01:00")
        // Closing clears the player's ViewModel, which releases its MediaSession (ids are unique
        // per process).
        scenario.close()
    }

    @Test
    fun allowAccessButtonOpensThePermissionPrompt() {
        // With the fallback on and all-files access off, the screen offers "Разрешить доступ"
        // (allow access), and its click must bring up the USB access prompt.
        runBlocking { app.historyStore.updateSettings { it.copy(useMediaStoreFallback = true) } }
        setAllFilesAccess(false)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Разрешить доступ")
        compose.onNodeWithText("Разрешить доступ").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Доступ к USB-накопителям")
    }

    /** Job 11: a choice made in the settings sheet is stored and reaches the player. */
    @Test
    fun settingsSheetChoiceIsStoredAndAppliedByThePlayer() {
        setAllFilesAccess(true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("Настройки")
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Аудиовыход")
        // The sheet opened here has no "Масштаб" (scale) item, which the player's own settings
        // sheet does have, as PlaybackScreenTest shows.
        compose.onNodeWithText("Масштаб").assertDoesNotExist()
        // The sheet's item is pressed as the remote's centre key would (its click action).
        compose.onNodeWithText("Аудиовыход", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Принудительно PCM (Stereo)")
        // stored calls idleMain before reading the first value of settingsFlow, so a write started
        // by the click can land; waitUntil polls it for up to 10 s.
        val stored = { idleMain(); runBlocking { app.historyStore.settingsFlow.first() } }
        compose.waitUntil(10_000) { stored().audioOutputMode == "FORCE_PCM_STEREO" }
        // A manager built from the stored FORCE_PCM_STEREO setting must cap audio at 2 channels,
        // and applying default PlayerSettings must lift the cap to Int.MAX_VALUE; the test
        // releases the manager because it built it.
        val manager = PlayerManager(app, stored())
        assertEquals(2, manager.player.trackSelectionParameters.maxAudioChannelCount)
        manager.applySettings(PlayerSettings())
        assertEquals(Int.MAX_VALUE, manager.player.trackSelectionParameters.maxAudioChannelCount)
        manager.release()
        compose.onNodeWithText("Закрыть").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForNoText("Аудиовыход")
    }
}
