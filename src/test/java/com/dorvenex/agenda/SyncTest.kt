/*
 * Runs real syncs against TestSyncServer and a stub contacts provider. It checks how server
 * contacts become raw contacts under the line's account and how private-only ones go to
 * PrivateContactStore instead. It also checks how versions decide whether anything changes and
 * which status text each failure gives. contactRows reads back what was written.
 */
package com.dorvenex.agenda

import android.Manifest
import android.provider.ContactsContract
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import android.widget.Button
import android.widget.TextView
import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.data.PrivateContactStore
import com.dorvenex.agenda.sync.DeviceIdentityStore
import com.dorvenex.agenda.sync.DorvenexSyncManager
import com.dorvenex.agenda.sync.SyncStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContactsProviderStub

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestSyncServer()

    @Before
    fun setUp() {
        // Registers the stub under the real contacts authority, so the app's ContactsContract
        // writes land in it.
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun syncButtonWritesContactsUnderTheAccountAndPrivateOnesToTheStore() {
        DeviceIdentityStore(app).saveConfirmedPhoneNumber(LINE)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // Version 1 with one visible and one private-only contact. Only Ana becomes a raw contact
        // and Beto goes only to the private store, so the summary counts 1 created.
        server.body = response(1, contact("c1", "Ana", "+525511110001"), contact("c2", "Beto", "+525511110002", true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.textViewSyncStatus)

        activity.findViewById<Button>(R.id.buttonSyncNow).performClick()
        // The button syncs off the main thread and shows Sincronizando... meanwhile; the loop
        // waits until the result replaces that text.
        waitUntil { status.text != "Sincronizando..." }

        assertEquals("Sincronizado: 1 creados, 0 actualizados, 0 eliminados.", status.text.toString())
        assertEquals(status.text.toString(), SyncStateStore(app).getLastSyncSummary())
        assertEquals(listOf("c1 Ana +525511110001"), contactRows())
        assertTrue(PrivateContactStore(app).containsPhoneNumber("+525511110002"))
        assertFalse(PrivateContactStore(app).containsPhoneNumber("+525511110001"))
    }

    @Test
    fun laterVersionUpdatesDeletesAndRecreatesContactsAndSameVersionChangesNothing() {
        DeviceIdentityStore(app).saveConfirmedPhoneNumber(LINE)
        server.body = response(
            1,
            contact("c1", "Ana", "+525511110001"),
            contact("c2", "Beto", "+525511110002"),
            contact("c3", "Carla", "+525511110003"),
            contact("c4", "Dora", "+525511110004"),
        )
        assertEquals("Sincronizado: 4 creados, 0 actualizados, 0 eliminados.", DorvenexSyncManager(app).syncNow())
        // The first request sends -1 rather than a stored version, asking for every contact.
        assertEquals(-1L, server.takeRequest().getLong("last_known_version"))

        // A raw contact removed on the phone, which only flags it deleted, is created again; a
        // contact turned private-only leaves the contacts for the private store.
        app.contentResolver.delete(RawContacts.CONTENT_URI, "${RawContacts.SOURCE_ID} = ?", arrayOf("c4"))
        server.body = response(
            2,
            contact("c1", "Ana", "+525511119999"),
            contact("c3", "Carla", "+525511110003", true),
            contact("c4", "Dora", "+525511110004"),
        )
        // Version 2 counts as follows. c4, deleted on the phone, is created again (1 created).
        // c1's new number is an update (1 updated). c2, absent from the reply, and c3, now
        // private-only, are removed (2 deleted).
        assertEquals("Sincronizado: 1 creados, 1 actualizados, 2 eliminados.", DorvenexSyncManager(app).syncNow())
        // The second request sends the version that the first sync stored.
        assertEquals(1L, server.takeRequest().getLong("last_known_version"))
        assertEquals(listOf("c1 Ana +525511119999", "c4 Dora +525511110004"), contactRows())
        assertTrue(PrivateContactStore(app).containsPhoneNumber("+525511110003"))

        // Same version 2 with different content: the reply is ignored, so c1 keeps its earlier
        // name and number.
        server.body = response(2, contact("c1", "Otra", "+525500000000"))
        assertEquals("Sin cambios. Version 2.", DorvenexSyncManager(app).syncNow())
        assertEquals(listOf("c1 Ana +525511119999", "c4 Dora +525511110004"), contactRows())
    }

    @Test
    fun missingNumberRefusalsAndUnreachableServerGiveTheirOwnTexts() {
        // With no confirmed number the sync stops before any request is made.
        assertEquals("Sincronizacion detenida: falta confirmar el numero de linea.", DorvenexSyncManager(app).syncNow())
        assertTrue(server.requests.isEmpty())

        DeviceIdentityStore(app).saveConfirmedPhoneNumber(LINE)
        val deviceId = DeviceIdentityStore(app).getOrCreateDeviceId()
        // Each refusal has its own text. device_pending_approval shows the device ID and
        // not_authorized shows the line. Other codes are shown as they are, and a body that is not
        // JSON falls back to http_ plus the status.
        listOf(
            Triple(403, """{"error": "device_pending_approval"}""", "Dispositivo pendiente de aprobacion. Device ID: $deviceId"),
            Triple(403, """{"error": "not_authorized"}""", "Numero no autorizado en servidor: $LINE"),
            Triple(429, """{"error": "rate_limited"}""", "Error de servidor: rate_limited"),
            Triple(500, "Internal error", "Error de servidor: http_500"),
        ).forEach { (status, body, expected) ->
            server.status = status
            server.body = body
            assertEquals(expected, DorvenexSyncManager(app).syncNow())
            // Refusals are stored as the last summary as well.
            assertEquals(expected, SyncStateStore(app).getLastSyncSummary())
        }

        // Closing the server makes the connection fail, which is reported as unreachable rather
        // than as a server error.
        server.close()
        assertEquals("No se pudo conectar con el servidor.", DorvenexSyncManager(app).syncNow())
    }

    private fun contact(id: String, name: String, phone: String, privateOnly: Boolean = false) =
        """{"id": "$id", "display_name": "$name", "phone_number": "$phone", "private_only": $privateOnly, "hash": "$name$phone$privateOnly"}"""

    private fun response(version: Long, vararg contacts: String) =
        """{"version": $version, "contacts": [${contacts.joinToString()}]}"""

    /** "sourceId name phone" for each raw contact of the line's account not flagged deleted, with its name and phone rows. */
    private fun contactRows(): List<String> {
        val rows = mutableListOf<String>()
        // Raw contacts come ordered by SOURCE_ID, so the list reads c1 before c4 whatever the
        // insert order.
        app.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID, RawContacts.SOURCE_ID),
            "${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ? AND ${RawContacts.DELETED} = 0",
            arrayOf(DorvenexAccount.ACCOUNT_TYPE, LINE),
            RawContacts.SOURCE_ID,
        )!!.use { rawContacts ->
            while (rawContacts.moveToNext()) {
                val fields = mutableListOf(rawContacts.getString(1))
                // Ordering by MIMETYPE puts the name row before the phone row, so each line reads
                // the name, then the number.
                app.contentResolver.query(
                    Data.CONTENT_URI,
                    arrayOf(Data.DATA1),
                    "${Data.RAW_CONTACT_ID} = ?",
                    arrayOf(rawContacts.getString(0)),
                    Data.MIMETYPE,
                )!!.use { data -> while (data.moveToNext()) fields += data.getString(0) }
                rows += fields.joinToString(" ")
            }
        }
        return rows
    }

    private companion object {
        const val LINE = "+525512345678"
    }
}
