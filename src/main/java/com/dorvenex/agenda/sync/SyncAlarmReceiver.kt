/*
 * Runs one sync per alarm on a new thread; the finally block ends the broadcast even when syncNow
 * throws.
 */
package com.dorvenex.agenda.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SyncAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive while the sync runs off the main thread.
        val pendingResult = goAsync()
        Thread {
            try {
                DorvenexSyncManager(context.applicationContext).syncNow()
            } finally {
                pendingResult.finish()
            }
        }.start()
    }
}
