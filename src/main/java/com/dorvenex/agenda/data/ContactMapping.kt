/*
 * Pairs a server contact id with a local raw contact id and its sync state.
 */
package com.dorvenex.agenda.data

data class ContactMapping(
    val serverContactId: String,
    val rawContactId: Long,
    val phoneNumber: String,
    val lastServerVersion: Long,
    val lastHash: String,
)
