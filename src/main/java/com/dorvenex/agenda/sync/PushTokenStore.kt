/*
 * Keeps the latest push messaging token in private shared preferences, so a later sync request can
 * send it as fcm_token; each save overwrites the one before.
 */
package com.dorvenex.agenda.sync

import android.content.Context

class PushTokenStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveToken(token: String) {
        preferences.edit().putString(KEY_TOKEN, token).apply()
    }

    /**
     * Returns null until a token has been saved.
     */
    fun getToken(): String? = preferences.getString(KEY_TOKEN, null)

    companion object {
        private const val PREFERENCES_NAME = "dorvenex_agenda_push"
        private const val KEY_TOKEN = "fcm_token"
    }
}
