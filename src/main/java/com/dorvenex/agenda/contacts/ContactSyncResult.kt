/*
 * Counts of raw contacts created, updated and deleted in one sync.
 */
package com.dorvenex.agenda.contacts

data class ContactSyncResult(
    val created: Int,
    val updated: Int,
    val deleted: Int
)
