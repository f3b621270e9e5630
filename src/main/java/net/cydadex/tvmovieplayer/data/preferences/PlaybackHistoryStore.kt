/*
 * Persists playback history and player settings as two JSON strings in one Preferences DataStore.
 * History is a map keyed by fileKey. historyMapFlow and settingsFlow decode their string again on
 * each store emission, and continueWatchingFlow picks the resumable records from that map.
 * saveRecord and updateSettings each read, change and rewrite their JSON inside one edit, using
 * the same decode fallbacks as the flows.
 */
package net.cydadex.tvmovieplayer.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import net.cydadex.tvmovieplayer.data.model.PlaybackRecord
import net.cydadex.tvmovieplayer.data.model.PlayerSettings

/**
 * DataStore с настройками плеера.
 */
private val Context.playerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "nbkn_tv_player_store"
)

class PlaybackHistoryStore(private val context: Context) {
    private val json = Json {
        // Stored JSON that has extra fields still decodes here instead of throwing and falling
        // back to empty or default values.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // Absent or malformed JSON gives an empty map, so corrupt data hides all history until the
    // next saveRecord replaces it with only the new record.
    val historyMapFlow: Flow<Map<String, PlaybackRecord>> = context.playerDataStore.data.map { prefs ->
        prefs[Keys.HISTORY_JSON]?.let { raw ->
            runCatching { json.decodeFromString<Map<String, PlaybackRecord>>(raw) }.getOrDefault(emptyMap())
        } ?: emptyMap()
    }

    // Records that are far enough in to resume but not yet nearly finished, newest first.
    val continueWatchingFlow: Flow<List<PlaybackRecord>> = historyMapFlow.map { map ->
        map.values
            .filter { it.positionMs >= RESUME_MIN_POSITION_MS && it.durationMs > 0 && it.positionMs < (it.durationMs * RESUME_MAX_PROGRESS_RATIO).toLong() }
            .sortedByDescending { it.updatedAtMs }
            .take(20)
    }

    val settingsFlow: Flow<PlayerSettings> = context.playerDataStore.data.map { prefs ->
        prefs[Keys.SETTINGS_JSON]?.let { raw ->
            runCatching { json.decodeFromString<PlayerSettings>(raw) }.getOrDefault(PlayerSettings())
        } ?: PlayerSettings()
    }

    // Reads the first emitted snapshot only; returns null when no record has this key.
    suspend fun getRecord(fileKey: String): PlaybackRecord? = historyMapFlow.first()[fileKey]

    suspend fun saveRecord(record: PlaybackRecord) {
        // Decoding and writing happen inside one edit transaction, so concurrent saves do not lose
        // each other's records.
        context.playerDataStore.edit { prefs ->
            val current = prefs[Keys.HISTORY_JSON]?.let {
                runCatching { json.decodeFromString<Map<String, PlaybackRecord>>(it) }.getOrDefault(emptyMap())
            }.orEmpty().toMutableMap()

            current[record.fileKey] = record

            // Keep only the most recently updated records once the limit is exceeded.
            val bounded = if (current.size > MAX_HISTORY_RECORDS) {
                // Example: with 101 records after the insert, sorting newest first keeps 100 and
                // drops the oldest, which can be the record just saved if its updatedAtMs is
                // lowest.
                current.entries
                    .sortedByDescending { it.value.updatedAtMs }
                    .take(MAX_HISTORY_RECORDS)
                    .associateTo(LinkedHashMap()) { (k, v) -> k to v }
            } else {
                current
            }

            prefs[Keys.HISTORY_JSON] = json.encodeToString(bounded)
        }
    }

    suspend fun updateSettings(transform: (PlayerSettings) -> PlayerSettings) {
        context.playerDataStore.edit { prefs ->
            val current = prefs[Keys.SETTINGS_JSON]?.let {
                runCatching { json.decodeFromString<PlayerSettings>(it) }.getOrDefault(PlayerSettings())
            } ?: PlayerSettings()
            // transform gets defaults when nothing valid is stored, so it always receives a
            // complete settings object.
            prefs[Keys.SETTINGS_JSON] = json.encodeToString(transform(current))
        }
    }

    private object Keys {
        val HISTORY_JSON = stringPreferencesKey("playback_history_json")
        val SETTINGS_JSON = stringPreferencesKey("player_settings_json")
    }

    companion object {
        private const val MAX_HISTORY_RECORDS = 100
        /**
         * Example: a 100-minute film shows in continue watching from 30 s up to, but not
         * including, 95 min.
         */
        const val RESUME_MIN_POSITION_MS = 30_000L
        const val RESUME_MAX_PROGRESS_RATIO = 0.95
    }
}
