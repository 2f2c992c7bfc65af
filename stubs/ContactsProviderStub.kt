/*
 * Picks a table from a URI's first path segment only, so an appended row id is ignored and other
 * URIs throw, unlike the platform provider, which filters by row id and serves many more.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric does
 * not have. It keeps raw_contacts and data in an in-memory SQLite database with the columns that
 * DorvenexContactsRepository writes and selects. Batches use ContentProvider's own applyBatch, which
 * fills back references from earlier results. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStub::class.java, "com.android.contacts").
 * As on a phone, a raw contact deleted without caller_is_syncadapter=true is only flagged deleted.
 */
class ContactsProviderStub : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL(
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, " +
                "account_name TEXT, sourceid TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
        )
        database.execSQL(
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, " +
                "mimetype TEXT, data1 TEXT, data2 TEXT)",
        )
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor = database.query(tableOf(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, database.insertOrThrow(tableOf(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        database.update(tableOf(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val table = tableOf(uri)
        if (table == "raw_contacts" && uri.getQueryParameter("caller_is_syncadapter") != "true") {
            return database.update(table, ContentValues().apply { put("deleted", 1) }, selection, selectionArgs)
        }
        // A raw contact takes its data rows with it.
        if (table == "raw_contacts") {
            database.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE ${selection ?: "1"})", selectionArgs)
        }
        return database.delete(table, selection, selectionArgs)
    }

    /**
     * This stub always returns null, whereas the platform provider returns MIME types for its
     * URIs.
     */
    override fun getType(uri: Uri): String? = null

    private fun tableOf(uri: Uri): String {
        val table = uri.pathSegments.firstOrNull()
        require(table == "raw_contacts" || table == "data") { "Unknown contacts URI: $uri" }
        return table!!
    }
}
