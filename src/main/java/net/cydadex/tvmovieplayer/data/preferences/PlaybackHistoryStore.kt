package net.cydadex.tvmovieplayer.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * DataStore с настройками плеера.
 */
private val Context.playerDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "nbkn_tv_player_store"
)
