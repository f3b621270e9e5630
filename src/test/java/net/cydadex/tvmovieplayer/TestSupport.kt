/*
 * Shared helpers for the Robolectric tests. They fake the device state the app reads at start (the
 * all-files app op and mounted removable volumes), wait on Compose text, reset process-wide
 * singletons between tests, and write minimal media files. Text waits call idleMain because
 * DataStore and player callbacks are posted to the main looper, which Robolectric's paused looper
 * runs only when idled.
 */
package net.cydadex.tvmovieplayer

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import coil3.SingletonImageLoader
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppOpsManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

/**
 * Each access fetches the current application, so helpers reach the application Robolectric
 * created for the running test.
 */
val app: TvPlayerApplication get() = ApplicationProvider.getApplicationContext()

/** All-files access as the system grants it: the app op, which Environment reads. */
fun setAllFilesAccess(granted: Boolean) {
    // Environment.isExternalStorageManager() looks at the primary external directory first.
    ShadowEnvironment.addExternalDir("sdcard")
    // MODE_ERRORED stands for denied; the mode is set for this process's uid and package, the pair
    // the app's own check is made for.
    val appOps = app.getSystemService(AppOpsManager::class.java)
    (shadowOf(appOps) as ShadowAppOpsManager).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED,
    )
}

/** A mounted removable USB volume whose directory is [dir]. */
fun addUsbVolume(dir: File, name: String) {
    // Both the volume id and the filesystem UUID are derived from name, so two volumes with
    // different names never share either.
    val storageManager = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager
    shadowOf(storageManager).addStorageVolume(
        StorageVolumeBuilder("usb-$name", dir, name, UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
            .setIsRemovable(true)
            .setFsUuid("UUID-$name")
            .build(),
    )
}

/** Waits until a node with [text] is in the tree. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { idleMain(); onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Runs what background work (DataStore, the player) has posted to the main thread. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The app's preferencesDataStore delegate and Coil's singleton loader keep their first instance for
 * the whole JVM, while Robolectric gives every test a new application and data folder: after each
 * test both are emptied, so the next test's application makes its own.
 */
class FreshSingletonsRule : ExternalResource() {
    override fun after() {
        SingletonImageLoader.reset()
        // The class and field names follow Kotlin's naming for a top-level delegated property.
        // Renaming playerDataStore or moving it out of PlaybackHistoryStore.kt makes this lookup
        // throw in after(), failing every test that uses the rule. Nulling INSTANCE makes the
        // delegate build a new DataStore on its next access.
        val holder = Class.forName("net.cydadex.tvmovieplayer.data.preferences.PlaybackHistoryStoreKt")
        val delegate = holder.getDeclaredField("playerDataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    }
}

/** Every text in the tree, in tree order (lazy lists: the composed items, in list order). */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Unlike waitForText, this does not idle the main looper between checks.
 */
fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

fun storageManager() = app.getSystemService(Context.STORAGE_SERVICE) as StorageManager

/**
 * [seconds] of silent MP3 (MPEG-1 Layer III, 32 kbit/s, 32 kHz, mono). Robolectric has no MP3
 * decoder, so the player selects no track and keeps time by its own clock, which here only moves
 * with the test's clock, as the screens' timers do.
 */
fun writeMp3(file: File, seconds: Int) {
    // Every frame is the same 144 bytes, a four-byte header followed by zeros, which is why the
    // audio is silent.
    val frame = ByteArray(144).apply { this[0] = 0xFF.toByte(); this[1] = 0xFB.toByte(); this[2] = 0x18; this[3] = 0xC0.toByte() }
    // At the stated format a frame lasts 36 ms, so the count is seconds × 1000 / 36 with integer
    // division: 10 seconds gives 277 frames, 9 972 ms of audio.
    file.outputStream().buffered().use { out -> repeat(seconds * 1000 / 36) { out.write(frame) } }
}
