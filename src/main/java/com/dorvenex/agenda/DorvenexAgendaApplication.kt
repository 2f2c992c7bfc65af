package com.dorvenex.agenda

import android.app.Application

/**
 * Entry point of the app. On process start it runs [LegacyNotificationCleanup], which removes
 * the legacy call notification and its notification channel.
 */
class DorvenexAgendaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, so the cleanup repeats on each launch.
        LegacyNotificationCleanup.run(this)
    }
}
