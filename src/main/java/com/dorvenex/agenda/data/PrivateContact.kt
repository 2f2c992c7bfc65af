/*
 * One private contact, with its phone number as entered and in digits-only form.
 */
package com.dorvenex.agenda.data

data class PrivateContact(
    val serverContactId: String,
    val displayName: String,
    val phoneNumber: String,
    val normalizedPhoneNumber: String,
)
