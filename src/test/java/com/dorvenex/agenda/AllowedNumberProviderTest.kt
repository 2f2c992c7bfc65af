/*
 * Checks the content provider that says whether a number belongs to a private-only contact. It
 * covers matching across number formats, refusing callers without the right package and signing
 * key, and refusing any path or write other than the is_allowed query. Each test starts from a
 * store with one private and one visible contact.
 */
package com.dorvenex.agenda

import android.content.ContentValues
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import com.dorvenex.agenda.contacts.DorvenexContact
import com.dorvenex.agenda.data.PrivateContactStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class AllowedNumberProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val isAllowed = Uri.parse("content://com.caskamexico.agenda.allowednumbers/is_allowed")

    @Before
    fun setUp() {
        // Only the first contact is private-only; the second gives a number that is stored but
        // visible, which must answer 0.
        PrivateContactStore(app).replaceAll(
            listOf(
                DorvenexContact("p1", "Doctora", "+52 55 1111 2222", privateOnly = true, hash = "h1"),
                DorvenexContact("v1", "Ana", "+525533334444", privateOnly = false, hash = "h2"),
            ),
        )
    }

    @Test
    fun answersWhetherANumberIsAStoredPrivateContact() {
        assertEquals(1, allowed("+525511112222"))
        // The local form (55) 1111-2222 matches the stored +52 55 1111 2222, so both sides are
        // compared in a common form. A bare suffix such as 112222 does not match.
        assertEquals(1, allowed("(55) 1111-2222"))
        assertEquals(0, allowed("+525533334444"))
        assertEquals(0, allowed("112222"))
        // Each lookup closes its connection to the store.
        val store = app.getDatabasePath("dorvenex_private_contacts.db").canonicalPath
        // Lists this process's open file descriptors through /proc/self/fd, so the check needs a
        // Linux-style proc filesystem on the test host.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { it.canonicalPath == store })
    }

    @Test
    fun otherCallersAndTheSosPackageWithAnotherKeyAreRefused() {
        // A calling uid that maps to no package must be refused.
        ShadowBinder.setCallingUid(12345)
        assertThrows(SecurityException::class.java) { allowed("+525511112222") }

        val signingInfo = SigningInfo()
        // The installed package has the SOS package name but a different signature, so a matching
        // name alone must not be accepted.
        Shadow.extract<ShadowSigningInfo>(signingInfo).setSignatures(arrayOf(Signature("0102")))
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.dorvenex.sosapp2"
                this.signingInfo = signingInfo
            },
        )
        shadowOf(app.packageManager).setPackagesForUid(12345, "com.dorvenex.sosapp2")
        assertThrows(SecurityException::class.java) { allowed("+525511112222") }
    }

    @Test
    fun otherPathsAndWritesAreRefused() {
        val resolver = app.contentResolver
        assertThrows(IllegalArgumentException::class.java) {
            resolver.query(Uri.parse("content://com.caskamexico.agenda.allowednumbers/contacts"), null, null, null, null)
        }
        assertThrows(UnsupportedOperationException::class.java) { resolver.insert(isAllowed, ContentValues()) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.update(isAllowed, ContentValues(), null, null) }
        assertThrows(UnsupportedOperationException::class.java) { resolver.delete(isAllowed, null, null) }
    }

    /**
     * Reads the single row's allowed column, 1 or 0; the number travels as the first selection
     * argument.
     */
    private fun allowed(number: String): Int =
        app.contentResolver.query(isAllowed, null, null, arrayOf(number), null)!!.use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(cursor.getColumnIndexOrThrow("allowed"))
        }
}
