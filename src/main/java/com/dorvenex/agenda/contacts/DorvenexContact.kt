/*
 * Incoming contact; hash or phone changes trigger updates, privateOnly skips it.
 */
package com.dorvenex.agenda.contacts

data class DorvenexContact(
    val serverId: String,
    val displayName: String,
    val phoneNumber: String,
    val privateOnly: Boolean,
    val hash: String
)
