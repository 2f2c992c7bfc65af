/*
 * Keeps a random per-install device ID and the confirmed phone number in private shared
 * preferences. The sync manager reads both to build each request.
 */
package com.dorvenex.agenda.sync

import android.content.Context
import java.util.UUID

class DeviceIdentityStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getOrCreateDeviceId(): String {
        // Syncs started at the same moment on other threads wait here, so they all get one ID.
        synchronized(DeviceIdentityStore::class.java) {
            val existing = preferences.getString(KEY_DEVICE_ID, null)
            // A blank stored value is treated as missing and replaced by a new UUID.
            if (!existing.isNullOrBlank()) {
                return existing
            }

            val created = UUID.randomUUID().toString()
            // apply() writes to disk later, but the in-memory preferences change at once, so the
            // next caller inside the lock sees this ID.
            preferences.edit().putString(KEY_DEVICE_ID, created).apply()
            return created
        }
    }

    fun saveConfirmedPhoneNumber(phoneNumber: String) {
        preferences.edit().putString(KEY_CONFIRMED_PHONE_NUMBER, phoneNumber).apply()
    }

    fun getConfirmedPhoneNumber(): String? = preferences.getString(KEY_CONFIRMED_PHONE_NUMBER, null)

    companion object {
        private const val PREFERENCES_NAME = "dorvenex_agenda_identity"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_CONFIRMED_PHONE_NUMBER = "confirmed_phone_number"
    }
}
