/*
 * Stores each new push token and starts a sync that carries it. A data message with action
 * sync_contacts starts a sync on a new thread; any other message is ignored.
 */
package com.dorvenex.agenda.sync

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DorvenexFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenStore(applicationContext).saveToken(token)
        FirebasePushRegistrar.registerTokenWithServer(applicationContext)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        if (message.data["action"] != "sync_contacts") return

        Thread {
            DorvenexSyncManager(applicationContext).syncNow()
        }.start()
    }
}
