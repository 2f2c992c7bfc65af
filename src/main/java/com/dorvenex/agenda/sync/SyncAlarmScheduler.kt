/*
 * Schedules the repeating background sync that SyncAlarmReceiver carries out.
 */
package com.dorvenex.agenda.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

object SyncAlarmScheduler {
    /**
     * Sets an inexact hourly alarm that reaches SyncAlarmReceiver. The PendingIntent is the same on
     * every call, so scheduling again replaces the previous alarm.
     */
    fun schedule(context: Context) {
        // Without an AlarmManager nothing is scheduled and no error is raised.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            Intent(context, SyncAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. The first firing comes
        // about an hour after scheduling, not at once, and the system may shift later firings.
        alarmManager.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
            AlarmManager.INTERVAL_HOUR,
            pendingIntent,
        )
    }

    private const val REQUEST_CODE = 1
}
