package com.dorvenex.agenda.sync

import java.io.IOException
import org.json.JSONException

/**
 * A server-side refusal is signalled by DorvenexSyncException and its code. Network and parsing
 * failures are signalled by the other two exceptions.
 */
interface DorvenexSyncClient {
    @Throws(DorvenexSyncException::class, IOException::class, JSONException::class)
    fun fetchContacts(request: DorvenexSyncRequest): DorvenexSyncResponse
}
