/*
 * Robolectric tests that open a clip in the player screen and drive it with remote keys and back
 * presses. Each test first registers a temporary folder as a USB volume and opens the clip through
 * the real browser. waitUntilPlaying takes the window's keep-screen-on flag as the sign of playing
 * or paused. key and back send input and then wait for Compose to settle, and record reads the
 * clip's saved PlaybackRecord after idling the main looper. The tests check the resume prompt,
 * seek labels, pause, overlays that back closes one by one, the error banner, and the track and
 * settings choices kept for each file. Each is judged by what the UI shows and what the history
 * store holds.
 */
package net.cydadex.tvmovieplayer.ui.player

import android.view.WindowManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.cydadex.tvmovieplayer.FreshSingletonsRule
import net.cydadex.tvmovieplayer.MainActivity
import net.cydadex.tvmovieplayer.addUsbVolume
import net.cydadex.tvmovieplayer.app
import net.cydadex.tvmovieplayer.idleMain
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.buildFileKey
import net.cydadex.tvmovieplayer.setAllFilesAccess
import net.cydadex.tvmovieplayer.waitForNoText
import net.cydadex.tvmovieplayer.waitForText
import net.cydadex.tvmovieplayer.writeMp3
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 6 to 9: playback, the resume prompt, the remote's keys and the overlay. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val singletons = FreshSingletonsRule()

    /**
     * Set only by openClip; closeActivity checks isInitialized so a test that never launched the
     * activity does not fail there.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** A ten-minute clip on a USB drive, opened from the browser as a user would. */
    private fun openClip(name: String = "clip.mkv", write: (File) -> Unit = { writeMp3(it, 600) }): File {
        val usb = tmp.newFolder()
        val clip = File(usb, name).also(write)
        setAllFilesAccess(true)
        addUsbVolume(usb, "KINGSTON")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText("KINGSTON")
        compose.onNodeWithText("KINGSTON").performClick()
        compose.waitForText(clip.nameWithoutExtension)
        compose.onNodeWithText(clip.nameWithoutExtension).performClick()
        return clip
    }

    // Closing the activity clears the player's ViewModel, which releases the player and its
    // MediaSession (session ids are unique per process).
    @After
    fun closeActivity() {
        if (::scenario.isInitialized) scenario.close()
    }

    /** The screen stays on exactly while the player plays. */
    private fun waitUntilPlaying(playing: Boolean) = compose.waitUntil(10_000) {
        idleMain()
        compose.waitForIdle()
        var flags = 0
        scenario.onActivity { flags = it.window.attributes.flags }
        (flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0) == playing
    }

    private fun key(key: Key) {
        // The key goes to the root node, so it reaches whichever element holds focus, as a remote
        // press would.
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    private fun back() {
        // Back goes through the activity's OnBackPressedDispatcher, the same path a system back
        // takes, so the screen's back handlers run in their usual order.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * Gives null when nothing is stored; the key is built from the path and current length, as the
     * records saved by these tests are.
     */
    private fun record(clip: File): PlaybackRecord? = idleMain().let {
        runBlocking { app.historyStore.getRecord(buildFileKey(clip.absolutePath, clip.length())) }
    }

    @Test
    fun playsTheFileAndShowsTitleAndFormat() {
        openClip()
        waitUntilPlaying(true)
        key(Key.DirectionUp)
        compose.waitForText("MKV")
        compose.onNodeWithText("clip").assertExists()
        compose.onNodeWithContentDescription("Пауза").assertExists()
    }

    @Test
    fun savedPositionBringsTheResumePrompt() {
        val clip = openClip { file ->
            writeMp3(file, 600)
            runBlocking {
                app.historyStore.saveRecord(
                    PlaybackRecord(
                        fileKey = buildFileKey(file.absolutePath, file.length()), path = file.absolutePath, title = "clip",
                        formatBadge = "MKV", sizeBytes = file.length(), positionMs = 40_000, durationMs = 60_000, updatedAtMs = 1,
                    ),
                )
            }
        }
        // The stored 40_000 ms must show as 00:40 in the prompt, and after resuming, the overlay
        // opened with Up must show that time.
        compose.waitForText("Продолжить с 00:40")
        compose.onNodeWithText("Продолжить с 00:40").performClick()
        key(Key.DirectionUp)
        compose.waitForText("00:40")
        // The first back closes the overlay and the second leaves the player, so the browser lists
        // "clip" again for a second opening.
        back()
        back()
        compose.waitForText("clip")
        compose.onNodeWithText("clip").performClick()
        compose.waitForText("С начала")
        compose.onNodeWithText("С начала").performClick()
        compose.waitForNoText("С начала")
        key(Key.DirectionUp)
        compose.waitForText("00:00")
        back()
        back()
        // After starting from the beginning and leaving, the saved position must fall below
        // 40_000; a missing record counts as Long.MAX_VALUE, so the wait goes on until one exists.
        compose.waitUntil(10_000) { (record(clip)?.positionMs ?: Long.MAX_VALUE) < 40_000L }
    }

    @Test
    fun remoteKeysSeekPauseAndOpenLayersThatBackClosesInOrder() {
        val clip = openClip()
        waitUntilPlaying(true)
        // Left and Right each show their step's label, -10с or +10с, in the mini OSD.
        key(Key.DirectionLeft)
        compose.waitForText("-10с")
        // One press: the step's label and the position it moved to (the progressive rule is
        // ProgressiveSeekControllerTest's).
        key(Key.DirectionRight)
        compose.waitForText("+10с")
        compose.waitForText("00:1")
        // The mini OSD hides itself after 2 s of the test's clock: checked right after the key.
        waitUntilPlaying(true)
        // The centre key toggles play and pause, showing "Пауза" (pause) then "Воспроизведение"
        // (playback), and the keep-screen-on flag must follow each state.
        key(Key.DirectionCenter)
        compose.onNodeWithText("Пауза").assertExists()
        waitUntilPlaying(false)
        key(Key.DirectionCenter)
        compose.onNodeWithText("Воспроизведение").assertExists()
        waitUntilPlaying(true)

        // Up opens the overlay with "Список" (list) and Down the "Дорожки" (tracks) panel; each
        // back closes only the top layer, and the third back leaves for the browser, whose "По
        // имени" (by name) label shows.
        key(Key.DirectionUp)
        compose.waitForText("Список")
        back()
        compose.waitForNoText("Список")
        key(Key.DirectionDown)
        compose.waitForText("Дорожки")
        back()
        compose.waitForNoText("Дорожки")
        back()
        compose.waitForText("По имени")
        // The position saved on leaving must be at least 10_000 ms after the forward step; a
        // missing record counts as 0, so the wait continues.
        compose.waitUntil(10_000) { (record(clip)?.positionMs ?: 0L) >= 10_000L }
    }

    @Test
    fun centreOpensTheOverlayWhenTheSettingSaysSo() {
        // The setting is stored before launch, so the very first centre press opens the full
        // overlay instead of pausing.
        runBlocking { app.historyStore.updateSettings { it.copy(centerKeyBehavior = "SHOW_FULL_OVERLAY") } }
        openClip()
        waitUntilPlaying(true)
        key(Key.DirectionCenter)
        compose.waitForText("Список")
    }

    @Test
    fun unplayableFileShowsTheErrorBanner() {
        // A file holding plain text cannot be decoded, so the error banner must appear, and its
        // "Назад" (back) button must return to the browser.
        openClip("broken.mkv") { it.writeText("not a video at all") }
        compose.waitForText("Не удалось воспроизвести файл")
        compose.onNodeWithText("Назад").performClick()
        compose.waitForText("По имени")
    }

    @Test
    fun trackAndSettingsChoicesAreKeptPerFile() {
        val clip = openClip()
        waitUntilPlaying(true)
        key(Key.DirectionDown)
        // The tracks panel must describe the MP3 audio track by codec, 32 kbps bitrate and a "не
        // поддерживается" (not supported) note; picking it must store audioLanguage "UND", and
        // "Выключены" (off) must store subtitlesDisabled.
        compose.waitForText("MP3 1.0 · 32 kbps · не поддерживается")
        compose.onNodeWithText("MP3 1.0", substring = true).performClick()
        compose.waitUntil(10_000) { record(clip)?.audioLanguage == "UND" }
        compose.onNodeWithText("Выключены").performClick()
        compose.waitUntil(10_000) { record(clip)?.subtitlesDisabled == true }
        back()

        key(Key.DirectionUp)
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Задержка субтитров: 0 мс")
        compose.onNodeWithText("Масштаб").performClick()
        compose.waitForText("Заполнить")
        // The "+" buttons are found by index: [1] raises the subtitle delay by 100 ms and [0]
        // raises the speed to 1.25x, so reordering the sheet breaks this.
        compose.onAllNodesWithText("+")[1].performClick()
        compose.waitForText("Задержка субтитров: 100 мс")
        compose.onAllNodesWithText("+")[0].performClick()
        compose.waitForText("Скорость: 1.25x")
        // The record must hold both the 100 ms offset and the FILL aspect; speed is not checked in
        // the store.
        compose.waitUntil(10_000) { record(clip)?.let { it.subtitleOffsetMs == 100L && it.aspectMode == "FILL" } == true }
        back()
        back()
        compose.waitForText("По имени")

        // Reopening the clip must restore "Заполнить" (fill) and the 100 ms delay from the record,
        // while speed is back at 1.00x, so speed is not kept per file.
        compose.onNodeWithText("clip").performClick()
        compose.waitForNoText("По имени")
        key(Key.DirectionUp)
        compose.waitForText("Заполнить")
        compose.onNodeWithText("Настройки").performClick()
        compose.waitForText("Задержка субтитров: 100 мс")
        compose.waitForText("Скорость: 1.00x")
    }
}
