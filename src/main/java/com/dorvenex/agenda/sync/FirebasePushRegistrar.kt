/*
 * Fetches the current push token from Firebase, stores it, and registers it by running a sync
 * whose request carries the stored token.
 */
package com.dorvenex.agenda.sync

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

object FirebasePushRegistrar {
    fun requestToken(context: Context) {
        try {
            // The listener runs later. A failed task, a null token or a blank token is dropped
            // without notice.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) return@addOnCompleteListener
                    val token = task.result ?: return@addOnCompleteListener
                    if (token.isBlank()) return@addOnCompleteListener

                    val appContext = context.applicationContext
                    PushTokenStore(appContext).saveToken(token)
                    registerTokenWithServer(appContext)
                }
        } catch (_: IllegalStateException) {
            // Firebase not initialized; skip token request.
        }
    }

    fun registerTokenWithServer(context: Context) {
        // A new thread is used because syncNow blocks; nothing waits for it or reports its result.
        Thread {
            DorvenexSyncManager(context.applicationContext).syncNow()
        }.start()
    }
}
