/*
 * Answers whether a phone number is in the private contact store, as a one-row cursor with column
 * allowed. Only this app's own UID, or one named package whose signing certificate digest matches
 * a fixed SHA-256 value, may call it. Every entry point runs the caller check first, so an
 * unauthorized caller gets SecurityException before any URI or operation error. Writes always
 * throw, and each query opens and closes its own store.
 */
package com.dorvenex.agenda.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import com.dorvenex.agenda.data.PrivateContactStore
import java.security.MessageDigest

class AllowedNumberProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        enforceTrustedCaller()
        // Only the exact path is_allowed under AUTHORITY matches, so extra path segments are
        // rejected. Projection, selection text and sortOrder are ignored.
        if (URI_MATCHER.match(uri) != MATCH_IS_ALLOWED) {
            throw IllegalArgumentException("Ruta de consulta no soportada")
        }

        // Only the first selection argument is read. A missing or blank number answers 0 without
        // opening the store; an opened store is closed after the lookup.
        val phoneNumber = selectionArgs?.firstOrNull().orEmpty()
        val allowed = phoneNumber.isNotBlank() && PrivateContactStore(requireNotNull(context)).use { it.containsPhoneNumber(phoneNumber) }
        // The cursor always has one column and one row, whatever projection was asked for: 1 when
        // found, 0 otherwise.
        return MatrixCursor(arrayOf(COLUMN_ALLOWED), 1).apply {
            addRow(arrayOf(if (allowed) 1 else 0))
        }
    }

    override fun getType(uri: Uri): String {
        enforceTrustedCaller()
        return MIME_TYPE
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        enforceTrustedCaller()
        throw UnsupportedOperationException("Proveedor de solo consulta")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        enforceTrustedCaller()
        throw UnsupportedOperationException("Proveedor de solo consulta")
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int {
        enforceTrustedCaller()
        throw UnsupportedOperationException("Proveedor de solo consulta")
    }

    // Only this app itself or the SOS app signed with the trusted certificate may query.
    private fun enforceTrustedCaller() {
        val callingUid = Binder.getCallingUid()
        // Calls from this app's own UID skip the package and certificate lookup.
        if (callingUid == android.os.Process.myUid()) {
            return
        }

        val packageManager = requireNotNull(context).packageManager
        // A UID with no packages gives an empty array, so any() is false and the caller is
        // refused. With a shared UID, one matching package is enough.
        val packages = packageManager.getPackagesForUid(callingUid).orEmpty()
        val trusted = packages.any { packageName ->
            packageName == TRUSTED_SOS_PACKAGE &&
                packageName.signingCertificateDigests(packageManager).contains(TRUSTED_SOS_CERTIFICATE_SHA256)
        }

        if (!trusted) {
            throw SecurityException("Aplicacion no autorizada")
        }
    }

    private fun String.signingCertificateDigests(packageManager: PackageManager): Set<String> {
        // From API 28, a single signer contributes its whole rotation history, so any past
        // certificate in that lineage matches. Multiple signers contribute their current
        // certificates. Older releases use the deprecated signature list.
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageManager.getPackageInfo(this, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return emptySet()
            if (signingInfo.hasMultipleSigners()) {
                signingInfo.apkContentsSigners
            } else {
                signingInfo.signingCertificateHistory
            }
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(this, PackageManager.GET_SIGNATURES).signatures
        }.orEmpty()

        // Each certificate digest becomes uppercase hex with two characters per byte and no
        // separators (a byte of -1 gives FF). A SHA-256 digest is therefore 64 characters and must
        // equal the constant exactly, case included.
        return signatures.mapTo(linkedSetOf()) { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02X".format(byte.toInt() and 0xFF) }
        }
    }

    companion object {
        const val AUTHORITY = "com.caskamexico.agenda.allowednumbers"
        const val PATH_IS_ALLOWED = "is_allowed"
        const val COLUMN_ALLOWED = "allowed"

        private const val MATCH_IS_ALLOWED = 1
        private const val MIME_TYPE = "vnd.android.cursor.item/vnd.com.caskamexico.agenda.allowed-number"
        private const val TRUSTED_SOS_PACKAGE = "com.dorvenex.sosapp2"
        private const val TRUSTED_SOS_CERTIFICATE_SHA256 = "954D1DA5A2ED9D084E48C21E3F1D49EB15D4C571B86167070D03BD96CD33D148"

        private val URI_MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, PATH_IS_ALLOWED, MATCH_IS_ALLOWED)
        }

    }
}
