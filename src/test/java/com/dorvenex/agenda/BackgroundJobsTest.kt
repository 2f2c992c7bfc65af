/*
 * Exercises the syncs that run without the user: the hourly alarm, boot and update broadcasts,
 * push messages and the account authenticator service. A TestSyncServer plays the server and
 * records every request body, so tests can count the syncs that reached it. setUp confirms a line
 * number because syncs stop without one.
 */
package com.dorvenex.agenda

import android.accounts.AccountManager
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.account.DorvenexAccountService
import com.dorvenex.agenda.sync.BootReceiver
import com.dorvenex.agenda.sync.DeviceIdentityStore
import com.dorvenex.agenda.sync.DorvenexFirebaseMessagingService
import com.dorvenex.agenda.sync.PushTokenStore
import com.dorvenex.agenda.sync.SyncAlarmScheduler
import com.dorvenex.agenda.sync.SyncStateStore
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built with each test instance; its constructor points dorvenex.supabase.url at its own port,
     * so clients built afterward reach it.
     */
    private val server = TestSyncServer()
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        DeviceIdentityStore(app).saveConfirmedPhoneNumber("+525512345678")
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun hourlyAlarmReachesTheReceiverAndSyncs() {
        SyncAlarmScheduler.schedule(app)
        // single() fails if the second call added an alarm instead of replacing the first.
        SyncAlarmScheduler.schedule(app)
        val alarm = alarms.scheduledAlarms.single()

        alarms.fireAlarm(alarm)

        // The receiver syncs on its own thread, so the test polls the stored summary instead of
        // asserting at once.
        waitUntil { SyncStateStore(app).getLastSyncSummary().startsWith("Sincronizado") }
        assertEquals(1, server.requests.size)
    }

    @Test
    fun bootAndPackageReplacedCleanUpScheduleAndSync() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // An unrelated action must neither schedule an alarm nor sync.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // Both actions run against the same stored state. Boot's sync stores version 1, so the
        // update's sync gets version 1 again and reports no changes.
        mapOf(
            Intent.ACTION_BOOT_COMPLETED to "Sincronizado: 0 creados, 0 actualizados, 0 eliminados.",
            Intent.ACTION_MY_PACKAGE_REPLACED to "Sin cambios. Version 1.",
        ).forEach { (action, summary) ->
            notifications.createNotificationChannel(
                NotificationChannel("dorvenex_incoming_calls", "Llamadas", NotificationManager.IMPORTANCE_HIGH),
            )
            // Sent as a real broadcast, so the manifest registration of the receiver for each
            // action is tested too.
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            waitUntil { SyncStateStore(app).getLastSyncSummary() == summary }

            assertNull(notifications.getNotificationChannel("dorvenex_incoming_calls"))
            assertEquals(1, alarms.scheduledAlarms.size)
            // Each round takes exactly its own request, so the emptiness check afterward shows
            // that no extra sync ran.
            server.takeRequest()
        }
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun newTokenIsKeptAndSentAndOnlySyncMessagesSync() {
        val service = Robolectric.buildService(DorvenexFirebaseMessagingService::class.java).create().get()

        // A new token is saved and also starts a sync whose request carries it.
        service.onNewToken("token-1")
        assertEquals("token-1", PushTokenStore(app).getToken())
        assertEquals("token-1", server.takeRequest().getString("fcm_token"))
        waitUntil { SyncStateStore(app).getLastSyncSummary().startsWith("Sincronizado") }

        // Only the message whose action is sync_contacts leads to a request; the half-second poll
        // then shows the other message sent nothing.
        service.onMessageReceived(RemoteMessage.Builder("agenda").setData(mapOf("action" to "other")).build())
        service.onMessageReceived(RemoteMessage.Builder("agenda").setData(mapOf("action" to "sync_contacts")).build())
        server.takeRequest()
        assertNull(server.requests.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun accountServiceHandsOutTheAuthenticatorForTheAccountType() {
        val component = ComponentName(app, DorvenexAccountService::class.java)
        val metaData = app.packageManager.getServiceInfo(component, PackageManager.GET_META_DATA).metaData
        val xml = app.resources.getXml(metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME))
        // Skips to the first start tag of the authenticator XML named by the service's metadata.
        while (xml.next() != XmlPullParser.START_TAG) continue
        assertEquals(DorvenexAccount.ACCOUNT_TYPE, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType"))

        val binder = Robolectric.buildService(DorvenexAccountService::class.java).create().get()
            .onBind(Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT))
        // The descriptor shows that onBind returned the framework authenticator interface for this
        // intent.
        assertEquals("android.accounts.IAccountAuthenticator", binder.interfaceDescriptor)
    }
}
