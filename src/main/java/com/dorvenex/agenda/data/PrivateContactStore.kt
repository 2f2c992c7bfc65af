/*
 * Keeps a local SQLite copy of contacts flagged privateOnly so a phone number can be matched
 * against them. replaceAll rebuilds the whole table in one transaction from a contact list.
 * findByPhoneNumber looks a number up in that table. Both sides run through normalizePhoneNumber,
 * so stored and queried numbers are compared as digit strings.
 */
package com.dorvenex.agenda.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.dorvenex.agenda.contacts.DorvenexContact

class PrivateContactStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE private_contacts (
                server_contact_id TEXT PRIMARY KEY,
                display_name TEXT NOT NULL,
                phone_number TEXT NOT NULL,
                normalized_phone_number TEXT NOT NULL
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE INDEX idx_private_contacts_phone
            ON private_contacts(normalized_phone_number)
            """.trimIndent(),
        )
    }

    /**
     * A version 1 database gets the table and index added here, and IF NOT EXISTS keeps this step
     * harmless when they already exist.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS private_contacts (
                    server_contact_id TEXT PRIMARY KEY,
                    display_name TEXT NOT NULL,
                    phone_number TEXT NOT NULL,
                    normalized_phone_number TEXT NOT NULL
                )
                """.trimIndent(),
            )
            db.execSQL(
                """
                CREATE INDEX IF NOT EXISTS idx_private_contacts_phone
                ON private_contacts(normalized_phone_number)
                """.trimIndent(),
            )
        }
    }

    fun replaceAll(contacts: List<DorvenexContact>) {
        // Contacts that are not flagged privateOnly are dropped before anything is written.
        val privateContacts = contacts.filter { it.privateOnly }
        writableDatabase.use { db ->
            db.beginTransaction()
            try {
                // Clearing the table inside the transaction means it ends up holding exactly this
                // list. If any insert throws, endTransaction rolls back and the previous contents
                // remain.
                db.delete("private_contacts", null, null)
                privateContacts.forEach { contact ->
                    val normalizedPhoneNumber = normalizePhoneNumber(contact.phoneNumber)
                    // Numbers with no digits are skipped, so lookup can never find them.
                    if (normalizedPhoneNumber.isBlank()) return@forEach

                    val values = ContentValues().apply {
                        put("server_contact_id", contact.serverId)
                        put("display_name", contact.displayName)
                        put("phone_number", contact.phoneNumber)
                        put("normalized_phone_number", normalizedPhoneNumber)
                    }
                    // When the list repeats a server id, the row from its last occurrence is the
                    // one kept.
                    db.insertWithOnConflict(
                        "private_contacts",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE,
                    )
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Returns true exactly when findByPhoneNumber finds a row, so it uses the same minimum length
     * and suffix matching.
     */
    fun containsPhoneNumber(phoneNumber: String): Boolean {
        return findByPhoneNumber(phoneNumber) != null
    }

    fun findByPhoneNumber(phoneNumber: String): PrivateContact? {
        val normalizedPhoneNumber = normalizePhoneNumber(phoneNumber)
        if (normalizedPhoneNumber.isBlank()) return null
        // Inputs with fewer than seven digits return null, so short numbers never match.
        if (normalizedPhoneNumber.length < MIN_PHONE_MATCH_DIGITS) return null

        // Take +44 20 7946 0000, which normalizes to 442079460000. Its national part is the last
        // ten digits, 2079460000. That value matches a stored number ending in those digits, such
        // as a stored 2079460000. A 9-digit input keeps all nine digits.
        val nationalPhoneNumber = normalizedPhoneNumber.takeLast(
            minOf(MAX_NATIONAL_PHONE_DIGITS, normalizedPhoneNumber.length),
        )

        // Matches either the full digits or the trailing national part of a stored number.
        readableDatabase.query(
            "private_contacts",
            arrayOf(
                "server_contact_id",
                "display_name",
                "phone_number",
                "normalized_phone_number",
            ),
            "normalized_phone_number = ? OR substr(normalized_phone_number, -${nationalPhoneNumber.length}) = ?",
            arrayOf(normalizedPhoneNumber, nationalPhoneNumber),
            null,
            null,
            "display_name",
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null

            // When several rows match, the query orders by display_name and limits to one row, so
            // the contact whose name sorts first is returned.
            return PrivateContact(
                serverContactId = cursor.getString(0),
                displayName = cursor.getString(1),
                phoneNumber = cursor.getString(2),
                normalizedPhoneNumber = cursor.getString(3),
            )
        }
    }

    companion object {
        private const val DATABASE_NAME = "dorvenex_private_contacts.db"
        private const val DATABASE_VERSION = 2
        private const val MIN_PHONE_MATCH_DIGITS = 7
        /**
         * Inputs longer than this are compared against stored numbers by their last ten digits
         * only.
         */
        private const val MAX_NATIONAL_PHONE_DIGITS = 10

        /**
         * Keeps only characters for which Char.isDigit is true, so plus signs, spaces and dashes
         * are removed.
         */
        fun normalizePhoneNumber(value: String): String = value.filter(Char::isDigit)
    }
}
