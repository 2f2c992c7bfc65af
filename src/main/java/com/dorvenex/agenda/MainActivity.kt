/*
 * Drives the single setup screen: it gets the phone and contacts permissions, detects and confirms
 * the line's phone number, and starts a sync by hand. updateScreen rebuilds every status text and
 * button state from live permission checks and the stored numbers, and it runs on create, on
 * resume and after each permission result. Confirming a number stores it in DeviceIdentityStore,
 * and only after that can a sync be started. The detected number goes to this activity's own
 * preferences, while the confirmed number goes to the identity store.
 */
package com.dorvenex.agenda

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dorvenex.agenda.account.DorvenexAccount
import com.dorvenex.agenda.sync.DorvenexSyncManager
import com.dorvenex.agenda.sync.DeviceIdentityStore
import com.dorvenex.agenda.sync.FirebasePushRegistrar
import com.dorvenex.agenda.sync.SyncAlarmScheduler
import com.dorvenex.agenda.sync.SyncStateStore

class MainActivity : AppCompatActivity() {

    /**
     * Both are built in onCreate before any view code reads them, so updateScreen must not run any
     * earlier.
     */
    private lateinit var identityStore: DeviceIdentityStore
    private lateinit var syncStateStore: SyncStateStore

    private lateinit var textViewPermissionsStatus: TextView
    private lateinit var textViewPhoneStatus: TextView
    private lateinit var textViewDetectedNumber: TextView
    private lateinit var editTextConfirmedNumber: EditText
    private lateinit var textViewSyncStatus: TextView
    private lateinit var buttonGrantPermissions: Button
    private lateinit var buttonDetectNumber: Button
    private lateinit var buttonConfirmNumber: Button
    private lateinit var buttonSyncNow: Button

    /**
     * This is registered as a field initializer, so it exists before the activity starts, as the
     * result API requires. The granted map is ignored, and the screen is rebuilt from the real
     * permission state instead.
     */
    private val permissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        updateScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LegacyNotificationCleanup.run(this)
        setContentView(R.layout.activity_main)

        identityStore = DeviceIdentityStore(this)
        syncStateStore = SyncStateStore(this)

        textViewPermissionsStatus = findViewById(R.id.textViewPermissionsStatus)
        textViewPhoneStatus = findViewById(R.id.textViewPhoneStatus)
        textViewDetectedNumber = findViewById(R.id.textViewDetectedNumber)
        editTextConfirmedNumber = findViewById(R.id.editTextConfirmedNumber)
        textViewSyncStatus = findViewById(R.id.textViewSyncStatus)
        buttonGrantPermissions = findViewById(R.id.buttonGrantPermissions)
        buttonDetectNumber = findViewById(R.id.buttonDetectNumber)
        buttonConfirmNumber = findViewById(R.id.buttonConfirmNumber)
        buttonSyncNow = findViewById(R.id.buttonSyncNow)

        buttonGrantPermissions.setOnClickListener {
            requestRequiredPermissions()
        }

        buttonDetectNumber.setOnClickListener {
            detectAndShowNumber()
        }

        buttonConfirmNumber.setOnClickListener {
            confirmPhoneNumber()
        }

        buttonSyncNow.setOnClickListener {
            runManualSync()
        }

        // The views are filled before the one-time permission prompt, so the screen already shows
        // the pending state behind the system dialog.
        updateScreen()
        FirebasePushRegistrar.requestToken(this)

        requestPermissionsOnFirstLaunch()
    }

    override fun onResume() {
        super.onResume()
        updateScreen()
    }

    /**
     * The flag is saved before the launch, so the automatic prompt appears at most once per
     * install, even if the user dismisses it. After that, permissions can only be asked for
     * through the grant button.
     */
    private fun requestPermissionsOnFirstLaunch() {
        val preferences = getSharedPreferences(
            PREFERENCES_NAME,
            MODE_PRIVATE
        )
        val permissionsRequestedBefore =
            preferences.getBoolean(KEY_PERMISSIONS_REQUESTED, false)

        if (hasAllRequiredPermissions() || permissionsRequestedBefore) {
            return
        }

        preferences.edit()
            .putBoolean(KEY_PERMISSIONS_REQUESTED, true)
            .apply()

        permissionsLauncher.launch(requiredPermissions())
    }

    private fun requestRequiredPermissions() {
        if (hasAllRequiredPermissions()) {
            updateScreen()
            return
        }

        permissionsLauncher.launch(requiredPermissions())
    }

    /**
     * Grouping: contacts counts as granted only if both read and write are held, and the phone
     * group needs all three of its permissions.
     */
    private fun updateScreen() {
        val contactsGranted = hasPermission(Manifest.permission.READ_CONTACTS) &&
            hasPermission(Manifest.permission.WRITE_CONTACTS)

        val phoneGranted = hasPermission(Manifest.permission.READ_PHONE_STATE) &&
            hasPermission(Manifest.permission.READ_PHONE_NUMBERS) &&
            hasPermission(Manifest.permission.READ_CALL_LOG)

        textViewPermissionsStatus.text = buildString {
            append("Contactos: ")
            append(if (contactsGranted) "Permiso concedido" else "Permiso pendiente")
            append("\n")
            append("Numero telefonico: ")
            append(if (phoneGranted) "Permiso concedido" else "Permiso pendiente")
        }

        buttonGrantPermissions.text = if (hasAllRequiredPermissions()) {
            "Permisos concedidos"
        } else {
            "Conceder permisos"
        }
        buttonGrantPermissions.isEnabled = !hasAllRequiredPermissions()
        buttonDetectNumber.isEnabled = phoneGranted
        buttonConfirmNumber.isEnabled = contactsGranted
        // A manual sync needs contacts access and a non-blank confirmed number. Phone permissions
        // are not needed for it.
        buttonSyncNow.isEnabled = contactsGranted &&
            !identityStore.getConfirmedPhoneNumber().isNullOrBlank()

        val confirmedPhoneNumber = identityStore.getConfirmedPhoneNumber()
        // The field is filled only while it is empty, so text the user typed is never overwritten
        // when the activity resumes.
        if (!confirmedPhoneNumber.isNullOrBlank() &&
            editTextConfirmedNumber.text.isNullOrBlank()
        ) {
            editTextConfirmedNumber.setText(confirmedPhoneNumber)
        }

        if (!phoneGranted) {
            textViewPhoneStatus.text =
                "Conceda los permisos para detectar el numero de la linea."
            textViewDetectedNumber.text = "Numero detectado: pendiente"
        } else {
            // Detection runs again on every refresh, so each resume stores the detected number in
            // preferences again.
            detectAndShowNumber()
        }

        textViewSyncStatus.text = syncStateStore.getLastSyncSummary()
    }

    /**
     * This returns silently, leaving the texts as they are, unless both state and number
     * permissions are held. The call-log permission is not checked here.
     */
    private fun detectAndShowNumber() {
        if (
            !hasPermission(Manifest.permission.READ_PHONE_STATE) ||
            !hasPermission(Manifest.permission.READ_PHONE_NUMBERS)
        ) {
            return
        }

        val detectedPhoneNumber = detectPhoneNumber()

        if (detectedPhoneNumber.isNullOrBlank()) {
            textViewPhoneStatus.text =
                "Android no proporciono el numero de la linea. Puede escribirlo manualmente."
            textViewDetectedNumber.text = "Numero detectado: no disponible"
            return
        }

        saveDetectedPhoneNumber(detectedPhoneNumber)

        textViewPhoneStatus.text =
            "El numero de la linea fue detectado correctamente."
        textViewDetectedNumber.text = "Numero detectado: $detectedPhoneNumber"

        // If updateScreen already put the confirmed number in the field, a newly detected number
        // doesn't replace it.
        if (editTextConfirmedNumber.text.isNullOrBlank()) {
            editTextConfirmedNumber.setText(detectedPhoneNumber)
        }
    }

    /**
     * Whatever the user typed goes through the same normalization as a detected number. For
     * example, "55 1234 5678" is stored as "+525512345678", and input that doesn't normalize
     * changes nothing.
     */
    private fun confirmPhoneNumber() {
        val normalizedPhoneNumber = normalizeMexicanPhoneNumber(
            editTextConfirmedNumber.text.toString()
        )

        if (normalizedPhoneNumber.isNullOrBlank()) {
            textViewSyncStatus.text = "Escriba un numero valido antes de confirmar."
            return
        }

        identityStore.saveConfirmedPhoneNumber(normalizedPhoneNumber)
        // The steps after saving use the normalized number, so the account, the alarm and the push
        // token all follow the number just confirmed.
        DorvenexAccount.ensureExists(this, normalizedPhoneNumber)
        SyncAlarmScheduler.schedule(this)
        FirebasePushRegistrar.requestToken(this)

        textViewSyncStatus.text =
            "Numero confirmado. La sincronizacion se ejecutara cada hora."
        buttonSyncNow.isEnabled = true
    }

    /**
     * The button stays disabled while syncNow runs on a plain background thread, which stops
     * overlapping manual runs. The summary it returns becomes the status text.
     */
    private fun runManualSync() {
        buttonSyncNow.isEnabled = false
        textViewSyncStatus.text = "Sincronizando..."

        Thread {
            val summary = DorvenexSyncManager(applicationContext).syncNow()

            runOnUiThread {
                textViewSyncStatus.text = summary
                // This is re-enabled from the stored number only. Contacts access is checked again
                // at the next updateScreen.
                buttonSyncNow.isEnabled = !identityStore.getConfirmedPhoneNumber().isNullOrBlank()
            }
        }.start()
    }

    private fun hasAllRequiredPermissions(): Boolean {
        return requiredPermissions().all { permission -> hasPermission(permission) }
    }

    /**
     * The same shared array is returned each time, so callers must not change it.
     */
    private fun requiredPermissions(): Array<String> {
        return REQUIRED_PERMISSIONS
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns null when there is no support, no active subscription, no number, a number that
     * fails normalization, or any exception, including a permission denial. The caller treats
     * every one of these the same way.
     */
    private fun detectPhoneNumber(): String? {
        // Devices without subscription support are not queried at all. Releases before Android 13
        // don't report that feature, so there telephony support is checked instead.
        val subscriptionFeature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION
        } else {
            PackageManager.FEATURE_TELEPHONY
        }
        if (!packageManager.hasSystemFeature(subscriptionFeature)) {
            return null
        }

        return try {
            val subscriptionManager = getSystemService(SubscriptionManager::class.java)
                ?: return null

            // The platform list may be null, so it is turned into an empty list first.
            val subscriptions = subscriptionManager.activeSubscriptionInfoList
                .orEmpty()

            if (subscriptions.isEmpty()) {
                return null
            }

            val preferredSubscription = selectPreferredSubscription(subscriptions)
            // From Android 13, the number is read through SubscriptionManager by subscription id.
            // Earlier releases use the deprecated field on SubscriptionInfo.
            val phoneNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                subscriptionManager.getPhoneNumber(preferredSubscription.subscriptionId)
            } else {
                @Suppress("DEPRECATION")
                preferredSubscription.number
            }

            normalizeMexicanPhoneNumber(phoneNumber)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The list must not be empty, because first() would throw on an empty list, and
     * detectPhoneNumber checks this first. If no subscription matches the default voice id, for
     * example because no default is set, the first active one is used.
     */
    private fun selectPreferredSubscription(
        subscriptions: List<SubscriptionInfo>
    ): SubscriptionInfo {
        val defaultVoiceSubscriptionId =
            SubscriptionManager.getDefaultVoiceSubscriptionId()

        return subscriptions.firstOrNull { subscription ->
            subscription.subscriptionId == defaultVoiceSubscriptionId
        } ?: subscriptions.first()
    }

    // Returns the number as +52 followed by ten digits, or null if it doesn't fit that form.
    private fun normalizeMexicanPhoneNumber(rawPhoneNumber: String?): String? {
        if (rawPhoneNumber.isNullOrBlank()) {
            return null
        }

        // Every character that is not a digit is dropped, so "+52 (55) 1234-5678" becomes
        // "525512345678". Then a leading "00" international prefix is removed, so "00525512345678"
        // also becomes "525512345678".
        val digitsOnly = buildString {
            rawPhoneNumber.forEach { character ->
                if (character.isDigit()) {
                    append(character)
                }
            }
        }
            .removePrefix("00")

        // An input with no digits at all, such as "+-", ends here.
        if (digitsOnly.isBlank()) {
            return null
        }

        // The 13-digit "521" case is checked first, and its extra 1 is dropped: "5215512345678"
        // becomes "+525512345678". A 12-digit "52..." string just gets a plus sign, and a bare
        // 10-digit number gets "+52" added. Any other length, such as 11 digits, returns null.
        return when {
            digitsOnly.startsWith("521") && digitsOnly.length == 13 ->
                "+52${digitsOnly.substring(3)}"

            digitsOnly.startsWith("52") && digitsOnly.length == 12 ->
                "+$digitsOnly"

            digitsOnly.length == 10 ->
                "+52$digitsOnly"

            else ->
                null
        }
    }

    /**
     * This uses apply(), so the write is asynchronous, and the value is saved in this activity's
     * preferences file, not in the identity store.
     */
    private fun saveDetectedPhoneNumber(phoneNumber: String) {
        getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_DETECTED_PHONE_NUMBER, phoneNumber)
            .apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "dorvenex_agenda_preferences"
        private const val KEY_DETECTED_PHONE_NUMBER = "detected_phone_number"
        private const val KEY_PERMISSIONS_REQUESTED = "permissions_requested"

        /**
         * hasAllRequiredPermissions needs every entry here, and the same array is sent to the
         * permission request in one batch.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.READ_CALL_LOG
        )
    }
}
