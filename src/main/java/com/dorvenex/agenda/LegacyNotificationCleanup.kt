package com.dorvenex.agenda

import android.app.NotificationManager
import android.content.Context

/**
 * Cancels the leftover notification from the old incoming-call feature and deletes the
 * notification channel it was posted on. Each call is wrapped in its own try/catch, so one
 * failure never aborts the other.
 */
object LegacyNotificationCleanup {
    private const val LEGACY_NOTIFICATION_ID = 3001
    private const val LEGACY_CHANNEL_ID = "dorvenex_incoming_calls"

    fun run(context: Context) {
        // Without a notification manager, nothing is cleaned up and no error is raised.
        val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return
        try {
            notificationManager.cancel(LEGACY_NOTIFICATION_ID)
        } catch (_: RuntimeException) {
            // Intentionally empty — cleanup must never take the app down.
        }
        // A separate try block means a failure in cancel still lets the channel deletion run.
        try {
            notificationManager.deleteNotificationChannel(LEGACY_CHANNEL_ID)
        } catch (_: RuntimeException) {
            // Intentionally empty — cleanup must never take the app down.
        }
    }
}
