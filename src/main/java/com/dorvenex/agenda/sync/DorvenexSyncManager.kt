/*
 * Runs one contact sync. It reads the confirmed number and device ID and asks the server client
 * for contacts newer than the stored version. On a change it rewrites the private number store and
 * the Android contacts under the app's account. Each outcome is returned as a Spanish status
 * string and, except for a missing number, saved as the last sync summary. syncNow blocks on
 * network and storage.
 */
package com.dorvenex.agenda.sync

import android.content.Context
import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.contacts.DorvenexContactsRepository
import com.dorvenex.agenda.data.PrivateContactStore

class DorvenexSyncManager(
    private val context: Context,
    private val identityStore: DeviceIdentityStore = DeviceIdentityStore(context),
    private val stateStore: SyncStateStore = SyncStateStore(context),
    private val syncClient: DorvenexSyncClient = SupabaseDorvenexSyncClient(),
    private val contactsRepository: DorvenexContactsRepository = DorvenexContactsRepository(context),
    private val privateContactStore: PrivateContactStore = PrivateContactStore(context),
) {
    fun syncNow(): String {
        val phoneNumber = identityStore.getConfirmedPhoneNumber()

        if (phoneNumber.isNullOrBlank()) {
            return "Sincronizacion detenida: falta confirmar el numero de linea."
        }

        // A pending private-only refresh sends -1 instead of the stored version and skips the
        // unchanged-version shortcut, so both stores are rewritten even when the version matches.
        val privateOnlyRefresh = stateStore.requiresPrivateOnlyRefresh()
        val previousVersion = stateStore.getLastServerVersion()
        val request = DorvenexSyncRequest(
            phoneNumber = phoneNumber,
            deviceId = identityStore.getOrCreateDeviceId(),
            lastKnownVersion = if (privateOnlyRefresh) -1L else previousVersion,
            fcmToken = PushTokenStore(context).getToken(),
        )

        val response = try {
            syncClient.fetchContacts(request)
        } catch (syncException: DorvenexSyncException) {
            val message = when (syncException.code) {
                "device_pending_approval" -> "Dispositivo pendiente de aprobacion. Device ID: ${request.deviceId}"
                "not_authorized" -> "Numero no autorizado en servidor: $phoneNumber"
                else -> "Error de servidor: ${syncException.code}"
            }
            return message.also {
                stateStore.saveLastSyncSummary(it)
            }
        } catch (_: Exception) {
            return "No se pudo conectar con el servidor.".also {
                stateStore.saveLastSyncSummary(it)
            }
        }

        // Example: stored version 7, response version 7 and no pending refresh return early
        // without touching either store.
        if (!privateOnlyRefresh && response.version == previousVersion) {
            return "Sin cambios. Version ${response.version}.".also {
                stateStore.saveLastSyncSummary(it)
            }
        }

        val account = DorvenexAccount.ensureExists(context, phoneNumber)

        // Sync to private numbers store
        privateContactStore.replaceAll(response.contacts)

        // Sync to local Android Contacts app
        val localResult = contactsRepository.syncContacts(account, response.version, response.contacts)

        // The version and refresh flag are saved only after both stores are written. If a write
        // throws, they stay unchanged and the next sync repeats the work.
        stateStore.saveLastServerVersion(response.version)
        stateStore.markPrivateOnlyRefreshed()
        return "Sincronizado: ${localResult.created} creados, ${localResult.updated} actualizados, ${localResult.deleted} eliminados.".also {
            stateStore.saveLastSyncSummary(it)
        }
    }
}
