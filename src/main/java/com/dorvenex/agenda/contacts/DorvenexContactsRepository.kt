/*
 * Mirrors incoming contacts into the device contacts provider as raw contacts owned by the given
 * account, using ContactMappingStore to remember which raw contact belongs to each server id.
 * syncContacts drives everything: it decides per contact whether to create, update or delete,
 * calls the private helpers, and then writes or removes the matching mapping right after each
 * provider change. The store is therefore updated one contact at a time rather than at the end.
 * Each create or update sends its rows to the contacts authority as a single applyBatch call.
 */
package com.dorvenex.agenda.contacts

import android.accounts.Account
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.data.ContactMapping
import com.dorvenex.agenda.data.ContactMappingStore

class DorvenexContactsRepository(
    private val context: Context,
    private val mappingStore: ContactMappingStore = ContactMappingStore(context)
) {
    /**
     * For example, incoming A (new), B (hash changed) and C (privateOnly), with stored mappings
     * for B and C, gives created 1, updated 1, deleted 1. C is filtered out first, so its stored
     * mapping counts as gone.
     */
    fun syncContacts(account: Account, serverVersion: Long, contacts: List<DorvenexContact>): ContactSyncResult {
        val visibleContacts = contacts.filterNot { it.privateOnly }
        val incomingByServerId = visibleContacts.associateBy { it.serverId }
        // This snapshot is taken before the loop, and upserts below do not change it. The delete
        // pass therefore sees only mappings that existed at the start.
        val existingByServerId = mappingStore.getAll().associateBy { it.serverContactId }

        var created = 0
        var updated = 0
        var deleted = 0

        visibleContacts.forEach { contact ->
            val existing = existingByServerId[contact.serverId]
            // A mapping whose raw contact is gone or flagged deleted is handled like a new
            // contact: a fresh raw contact is created and its id is upserted.
            if (existing == null || !rawContactExists(account, existing.rawContactId)) {
                val rawContactId = createContact(account, contact)
                mappingStore.upsert(contact.toMapping(rawContactId, serverVersion))
                created++
                return@forEach
            }

            // If both the hash and the phone are unchanged, nothing is written. The stored
            // serverVersion then stays at the version of the last change.
            if (existing.lastHash != contact.hash || existing.phoneNumber != contact.phoneNumber) {
                updateContact(account, existing.rawContactId, contact)
                mappingStore.upsert(contact.toMapping(existing.rawContactId, serverVersion))
                updated++
            }
        }

        // Each stored mapping whose server id is absent from the visible incoming set is removed,
        // first from the provider and then from the store. An empty contacts list therefore
        // deletes every mapped contact.
        existingByServerId.values
            .filter { it.serverContactId !in incomingByServerId }
            .forEach { mapping ->
                deleteContact(account, mapping.rawContactId)
                mappingStore.delete(mapping.serverContactId)
                deleted++
            }

        return ContactSyncResult(created = created, updated = updated, deleted = deleted)
    }

    private fun createContact(account: Account, contact: DorvenexContact): Long {
        val operations = arrayListOf<ContentProviderOperation>()

        // Operation 0 inserts the raw contact. SOURCE_ID records the server id on the provider
        // side.
        operations += ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, DorvenexAccount.ACCOUNT_TYPE)
            .withValue(RawContacts.ACCOUNT_NAME, account.name)
            .withValue(RawContacts.SOURCE_ID, contact.serverId)
            .build()

        // Back reference 0 fills RAW_CONTACT_ID with the id produced by the first operation, so
        // this row and the phone row attach to the new raw contact within the same batch.
        operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
            .withValue(StructuredName.DISPLAY_NAME, contact.displayName)
            .build()

        operations += ContentProviderOperation.newInsert(Data.CONTENT_URI)
            .withValueBackReference(Data.RAW_CONTACT_ID, 0)
            .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
            .withValue(Phone.NUMBER, contact.phoneNumber)
            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
            .build()

        val results = context.contentResolver.applyBatch(DorvenexAccount.AUTHORITY_CONTACTS, operations)
        // The first result belongs to the raw contact insert, and its URI ends in the new row id.
        return ContentUris.parseId(results.first().uri!!)
    }

    /**
     * All three updates change existing rows only and insert nothing. The data rows are matched by
     * raw contact id and MIMETYPE.
     */
    private fun updateContact(account: Account, rawContactId: Long, contact: DorvenexContact) {
        val operations = arrayListOf<ContentProviderOperation>()

        // Including the account type and name in the selection keeps the update from touching a
        // raw contact of another account.
        operations += ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI)
            .withSelection(
                "${RawContacts._ID} = ? AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?",
                arrayOf(rawContactId.toString(), DorvenexAccount.ACCOUNT_TYPE, account.name)
            )
            .withValue(RawContacts.SOURCE_ID, contact.serverId)
            .build()

        operations += ContentProviderOperation.newUpdate(Data.CONTENT_URI)
            .withSelection(
                "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
                arrayOf(rawContactId.toString(), StructuredName.CONTENT_ITEM_TYPE)
            )
            .withValue(StructuredName.DISPLAY_NAME, contact.displayName)
            .build()

        operations += ContentProviderOperation.newUpdate(Data.CONTENT_URI)
            .withSelection(
                "${Data.RAW_CONTACT_ID} = ? AND ${Data.MIMETYPE} = ?",
                arrayOf(rawContactId.toString(), Phone.CONTENT_ITEM_TYPE)
            )
            .withValue(Phone.NUMBER, contact.phoneNumber)
            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
            .build()

        context.contentResolver.applyBatch(DorvenexAccount.AUTHORITY_CONTACTS, operations)
    }

    private fun deleteContact(account: Account, rawContactId: Long) {
        // CALLER_IS_SYNCADAPTER set to true makes the provider remove the row outright instead of
        // only flagging it deleted. The account parameters name the owning account.
        val uri = RawContacts.CONTENT_URI.buildUpon()
            .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, DorvenexAccount.ACCOUNT_TYPE)
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .build()

        context.contentResolver.delete(
            uri,
            "${RawContacts._ID} = ? AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ?",
            arrayOf(rawContactId.toString(), DorvenexAccount.ACCOUNT_TYPE, account.name)
        )
    }

    /**
     * A null cursor or a row flagged deleted counts as missing, which leads to the contact being
     * recreated.
     */
    private fun rawContactExists(account: Account, rawContactId: Long): Boolean {
        // moveToFirst is true only when a matching live row exists, and use closes the cursor even
        // on the early return.
        context.contentResolver.query(
            RawContacts.CONTENT_URI,
            arrayOf(RawContacts._ID),
            "${RawContacts._ID} = ? AND ${RawContacts.ACCOUNT_TYPE} = ? AND ${RawContacts.ACCOUNT_NAME} = ? AND ${RawContacts.DELETED} = 0",
            arrayOf(rawContactId.toString(), DorvenexAccount.ACCOUNT_TYPE, account.name),
            null
        )?.use { cursor ->
            return cursor.moveToFirst()
        }

        // This line is reached only when the query returns null.
        return false
    }

    /**
     * The serverVersion of the current sync is stored for each contact created or updated in it.
     */
    private fun DorvenexContact.toMapping(rawContactId: Long, serverVersion: Long): ContactMapping {
        return ContactMapping(
            serverContactId = serverId,
            rawContactId = rawContactId,
            phoneNumber = phoneNumber,
            lastServerVersion = serverVersion,
            lastHash = hash
        )
    }
}
