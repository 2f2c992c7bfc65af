/*
 * Keeps what syncs need between runs in one private preferences file: a readable summary of the
 * last outcome, the last server version and a one-time refresh flag.
 */
package com.dorvenex.agenda.sync

import android.content.Context

class SyncStateStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * The default text stands until some sync stores a summary.
     */
    fun getLastSyncSummary(): String =
        preferences.getString(KEY_LAST_SYNC_SUMMARY, null) ?: "Aun no se ha sincronizado."

    fun saveLastSyncSummary(summary: String) {
        preferences.edit().putString(KEY_LAST_SYNC_SUMMARY, summary).apply()
    }

    /**
     * Returns 0 until a sync has saved a server version.
     */
    fun getLastServerVersion(): Long = preferences.getLong(KEY_LAST_SERVER_VERSION, 0L)

    /**
     * apply writes to disk in the background, but a read through these preferences right after
     * already sees the new value.
     */
    fun saveLastServerVersion(version: Long) {
        preferences.edit().putLong(KEY_LAST_SERVER_VERSION, version).apply()
    }

    /**
     * True until markPrivateOnlyRefreshed has run once, so the first sync fetches every contact.
     */
    fun requiresPrivateOnlyRefresh(): Boolean = !preferences.getBoolean(KEY_PRIVATE_ONLY_REFRESHED, false)

    fun markPrivateOnlyRefreshed() {
        preferences.edit().putBoolean(KEY_PRIVATE_ONLY_REFRESHED, true).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "dorvenex_agenda_sync_state"
        private const val KEY_LAST_SYNC_SUMMARY = "last_sync_summary"
        private const val KEY_LAST_SERVER_VERSION = "last_server_version"
        private const val KEY_PRIVATE_ONLY_REFRESHED = "private_only_refreshed"
    }
}
