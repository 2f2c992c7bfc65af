/*
 * Service whose binder is the authenticator's iBinder; the authenticator is built lazily on first
 * bind.
 */
package com.dorvenex.agenda.account

import android.app.Service
import android.content.Intent
import android.os.IBinder

class DorvenexAccountService : Service() {
    private val authenticator by lazy { DorvenexAccountAuthenticator(this) }

    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
