/*
 * Makes one blocking HTTP POST per sync. It turns the request into JSON and sends the key both as
 * apikey and as a bearer token. It then either parses the reply into a versioned contact list or
 * throws DorvenexSyncException. The base URL and key are read from system properties once, when
 * the client is built, so changing them later affects only new instances.
 */
package com.dorvenex.agenda.sync

import com.dorvenex.agenda.contacts.DorvenexContact
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * Calls the sync-contacts function of the server named by the dorvenex.supabase.url system property,
 * with the key in dorvenex.supabase.key.
 */
class SupabaseDorvenexSyncClient : DorvenexSyncClient {
    private val baseUrl = System.getProperty(URL_PROPERTY, DEFAULT_URL)
    private val apiKey = System.getProperty(KEY_PROPERTY, "")

    override fun fetchContacts(request: DorvenexSyncRequest): DorvenexSyncResponse {
        val body = JSONObject()
            .put("phone_number", request.phoneNumber)
            .put("device_id", request.deviceId)
            .put("last_known_version", request.lastKnownVersion)
            .put("fcm_token", request.fcmToken ?: JSONObject.NULL)

        val connection = URL("$baseUrl/functions/v1/sync-contacts").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Connect and read each get 15 seconds; a timeout comes out of the calls below as an
            // IOException, not as DorvenexSyncException.
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("apikey", apiKey)
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }

            val status = connection.responseCode
            // A refusal carries its reason in "error"; a body without one is named by its status.
            if (status !in 200..299) {
                // When there is no error body, parsing fails and the catch falls back to the
                // status. Example: a 500 with body Internal error throws http_500.
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val error = try {
                    JSONObject(errorBody).optString("error")
                } catch (_: JSONException) {
                    ""
                }
                throw DorvenexSyncException(error.ifBlank { "http_$status" })
            }

            // A missing version, contacts or contact field throws JSONException rather than
            // DorvenexSyncException; only private_only has a default, false.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val contacts = json.getJSONArray("contacts")
            return DorvenexSyncResponse(
                version = json.getLong("version"),
                contacts = (0 until contacts.length()).map { index ->
                    val contact = contacts.getJSONObject(index)
                    DorvenexContact(
                        serverId = contact.getString("id"),
                        displayName = contact.getString("display_name"),
                        phoneNumber = contact.getString("phone_number"),
                        privateOnly = contact.optBoolean("private_only"),
                        hash = contact.getString("hash"),
                    )
                },
            )
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val URL_PROPERTY = "dorvenex.supabase.url"
        private const val KEY_PROPERTY = "dorvenex.supabase.key"
        private const val DEFAULT_URL = "http://localhost:54321"
        private const val TIMEOUT_MILLIS = 15_000
    }
}
