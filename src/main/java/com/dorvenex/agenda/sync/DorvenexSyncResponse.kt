/*
 * Holds the server's contact list and the version it belongs to.
 */
package com.dorvenex.agenda.sync

import com.dorvenex.agenda.contacts.DorvenexContact

data class DorvenexSyncResponse(
    val version: Long,
    val contacts: List<DorvenexContact>,
)
