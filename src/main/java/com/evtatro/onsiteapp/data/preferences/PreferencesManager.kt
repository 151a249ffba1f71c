/*
 * Stores two device settings, a web app version number and a color mode string, in the shared
 * preferences DataStore. Reads come as Flows mapped from the stored data, or as a one-shot suspend
 * read of the version. Writes are suspend edits that each set one key.
 */
package com.evtatro.onsiteapp.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences DataStore, shared by every PreferencesManager. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * 端末固有設定の管理
 */
class PreferencesManager(private val context: Context) {
    // The keys live in the companion, so every manager instance reads and writes the same entries.
    companion object {
        private val WEBAPP_VERSION_KEY = intPreferencesKey("webapp_version")
        private val COLOR_MODE_KEY = stringPreferencesKey("color_mode")
    }

    // Emits null until a version has been saved.
    val webappVersionFlow: Flow<Int?> = context.dataStore.data
        .map { preferences -> preferences[WEBAPP_VERSION_KEY] }

    // Any saved string passes through unchecked; only a missing key yields "system".
    val colorModeFlow: Flow<String> = context.dataStore.data
        .map { preferences -> preferences[COLOR_MODE_KEY] ?: "system" }  // デフォルトはシステム

    suspend fun saveWebappVersion(version: Int) {
        context.dataStore.edit { preferences ->
            preferences[WEBAPP_VERSION_KEY] = version
        }
    }

    suspend fun saveColorMode(mode: String) {
        context.dataStore.edit { preferences ->
            preferences[COLOR_MODE_KEY] = mode
        }
    }

    // first() takes one snapshot, so the map lambda runs once and sets version; null means no
    // version was ever saved.
    suspend fun getWebappVersion(): Int? {
        var version: Int? = null
        context.dataStore.data.map { preferences ->
            version = preferences[WEBAPP_VERSION_KEY]
        }.first()
        return version
    }
}
