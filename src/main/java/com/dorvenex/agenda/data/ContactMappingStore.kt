/*
 * Stores ContactMapping rows in one SQLite table keyed by server contact id. The table is created
 * on first database access through SQLiteOpenHelper. getAll reads every row, upsert writes a row
 * and replaces any row with the same key, and delete removes a row by key.
 */
package com.dorvenex.agenda.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class ContactMappingStore(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE $TABLE_NAME (
                server_contact_id TEXT PRIMARY KEY,
                raw_contact_id INTEGER NOT NULL,
                phone_number TEXT NOT NULL,
                last_server_version INTEGER NOT NULL,
                last_hash TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Any version change drops all stored mappings and recreates an empty table, with no data
     * carried over.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
        onCreate(db)
    }

    fun getAll(): List<ContactMapping> {
        val mappings = mutableListOf<ContactMapping>()
        readableDatabase.query(
            TABLE_NAME,
            COLUMNS,
            null,
            null,
            null,
            null,
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Cursor indexes 0 to 4 follow the order of COLUMNS, so reordering that array
                // changes which field each value lands in.
                mappings += ContactMapping(
                    serverContactId = cursor.getString(0),
                    rawContactId = cursor.getLong(1),
                    phoneNumber = cursor.getString(2),
                    lastServerVersion = cursor.getLong(3),
                    lastHash = cursor.getString(4),
                )
            }
        }
        return mappings
    }

    fun upsert(mapping: ContactMapping) {
        val values = ContentValues().apply {
            put("server_contact_id", mapping.serverContactId)
            put("raw_contact_id", mapping.rawContactId)
            put("phone_number", mapping.phoneNumber)
            put("last_server_version", mapping.lastServerVersion)
            put("last_hash", mapping.lastHash)
        }
        // CONFLICT_REPLACE on the primary key makes this an upsert: a second call with the same
        // serverContactId removes the old row and inserts the new one.
        writableDatabase.insertWithOnConflict(
            TABLE_NAME,
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Deleting an id that has no row changes nothing.
     */
    fun delete(serverContactId: String) {
        writableDatabase.delete(
            TABLE_NAME,
            "server_contact_id = ?",
            arrayOf(serverContactId),
        )
    }

    companion object {
        private const val DATABASE_NAME = "dorvenex_agenda.db"
        /**
         * Raising this number makes onUpgrade run, and onUpgrade wipes the table.
         */
        private const val DATABASE_VERSION = 1
        private const val TABLE_NAME = "contact_mapping"
        private val COLUMNS = arrayOf(
            "server_contact_id",
            "raw_contact_id",
            "phone_number",
            "last_server_version",
            "last_hash",
        )
    }
}
