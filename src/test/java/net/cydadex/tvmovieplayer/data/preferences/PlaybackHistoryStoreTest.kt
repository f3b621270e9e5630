/*
 * Exercises the application's own PlaybackHistoryStore. Saved records must feed the
 * continue-watching list and the capped history map, and stored JSON that cannot be parsed must
 * read back as empty or default values. Each test starts from a fresh store because
 * FreshSingletonsRule drops the cached DataStore, and every call blocks the test thread under
 * runBlocking.
 */
package net.cydadex.tvmovieplayer.data.preferences

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import net.cydadex.tvmovieplayer.FreshSingletonsRule
import net.cydadex.tvmovieplayer.app
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13's rules: the continue-watching window, the cap of 100, a corrupt blob. */
@RunWith(RobolectricTestRunner::class)
class PlaybackHistoryStoreTest {
    @get:Rule val freshStore = FreshSingletonsRule()

    /**
     * A getter rather than a stored value, so it always reads the current application's store.
     */
    private val store get() = app.historyStore

    private fun record(key: String, positionMs: Long, durationMs: Long, updatedAtMs: Long) = PlaybackRecord(
        fileKey = key, path = "/usb/$key.mkv", title = key, formatBadge = "MKV", sizeBytes = 1L,
        positionMs = positionMs, durationMs = durationMs, updatedAtMs = updatedAtMs,
    )

    @Test
    fun continueWatchingIsFromThirtySecondsToBelowNinetyFivePercentNewestFirst() = runBlocking {
        // Bounds traced: 29 999 ms is under the 30 s floor and 30 000 is in. 94 999 of 100 000 is
        // 94.999 %, under 95 %, while 95 000 is exactly 95 % and out. A zero duration gives no
        // percentage and is out. The two kept come back newest updatedAtMs first, 3 before 2.
        store.saveRecord(record("too-early", 29_999, 100_000, 1))
        store.saveRecord(record("at-start", 30_000, 100_000, 2))
        store.saveRecord(record("near-end", 94_999, 100_000, 3))
        store.saveRecord(record("finished", 95_000, 100_000, 4))
        store.saveRecord(record("no-duration", 60_000, 0, 5))
        assertEquals(listOf("near-end", "at-start"), store.continueWatchingFlow.first().map { it.fileKey })
    }

    @Test
    fun historyKeepsTheHundredNewest() = runBlocking {
        // 100 records stamped 1 001 to 1 100 fill the cap. A record stamped 0 is then the oldest
        // and is dropped at once; one stamped 5 000 evicts file1, the oldest at 1 001.
        for (i in 1..100) store.saveRecord(record("file$i", 1_000, 10_000, 1_000L + i))
        store.saveRecord(record("older-than-all", 1_000, 10_000, 0))
        var history = store.historyMapFlow.first()
        assertEquals(100, history.size)
        assertFalse("older-than-all" in history)
        store.saveRecord(record("newest", 1_000, 10_000, 5_000))
        history = store.historyMapFlow.first()
        assertEquals(100, history.size)
        assertTrue("newest" in history)
        assertFalse("file1" in history)
    }

    @Test
    fun corruptBlobsReadAsEmptyHistoryAndDefaultSettings() = runBlocking {
        // Another DataStore on the app's file writes the corrupt blobs and is closed before the
        // app's own store first reads the file.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // It uses the same file name as the app's store, so the app's store reads what this one
        // writes.
        val raw = PreferenceDataStoreFactory.create(scope = scope) { app.preferencesDataStoreFile("nbkn_tv_player_store") }
        raw.edit {
            it[stringPreferencesKey("playback_history_json")] = "{not json"
            it[stringPreferencesKey("player_settings_json")] = "[1, 2"
        }
        // Cancelling the scope shuts this DataStore down before the app's store first opens the
        // file, so two live stores never share it.
        scope.coroutineContext.job.cancelAndJoin()
        // All three flows must fall back rather than throw when their JSON does not parse.
        assertEquals(emptyMap<String, PlaybackRecord>(), store.historyMapFlow.first())
        assertEquals(PlayerSettings(), store.settingsFlow.first())
        assertEquals(emptyList<PlaybackRecord>(), store.continueWatchingFlow.first())
    }
}
