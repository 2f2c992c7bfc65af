/*
 * Tests MainActivity's setup flow. It asks for permissions once and detects the SIM number by two
 * routes, depending on the platform level. Confirming a line number stores it as +52 plus ten
 * digits, adds the account, schedules the hourly sync and enables manual sync.
 */
package com.dorvenex.agenda

import android.Manifest
import android.accounts.AccountManager
import android.app.AlarmManager
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.sync.DeviceIdentityStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun firstLaunchAsksOnceAndGrantedPermissionsDisableTheButton() {
        // The first launch asks for all five permissions in one request.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(PERMISSIONS.toList(), shadowOf(first.get()).lastRequestedPermission.requestedPermissions.toList())

        // A second launch makes no request, so the activity remembers across instances that it has
        // already asked.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(second.get()).lastRequestedPermission)

        shadowOf(app).grantPermissions(*PERMISSIONS)
        // A pause and resume is enough to refresh the status text and disable the grant button, so
        // both are updated on resume.
        second.pause().resume()
        assertEquals(
            "Contactos: Permiso concedido\nNumero telefonico: Permiso concedido",
            second.get().findViewById<TextView>(R.id.textViewPermissionsStatus).text.toString(),
        )
        assertFalse(second.get().findViewById<Button>(R.id.buttonGrantPermissions).isEnabled)
    }

    @Test
    fun detectShowsTheSimNumberOrNoneWithoutSubscription() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val detected = activity.findViewById<TextView>(R.id.textViewDetectedNumber)
        // Before any subscription exists, the detected-number text reads no disponible.
        assertEquals("Numero detectado: no disponible", detected.text.toString())

        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        subscriptions.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo()))
        // The subscription number +52 1 55 1234 5678 is shown as +525512345678, with the mobile 1
        // after the country code dropped. The same value is also copied into the confirm field.
        subscriptions.setPhoneNumber(1, "+52 1 55 1234 5678")
        activity.findViewById<Button>(R.id.buttonDetectNumber).performClick()

        assertEquals("Numero detectado: +525512345678", detected.text.toString())
        assertEquals("+525512345678", activity.findViewById<EditText>(R.id.editTextConfirmedNumber).text.toString())

        // Before Android 13 the subscription feature isn't reported and the SIM's own number is read.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION, false)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        subscriptions.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("0052 33 1234 5678").buildSubscriptionInfo()))
        // SDK_INT is S_V2 only for this click and then set back to VANILLA_ICE_CREAM, so later
        // code sees the newer level. On this path the SIM's 0052 33 1234 5678 becomes
        // +523312345678.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        activity.findViewById<Button>(R.id.buttonDetectNumber).performClick()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        assertEquals("Numero detectado: +523312345678", detected.text.toString())
    }

    @Test
    fun confirmStoresTheNumberCreatesTheAccountAndSchedulesTheHourlySync() {
        // Only the contacts permissions are granted, so confirming must work without the phone
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val syncButton = activity.findViewById<Button>(R.id.buttonSyncNow)
        // Manual sync stays disabled until a number is confirmed.
        assertFalse(syncButton.isEnabled)

        activity.findViewById<EditText>(R.id.editTextConfirmedNumber).setText("55 1234 5678")
        activity.findViewById<Button>(R.id.buttonConfirmNumber).performClick()

        assertEquals("+525512345678", DeviceIdentityStore(app).getConfirmedPhoneNumber())
        // The account is named by the normalized number, and exactly one such account must exist.
        assertEquals(1, AccountManager.get(app).getAccountsByType(DorvenexAccount.ACCOUNT_TYPE).count { it.name == "+525512345678" })
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.interval)
        assertTrue(syncButton.isEnabled)
    }

    @Test
    fun confirmNormalizesMexicanNumbersAndRefusesOthers() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.editTextConfirmedNumber)
        val status = activity.findViewById<TextView>(R.id.textViewSyncStatus)

        // Empty input and a non-Mexican number are refused with the same message, and nothing is
        // stored.
        listOf("", "+1 555 123 4567").forEach { input ->
            field.setText(input)
            activity.findViewById<Button>(R.id.buttonConfirmNumber).performClick()
            assertEquals("Escriba un numero valido antes de confirmar.", status.text.toString())
            assertNull(DeviceIdentityStore(app).getConfirmedPhoneNumber())
        }

        // Each input shows one rule. The mobile 1 after +52 is dropped, 52 is accepted without a
        // plus, and a 0052 prefix is stripped. A bare ten-digit number gets +52 in front.
        mapOf(
            "+52 1 55 1234 5678" to "+525512345678",
            "52 (33) 1234-5678" to "+523312345678",
            "0052 81 1234 5678" to "+528112345678",
            "(664) 123 4567" to "+526641234567",
        ).forEach { (input, expected) ->
            field.setText(input)
            activity.findViewById<Button>(R.id.buttonConfirmNumber).performClick()
            assertEquals(expected, DeviceIdentityStore(app).getConfirmedPhoneNumber())
        }
    }

    private companion object {
        /**
         * The full set the first launch asks for; order matters because the assertion compares
         * lists.
         */
        val PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CALL_LOG,
        )
    }
}
