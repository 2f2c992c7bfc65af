/*
 * Checks startup. The manifest's application class is used, and MainActivity applies its theme and
 * shows both permissions as pending. The application's onCreate also removes an old incoming-calls
 * notification and its channel.
 */
package com.dorvenex.agenda

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun mainActivityOpensWithItsThemeAndPermissionStatus() {
        assertTrue(RuntimeEnvironment.getApplication() is DorvenexAgendaApplication)

        // setup takes the activity through create, start and resume before the checks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(R.style.Theme_DorvenexAgenda, shadowOf(activity).callGetThemeResId())
        assertEquals(
            "Contactos: Permiso pendiente\nNumero telefonico: Permiso pendiente",
            activity.findViewById<TextView>(R.id.textViewPermissionsStatus).text.toString(),
        )
    }

    @Test
    fun legacyNotificationAndChannelAreRemovedOnStart() {
        val application = RuntimeEnvironment.getApplication()
        val notificationManager = application.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(
            NotificationChannel("dorvenex_incoming_calls", "Llamadas", NotificationManager.IMPORTANCE_HIGH),
        )
        // A notification is posted on the old channel first, so the test shows that both the
        // posted notification and the channel are removed.
        notificationManager.notify(3001, Notification.Builder(application, "dorvenex_incoming_calls").build())

        // onCreate runs here a second time, after Robolectric already ran it, so the cleanup must
        // work on every start.
        application.onCreate()

        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
        assertNull(notificationManager.getNotificationChannel("dorvenex_incoming_calls"))
    }
}
