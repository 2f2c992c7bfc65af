/*
 * Carries the inputs of one sync call to the server client.
 */
package com.dorvenex.agenda.sync

data class DorvenexSyncRequest(
    val phoneNumber: String,
    val deviceId: String,
    val lastKnownVersion: Long,
    val fcmToken: String?,
)
