/*
 * On boot or after this app is updated, clears legacy notifications. It then reschedules the sync
 * alarm, requests a push token and runs one sync, all on a background thread.
 */
package com.dorvenex.agenda.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dorvenex.agenda.LegacyNotificationCleanup

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) {
            return
        }

        LegacyNotificationCleanup.run(context)
        // goAsync keeps the broadcast alive until finish() runs in the finally block, even if a
        // step throws.
        val pendingResult = goAsync()
        Thread {
            try {
                val appContext = context.applicationContext
                SyncAlarmScheduler.schedule(appContext)
                FirebasePushRegistrar.requestToken(appContext)
                DorvenexSyncManager(appContext).syncNow()
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
