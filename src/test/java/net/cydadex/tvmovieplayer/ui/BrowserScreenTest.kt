/*
 * Launches MainActivity under Robolectric with a temporary folder mounted as a USB volume and
 * opens it from the drives list. It checks which entries the browser lists and their order under
 * each sort, that view and sort choices persist, and folder navigation by breadcrumbs, the Назад
 * button and system back. It also checks history progress, durations and cached thumbnails on
 * video items, and the MediaStore pseudo-drive fed by a registered provider. On-screen order is
 * read from the semantics tree through texts(), and waits poll visible text because loading and
 * persistence finish asynchronously.
 */
package net.cydadex.tvmovieplayer.ui

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import net.cydadex.tvmovieplayer.texts
import net.cydadex.tvmovieplayer.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Jobs 4 and 5: browsing a drive, its video items, and the MediaStore pseudo-drive. */
@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val store = FreshSingletonsRule()

    /**
     * The default order: folders first by name, then videos by name ignoring case (alpha, Beta,
     * gamma), shown without their extensions.
     */
    private val names = listOf("Сериалы", "Фильмы", "alpha", "Beta", "gamma")

    /**
     * The content is zero-filled to the given size, and the modification time is set after writing
     * so the write does not replace it.
     */
    private fun file(dir: File, name: String, size: Int, modified: Long) =
        File(dir, name).apply { writeBytes(ByteArray(size)); setLastModified(modified) }

    /**
     * Keeps only the expected texts in tree order, so comparing with a list checks both presence
     * and on-screen order; every other text is ignored.
     */
    private fun shown(expected: List<String>) = compose.texts().filter { it in expected }

    /**
     * Waiting for the Назад text marks that the browser has opened.
     */
    private fun openDrive(name: String): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForText(name)
        compose.onNodeWithText(name).performClick()
        compose.waitForText("Назад")
        return scenario
    }

    /**
     * Back goes through the activity's dispatcher, and waitForIdle lets the resulting navigation
     * settle.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun listsOnlyFoldersAndVideosInTheChosenOrderAndPersistsViewAndSort() {
        val usb = tmp.newFolder("usb")
        File(usb, "Фильмы").apply { mkdir(); setLastModified(1_000_000) }
        File(usb, "Сериалы").apply { mkdir(); setLastModified(2_000_000) }
        // A hidden folder, the system folder, a non-video file and a hidden video are created so
        // the listing can be shown to leave them out.
        File(usb, ".hidden").mkdir()
        File(usb, "System Volume Information").mkdir()
        file(usb, "notes.txt", 10, 0)
        file(usb, ".trailer.mp4", 10, 0)
        file(usb, "alpha.mp4", 300, 3_000_000)
        file(usb, "Beta.mkv", 100, 5_000_000)
        file(usb, "gamma.avi", 200, 4_000_000)
        setAllFilesAccess(true)
        addUsbVolume(usb, "KINGSTON")
        val scenario = openDrive("KINGSTON")
        compose.waitForText("alpha")

        // Passing the unwanted names into the filter means any of them appearing breaks the
        // equality.
        assertEquals(names, shown(names + listOf("notes", ".hidden", "System Volume Information", ".trailer")))
        // The sort control steps from name to date, newest first. Beta (5 000 000) comes before
        // gamma (4 000 000) and alpha (3 000 000), and Сериалы (2 000 000) before Фильмы (1 000
        // 000), with folders still ahead of videos.
        compose.onNodeWithText("По имени").performClick()
        compose.waitForText("По дате")
        compose.waitUntil(10_000) { shown(names) == listOf("Сериалы", "Фильмы", "Beta", "gamma", "alpha") }
        // The next step sorts by size, largest first: alpha 300, gamma 200, Beta 100 bytes.
        compose.onNodeWithText("По дате").performClick()
        compose.waitUntil(10_000) { shown(names) == listOf("Сериалы", "Фильмы", "alpha", "gamma", "Beta") }
        // After this click the toggle shows the grid label, while the stored view mode becomes
        // LIST.
        compose.onNodeWithText("Список").performClick()
        compose.waitForText("Сетка")
        // Settings are written through DataStore, so the wait idles the main looper and polls the
        // stored value until both choices arrive.
        compose.waitUntil(10_000) {
            idleMain()
            runBlocking { app.historyStore.settingsFlow.first() }.let { it.defaultSortMode == "SIZE_DESC" && it.defaultViewMode == "LIST" }
        }

        // The next browser starts with the stored view and sort.
        back(scenario)
        compose.waitForText("Подключённые накопители")
        compose.onNodeWithText("KINGSTON").performClick()
        compose.waitForText("По размеру")
        compose.onNodeWithText("Сетка").assertExists()
        compose.waitUntil(10_000) { shown(names) == listOf("Сериалы", "Фильмы", "alpha", "gamma", "Beta") }
    }

    @Test
    fun foldersOpenAndBreadcrumbsUpAndBackNavigate() {
        val usb = tmp.newFolder("usb")
        val movies = File(usb, "Фильмы").apply { mkdir() }
        file(movies, "inner.mp4", 10, 0)
        val classics = File(movies, "Классика").apply { mkdir() }
        file(classics, "old.avi", 10, 0)
        setAllFilesAccess(true)
        addUsbVolume(usb, "KINGSTON")
        val scenario = openDrive("KINGSTON")
        compose.waitForText("Фильмы")

        compose.onNodeWithText("Фильмы").performClick()
        compose.waitForText("inner")
        compose.onNodeWithText("Классика").performClick()
        compose.waitForText("old")
        // The breadcrumb row shows the drive name and both folder names in path order.
        assertEquals(listOf("KINGSTON", "Фильмы", "Классика"), shown(listOf("KINGSTON", "Фильмы", "Классика")))
        compose.onNodeWithText("KINGSTON").performClick()
        // Clicking the drive crumb jumps straight to the root, where neither nested video is
        // listed.
        compose.waitUntil(10_000) { compose.texts().containsAll(listOf("Фильмы")) && "old" !in compose.texts() && "inner" !in compose.texts() }

        compose.onNodeWithText("Фильмы").performClick()
        compose.waitForText("inner")
        compose.onNodeWithText("Классика").performClick()
        compose.waitForText("old")
        // System back goes up one level, from Классика to Фильмы. The Назад button then goes up to
        // the root, and back at the root leaves the browser for the drives list.
        back(scenario)
        compose.waitForText("inner")
        compose.onNodeWithText("Назад").performClick()
        compose.waitUntil(10_000) { "inner" !in compose.texts() }
        back(scenario)
        compose.waitForText("Подключённые накопители")
    }

    @Test
    fun videoItemsShowHistoryDurationAndThumbnail() {
        val usb = tmp.newFolder("usb")
        val seen = file(usb, "seen.mp4", 1_000, 0)
        val fresh = file(usb, "fresh.mkv", 2_000, 0)
        // The record's key is built from the same path and 1 000-byte size as the file on disk; 60
        // 000 of 240 000 ms is the 0.25 progress checked below, and its duration shows as 04:00.
        runBlocking {
            app.historyStore.saveRecord(
                PlaybackRecord(
                    fileKey = buildFileKey(seen.absolutePath, 1_000), path = seen.absolutePath, title = "seen",
                    formatBadge = "MP4", sizeBytes = 1_000, positionMs = 60_000, durationMs = 240_000, updatedAtMs = 1,
                ),
            )
        }
        // Robolectric's retriever stands in for the decoder: a duration and a frame for the fresh file.
        ShadowMediaMetadataRetriever.addMetadata(fresh.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "90000")
        // The fetcher asks for a 480x270 frame at 10 % of the duration.
        ShadowMediaMetadataRetriever.addScaledFrame(
            DataSource.toDataSource(fresh.absolutePath), 9_000_000, 480, 270, Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888),
        )
        setAllFilesAccess(true)
        addUsbVolume(usb, "KINGSTON")
        openDrive("KINGSTON")

        compose.waitForText("04:00")
        // 01:30 is the 90 000 ms duration the retriever reports for the fresh file.
        compose.waitForText("01:30")
        // 60 000 / 240 000 = 0.25, the progress bar of the seen file.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(0.25f, 0f..1f)))
            .assertExists()
        val thumbnails = File(app.cacheDir, "thumbnails")
        // Only the fresh file has a frame, at 9 000 000 µs (10 % of 90 s), so exactly one JPEG
        // must land in the cache.
        compose.waitUntil(10_000) { thumbnails.listFiles { f -> f.name.endsWith(".jpg") }?.size == 1 }
    }

    /** Stands in for the device's MediaStore: a fixed table of videos. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query gets the same four rows whatever the projection, selection or sort. Dropping
         * report.pdf and ordering the rows are therefore left to the app.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_id", "_display_name", "_size", "date_modified", "duration")).apply {
                addRow(arrayOf<Any>(1L, "beta.mkv", 200L, 100L, 60_000L))
                addRow(arrayOf<Any>(2L, "Alpha.mp4", 100L, 300L, 120_000L))
                addRow(arrayOf<Any>(3L, "report.pdf", 900L, 400L, 0L))
                addRow(arrayOf<Any>(4L, "gamma.avi", 300L, 200L, 180_000L))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun mediaStoreDriveListsSupportedVideosInOrder() {
        // Registered under MediaStore's authority so the app's MediaStore queries reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, FakeMediaStore())
        // Access stays denied and no volume is added, so the only drive listed is the pseudo-drive
        // the stored fallback enables.
        setAllFilesAccess(false)
        runBlocking { app.historyStore.updateSettings { it.copy(useMediaStoreFallback = true) } }
        openDrive("Видеотека устройства (MediaStore)")
        val videos = listOf("Alpha", "beta", "gamma", "report")
        // Default name order ignores case: Alpha, beta, gamma; report never appears because only
        // videos are listed.
        compose.waitUntil(10_000) { shown(videos) == listOf("Alpha", "beta", "gamma") }
        // 02:00 is Alpha's 120 000 ms duration.
        compose.onNodeWithText("02:00").assertExists()
        compose.onNodeWithText("По имени").performClick()
        // The next sort is by date, newest first: Alpha (300), gamma (200), beta (100).
        compose.waitUntil(10_000) { shown(videos) == listOf("Alpha", "gamma", "beta") }
    }
}
